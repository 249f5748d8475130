/*
 * Builds the views for a card stack. Each card shows the image whose URL is the model's
 * description, its title, and a badge with the number of images stored in the notifications
 * provider for the card's notification id. Tapping the image queries that provider again for all
 * image URLs of the notification and opens the gallery activity with them. The constructor must
 * run before getCardView, because it initializes the shared image loader and builds the display
 * options that every bind uses.
 */
package net.bridario.core.v2.gallerypush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.ui.ImageGalleryActivity;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public final class SimpleCardStackAdapter extends CardStackAdapter {

	/**
	 * Library singleton; the constructor initializes it with the default configuration before any
	 * image is displayed.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Filled in the constructor with focused, pressed and default states, each a ColorDrawable of
	 * the configured main color. StateListDrawable picks the first state that matches, so the
	 * empty default state has to stay last or it would shadow the other two.
	 */
	private StateListDrawable colorStateList = new StateListDrawable();
	/**
	 * The same placeholder shows while loading, for an empty URI and on failure. RGB_565 keeps 2
	 * bytes per pixel instead of 4, which halves the cost of the memory cache.
	 */
	DisplayImageOptions options;
	private Context mContext;

	public SimpleCardStackAdapter(Context mContext) {
		super(mContext);
		this.imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		this.options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_img)
				.showImageForEmptyUri(R.drawable.default_img)
				.showImageOnFail(R.drawable.default_img).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();

		this.mContext = mContext;
		
		// Color.parseColor throws IllegalArgumentException if mainColorHEX is not a "#RRGGBB" or
		// "#AARRGGBB" string, so a bad configuration makes the constructor fail.
		colorStateList.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX)));
		colorStateList.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX)));
		colorStateList.addState(new int[] {}, new ColorDrawable(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX)));
		
	}

	/**
	 * Counts the image rows for the notification by stepping through the cursor. It returns 0 when
	 * the cursor is null or empty; with three matching rows it loops three times and returns 3.
	 */
	private int getCountImages(String idNotification) {
		int result = 0;
		String[] PROJECTION = { "image_url" };

		Cursor cursor = mContext.getContentResolver().query(
				NotificationsContract.Images.CONTENT_URI, PROJECTION,
				"id_notification = ?",
				new String[] { idNotification }, null);

		Debug.Log("Recuperar las imagenes de la id " + idNotification);

		if (cursor != null && cursor.getCount() > 0) {
			result = 0;
			while (cursor.moveToNext())
				result = result + 1;
		}
		if (cursor != null)
			cursor.close();

		return result;
	}

	/**
	 * Returns null rather than an empty list when there are no rows, and the click handler relies
	 * on that null check. Rows come newest first because of "_id desc", so with ids 5, 7 and 9 the
	 * list order is 9, 7, 5.
	 */
	private ArrayList<String> getImagesURL(String idNotification) {
		ArrayList<String> result = null;
		String[] PROJECTION = { "image_url" };

		Cursor cursor = mContext.getContentResolver().query(
				NotificationsContract.Images.CONTENT_URI, PROJECTION,
				"id_notification = ?",
				new String[] { idNotification }, "_id desc");

		Debug.Log("Recuperar las imagenes de la id " + idNotification);

		if (cursor != null && cursor.getCount() > 0) {
			result = new ArrayList<String>();

			while (cursor.moveToNext()) {
				int imgUrlColumn = cursor
						.getColumnIndex(PROJECTION[0]);
				String url = cursor.getString(imgUrlColumn);
				result.add(url);
			}
		}
		if (cursor != null)
			cursor.close();

		return result;
	}

	@Override
	public View getCardView(int position, CardModel model, View convertView,
			ViewGroup parent) {

		// A recycled view is reused as it is, so every widget below must be overwritten on each
		// bind or it would still show the previous card's data.
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.fragment_image_detail_gallery, parent, false);

		// An empty or null description makes the loader show default_img through
		// showImageForEmptyUri. The listeners passed here do nothing.
		this.imageLoader.displayImage(model.getDescription(),
				(ImageView) convertView.findViewById(R.id.imageView),
				this.options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
					}
				}, new ImageLoadingProgressListener() {

					@Override
					public void onProgressUpdate(String imageUri, View view,
							int current, int total) {
					}
				});
		
		((ImageView) convertView.findViewById(R.id.imageView)).setOnClickListener(new View.OnClickListener() {
			// Queries the provider at tap time on the UI thread, so the gallery reflects images
			// stored after the card was bound. Position 0 opens the newest image because of the
			// descending sort.
			@Override
			public void onClick(View view) {
				
				// Recuperar todas las imagenes de ESTA alerta
				ArrayList<String> images = getImagesURL(model.getIdNotification());

				// Verificar que la alerta tiene al menos una imagen
				if (images != null) {

					// Lanzar la galería
					Intent i = new Intent(mContext, ImageGalleryActivity.class);
					i.putStringArrayListExtra(
							"com.bridario.puublix2.extra.images_paths", images);
					i.putExtra("com.bridario.puublix2.extra.pos_image_selected", 0);

					// The cast requires the adapter to have been built with an Activity context;
					// any other Context throws ClassCastException here.
					mContext.startActivity(i);
					((Activity) mContext).overridePendingTransition(
							R.anim.activity_open_enter,
							R.anim.activity_close_exit);
				}				
			}
		});
		
		LinearLayout countLayout = ((LinearLayout) convertView.findViewById(R.id.layoutCount));
		TextView countPhotos = ((TextView) convertView.findViewById(R.id.countPhotos));
		TextView photo = ((TextView) convertView.findViewById(R.id.photo));
		TextView title = ((TextView) convertView.findViewById(R.id.title));
		
		// Runs a provider query on every bind. A count of 0 hides the badge entirely.
		int countImage = getCountImages(model.getIdNotification());
		
		countLayout.setVisibility( countImage == 0 ? View.GONE : View.VISIBLE);
		
		// A new bordered drawable is built on every bind for both states, from the main color
		// passed to each argument. It is separate from colorStateList.
		StateListDrawable drawable = AppConfigUtils.createStateDrawable(
				AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).mainColorHEX, AppConfigUtils.getConfiguration(mContext).mainColorHEX),
				AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).mainColorHEX, AppConfigUtils.getConfiguration(mContext).mainColorHEX)
				);
		
		photo.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
		// For example, four stored images show as "x4".
		countPhotos.setText("x"+String.valueOf(countImage));
		countLayout.setBackgroundDrawable(drawable);

		title.setText(model.getTitle());
		title.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
		
		return convertView;
	}
}
