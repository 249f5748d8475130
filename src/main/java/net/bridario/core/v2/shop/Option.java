/*
 * Holds one option: an id, two attribute strings, a stock string, a numeric sequence and a
 * Context. compareTo orders options by sequence, highest first, and toString joins the id and both
 * attributes with commas.
 */
package net.bridario.core.v2.shop;

import android.content.Context;

public class Option {

	private Context mContext;

	private String mId;

	private String mAtributo1;

	private String mAtributo2;
	
	private String stock;
	
	private long sequence;

	public int compareTo(Option productoc) {
		// Subtracts this sequence from the other's. For example, this = 5 and other = 2 gives -3,
		// so the higher sequence comes first.
		long res = productoc.getSequence() - this.getSequence();
		if(res != 0){
	         return (int)res;
	    }else{
	         return 0;
	    }
		
	}
	
	public long getSequence() {
		return sequence;
	}

	public String getStock() {
		return stock;
	}

	public String getmAtributo1() {
		return mAtributo1;
	}

	public String getmAtributo2() {
		return mAtributo2;
	}

	public Context getmContext() {
		return mContext;
	}

	public String getmId() {
		return mId;
	}

	/**
	 * setContext and setmContext both write the same field.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public void setStock(String stock) {
		this.stock = stock;
	}

	public void setmAtributo1(String mAtributo1) {
		this.mAtributo1 = mAtributo1;
	}

	public void setmAtributo2(String mAtributo2) {
		this.mAtributo2 = mAtributo2;
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	public void setmId(String mId) {
		this.mId = mId;
	}
	
	@Override
	public String toString() {
		// Stock and sequence are left out, so id 7 with attributes red and M prints "7,red,M".
		return this.getmId() + "," + getmAtributo1() + ","
				+ getmAtributo2();
	}
	
}
