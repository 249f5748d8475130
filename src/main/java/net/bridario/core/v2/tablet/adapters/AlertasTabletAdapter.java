/*
 * Turns a list of Alert objects into tablet list rows and routes taps from those rows. getView
 * builds each row from scratch and fills it with the title, description, insert date and a tinted
 * navigation button. When the AlertContract images table has entries for that alert, the row also
 * gets a single thumbnail that opens the image gallery. Tapping the row hands the alert to a new
 * AlertasDetailTabletFragment through the hosting MainActivityTablet. Image and location lookups
 * query the content provider by alert id each time they are needed. The constructor prepares the
 * shared ImageLoader and display options that every getView call reuses.
 */
package net.bridario.core.v2.tablet.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.fragments.AlertasDetailTabletFragment;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

/**
 * The Activity passed in must be a MainActivityTablet, because row clicks cast mContext to that
 * type to switch fragments and set the title.
 */
public class AlertasTabletAdapter extends ArrayAdapter<Alert> {

	boolean editModeActivated;
	private final Activity mContext;
	private final List<Alert> mAlertas;
	private ProgressDialog progress;
	/**
	 * Bound to the looper of the thread that creates the adapter; getView posts thumbnail
	 * insertions through it, so they run after the current call returns.
	 */
	private Handler mHandler = new Handler();
	private HashMap<String, SoftReference<String>> thumbTextCache = new HashMap<String, SoftReference<String>>();
	private Bitmap mIconFramesBitmap, mIconNewBitmap, mDefaultCoverBitmap;
	/**
	 * Overwritten by every getView call, so it only holds the images of the most recently built
	 * row; the thumbnail click handler reloads its own list from the view tag instead of reading
	 * this field.
	 */
	private ArrayList<String> mImages;

	public boolean isScrolling;
	private SharedPreferences mPreferences;
	private FragmentManager fragmentManager;

	/**
	 * Process-wide singleton, so every row and every adapter instance share one loader and its
	 * memory and disk caches.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	View.OnClickListener mediaClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String tag = (String) v.getTag();
			tag.substring(0, tag.indexOf(":"));
			tag.substring(tag.indexOf(":") + 1);
		}
	};

	/**
	 * Holds the views of one row; getView stores it as the view tag and reads it back straight
	 * away, and the click and posted runnables capture it to reach the row's children.
	 */
	class AlertaHolder {
		LinearLayout layoutContainer;
		RelativeLayout layoutParentContainer;
		LinearLayout layoutRoot;
		TextView title;
		TextView description;
		TextView dateFound;
		ImageView takeMe;

	}

