package net.bridario.core.v1.commons.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction menu: the id handed to the listener, a title and an icon.
 */
public class ActionItem {

	private final int actionId;
	private final String title;
	private final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
