/*
 * Binds a list of Notification items to rows of a configurable item layout, for a notification
 * list that can switch into a multi-select delete mode. getView inflates or reuses a row, caches
 * its child views in a NotificationHolder, then fills in the title, relative date, "new" badge,
 * cover image, and either a trailing icon or a selection checkbox depending on editModeActivated.
 * Cover images load asynchronously through the shared Universal Image Loader singleton with the
 * options built in the constructor; rows without a cover fall back to a logo decoded once from
 * preferences. Layout variants, tint colours and fonts come from AppConfigUtils configuration and
 * the ConstsTablet item type. Image and video counts per notification are queried on a worker
 * thread and posted back through mHandler.
 */
package net.bridario.core.v2.tablet.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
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
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AnimatedArrayAdapter2;
import unnamed.ScrollSpeedListener;
import unnamed.TimeFormatter;
import unnamed.AppConfigUtils;

/**
 * Hands the same item list and scroll listener to AnimatedArrayAdapter2; the list is held by
 * reference, so selection flags set here are seen by any code holding that list.
 */
public class NotificationsTabletAdapter extends AnimatedArrayAdapter2 {

	private final Activity mContext;

	private final List<Notification> mNotifications;

	/**
	 * Created when the adapter is constructed, so posted runnables run on the looper of the
	 * constructing thread; LoadThumnailsText relies on this to touch views from its worker thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Maps a notification id, as a decimal string, to an "images:videos" count string such as
	 * "3:1". Soft references let the garbage collector drop entries under memory pressure, and a
	 * cleared entry is removed and recomputed.
	 */
	private HashMap<String, SoftReference<String>> thumbTextCache = new HashMap<String, SoftReference<String>>();

	private SharedPreferences mPreferences;

	/**
	 * Lazily created bitmaps, each decoded at most once per adapter and then reused for every row.
	 */
	private Bitmap mDefaultCoverBitmap;
	private Bitmap mIconFramesBitmap;
	private Bitmap mIconNewBitmap;

	private ImageView mImagenInfoLogo;

	/** Activates/deactivates edition mode */
	boolean editModeActivated;

	/* IMAGE LOADER VARIABLES */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Shows default_img for an empty URI or a failed load, caches in memory and on disk, honours
	 * EXIF orientation and decodes as RGB_565, which uses two bytes per pixel instead of four for
	 * ARGB_8888.
	 */
	DisplayImageOptions options;

	public boolean isScrolling;

