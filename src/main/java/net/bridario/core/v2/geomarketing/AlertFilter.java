/*
 * Bundles the selection, selectionArgs and sortOrder arguments of a content resolver query into
 * one Serializable value. The values are stored as given; null passed to ContentResolver.query
 * means no filter or the provider's default order.
 */
package net.bridario.core.v2.geomarketing;

import java.io.Serializable;
import java.util.Arrays;

public class AlertFilter implements Serializable {
	
	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the field layout
	 * stays the same.
	 */
	private static final long serialVersionUID = 135827269619172095L;
	private String mSelection;
	private String[] mSelectionArgs;
	private String mSortOrder;

	public AlertFilter() {
	}

	public AlertFilter(String selection, String[] selectionArgs, String sortOrder) {
		this.mSelection = selection;
		// The array is kept by reference, so later changes by the caller show through in the
		// filter.
		this.mSelectionArgs = selectionArgs;
		this.mSortOrder = sortOrder;
	}

	public String getSelection() {
		return this.mSelection;
	}

	public String[] getSelectionArgs() {
		return this.mSelectionArgs;
	}

	public String getSortOrder() {
		return this.mSortOrder;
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
		// Arrays.toString prints the argument values instead of the array's identity hash.
		return "NotificationFilter [selection=" + mSelection + ", selectionArgs=" + Arrays.toString(mSelectionArgs) + ", sortOrder=" + mSortOrder + "]";
	}
}
