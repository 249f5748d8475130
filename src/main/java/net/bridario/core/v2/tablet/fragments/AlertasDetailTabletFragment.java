/*
 * Shows a tablet detail screen for one geolocated alert taken from the fragment arguments: its
 * title, date and description, an image pager with one dot per image, and a map with a pin at the
 * alert's first stored location. onCreateView reads the alert, binds the views and starts a
 * background task, loads the locations from the content provider, and then asks the map fragment
 * for its map; onMapReady places the pin and stores the coordinates it used. The background task
 * queries the image URLs and posts every view change through a shared Handler. A button starts
 * turn-by-turn navigation to the stored coordinates, and in portrait a head-bar icon opens or
 * closes the activity's drawer and animates as the drawer slides.
 */
package net.bridario.core.v2.tablet.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.bridario.core.v1.commons.components.provider.AlertContract;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.geomarketing.Alert;
import net.bridario.core.v2.geomarketing.AlertLocation;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
import net.bridario.demoja5291id4767.R;

import unnamed.GalleryPageTransformer;
import unnamed.AppConfigUtils;

/**
 * Acts as its own click listener for the directions button, as the map-ready callback and as the
 * info-window listener of the map it receives.
 */
public class AlertasDetailTabletFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {
    //widgets
	GoogleMap map;
	MapView mMapView;
	private View mViewContainer;
	private View mProgressBarView;
	private LinearLayout mMediaContainer;
	private LinearLayout mDotsContainer;
	private RelativeLayout mHeadBar;
	private ViewPager mPagerView;
    private TextView mDescriptionView;
    private TextView mTitleTextView;
    private TextView mDateFoundAlert;

    private Button btnComoLlegar;

	private String mColor1; 
	private String mColor2; 
	private String mColor3;
		
	/**
	 * Read from the "alert" parcelable argument in onCreateView; every query, title and marker
	 * below depends on it, so it must be set before setupWidgets runs.
	 */
	private Alert alert = null;
	/**
	 * Index of the dot currently drawn as selected; it starts at 0 because loadNotificationImages
	 * draws dot 0 as selected.
	 */
	private int mLastVisibleDot = 0;
	private Context mContext = getActivity();
	
	//Lista de paths en URLs de las imágenes que debemos mostrar
    private ArrayList<String> mImagesPaths = new ArrayList<String>();
    
	/**
	 * Bound to the looper of the thread that creates the fragment; the background task posts all
	 * of its view updates through it.
	 */
	private Handler mHandler = new Handler();
	private ImageView mFakePin;
	
	/**
	 * Filled once in onCreateView; setMark reads only element 0.
	 */
	private List<AlertLocation> alertLocation;
	private ProgressDialog progress;
    private TextView mTitleAlert;
    private DrawerArrowDrawable drawerArrowDrawable;
    private ImageView imageView;
    /**
     * Both stay null until setMark places a marker; llevame builds its destination from them.
     */
    private Double latitude;
    private Double longitude;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	  
    	// Inflamos la vista
    	View v = inflater.inflate(R.layout.activity_detail_alertas_tablet, container, false);

		// Obtenemos la alerta
		alert = (Alert) getArguments().getParcelable("alert");

		// Reassigned here because setupWidgets passes mContext to AppConfigUtils.
		mContext = getActivity();
		// Inicializamos las vistas
        setupWidgets(v);

		// Cargamos las localizaciones de la alerta desde BD
		alertLocation = loadAlertocations();

