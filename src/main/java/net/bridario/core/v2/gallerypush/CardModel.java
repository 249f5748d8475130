package net.bridario.core.v2.gallerypush;

import android.graphics.drawable.Drawable;

/**
 * One card of the gallery's card stack: the notification it stands for, its title, a description
 * (the gallery puts the first image's URL there) and an image.
 */
public class CardModel {

	private final String idNotification;
	private final String title;
	private final String description;
	private final Drawable cardImageDrawable;

	public CardModel(String idNotification, String title, String description, Drawable cardImage) {
		this.idNotification = idNotification;
		this.title = title;
		this.description = description;
		this.cardImageDrawable = cardImage;
	}

	public String getIdNotification() {
		return idNotification;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Drawable getCardImageDrawable() {
		return cardImageDrawable;
	}
}
