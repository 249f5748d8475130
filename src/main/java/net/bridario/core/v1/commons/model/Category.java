/*
 * Holds a category's name plus, depending on the constructor used, an int image value and a
 * surname; fields are set only at construction and read back through getters.
 */
package net.bridario.core.v1.commons.model;

public class Category {
	
	private String mName;
	private int mCount;
	private String mSurname;	
	private int mImage;
	
	public Category(String name) {		
		mName=name;
	}
	
	public Category(String name, int image) {
		mName=name;
		mImage=image;
	}
	
	public Category(String name, int image, String surname) {
		mName=name;
		mImage=image;
		mSurname=surname;
	}
	
	public int getImage() {
		return mImage;
	}


	public String getName() {
		return mName;
	}


	public String getSurname() {
		return mSurname;
	}


	
	
	
}
