/*
 * Builds the rows of a notification list on top of AnimatedArrayAdapter. Each row shows a title, a
 * description for some item styles, a cover image loaded through Universal Image Loader, a "new"
 * marker and a relative start time. Its trailing slot shows either an arrow icon or a delete
 * checkbox, depending on edit mode. Colors, the extra background and the fallback images depend on
 * tipoItemListaNotificaciones and tipoInterfaz from the app configuration. The default cover and
 * icon bitmaps are decoded lazily once and shared by all rows. Checkbox changes are written into
 * each Notification's selected flag, which activateEditMode resets.
 */
package net.bridario.core.v2.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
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

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.model.Notification;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AnimatedArrayAdapter;
import unnamed.AppConfigUtils;
import unnamed.ScrollSpeedListener;
import unnamed.TimeFormatter;

public class NotificationsAdapter extends AnimatedArrayAdapter {

	private final List<Notification> mNotifications;
	private final Activity mContext;
	public boolean isScrolling;
	private ImageView mImagenInfoLogo;

	private Bitmap mDefaultCoverBitmap, mIconNewBitmap, mIconFramesBitmap;
	boolean editModeActivated;

	private Handler mHandler = new Handler();
	private HashMap<String, SoftReference<String>> thumbTextCache = new HashMap<String, SoftReference<String>>();
	private SharedPreferences mPreferences;

