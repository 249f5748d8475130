/*
 * Serializable holder for a query's selection clause, selection arguments and sort order, set by
 * constructor or setters and returned as stored. ProductoCompradoBase.alreadyExistPs builds one
 * with the selection "_id". The argument array is kept by reference rather than copied.
 */
package net.bridario.core.v2.shop;

import java.io.Serializable;
import java.util.Arrays;

public class ProductoFilter implements Serializable {

	/**
	 * Same value as in ProductoCompradoFilter; each class versions only its own serialized form.
	 */
	private static final long serialVersionUID = 135827269619172095L;
	private String mSelection;
	private String[] mSelectionArgs;
	private String mSortOrder;
	
	public ProductoFilter() { }
	
	public ProductoFilter(String selection, String[] selectionArgs, String sortOrder) {
		mSelection = selection;
		mSelectionArgs = selectionArgs;
		mSortOrder = sortOrder;
	}

	public String getSelection() {
		return mSelection;
	}

	public String[] getSelectionArgs() {
		return mSelectionArgs;
	}

	public String getSortOrder() {
		return mSortOrder;
	}

	public void setSelection(String selection) {
		this.mSelection = selection;
	}

	public void setSelectionArgs(String[] selectionArgs) {
		this.mSelectionArgs = selectionArgs;
	}

	public void setSortOrder(String sortOrder) {
		this.mSortOrder = sortOrder;
	}

	@Override
	public String toString() {
		return "ProductoFilter [selection=" + mSelection
				+ ", selectionArgs=" + Arrays.toString(mSelectionArgs)
				+ ", sortOrder=" + mSortOrder + "]";
	}
	
}
