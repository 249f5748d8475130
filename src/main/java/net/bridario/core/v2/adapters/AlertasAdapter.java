/*
 * Builds each row of a list of alerts: a fresh row layout is inflated, filled with title and
 * description, given a typeface chosen by the app configuration's interface type, and given a
 * strip of thumbnails for the alert's images. Image URLs and locations are read through the
 * ContentResolver from the alert contract tables, filtered by the alert id. Thumbnails load
 * asynchronously through the Universal Image Loader singleton, which the constructor configures.
 * Tapping the navigation icon starts navigation to the alert's first stored location, and tapping
 * a thumbnail opens the image gallery at that image's position.
 */
package net.bridario.core.v2.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.bridario.core.v1.commons.components.provider.AlertContract;
import net.bridario.core.v1.commons.ui.ImageGalleryActivity;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.geomarketing.Alert;
import net.bridario.core.v2.geomarketing.AlertLocation;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class AlertasAdapter extends ArrayAdapter<Alert> {
	/**
	 * Kept as an Activity rather than a plain Context because the thumbnail click calls
	 * overridePendingTransition on it.
	 */
	private final Activity mContext;
	private final List<Alert> mAlertas;
	private FragmentManager fragmentManager;
	private SharedPreferences mPreferences;
	private ProgressDialog progress;
	private Bitmap mDefaultCoverBitmap;
	private Bitmap mIconNewBitmap;
	private Bitmap mIconFramesBitmap;
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the adapter; getView
	 * uses it to defer adding image views to the row.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Overwritten on every getView call, so it only holds the URLs of the row built most recently.
	 */
	private ArrayList<String> mImages;


	private HashMap<String, SoftReference<String>> thumbTextCache = new HashMap<String, SoftReference<String>>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Splits a String tag at its first colon; with no colon, indexOf returns -1 and substring(0,
	 * -1) throws StringIndexOutOfBoundsException.
	 */
	View.OnClickListener mediaClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String tag = (String) v.getTag();
			tag.substring(0, tag.indexOf(":"));
			tag.substring(tag.indexOf(":") + 1);
		}
	};
	DisplayImageOptions options;
	public boolean isScrolling;

	public AlertasAdapter(Activity context, List<Alert> alertas, FragmentManager fragmentManager) {
		// The layout and id given to super are only used by ArrayAdapter's own getView, which this
		// class overrides.
		super(context, R.layout.list_item_alerta, android.support.v4.R.id.title, alertas);
		this.mContext = context;
		this.fragmentManager = fragmentManager;
		this.mAlertas = alertas;
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		// Empty or failed URIs show default_img, and RGB_565 stores 2 bytes per pixel instead of
		// the 4 used by ARGB_8888.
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


	/**
	 * Obtiene (o construye y obtiene) el esqueleto para las imágenes por
	 * defecto.
	 * 
	 * @return
	 */
	private Bitmap getDefaultCoverBitmap() {
		// Decoded on first use and then kept for the adapter's lifetime.
		if (mDefaultCoverBitmap == null) {
			mDefaultCoverBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_app);
		}
		return mDefaultCoverBitmap;
	}

	/**
	 * Obtiene (o construye y obtiene) el esqueleto para el icono "new".
	 * 
	 * @return
	 */
	private Bitmap getIconNewBitmap() {
		if (mIconNewBitmap == null) {
			mIconNewBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
		}
		return mIconNewBitmap;
	}

	/**
	 * Obtiene (o construye y obtiene) el esqueleto para el icono del múltiple disparo.
	 * 
	 * @return
	 */
	private Bitmap getIconOverlappingFramesBitmap() {
		if (mIconFramesBitmap == null) {
			mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
		}
		return mIconFramesBitmap;
	}

	/**
	 * Obtiene los URLs de las imágenes relacionadas con la halerta dada
	 * @param id la ID de la alerta a consultar
	 * @return un ArrayList con los URLs de las imágenes relacionadas con la alerta dada.
	 */
	private ArrayList<String> getImagesURL(String id) {
		// Rows are sorted by _id ascending, so list indexes follow insertion order and match the
		// index stored in each thumbnail's tag.
		String[] projection = new String[] { "image_url" };
		ContentResolver contentResolver = mContext.getContentResolver();
		Cursor cursor = contentResolver.query(AlertContract.Images.CONTENT_URI, projection, "id_alert = ?",
				new String[] { id }, "_id asc");
		Debug.Log("Recuperar las imagenes de la id " + id);
		if (cursor != null && cursor.getCount() > 0) {
			ArrayList<String> strings = new ArrayList<String>();

			while (cursor.moveToNext()) {
				// replace strips every "_thumb" in the URL, so ".../img_thumb/a_thumb.png" becomes
				// ".../img/a.png".
				String url = cursor.getString(cursor.getColumnIndex(projection[0])).replace("_thumb", "");
				strings.add(url);
			}

			cursor.close();
			return strings;
		}
		if (cursor != null) cursor.close();
		// Returns null rather than an empty list when the cursor is null or has no rows, so
		// callers must check for null.
		return null;

	}


	/**
	 * Always returns a list, which is empty when there are no rows; no sort order is given, so the
	 * provider decides which location comes first.
	 */
	private List<AlertLocation> loadAlertocations(String alertID) {
		List<AlertLocation> locations_list = new ArrayList<AlertLocation>();
		String[] projection = new String[] { "latitude", 
				"longitude" };
		ContentResolver contentResolver = mContext.getContentResolver();
		Cursor cursor = contentResolver.query(AlertContract.Locations.CONTENT_URI, 
				projection, "id_alert = ?", 
				new String[] { alertID }, null);

		// Si hay localizaciones disponibles
		if (cursor != null && cursor.getCount() > 0) {
			Debug.Log("Hay localizaciones disponibles");
			while (cursor.moveToNext()) {
				AlertLocation location = new AlertLocation();

				location.setLatitude(cursor.getString(cursor.getColumnIndex(
						"latitude")));
				location.setLongitude(cursor.getString(cursor.getColumnIndex(
						"longitude")));

				locations_list.add(location);
			}

			cursor.close();
		} else {
			if (cursor != null) cursor.close();
			Debug.Log("NO hay localizaciones disponibles");
		}

		return locations_list;
	}



	/**
	 * Both overrides delegate to ArrayAdapter unchanged.
	 */
	@Override
	public Filter getFilter() {
		return super.getFilter();
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Alert alerta = getItem(position);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;
		// A new row is inflated on every call and convertView is not reused, so the holder set as
		// tag below belongs to this row only.
		rowView = inflater.inflate(R.layout.list_item_alerta, parent, false);
		AlertaHolder viewHolder = new AlertaHolder();

		/**
		 * Primero determinamos el origen que tipografia se usará
		 */

		ViewGroup rootNode = (ViewGroup) rowView.findViewById(R.id.rootNode);

		viewHolder.layoutParentContainer = (LinearLayout) rowView.findViewById(R.id.layoutParentContainer);
		viewHolder.layoutContainer = (LinearLayout) rowView.findViewById(R.id.media_container);
		viewHolder.title = (TextView) rowView.findViewById(R.id.titleAlerta);
		viewHolder.description = (TextView) rowView.findViewById(R.id.textDescripcion);
		viewHolder.takeMe = (ImageView) rowView.findViewById(R.id.textTakeMe);

		rowView.setTag(viewHolder);

		// Cases 1 and 2 fall through to 4, so types 1, 2, 4, 7 and 9 get Roboto Regular and type 3
		// gets Roboto Light; any other value leaves the layout's fonts as they are.
		switch (AppConfigUtils.getConfiguration(mContext).tipoInterfaz) {
		case 1:

		case 2:

		case 4:
			FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
			break;
		case 3:
			FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_LIGHT, true, false);
			break;
		case 7:
			FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
			break;
		case 9: 
			FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
			break;
		}

		// fill data
		final AlertaHolder holder = (AlertaHolder) rowView.getTag();

		holder.title.setText(alerta.getTitle());
		holder.description.setText(alerta.getDescription());
		// Color.parseColor throws IllegalArgumentException if mainColorHEX is not a format it
		// accepts, such as "#RRGGBB".
		holder.takeMe.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
		holder.takeMe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Locations are queried only when the icon is tapped, and an alert with none does
				// nothing.
				List<AlertLocation> listLoc = loadAlertocations(alerta.get_id());
				if (listLoc.isEmpty()) {
					return;
				}
				// A location of 40.4 and -3.7 gives the URI "google.navigation:q=40.4,-3.7".
				String latlong = listLoc.get(0).getLatitude()+","+listLoc.get(0).getLongitude();
				Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latlong) );
				try {
					mContext.startActivity(navigation);

				} catch (ActivityNotFoundException e) {
					// Reached when no installed app handles the google.navigation scheme.
					Toast.makeText(mContext, R.string.error_not_gps_app_available, Toast.LENGTH_SHORT).show();

				}

			}
		});

		/**
		 * Construimos el borde del contenedor multimedia con el color seleccionado
		 **/
		AppConfigUtils.createBorderedBackground(mContext, 
				AppConfigUtils.getConfiguration(mContext).mainColorHEX, 
				AppConfigUtils.getConfiguration(mContext).foregroundHEX);

		/**
		 * Procesamos las imagenes multimedia
		 */
		mImages = getImagesURL(alerta.get_id());

		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				Utils.convertFromDipToPixels(mContext,150), 
				Utils.convertFromDipToPixels(mContext,130));

		final LinearLayout.LayoutParams paramsBorder = new LinearLayout.LayoutParams(
				Utils.convertFromDipToPixels(mContext,160), 
				Utils.convertFromDipToPixels(mContext,140));

		// The -164dp left margin pulls each 150×130dp image back over the 160×140dp border view
		// added just before it. The border's 160dp width plus its 9dp right margin is 169dp, and
		// 169 - 164 = 5, so the image starts 5dp into the border. With the 5dp top margin, the
		// image sits 5dp inside the border on every side.
		params.setMargins(Utils.convertFromDipToPixels(mContext,-164), Utils
				.convertFromDipToPixels(mContext,5), Utils.convertFromDipToPixels(
						mContext,9), 0);

		paramsBorder.setMargins(0,0, Utils.convertFromDipToPixels(mContext,9),0);

		if (mImages != null) {
			for (int i = 0; i < mImages.size(); i++) {
				final ImageView imageView = new ImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setClickable(true);
				// For alert "42" at index 3 the tag is "image:42,3", which the click listener
				// below parses.
				imageView
				.setTag("image:" + alerta.get_id() + "," + i);

				// getUriForImageThumb substitutes a fixed default cover URL when the stored URL is
				// null; the loading listeners are empty.
				imageLoader.displayImage(Utils.getUriForImageThumb(mImages.get(i)), imageView, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

					}
				}, new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view, int current, int total) {

					}
				});
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// "image:42,3" becomes "42,3" after the colon and splits into ["42", "3"];
						// this assumes the alert id itself contains no comma.
						String[]  data =  ((String)v.getTag()).substring(
								((String)v.getTag()).indexOf(":")+1).split(",");
						String selectedItem =  data[1];
						// The URLs are queried again by the id in the tag rather than taken from
						// mImages, which by now may hold another row's URLs.
						ArrayList<String> media = getImagesURL(data[0]);

						Intent intent = new Intent(mContext, ImageGalleryActivity.class);
						intent.putStringArrayListExtra("com.bridario.puublix2.extra.images_paths", media);
						intent.putExtra("com.bridario.puublix2.extra.pos_image_selected", 
								Integer.parseInt(selectedItem));

						mContext.startActivity(intent);
						// Called right after startActivity so the custom animation replaces the
						// default transition.
						mContext.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
					}
				});


				final ImageView imageViewBorder = new ImageView(mContext);
				imageViewBorder.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageViewBorder.setBackgroundColor(Color.TRANSPARENT);

				// Each pair is posted so it is added after getView returns. The border is added
				// before the image, which lets the image's negative margin lay it over its own
				// border.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						holder.layoutContainer.addView(imageViewBorder, paramsBorder);
						holder.layoutContainer.addView(imageView, params);
					}
				});

			}
		}


		return rowView;
	}




	/**
	 * Holds the row's views; getView creates one holder per inflated row and stores it as the
	 * row's tag.
	 */
	class AlertaHolder{
		TextView title;
		TextView description;
		ImageView takeMe;
		LinearLayout layoutParentContainer;
		LinearLayout layoutContainer;

	}






}