       	// onMapReady puts the mark (setMark) from the list just loaded, so loading must come first.
       	// setMark uses only the first location, and places no mark when the list is empty.
       	((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
		return v;
	}

    /**
     * Metodo que obtiene todas las localizaciones de la alerta
     */
    private List<AlertLocation> loadAlertocations() {
        // Returns an empty list, never null, when the provider has no rows or the query returns no
        // cursor.
        List<AlertLocation> alertLocation = new ArrayList<>();
        String[] pojection = {
                "latitude",
                "longitude"
        };

        // Selects only the latitude and longitude columns of the rows whose id_alert equals this
        // alert's id, in the provider's default order.
        Cursor cursor = getActivity().getContentResolver().query(
                AlertContract.Locations.CONTENT_URI,
                pojection, "id_alert = ?",
                new String[] { alert.get_id() }, null);

        // A null cursor and an empty cursor both take the else branch, so the caller just gets the
        // empty list.
        if (cursor != null && cursor.getCount() > 0) {
            Debug.Log("Hay localizaciones disponibles");
            while (cursor.moveToNext()) {
                AlertLocation location = new AlertLocation();
                location.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
                location.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
                alertLocation.add(location);
            }
            // Each branch closes its own cursor when there is one, so no path leaves it open.
            cursor.close();
        } else {
            Debug.Log("NO hay localizaciones disponibles");
            if (cursor != null) {
                cursor.close();
            }
        }
        // Coordinates stay as the provider's strings; setMark parses them only when the map is
        // ready.
        return alertLocation;
    }

    /**
     * Obtenemos todos los path de las imagenes que aparecen en una alerta especifica
     */
    private ArrayList<String> getImagesURL() {
        // projection[0] is reused below as the column to read, so the query and the read name the
        // same column.
        String[] projection = {
                "image_url"
        };
        // Rows are sorted by _id ascending, and that order sets the order of the pager pages and
        // their dots.
        Cursor cursor = getActivity().getContentResolver().query(AlertContract.Images.CONTENT_URI, projection, "id_alert = ?", new String[]{alert.get_id()}, "_id asc");

        if (cursor != null && cursor.getCount() > 0) {
            ArrayList<String> urlsPaths = new ArrayList<>();
            while (cursor.moveToNext()) {
                // Every "_thumb" in the stored URL is removed, so a path such as "pic_thumb.jpg"
                // becomes "pic.jpg".
                urlsPaths.add(cursor.getString(cursor.getColumnIndex(projection[0])).replace("_thumb", ""));
            }
            cursor.close();
            return urlsPaths;
        }
        if (cursor != null) {
            cursor.close();
        }
        // Null, unlike an empty list, signals that no images exist; loadNotificationImages handles
        // both cases the same way.
        return null;
    }

    public void llevame() {
        // Joins the Double values as text, so a latitude of 40.4 and a longitude of -3.7 give
        // "40.4,-3.7".
        String al = latitude + "," + longitude;
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
                .parse("google.navigation:q=" + al));
        // The google.navigation scheme needs an app that handles it; with none installed
        // startActivity throws ActivityNotFoundException.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), R.string.no_tienes_google_navigator_instalado_la_acci_n_se_realizar_de_forma_externa_a_la_aplicaci_n, Toast.LENGTH_LONG).show();
            // The fallback shows a toast and then opens a web maps URL with the same coordinates
            // as the destination address.
            intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + latitude + "," + longitude));
            startActivity(intent);
        }
    }

    @Override
	public void onResume() {
		super.onResume();
		// Records this screen as the last one shown, every time the fragment resumes.
		ConstsTablet.ID_LAST_FRAGMENT = "detail_geopromos_fragment";
	}   
/**
 * One listener instance is shared; loadNotificationImages attaches it to the pager.
 */
private PageChangeListener pageChangeListener = new PageChangeListener();

private class PageChangeListener implements ViewPager.OnPageChangeListener {
	public void onPageScrollStateChanged(int arg0) {}

	public void onPageScrolled(int arg0, float arg1, int arg2) {}
	
	/**
	 * Turns off the dot at mLastVisibleDot and lights the dot at pos, so exactly one dot is
	 * highlighted; going from page 0 to 2 turns child 0 off, lights child 2 and stores 2.
	 */
	public void onPageSelected(int pos) {
		// Quitamos el color de relleno del punto seleccionado anteriormente
		mAuxDot = (ImageView) mDotsContainer.getChildAt(mLastVisibleDot);
		// The off state pairs the dot_off image with a fixed color filter, the same look new dots
		// get in loadNotificationImages.
		mAuxDot.setImageResource(R.drawable.dot_off);
		mAuxDot.setColorFilter(Color.parseColor("#808080"));
		
		// Ponemos el color de relleno al punto
		mAuxDot = (ImageView) mDotsContainer.getChildAt(pos);
		mAuxDot.setImageResource(R.drawable.dot_on);
		mAuxDot.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
		// Saved so the next page change knows which dot to switch off.
		mLastVisibleDot = pos;
    } 
}
/**
 * onPreExecute and onPostExecute run on the main thread; doInBackground runs on a worker and only
 * reaches the views through mHandler posts.
 */