	// Constructor
	public AlertasTabletAdapter(Activity mContext, List<Alert> alertas,
			FragmentManager fragmentManager) {
		// getView is overridden without calling super and inflates its own layout, so the resource
		// ids given here are not used to build rows.
		super(mContext, R.layout.list_item_alerta, android.support.v4.R.id.title, alertas);
		this.mContext = mContext;

		this.fragmentManager = fragmentManager;
		this.mAlertas = alertas;
        // Configures the shared loader with default settings before any displayImage call in
        // getView can run.
        imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));

		// Empty URIs and failed loads both show default_img, and RGB_565 stores 2 bytes per pixel
		// instead of the 4 of ARGB_8888, halving memory for cached thumbnails.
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

	@Override
	public Filter getFilter() {
		return super.getFilter();
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}


	/**
	 * Decodes the resource on first use and keeps the bitmap in the field, so later calls return
	 * the same instance.
	 */
	private Bitmap getDefaultCoverBitmap() {
		if (mDefaultCoverBitmap == null)
			mDefaultCoverBitmap = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.logo_app);
		return mDefaultCoverBitmap;

	}

	private Bitmap getIconNewBitmap() {
		if (mIconNewBitmap == null)
			mIconNewBitmap = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.arrow);
		return mIconNewBitmap;
	}

	private Bitmap getIconOverlappingFramesBitmap() {
		if (mIconFramesBitmap == null)
			mIconFramesBitmap = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.arrow);
		return mIconFramesBitmap;
	}

	/**
	 * Returns the alert's image URLs in ascending _id order with every "_thumb" removed, e.g.
	 * "pic_thumb.jpg" becomes "pic.jpg". Returns null, not an empty list, when the cursor is null
	 * or has no rows, so callers must check for null.
	 */
	private ArrayList<String> getImagesURL(String idAlerta) {
		String[] projection = new String[] { "image_url" };
		String selection = "id_alert = ?";
		String[] selectionArgs = new String[] { idAlerta };
		String sortOrder = "_id asc";
		Cursor cursor = mContext.getContentResolver().query(
				AlertContract.Images.CONTENT_URI, projection, selection,
				selectionArgs, sortOrder);

        Debug.Log("Recuperar las imagenes de la id "+ idAlerta);
		// The cursor is closed on both the found and the not-found path before returning.
		if (cursor != null && cursor.getCount() > 0) {
			ArrayList<String> jsonData = new ArrayList<String>();
			while (cursor.moveToNext()) {
				jsonData.add(cursor.getString(
								cursor.getColumnIndex(projection[0])).replace("_thumb", "")
				);
			}
			cursor.close();
			return jsonData;
		}
		if (cursor != null)
			cursor.close();
		// no se encontró ninguna entrada en la base de datos
		return null;
	}

	/**
	 * Reads every latitude/longitude pair stored for the alert as strings. Always returns a list,
	 * empty when nothing is found, so callers can test isEmpty without a null check.
	 */
	private List<AlertLocation> loadAlertocations(String idAletar){
		List<AlertLocation> list = new ArrayList<AlertLocation>();

		String[]projection = new String []{
				 "latitude"
				,"longitude"
		};

		String selection = "id_alert = ?";
		String[] SelectionArgs = new String[]{ idAletar };

		Cursor cursor = mContext.getContentResolver().query(
				AlertContract.Locations.CONTENT_URI,
				projection,
                selection,
				SelectionArgs,
                null);

		if(cursor != null && cursor.getCount() > 0){
            Debug.Log("Hay localizaciones disponibles");
			while(cursor.moveToNext()){
				AlertLocation alertLocation = new AlertLocation();
				alertLocation.setLatitude(cursor.getString(cursor.getColumnIndex(projection[0])));
				alertLocation.setLongitude(cursor.getString(cursor.getColumnIndex(projection[1])));
				list.add(alertLocation);
			}
			cursor.close();
			return list;

		}
		if(cursor != null){
			cursor.close();
		}
        Debug.Log("NO hay localizaciones disponibles");

		return list;
	}



	
		/**
		 * Records the fragment id in the static ConstsTablet.ID_LAST_FRAGMENT before switching
		 * content, and changes the screen title only in landscape orientation.
		 */
		private void setAndGoToGeoDetailFragment(Alert alertInfo){
			AlertasDetailTabletFragment detailFragment = new  AlertasDetailTabletFragment();

			Bundle args = new Bundle();
			args.putString("id_fragment", "detail_geopromos_fragment");
			args.putParcelable("alert", alertInfo);
			detailFragment.setArguments(args);

			ConstsTablet.ID_LAST_FRAGMENT = "detail_geopromos_fragment";
			((MainActivityTablet) mContext).switchContent(detailFragment);


			if(UtilTablet.getOrientacionPantalla(mContext)== Configuration.ORIENTATION_LANDSCAPE){
				//cambiamos el titulo de la barra
				((MainActivityTablet)mContext).setTitleScreen(alertInfo.getTitle());
			}
		}

		/**
		 * StateListDrawable uses the first entry whose states match, and the empty state set
		 * matches everything. It must therefore stay last, or the focused and pressed colours
		 * would never show. Color.parseColor throws IllegalArgumentException if a configured hex
		 * string is malformed.
		 */
		private void setRowSelector(View v) {
			int pressedColor = mContext.getResources().getColor(R.color.white);
			int backgoudColor = Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX);
			int foregorundColor = Color.parseColor(AppConfigUtils.getConfiguration(mContext).hoverColorHEX);

			int dddd = Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX);;

			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_focused },
					new ColorDrawable(backgoudColor));
			states.addState(new int[] { android.R.attr.state_pressed },
					new ColorDrawable(backgoudColor));
			states.addState(new int[] {},
					new ColorDrawable(pressedColor));
			v.setBackgroundDrawable(states);
		}

		/**
		 * Inflates a new row on every call and ignores convertView, so each row's listeners, text
		 * and thumbnail are always built for the alert at this position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Alert alert = getItem(position);

            LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.list_item_tablet_alerta, parent, false);
			final AlertaHolder holder = new AlertaHolder();

			ViewGroup rootNode =  (ViewGroup)view.findViewById(R.id.rootNode);
			holder.layoutRoot  = (LinearLayout) view.findViewById(R.id.rootNode);
			holder.layoutParentContainer = (RelativeLayout) view.findViewById(R.id.layoutParentContainer);
			holder.layoutContainer = (LinearLayout) view
					.findViewById(R.id.media_container);
			holder.title = (TextView) view.findViewById(R.id.titleAlerta);
			holder.description  = (TextView) view.findViewById(R.id.textDescripcion);
			holder.dateFound = (TextView) view.findViewById(R.id.dateFound);
			holder.takeMe = (ImageView) view.findViewById(R.id.textTakeMe);

			view.setTag(holder);

			// Only interface type 1 applies Roboto Regular to the whole row subtree under
			// rootNode.
			if(AppConfigUtils.getConfiguration(mContext).tipoInterfaz==1) {
				FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
			}

			final AlertaHolder holderTag = (AlertaHolder) view.getTag();
			setRowSelector(holderTag.layoutRoot);

			holderTag.layoutRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setAndGoToGeoDetailFragment(alert);
				}
			});

			holderTag.title.setText(alert.getTitle());
			holderTag.description.setText(alert.getDescription());
			// date_insert_bd must be a numeric string, or Long.parseLong throws
			// NumberFormatException. Every occurrence of "de" in the formatted text is removed,
			// including inside words.
			holderTag.dateFound.setText(Utils.formatTimeString5(Long.parseLong(alert.getDate_insert_bd())).replace("de", ""));
			holderTag.takeMe.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
			holderTag.takeMe.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Locations are queried when the button is tapped, not when the row is built,
					// and only the first one is used. For example, latitude "40.4" and longitude
					// "-3.7" give the URI "google.navigation:q=40.4,-3.7". With no locations the
					// tap does nothing, and a missing navigation app shows a toast instead of
					// crashing.
					List<AlertLocation>miLocations = loadAlertocations(alert.get_id());
					if (miLocations.isEmpty()) {
						return;
					}
					String location =  miLocations.get(0).getLatitude() + "," + miLocations.get(0).getLongitude() ;
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+location));
					try {
						try {
							mContext.startActivity(mapIntent);
						} catch (ActivityNotFoundException e) {
							//Message Toast
							Toast.makeText(mContext, R.string.error_not_gps_app_available, Toast.LENGTH_SHORT).show();
						}
					} finally {
					}

				}
			});

			AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).mainColorHEX, AppConfigUtils.getConfiguration(mContext).foregroundHEX);
			// Queried once per row build; null means the alert has no images and the thumbnail
			// block is skipped.
			mImages = getImagesURL(alert.get_id());

			// The border is 160x140 dp with a 9 dp right margin, so the next child starts at 169
			// dp. The image's -164 dp left margin pulls it back to x = 5, and its 5 dp top margin
			// puts it at y = 5. The 150x130 dp image therefore sits inside the border with a 5 dp
			// inset on every side.
			final LinearLayout.LayoutParams paramsImageBack = new LinearLayout.LayoutParams(Utils.convertFromDipToPixels(mContext, 150), Utils.convertFromDipToPixels(mContext, 130));
			final LinearLayout.LayoutParams paramsImageBorder = new LinearLayout.LayoutParams(Utils.convertFromDipToPixels(mContext, 160), Utils.convertFromDipToPixels(mContext, 140));

			paramsImageBack.setMargins(Utils.convertFromDipToPixels(mContext, -164),Utils.convertFromDipToPixels(mContext, 5),Utils.convertFromDipToPixels(mContext, 9),0);
			paramsImageBorder.setMargins(0,0,Utils.convertFromDipToPixels(mContext, 9),0);

			if (mImages != null) {
                // Runs only for cont = 0, so at most the first image is shown, and its tag is
                // "image:<alert id>,0".
                for(int cont = 0; cont < 1 ; cont++){

				final ImageView imageMedia = new ImageView(mContext);
				imageMedia.setScaleType(ScaleType.CENTER_CROP);
				imageMedia.setClickable(true);
				imageMedia.setTag("image:"+alert.get_id()+","+cont);

				// Loads the thumbnail URI that Utils derives from the first URL asynchronously
				// into imageMedia, applying the shared options for caching and fallback images.
				imageLoader.displayImage(Utils.getUriForImageThumb(mImages.get(cont)),
											imageMedia,
											options,
											new SimpleImageLoadingListener() {
												@Override
												public void onLoadingStarted(String imageUri, View view) {
												}

												@Override
												public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
												}

												@Override
												public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
												}
											},
											new ImageLoadingProgressListener() {
												@Override
												public void onProgressUpdate(String imageUri, View view, int current, int total) {

												}
											}
										);

				imageMedia.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// For the tag "image:17,0", the text after the colon is "17,0", which
						// splits into alert id "17" and position "0". The full image list for that
						// id is reloaded and sent to the gallery with the selected position.
						String imagePos = (String) 	v.getTag();
						String[] tagData = imagePos.substring(
								imagePos.indexOf(":") + 1).split(",");
						String posImage = tagData[1];


						ArrayList<String> mImages = getImagesURL(tagData[0]);
						Intent nextActivity =  new Intent(mContext, ImageGalleryActivity.class);
						nextActivity.putStringArrayListExtra("com.bridario.puublix2.extra.images_paths",mImages);

						nextActivity.putExtra("com.bridario.puublix2.extra.pos_image_selected",Integer.parseInt(posImage));
						mContext.startActivity(nextActivity);
						// Called right after startActivity so the custom animations apply to this
						// transition.
						mContext.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
					}
				});


					final ImageView imageBorder = new ImageView(mContext);
					imageBorder.setScaleType(ScaleType.CENTER_CROP);
					imageBorder.setBackgroundColor(Color.TRANSPARENT);

					Runnable r ;
					// The border is added before the image because LinearLayout draws children in
					// order. The later image is drawn on top of the border it overlaps through its
					// negative margin.
					mHandler.post(r = new Runnable() {
						@Override
						public void run() {
							holderTag.layoutContainer.addView(imageBorder, paramsImageBorder);
							holderTag.layoutContainer.addView(imageMedia, paramsImageBack);
						}
					});

				}
			}

			return view;
		}




}