	public NotificationsTabletAdapter(Activity context,
			ScrollSpeedListener scrolllistener, List<Notification> items) {
		super(context, scrolllistener, items);
		mContext = context;
		mNotifications = items;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		// Initialises the process-wide ImageLoader singleton with default settings before any
		// displayImage call in getView.
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_img)
				.showImageOnFail(R.drawable.default_img).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
	}


	@Override
	protected void defineInterpolator() {

	}

	@Override
	protected View getAnimatedView(int position, View convertView,
			ViewGroup parent) {
		return null;
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	/**
	 * Builds a throwaway ArrayAdapter over the same notification list, with id as its layout
	 * resource, and returns that adapter's filter, so filter results go to that adapter rather
	 * than this one.
	 */
	public Filter getFilter(final int id) {
		return new ArrayAdapter<Notification>(mContext, id, mNotifications)
				.getFilter();
	}

	/**
	 * Shows the image and video counts of one notification in the two given views. A live cache
	 * entry is split at its colon and shown at once. Otherwise a background thread counts the rows
	 * in the Images and Videos tables whose id_notification matches, treating a null cursor as
	 * zero, caches the joined string, posts the split result back and calls notifyDataSetChanged.
	 * With 3 images and 1 video the cached text is "3:1", giving "3" and "1".
	 */
	private void LoadThumnailsText(final int idNotification,
			final TextView images, final TextView videos) {
		SoftReference<String> lArticlesText = thumbTextCache.get(String
				.valueOf(idNotification));
		if (lArticlesText != null) {
			final String articlesText = lArticlesText.get();
			if (articlesText != null) {
				images.setText(articlesText.substring(0,
						articlesText.indexOf(':')));
				videos.setText(articlesText.substring(articlesText
						.indexOf(':') + 1));
				return;
			} else
				thumbTextCache.remove(String.valueOf(idNotification));
		}

		// The two content resolver queries run off the calling thread because such calls can
		// block.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Cursor lCursorImages = mContext.getContentResolver().query(
						NotificationsContract.Images.CONTENT_URI,
						new String[] { BaseColumns._ID },
						"id_notification = ?",
						new String[] { String.valueOf(idNotification) }, null);
				String articlesText = "0";
				if (lCursorImages != null)
					articlesText = String.valueOf(lCursorImages.getCount());
				if (lCursorImages != null)
					lCursorImages.close();

				Cursor lCursorVideos = mContext.getContentResolver().query(
						NotificationsContract.Videos.CONTENT_URI,
						new String[] { BaseColumns._ID },
						"id_notification = ?",
						new String[] { String.valueOf(idNotification) }, null);
				if (lCursorVideos != null) {
					articlesText += ":"
							+ String.valueOf(lCursorVideos.getCount());
				} else
					articlesText += ":0";
				if (lCursorVideos != null)
					lCursorVideos.close();

				thumbTextCache.put(String.valueOf(idNotification),
						new SoftReference<String>(articlesText));
				final String aux = articlesText;
				// View updates must happen on the handler's thread, so the result is posted rather
				// than set from the worker.
				mHandler.post(new Runnable() {
					public void run() {
						images.setText(aux.substring(0, aux.indexOf(':')));
						videos.setText(aux.substring(aux.indexOf(':') + 1));
						notifyDataSetChanged();
					}
				});
			}
		}, "LoadTextsForThumbsThread");
		thread.start();

	}

	/**
	 * Returns the row for the item at position. A convertView is reused only when its tag is a
	 * NotificationHolder; otherwise a new row is inflated from the configured layout, and its
	 * holder, selector background, variant tint and fonts are set up once. Every call then rebinds
	 * all item data, because a reused row still shows its previous item. An
	 * IndexOutOfBoundsException anywhere in the binding yields a freshly inflated, unbound row
	 * instead.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		try {
			final NotificationHolder viewHolder;

			final Notification notification = (Notification) getItem(position);

			View view = convertView;
			if (view == null
					|| !(view.getTag() instanceof NotificationHolder)) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				view = inflater.inflate(
						AppConfigUtils.getNotificationItemLayout(mContext),
						parent, false);
				setRowSelector(view);

				// Holder
				viewHolder = new NotificationHolder();
				ViewGroup rootNode = (ViewGroup) view
						.findViewById(R.id.rootNode);
				String hex = AppConfigUtils.getConfiguration(mContext).mainColorHEX;

				// On tablets a positive ConstsTablet value overrides the configured item type, and
				// only its value 1 binds a description view. Otherwise, as on phones, types 1, 2
				// and 4 bind the description, types 2 and 4 also tint the root, and type 3 binds
				// none, leaving description null.
				if (AppConfigUtils.isTablet(mContext)) {
					if (ConstsTablet.TIPO_ITEM_LISTA_NOTIFICACIONES_TABLET > 0) {
						if (ConstsTablet.TIPO_ITEM_LISTA_NOTIFICACIONES_TABLET == 1) {
							viewHolder.description = (TextView) view
									.findViewById(R.id.description);
						}
					} else {
						if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 1) {
							viewHolder.description = (TextView) view
									.findViewById(R.id.description);
						} else if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 2) {
							// Inserting 70 after the hash turns a six-digit colour into an
							// eight-digit ARGB one with alpha 0x70, about 44 percent opacity;
							// "#3366CC" becomes "#703366CC".
							rootNode.setBackgroundColor((Color.parseColor(hex
									.replace("#", "#70"))));
							viewHolder.description = (TextView) view
									.findViewById(R.id.description);
						} else if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 3) {
						} else if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 4) {
							rootNode.setBackgroundColor((Color.parseColor(hex
									.replace("#", "#70"))));
							viewHolder.description = (TextView) view
									.findViewById(R.id.description);
						}
					}
				} else {
					if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 1) {
						viewHolder.description = (TextView) view
								.findViewById(R.id.description);
					} else if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 2) {
						rootNode.setBackgroundColor((Color.parseColor(hex
								.replace("#", "#70"))));
						viewHolder.description = (TextView) view
								.findViewById(R.id.description);
					} else if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 3) {
					} else if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 4) {
						rootNode.setBackgroundColor((Color.parseColor(hex
								.replace("#", "#70"))));
						viewHolder.description = (TextView) view
								.findViewById(R.id.description);
					}
				}

				viewHolder.title = (TextView) view
						.findViewById(android.support.v4.R.id.title);
				viewHolder.coverImage = (ImageView) view
						.findViewById(R.id.imgCoverNotification);
				viewHolder.imageAux = (ImageView) view
						.findViewById(R.id.imgAux);
				viewHolder.nueva = (TextView) view.findViewById(R.id.imageNueva);
				viewHolder.nueva.setTypeface(AppConfigUtils
						.getCategoriesFont(mContext));
				viewHolder.startDate = (TextView) view
						.findViewById(R.id.textDate);

				viewHolder.checkbox = (CheckBox) view
						.findViewById(R.id.chkDeleteItem);
				// The listener reads the notification from the checkbox tag at the moment of the
				// change instead of capturing it, so a recycled row updates whichever item it
				// currently shows. That is why the tag is reset on both the inflate path and the
				// reuse path.
				viewHolder.checkbox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								Notification elementNot = (Notification) viewHolder.checkbox
										.getTag();
								if (elementNot != null)
									elementNot.setSelected(isChecked);
							}
						});

				view.setTag(viewHolder);
				viewHolder.checkbox.setTag(notification);

				// Interface types 1, 2, 4, 7 and 9 apply Roboto Regular, and type 3 applies Roboto
				// Light, to the whole row tree; any other type keeps the layout's own fonts.
				switch (AppConfigUtils.getConfiguration(mContext).tipoInterfaz) {
				case 1:
					FontUtils.applyTypeface(mContext, rootNode,
							FontUtils.FontFace.ROBOTO_REGULAR, true, false);
					break;
				case 2:
					FontUtils.applyTypeface(mContext, rootNode,
							FontUtils.FontFace.ROBOTO_REGULAR, true, false);
					break;
				case 3:
					FontUtils.applyTypeface(mContext, rootNode,
							FontUtils.FontFace.ROBOTO_LIGHT, true, false);
					break;
				case 4:
					FontUtils.applyTypeface(mContext, rootNode,
							FontUtils.FontFace.ROBOTO_REGULAR, true, false);
					break;
				case 7:
					FontUtils.applyTypeface(mContext, rootNode,
							FontUtils.FontFace.ROBOTO_REGULAR, true, false);
					break;
				case 9:
					FontUtils.applyTypeface(mContext, rootNode,
							FontUtils.FontFace.ROBOTO_REGULAR, true, false);
					break;
				}

			} else {
				viewHolder = (NotificationHolder) view.getTag();
				viewHolder.checkbox.setTag(notification);
			}

			if (notification.getCoverImage() != null) {
				viewHolder.coverImage.setVisibility(View.VISIBLE);
				imageLoader.displayImage(notification.getCoverImage(),
						viewHolder.coverImage, options,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {

							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {

							}
						}, new ImageLoadingProgressListener() {
							@Override
							public void onProgressUpdate(String imageUri,
									View view, int current, int total) {

							}
						});

			} else {
				// Cancelling first stops a load started for the item this row showed before from
				// finishing later and replacing the default cover.
				imageLoader.cancelDisplayTask(viewHolder.coverImage);
				viewHolder.coverImage.setVisibility(View.VISIBLE);
				viewHolder.coverImage.setImageBitmap(getDefaultCoverBitmap());
			}

			viewHolder.title.setText(notification.getTitle());

			// Only configured item type 1 fills the description and tints the badge and the
			// trailing icon with the main colour; the null check covers rows where no description
			// view was bound.
			if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 1) {
				if (viewHolder.description != null)
					viewHolder.description.setText(notification.getDescription());
				viewHolder.nueva.setTextColor(Color
						.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
				viewHolder.startDate.setTextColor(Color.parseColor("#B3B3B3"));
				viewHolder.imageAux
						.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
			}

			//Para tablets, si no hay adaptado nuevo , hay que cambiar fuentes
			if(AppConfigUtils.isTablet(mContext))
			{			
				if(ConstsTablet.TIPO_ITEM_LISTA_NOTIFICACIONES_TABLET > 0)
				{	
					// This sizing reads viewHolder.description without a null check, relying on
					// the inflate path, which binds description for this same tablet type.
					if(ConstsTablet.TIPO_ITEM_LISTA_NOTIFICACIONES_TABLET == 1)
					{
						viewHolder.title.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
						viewHolder.title.setTextSize(18);
						viewHolder.description.setTextSize(14);
						viewHolder.startDate.setTextSize(12);
						viewHolder.startDate.setTypeface(AppConfigUtils.getRobotoRegularFont(mContext));
					}
				}
			}
			
			
			if (notification.isNew()) {
				viewHolder.nueva.setVisibility(View.VISIBLE);
			} else {
				viewHolder.nueva.setVisibility(View.GONE);
			}

			long startDate = notification.getStartDate();
			viewHolder.startDate.setText(TimeFormatter.formatTimeAgo(startDate,
					mContext));

			// Mostramos checkbox o flecha en función del modo edición
			if (editModeActivated) {
				viewHolder.imageAux.setVisibility(View.GONE);
				viewHolder.checkbox.setVisibility(View.VISIBLE);
				viewHolder.checkbox.setChecked(notification.isSelected());
			
			} else {
				viewHolder.imageAux.setVisibility(View.VISIBLE);
				viewHolder.checkbox.setVisibility(View.GONE);
				if (notification.isNew()) 
				{
					// New and already-seen items use separately cached bitmaps, although each
					// getter picks its drawable by the same item-type rule.
					viewHolder.imageAux.setImageBitmap(getIconNewBitmap());
				} 
				else 
				{
					viewHolder.imageAux
							.setImageBitmap(getIconOverlappingFramesBitmap());
				}
			}

			return view;
		} catch (IndexOutOfBoundsException e) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = inflater.inflate(
					AppConfigUtils.getNotificationItemLayout(mContext), parent,
					false);
			return view;
		}
	}

	/**
	 * On first use, decodes the Base64 logo stored under the "logo_aux" preference and caches it;
	 * later calls return the cached bitmap even if the preference changes. The decoded bitmap
	 * passes through a throwaway ImageView and is read back from its BitmapDrawable.
	 */
	private Bitmap getDefaultCoverBitmap() {

		if (mDefaultCoverBitmap == null) {
			mImagenInfoLogo = new ImageView(mContext);
			byte[] bytesLogo = Base64.decode(
					mPreferences.getString("logo_aux", ""), Base64.DEFAULT);

			Bitmap bitLogo = BitmapFactory.decodeByteArray(bytesLogo, 0,
					bytesLogo.length);
			mImagenInfoLogo.setImageBitmap(bitLogo);
			mDefaultCoverBitmap = ((BitmapDrawable) mImagenInfoLogo
					.getDrawable()).getBitmap();
		}

		return mDefaultCoverBitmap;
	}

	/**
	 * Picks not_right_black for configured item type 3 and arrow otherwise, decided once on the
	 * first call.
	 */
	private Bitmap getIconNewBitmap() {
		if (mIconNewBitmap == null) {
			if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 3) {
				mIconNewBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.not_right_black);
			} else {
				mIconNewBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
			}
		}

		return mIconNewBitmap;
	}

	private Bitmap getIconOverlappingFramesBitmap() {
		if (mIconFramesBitmap == null) {
			if (AppConfigUtils.getConfiguration(mContext).tipoItemListaNotificaciones == 3) {
				mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.not_right_black);
			} else {
				mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
			}
		}

		return mIconFramesBitmap;
	}

	/** Activa el modo de edición */
	public void activateEditMode() {
		// Every item's selection is cleared on entering edit mode, so checkboxes start unticked.
		// Rows already on screen change only when the list next rebinds them, because getView
		// reads this flag at bind time.
		editModeActivated = true;
		for (Notification item : mNotifications) {
			item.setSelected(false);
		}
	}

	/** Desactiva el modo de edición */
	public void deactivateEditMode() {
		// Leaves each item's selected flag as it was.
		editModeActivated = false;
	}

	@SuppressWarnings("deprecation")
	private void setRowSelector(View view) {
		int colorWhite = mContext.getResources().getColor(R.color.white);
		int colorActivatedItemList = Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX);
		int colorItemListSeparator = Color.parseColor(AppConfigUtils.getConfiguration(mContext).hoverColorHEX);
		int colorWhiteNot = Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX);

		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_focused },
				new ColorDrawable(colorActivatedItemList));
		bg.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(
				colorActivatedItemList));
		bg.addState(new int[] {}, new ColorDrawable(colorWhite));

		view.setBackgroundDrawable(bg);
	}

	/**
	 * Stored as the row's tag so a recycled row skips findViewById; getView identifies reusable
	 * rows by this type.
	 */
	class NotificationHolder {
		TextView title;
		TextView description;
		TextView startDate;
		ImageView coverImage;
		LinearLayout layoutContainer;
		ImageView imageAux;
		TextView nueva;
		CheckBox checkbox;
	}
}