class LoadNotificationTask extends AsyncTask<Void, Void, Boolean> {
	/**
	 * Never read by this task; the date text comes from Utils.formatTimeString5 instead.
	 */
	final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
	Calendar cal;
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Hides the content and shows the progress view before loading; execute calls this at
		// once, so these views must already be bound.
		mMediaContainer.removeAllViews();
		mViewContainer.setVisibility(View.GONE);
		mProgressBarView.setVisibility(View.VISIBLE);
	}
	@Override
	protected Boolean doInBackground(Void... params) {
		// Both calls post their view changes instead of touching the views directly, because this
		// method runs off the main thread.
		loadNotificationTitleAndDescription();	
		loadNotificationImages();
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The posted runnables may still be waiting in the queue when this runs, so the content
		// can fade in before every text and dot has been applied.
		mProgressBarView.setVisibility(View.INVISIBLE);
		// Cargamos el fade_in
	    Animation mFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in); 
	    mFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
	    // The animation starts on the container while its visibility changes from GONE to VISIBLE;
	    // the listener's callbacks are all empty.
	    mViewContainer.startAnimation(mFadeInAnimation);
	    mViewContainer.setVisibility(View.VISIBLE);
	}
}
	/**
	 * Created by loadNotificationImages only when the alert has at least one image, and null
	 * otherwise.
	 */
	private ImagePagerAdapter mAdapter;
	/**
	 * Scratch reference reused by onPageSelected for the dot it is changing.
	 */
	private ImageView mAuxDot;
/**
 * Registered in onMapReady, but a tap on the marker's info window does nothing.
 */
@Override
public void onInfoWindowClick(Marker arg0) {

	
}	
	
/**
 * After the view is destroyed, removes the fragment that carries this fragment's tag through the
 * activity's fragment manager; any exception thrown on the way is ignored.
 */
@Override
public void onDestroyView() {
	super.onDestroyView();    
	try {
		Fragment fragment = (this.getFragmentManager().findFragmentByTag(this.getTag()));
		FragmentTransaction fragTransaction = (getActivity()).getSupportFragmentManager().beginTransaction();
		fragTransaction.remove(fragment);
		fragTransaction.commit();
	    			    
	}catch (Exception e){}
}
/**
 * Este metodo carga el titulo, la fecha y la descripcion de la notificacion.
 */
private void loadNotificationTitleAndDescription() {
	// Runs on the handler's thread because the caller is the task's worker thread.
	mHandler.post(new Runnable() {
		@Override
		public void run() {
			mTitleAlert.setText(alert.getTitle());
			// The stored insert date is epoch-millisecond text parsed as a long; every "de" in the
			// formatted string is removed, so "5 de marzo" becomes "5  marzo".
			mDateFoundAlert.setText(Utils.formatTimeString5(Long.parseLong(alert.getDate_insert_bd())).replace("de",""));
			mDescriptionView.setText(alert.getDescription());
			mTitleAlert.setTextColor(getActivity().getResources().getColor(R.color.almost_black));
			mDescriptionView.setTextColor(getActivity().getResources().getColor(R.color.almost_black));
			mTitleAlert.setTypeface(AppConfigUtils.getRobotoMediumFont(getActivity()));
			mDescriptionView.setTypeface(AppConfigUtils.getRobotoLightFont(getActivity()));
			mTitleAlert.setTextSize(24f);
			mDescriptionView.setTextSize(16f);
		}
	});
}

/**
 * Este metodo "inicializa" el indicador para mostrar el numero de imagenes de una notificacion
 */
private void loadNotificationImages() {
	
	// Replaces the field, which can become null here when the provider returns no rows.
	mImagesPaths = getImagesURL();
	// With no images the pager and the dot row are hidden, and no adapter or dots are created.
	if(mImagesPaths == null || mImagesPaths.size() == 0) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mPagerView.setVisibility(View.GONE);
				mDotsContainer.setVisibility(View.GONE);
			}
		});
		return;
	}

	// Built on the worker thread but attached to the pager only inside the posted runnable, on the
	// handler's thread.
	mAdapter = new ImagePagerAdapter(getChildFragmentManager(), mImagesPaths.size(), mImagesPaths);
	mHandler.post(new Runnable() {
		@Override
		public void run() {
			mPagerView.setAdapter(mAdapter);
			// Pages are spaced by 80 dp converted to pixels for this screen.
			mPagerView.setPageMargin(Utils.convertFromDipToPixels(getActivity(), 80));
			mPagerView.setOnPageChangeListener(pageChangeListener);
			mPagerView.setCurrentItem(0);
		}
	});

	// One dot per image, tagged "image:" plus its index, so 3 images give dots tagged image:0,
	// image:1 and image:2.
	for(int i=0; i<mImagesPaths.size(); i++){
		final ImageView  imageView = new ImageView(getActivity());
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setTag("image:"+i);
		// Dot 0 starts selected to match setCurrentItem(0) and the initial value of
		// mLastVisibleDot.
		if (i == 0) {
			imageView.setImageResource(R.drawable.dot_on);
			imageView.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
		} else {
			imageView.setImageResource(R.drawable.dot_off);
			imageView.setColorFilter(Color.parseColor("#808080"));
		}
		imageView.setPadding(0, 0, 5, 0);
	    // Each dot is added in its own post, and those posts run after the adapter post above, in
	    // loop order, so the child index equals the page index used by onPageSelected.
	    mHandler.post(new Runnable() {
	    	@Override
	    	public void run() {
	    		mDotsContainer.addView(imageView);
	    	}
		});
	}
}
@Override
public void onClick(View v) {
	// Compares ids, so only the directions button reacts and any other clicked view is ignored.
	if(v.getId() == btnComoLlegar.getId()){
        llevame();
    }
}