	/**
	 * The loader is the library's process-wide singleton, so its caches are shared with any other
	 * user of ImageLoader.getInstance().
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	public NotificationsAdapter(Activity context,	ScrollSpeedListener scrollSpeedListener, List<Notification> notifications) {
		super(context, scrollSpeedListener, notifications);
		mContext = context;
		mNotifications = notifications;

		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		/* -------- ImageLoader -------- */
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// When the URI is empty or the load fails, the loader shows default_img. Images are cached
		// in memory and on disk, and RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4,
		// which halves memory per bitmap.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_img)
				.showImageOnFail(R.drawable.default_img)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer())
				.build();
	}


	private void LoadThumnailsText(final int idNotification, final TextView images, final TextView videos) {
		SoftReference<String> reference = thumbTextCache.get(String.valueOf(idNotification));
		String cachedText;
		if (reference != null) {
			cachedText = reference.get();
			if (cachedText != null) {
				// Text is already in the cache
				images.setText(cachedText.substring(0, cachedText.indexOf(':')));
				videos.setText(cachedText.substring(cachedText.indexOf(':') + 1));
				return;
			}
			thumbTextCache.remove(String.valueOf(idNotification));
		}

		// Text is NOT in the cache, get it from the database
		Thread LoadTextsForThumbsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final String imagesCount;
				Cursor CursorImages = mContext.getContentResolver().query(
						NotificationsContract.Images.CONTENT_URI, new String[]{BaseColumns._ID},
						"id_notification = ?",
						new String[]{String.valueOf(idNotification)}, null);

				if (CursorImages != null) {
					imagesCount = String.valueOf(CursorImages.getCount());
					CursorImages.close();
				} else {
					imagesCount = "0";
				}

				Cursor CursorVideos = mContext.getContentResolver().query(
						NotificationsContract.Videos.CONTENT_URI, new String[]{BaseColumns._ID},
						"id_notification = ?",
						new String[]{String.valueOf(idNotification)}, null);

				final String articlesText;
				if (CursorVideos != null) {
					articlesText = imagesCount + ':' + String.valueOf(CursorVideos.getCount());
					CursorVideos.close();
				} else {
					articlesText = imagesCount + ":0";
				}
				thumbTextCache.put(String.valueOf(idNotification), new SoftReference<String>(articlesText));

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						images.setText(articlesText.substring(0, articlesText.indexOf(':')));
						videos.setText(articlesText.substring(articlesText.indexOf(':') + 1));
						notifyDataSetChanged();

					}


				});
			}
		}, "LoadTextsForThumbsThread");

		LoadTextsForThumbsThread.start();
	}

	/**
	 * Decodes the Base64 "logo_aux" preference into a bitmap and passes it through an ImageView to
	 * obtain the drawable's bitmap. The result is cached in mDefaultCoverBitmap, so the preference
	 * is read only on the first call and later changes to it are not picked up.
	 */
	private Bitmap getDefaultCoverBitmap() {
		if (mDefaultCoverBitmap == null) {
			mImagenInfoLogo = new ImageView(mContext);
			byte[] decodedString = Base64.decode(mPreferences.getString("logo_aux", ""), Base64.DEFAULT);
			Bitmap logo_aux = BitmapFactory.decodeByteArray(decodedString, 0,
					decodedString.length);
			mImagenInfoLogo.setImageBitmap(logo_aux);

			BitmapDrawable drawable = (BitmapDrawable) mImagenInfoLogo.getDrawable();
			mDefaultCoverBitmap = drawable.getBitmap();
		}
		return mDefaultCoverBitmap;
	}

	/**
	 * Item type 3 uses not_right_black and every other type uses arrow. The bitmap is decoded once
	 * per adapter, so a configuration change after the first call is not reflected.
	 */
	private Bitmap getIconNewBitmap() {
		if (mIconNewBitmap == null) {
			if(AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones ==  3)
				mIconNewBitmap = BitmapFactory.decodeResource(
						mContext.getResources(), R.drawable.not_right_black);
			else
				mIconNewBitmap = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.arrow);
		}
		return mIconNewBitmap;
	}

	/**
	 * This picks the same resources as getIconNewBitmap but caches them in a separate field, so
	 * new and old rows each hold their own decoded copy.
	 */
	private Bitmap getIconOverlappingFramesBitmap() {
		if (mIconFramesBitmap == null) {
			if(AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones ==  3)
				  mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.not_right_black);
			else
				 mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.arrow);
		}
		return mIconFramesBitmap;
	}
	
	/**
	 * Every notification is unselected so that the checkboxes start unchecked. No
	 * notifyDataSetChanged is issued here, so rows show the checkboxes only when they are next
	 * bound.
	 */
	public void activateEditMode(){
		editModeActivated = true;
		for(Notification notification : this.mNotifications){
			notification.setSelected(false);
		}
	}
	
	/**
	 * Selection flags are left as they are, so they persist until the next activateEditMode.
	 */
	public void deactivateEditMode(){
		editModeActivated = false;
	}

	/**
	 * Each call creates a new ArrayAdapter over mNotifications with the given resourceId and
	 * returns that adapter's Filter.
	 */
	public Filter getFilter(int resourceId) {
		return new ArrayAdapter<Notification>(mContext, resourceId, mNotifications).getFilter();
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public View getRowView(int position, View convertView, ViewGroup parent) {
		final Notification notification = (Notification) getItem(position);

		View rowView = convertView;
			// A row is inflated on every call whatever convertView holds, so a fresh holder is
			// always built and its checkbox tag always matches the item being bound.
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// configure view holder
            rowView = inflater.inflate(AppConfigUtils.getNotificationItemLayout(mContext), parent, false);
			final NotificationHolder viewHolder = new NotificationHolder();
			final ViewGroup rootNode = (ViewGroup) rowView.findViewById(R.id.rootNode);

			String colorHEX = AppConfigUtils.getConfiguration(mContext).mainColorHEX;

			// The description view is looked up only for item types 1, 2 and 4. For type 3 it
			// stays null, and the fill code below writes the description only in the type 1, 2 and
			// 4 branches.
			switch (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones) {
				case 1:
					// descripcion
					viewHolder.description = (TextView) rowView
							.findViewById(R.id.description);

					break;
				case 4:
				case 2:
					// Replacing "#" with "#70" turns "#RRGGBB" into the ARGB form "#70RRGGBB",
					// where 70 becomes the alpha byte and gives a translucent tint. This relies on
					// colorHEX being in the six-digit form.
					rootNode.setBackgroundColor(Color.parseColor(colorHEX.replace("#", "#70")));
					// descripcion
					viewHolder.description = (TextView) rowView
							.findViewById(R.id.description);

					break;
				case 3:
					break;

			}

			viewHolder.title = (TextView) rowView.findViewById(android.support.v4.R.id.title);
			viewHolder.coverImage = (ImageView) rowView.findViewById(R.id.imgCoverNotification);
			viewHolder.imageAux = (ImageView) rowView.findViewById(R.id.imgAux); //Icon nueva
			viewHolder.nueva = (TextView) rowView.findViewById(R.id.imageNueva);
			viewHolder.nueva.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
			viewHolder.startDate = (TextView) rowView.findViewById(R.id.textDate);
			viewHolder.checkbox = (CheckBox)rowView.findViewById(R.id.chkDeleteItem); // checkbox para la eliminacion de items
			viewHolder.checkbox.setTag(notification);
			// The listener reads the notification from the checkbox tag and stores the checked
			// state in it. setChecked during edit-mode binding also fires this listener, which
			// writes the same value back.
			viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Notification notification = (Notification)viewHolder.checkbox.getTag();
					if(notification != null){
						notification.setSelected(isChecked);
					}

				}
			});

			rowView.setTag(viewHolder);

			// set font to TextViews
			int layoutMode = AppConfigUtils.getConfiguration(mContext).tipoInterfaz;

			// The font choice matches EncuestasAdapter: Regular for modes 1, 2, 4, 7 and 9, Light
			// for mode 3, and no change for other values.
			switch (layoutMode) {
				case 1:
				case 2:
				case 4:
					FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
					break;
				case 7:
				case 9:
					FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
					break;
				case 3:
					FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_LIGHT, true, false);
					break;
		}



		// fill data
		NotificationHolder holder = (NotificationHolder) rowView.getTag();

        // A non-null URI is handed to the loader, which falls back to default_img for an empty
        // string. A null URI cancels any load still pending on this ImageView, so a late result
        // cannot overwrite the logo from preferences.
        if(notification.getCoverImage() != null){
			
			holder.coverImage.setVisibility(View.VISIBLE);

			imageLoader.displayImage(notification.getCoverImage(), holder.coverImage, options,new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						super.onLoadingStarted(imageUri, view);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							 FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
					}

				}, new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view, int current, int total) {

					}
				});

			} else {
				imageLoader.cancelDisplayTask(holder.coverImage);
				holder.coverImage.setVisibility(View.VISIBLE);
				holder.coverImage.setImageBitmap(getDefaultCoverBitmap());
			}

		holder.title.setText(notification.getTitle());
		// These branches test distinct values, so at most one of them applies. Type 3 sets black
		// text, types 2 and 4 use foregroundHEX, and type 1 uses fixed grays with a main-color
		// tint on imageAux.
		if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 3) {
			holder.title.setTextColor(Color.parseColor("#000000"));
			holder.nueva.setTextColor(Color.parseColor("#000000"));
			holder.startDate.setTextColor(Color.parseColor("#000000"));
		}
		if(AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones ==  2){
			holder.title.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
			
			holder.description.setText(notification.getDescription());
			holder.description.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
			holder.nueva.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
			holder.startDate.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
		}
		if(AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 1){
			holder.title.setTextColor(Color.parseColor("#1a1a1a"));
			
			holder.description.setText(notification.getDescription());
			holder.description.setTextColor(Color.parseColor("#808080"));
			holder.nueva.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
			holder.startDate.setTextColor(Color.parseColor("#B3B3B3"));


			holder.imageAux.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
		}
		if(AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones ==  4){
			holder.title.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
			
			holder.description.setText(notification.getDescription());
			holder.description.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
			holder.nueva.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
			holder.startDate.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
		}
		if (notification.isNew()) {
			holder.nueva.setVisibility(View.VISIBLE);
		} else {
			holder.nueva.setVisibility(View.GONE);
		}
		
		long time = notification.getStartDate();
		// The stored start time is converted into relative "time ago" text for the current
		// context.
		holder.startDate.setText(TimeFormatter.formatTimeAgo(time,
				this.mContext));
		
		// Notifications edit mode
		if(editModeActivated){
			holder.imageAux.setVisibility(View.GONE);
			holder.checkbox.setVisibility(View.VISIBLE);
			holder.checkbox.setChecked(notification.isSelected());
		} else {
			holder.imageAux.setVisibility(View.VISIBLE);
			holder.checkbox.setVisibility(View.GONE);
			if (notification.isNew()) {
				holder.imageAux.setImageBitmap(getIconNewBitmap());
			} else {
				holder.imageAux.setImageBitmap(getIconOverlappingFramesBitmap());
			}
		}

		return rowView;
	}
	
	class NotificationHolder {
		TextView title;
		TextView description;
		ImageView coverImage;
		LinearLayout layoutContainer;
		ImageView imageAux;
		TextView nueva;
		TextView startDate;
		CheckBox checkbox; 
	}
	
}
