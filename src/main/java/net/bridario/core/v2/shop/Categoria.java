/*
 * Holds one category node: its id, name, parent id, sequence text and a list of child categories,
 * plus a Context. Categories sort by the number that is left after every "c" is stripped from the
 * id.
 */
package net.bridario.core.v2.shop;

import android.content.Context;

import java.util.ArrayList;

/**
 * Clase base para representar una instancia de categoria del negocio
 * 
 */
public class Categoria implements Comparable<Categoria>{
	
	//Propiedades privadas
	private String mId;	//Id de la categoria
	private String mNombre; //Nombre de la categoria
	private String idParent;
	private String mSequence;
	private ArrayList<Categoria> mHijos; //Arreglo de hijos
	private Context mContext; //Contexto de la applicacion
	
	@Override
	public int compareTo(Categoria another) {
		// Strips every "c" from both ids and parses what remains. For example, "c12" against "c3"
		// gives 12 - 3 = 9, so "c12" sorts after "c3". A remainder that is not numeric throws
		// NumberFormatException.
		Integer a = Integer.valueOf((getmId().replace("c", "")));
		Integer b = Integer.valueOf((another.getmId().replace("c", "")));
		Integer res = a-b;
	    if(res != 0){
	         return res;
	    }else{
	         return 0;
	    }
	}

	public String getIdParent() {
		return idParent;
	}

	/**
	 * Returns the stored list itself, so edits by callers change this category's children. The
	 * list is null until setmHijos is called.
	 */
	public ArrayList<Categoria> getmHijos() {
		return mHijos;
	}

	public String getmId() {
		return mId;
	}

	public String getmNombre() {
		return mNombre;
	}
	
	public String getmSequence() {
		return mSequence;
	}

	public void setContext(Context mContext) {
		this.mContext = mContext;
	}
	
	public void setIdParent(String idParent) {
		this.idParent = idParent;
	}

	public void setmHijos(ArrayList<Categoria> mHijos) {
		this.mHijos = mHijos;
	}

	public void setmId(String mId) {
		this.mId = mId;
	}

	public void setmNombre(String mNombre) {
		this.mNombre = mNombre;
	}
	
	public void setmSequence(String mSequence) {
		this.mSequence = mSequence;
	}


}