/**
 * Clase usada para la paginación de imágenes de la notificación
 *
 */
class ImagePagerAdapter extends FragmentStatePagerAdapter {
	
	/**
	 * Holds the same list that is passed as paths; getPageTitle reads the URL at the requested
	 * position from it.
	 */
	private ArrayList<String> pathsImage = new ArrayList<String>();

	/**
	 * Page count fixed at construction time; the adapter does not follow later changes to the
	 * list.
	 */
	final private int mSize;
	
	/**
	 * Sized to the page count; each slot holds the live page fragment and is cleared in
	 * destroyItem.
	 */
	ImageDetailTabletFragmentM1[] detailFragmentsCollection;

	public ImagePagerAdapter(FragmentManager fm, int size, ArrayList<String> paths) {
		super(fm);
		mSize = size;
		detailFragmentsCollection = new ImageDetailTabletFragmentM1[size];
		this.pathsImage = paths;
	}

	@Override
	public int getCount() {
		return mSize;
	}

	@Override
	public Fragment getItem(int position) {
		// Each page gets its position and the outer fragment's complete path list.
		ImageDetailTabletFragmentM1 currentFragment = ImageDetailTabletFragmentM1.newInstance(position, mImagesPaths);
		detailFragmentsCollection[position] = currentFragment;
		return currentFragment;
	}
	
	@Override
	public String getPageTitle(int position) {
		return pathsImage.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}
	
	/** Returns the detail fragment at the given position */
	public ImageDetailTabletFragmentM1 getDetailFragment(int position) {
		// Null when the page at that position has not been created yet or has already been
		// destroyed.
		return detailFragmentsCollection[position];
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Clears the slot before the base class removes the page, so getDetailFragment never hands
		// back a destroyed page.
		detailFragmentsCollection[position] = null;
		ImageDetailTabletFragmentM1 fragment = (ImageDetailTabletFragmentM1) object;
		super.destroyItem(container, position, object);
	}
}

    /**
     * Binds every view field and styles it with the colors and fonts from AppConfigUtils; it reads
     * alert, so the arguments must be parsed before this call.
     */
    public void setupWidgets(View v) {
		mColor1 = AppConfigUtils.getConfiguration(getActivity()).mainColorHEX;
		mColor2 = AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX;
		mColor3 = AppConfigUtils.getConfiguration(getActivity()).foregroundHEX;

        mTitleAlert = (TextView) v.findViewById(R.id.txtTitle);
        mDateFoundAlert = (TextView) v.findViewById(R.id.dateFound);
        mDescriptionView = (TextView) v.findViewById(R.id.txtDescription);
        mMediaContainer = (LinearLayout) v.findViewById(R.id.galleryContainer);
        mProgressBarView = v.findViewById(R.id.progressBar);
        mViewContainer = v.findViewById(R.id.viewContainer);
        mPagerView = (ViewPager) v.findViewById(R.id.pager);
        // The reverse-drawing flag of setPageTransformer is true, so pages are drawn in reverse
        // order while the transformer runs.
        mPagerView.setPageTransformer (true, new GalleryPageTransformer ());
        mDotsContainer = (LinearLayout) v.findViewById(R.id.dotsContainer);
        mHeadBar = (RelativeLayout) v.findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
        btnComoLlegar = (Button) v.findViewById(R.id.btnAlertDetailComoLlegar);

        btnComoLlegar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
        btnComoLlegar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
        btnComoLlegar.setTypeface(AppConfigUtils.getRobotoMediumFont(getActivity()));
        btnComoLlegar.setOnClickListener(this);

        // Starts after the container, progress and media views are bound, since onPreExecute uses
        // them straight away.
        new LoadNotificationTask().execute();

        mTitleTextView = (TextView) v.findViewById(R.id.titleScreen);
        mTitleTextView.setText(alert.getTitle());
        mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        mTitleTextView.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));

        // In landscape the screen title is hidden; in portrait it shows the alert title in the
        // foreground color.
        if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
            mTitleTextView.setVisibility(View.GONE);
        }
        imageView = (ImageView) v.findViewById(R.id.drawer_indicator);

        // Icono del drawer en la barra de cabecera
        if (isAdded()) {
            // Only called while the fragment is attached, because setHeadBar needs the hosting
            // activity.
            setHeadBar();
        }
	}

    /**
     * Establecemos barra cabezera y su icono
     */
    private void setHeadBar() {
        // The drawer icon is set up only in portrait; in any other orientation it is hidden.
        if (isAdded() && ((MainActivityTablet) getActivity()) != null) {
            // Replaces any drawer listener already set on the activity's drawer with this one.
            if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                drawerArrowDrawable = new DrawerArrowDrawable(getActivity().getResources());
                drawerArrowDrawable.setStrokeColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
                imageView.setImageDrawable(drawerArrowDrawable);
                try {
                    ((MainActivityTablet) getActivity()).getDrawer().setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                        private float offset;
                        private boolean flipped;

                        @Override
                        public void onDrawerSlide(View drawerView, float slideOffset) {
                            offset = slideOffset;

                            // Sometimes slideOffset ends up so close to but not quite 1 or 0.
                            if (slideOffset >= .995) {
                                // Beyond the thresholds the arrow snaps to a flipped or unflipped
                                // state; between them the flip stays as it was and only the
                                // drawing parameter follows the offset, so 0.5 after opening from
                                // closed keeps flipped false.
                                flipped = true;
                                drawerArrowDrawable.setFlip(flipped);
                            } else if (slideOffset <= .005) {
                                flipped = false;
                                drawerArrowDrawable.setFlip(flipped);
                            }
                            drawerArrowDrawable.setParameter(offset);
                        }
                    });
                    // Toggles the drawer from the START edge: closes it when it is visible,
                    // otherwise opens it.
                    imageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (((MainActivityTablet) getActivity()).getDrawer().isDrawerVisible(GravityCompat.START)) {
                                ((MainActivityTablet) getActivity()).getDrawer().closeDrawer(GravityCompat.START);
                            } else {
                                ((MainActivityTablet) getActivity()).getDrawer().openDrawer(GravityCompat.START);
                            }
                        }
                    });
                } catch (NullPointerException e) {

                }

            } else {
                // Outside portrait the drawer icon is hidden and no drawer listener is attached.
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses only the first stored location; with a null or empty list it adds no marker and leaves
     * latitude and longitude null.
     */
    private void setMark() {

        if (alertLocation == null || alertLocation.isEmpty()) {
            return;
        }

        //Establecemos según su id el valor de longitud y latitud
        latitude = Double.valueOf(alertLocation.get(0).getLatitude());
        // The stored strings must be numeric text, since Double.valueOf throws
        // NumberFormatException for anything else.
        longitude = Double.valueOf(alertLocation.get(0).getLongitude());

        //Ponemos el marcador
        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(alert.getTitle());
        // The pin layout is inflated with no parent, tinted with the main color and then drawn
        // into a bitmap to use as the marker icon.
        FrameLayout fl = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.item_custom_marker, null);
        ImageView marker = (ImageView) fl.findViewById(R.id.imageBackPin);
        marker.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        fl.setDrawingCacheEnabled(true);
        // UNSPECIFIED specs with size 0 let the layout measure at its natural size, which layout
        // then applies starting at 0,0.
        fl.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        fl.layout(0, 0, fl.getMeasuredWidth(), fl.getMeasuredHeight());
        fl.buildDrawingCache(true);
        // The bitmap is created from the drawing cache before the cache is disabled on the next
        // line.
        Bitmap bitmap = Bitmap.createBitmap(fl.getDrawingCache());
        fl.setDrawingCacheEnabled(false);

        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        // The marker needs the map stored in onMapReady, which is why setMark is only called from
        // there.
        map.addMarker(markerOptions);

        //Posicionamos mapa centrado en el marcador
        CameraPosition cameraPosition =
                new CameraPosition.Builder()
                        .target(new LatLng(latitude, longitude)) //Nueva latitud longitud de centrado
                        .zoom(12).build();

        //Actualizamos vista de camara para aplicar los cambios
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    }

    /**
     * Called once the map fragment's map is available, after onCreateView has already loaded the
     * locations.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Turns on the my-location layer, which needs the app to hold location permission.
        map.setMyLocationEnabled(true);
        map.setOnInfoWindowClickListener(this);
        // Stores the map first, because setMark adds its marker and moves the camera through the
        // map field.
        setMark();

        try {
            // Initialization errors are printed and do not stop the callback; the marker has
            // already been placed by this point.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
