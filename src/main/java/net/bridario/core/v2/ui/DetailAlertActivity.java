/*
 * Displays one stored alert. onCreate reads the alert id from the launching intent, loads that
 * alert's row through the content provider, marks it read and cancels the status-bar notification
 * whose id is that alert id parsed as an integer. The title and description come from a
 * notification parcelable in the same intent. Images are fetched by alert id and shown in a
 * ViewPager, with a row of dot indicators kept in step by a page listener. Tapping the take-me
 * view starts navigation to the alert's first stored location.
 */
package net.bridario.core.v2.ui;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import net.bridario.core.v1.commons.components.provider.AlertContract;
import net.bridario.core.v1.commons.model.NotificationBase;
import net.bridario.core.v1.commons.model.NotificationLocation;
import net.bridario.core.v1.commons.ui.ImageGalleryActivity;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.geomarketing.Alert;
import net.bridario.core.v2.geomarketing.AlertFilter;
import net.bridario.core.v2.geomarketing.AlertLocation;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;
import unnamed.GalleryPageTransformer;

/**
 * Esta actividad es la encargada de mostrar toda la información relaciona con una Notification
 */
public class DetailAlertActivity extends FragmentActivity
        implements View.OnClickListener {
    //region Variables Miembro
    private final int LOAD_LOCATIONS_DIALOG = 1;
    /**
     * Set to this activity in onCreate before setupWidgets runs, because widget setup and every
     * configuration lookup below go through it.
     */
    private Context mContext;
    /**
     * Filled from the "from_status_bar" intent extra and defaults to false when the extra is
     * absent.
     */
    private boolean mOpenFromStatusBar;
    private ArrayList<NotificationLocation> mLocationsAvailable;
    private ViewGroup mLayoutRootNode;
    private NotificationBase mCurrentNotification;
    private byte media_flag;
    private byte flag_no_media = 0;
    private byte flag_media_image = 1;
    private byte flag_media_video = 2;
    //Informacion de y sobre la alerta
    private Alert mAlerta;
    private String mUrlLinkToInfo;
    private SharedPreferences mPreferences;
    private View mDescriptionContainerView;
    private TextView mTitleTextView;
    private TextView mDescriptionView;
    private View mViewContainer;

    // Adaptador para la gestion del "slide" de las imagenes
    private ImagePagerAdapter mAdapter;
    private ViewPager mPagerView;
    private LinearLayout mDotsContainer;
    private ImageView mAuxDot; // Variable de ayuda

    /**
     * This is the library's process-wide singleton, and setupImageWorker initialises it with a
     * default configuration.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run on
     * the main looper after the current callback, such as onCreate, returns.
     */
    private Handler mHandler = new Handler();

    // Imagen de llegar al lugar
    private ImageView mTakeMeView;

    // Tamaños de fuente posibles para la descripcion de la alerta
    private int mCurrentTextSizeIndex = 1;
    /**
     * Sizes are in dip and are indexed by the "description_text_size" preference. Index 0 gives 15
     * and index 5 gives 20, so a stored value must lie in 0..5. The initial value of
     * mCurrentTextSizeIndex is overwritten in setupWidgets.
     */
    private byte[] mTextSizesForDescription = {15, 16, 17, 18, 19, 20};
    private boolean cancelTweet = false;
    private String idAlerta ="";
    /**
     * var global para almacener el último círculo que se haya mostrado
     */
    private int mLastVisibleDot = 0;

    /**
     * Listener para controlar el cambio de página en el ViewPager
     * Con esto controlamos correctamente que puntos (los círculos) se encienden
     * y cuáles se apagan
     */
    private ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) { }

                @Override
                public void onPageScrolled(int arg0, float arg1,
                                           int arg2) { }

                @Override
                public void onPageSelected(int pos) {
                    // Dims the previously lit dot to gray before lighting the new one, so exactly
                    // one dot shows the main color.
                    mAuxDot = (ImageView) mDotsContainer.getChildAt(mLastVisibleDot);
                    mAuxDot.setImageResource(R.drawable.dot_off);
                    mAuxDot.setColorFilter(Color.parseColor("#808080"));

                    // Example: swiping from page 0 to page 2 turns dot 0 gray and dot 2
                    // main-colored, then records 2 so the next swipe dims dot 2.
                    mAuxDot = (ImageView) mDotsContainer.getChildAt(pos);
                    mAuxDot.setImageResource(R.drawable.dot_on);
                    mAuxDot.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

                    mLastVisibleDot = pos;
                }
            };
    //endregion

    //region Click Listeners

    /**
     * Listener que, al pulsar un elemento, carga el recurso indicado en su tag
     * (imagen o video)
     */
    View.OnClickListener mediaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tags must have the form "type:value", split at the first colon. "image:3" gives type
            // "image" and value "3", while "video:<uri>" keeps any later colons in the URI. A tag
            // without a colon makes indexOf return -1, and substring then throws.
            String tag = (String) view.getTag();
            String type = tag.substring(0, tag.indexOf(":"));
            String value = tag.substring(tag.indexOf(":") + 1);

            if (type.compareTo("video") == 0) {
                // The value of a video tag is treated as a URI and handed to whatever app handles
                // ACTION_VIEW for it.
                final Intent intent = new Intent(
                        Intent.ACTION_VIEW);
                intent.setData(Uri.parse(value));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (type.compareTo("image") == 0) {
                Intent startImageDetailsActivity = new Intent(
                        DetailAlertActivity.this,
                        ImageGalleryActivity.class);

                // Passes the whole path list plus the tapped index, so the gallery can open on
                // that image and still page through the others. For "image:3" it opens at index 3.
                startImageDetailsActivity.putStringArrayListExtra("com.bridario.puublix2.extra.images_paths", mImagesPaths);
                startImageDetailsActivity.putExtra("com.bridario.puublix2.extra.pos_image_selected",Integer.parseInt(value));
                startActivity(startImageDetailsActivity);

                overridePendingTransition(R.anim.activity_open_enter,
                        R.anim.activity_close_exit);
            }
        }

    };

    //endregion
    private ArrayList<String> mImagesPaths;

    //region Métodos privados
    /**
     * Método para cerrar esta activity y volver a la actividad principal
     */
    private void closeActivity() {

        // Picks the tablet or phone main screen from AppConfigUtils.isTablet. NEW_TASK together
        // with CLEAR_TASK clears any existing task for that activity before starting it, so the
        // main screen becomes the task's root.
        final Intent intent = new Intent();
        Class clazz = AppConfigUtils.isTablet(mContext) ? MainActivityTablet.class
                : MainActivity.class;
        intent.setClass(mContext, clazz);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        startActivity(intent);

        overridePendingTransition(R.anim.activity_close_enter,
                R.anim.activity_open_exit);
    }

    /**
     * Queries the Images table for rows of this alert, ordered by _id ascending, and removes every
     * "_thumb" occurrence to get the full-size URL. For example, "pic_thumb.jpg" becomes
     * "pic.jpg". Returns null, not an empty list, when the cursor is null or has no rows, so
     * callers must check both cases.
     */
    private ArrayList<String> getImagesURL(String id_alert) {
        final String[] PROJECTION_IMAGES = { "image_url" };
        final String SELECTION_IMAGES = "id_alert = ?";

        ArrayList<String> images = null;

        Cursor data = null;
        data = getContentResolver().query(
                AlertContract.Images.CONTENT_URI,
                PROJECTION_IMAGES, SELECTION_IMAGES,
                new String[]{id_alert}, "_id asc");

        Debug.Log("Recuperar las imagenes de la id " + id_alert);

        if (data != null) {
            if (data.getCount() > 0) {
                images = new ArrayList<>();
                while (data.moveToNext()) {
                    String url = data
                            .getString(data
                                    .getColumnIndex(PROJECTION_IMAGES[0]))
                            .replace("_thumb", "");
                    images.add(url);
                }
            }
            data.close();
        }
        return images;
    }
    /**
     * Returns an empty list, never null, when there is no cursor or no rows. Latitude and
     * longitude are kept as the strings stored in the provider. The query has no sort order, so
     * "first location" means the first row the provider returns.
     */
    private List<AlertLocation> loadAlertocations(String id_alerta) {
        final String[] PROJECTION_IMAGES = {
                "latitude", "longitude"
        };
        List<AlertLocation> coords = new ArrayList<>();
        Cursor data = null;
        AlertLocation article_info_saved = null;


        final String SELECTION_IMAGES = "id_alert = ?";
        data = getContentResolver().query(
                AlertContract.Locations.CONTENT_URI,
                PROJECTION_IMAGES, SELECTION_IMAGES,
                new String[]{id_alerta}, null);

        if (data != null && data.getCount() > 0) {
            Debug.Log("Hay localizaciones disponibles");
            while (data.moveToNext()) {
                article_info_saved = new AlertLocation();
                String latitude = data.getString(data.getColumnIndex(PROJECTION_IMAGES[0]));
                String longitude = data.getString(data.getColumnIndex(PROJECTION_IMAGES[1]));

                article_info_saved.setLatitude(latitude);
                article_info_saved.setLongitude(longitude);
                coords.add(article_info_saved);
            }
            data.close();
        } else {
            Debug.Log("NO hay localizaciones disponibles");
            if (data != null) {
                data.close();
            }
        }

        return coords;

    }


    private void loadNotificationImages() {

        // Assigns mImagesPaths and tests it in one step. The null check must come first because
        // getImagesURL returns null when there are no rows. With no images, both the pager and the
        // dot row are hidden.
        if ((mImagesPaths = getImagesURL(idAlerta)) == null || mImagesPaths.size() == 0) {
            // NO HEMOS ENCONTRADO IMAGENES
            mPagerView.setVisibility(View.GONE);
            mDotsContainer.setVisibility(View.GONE);

        } else {
            // TENEMOS QUE CARGAR LA IMAGENES
            mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mImagesPaths.size(), mImagesPaths);
            mPagerView.setAdapter(mAdapter);
            // Converts the 80 dip page gap to pixels for the current screen density.
            mPagerView.setPageMargin(Utils.convertFromDipToPixels(mContext, 80));


            // Registar el listener para los cambios en el slide de la imagenes
            mPagerView.setOnPageChangeListener(pageChangeListener);
            mPagerView.setCurrentItem(0);


            // Builds one dot per image. Dot 0 is drawn on in the main color and the rest are off
            // in #808080, which matches mLastVisibleDot starting at 0. Each dot is tagged
            // "image:i", the format mediaClickListener parses.
            for (int i = 0; i < mImagesPaths.size(); i++) {
                final ImageView imageView = new ImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setTag("image:" + i);
                String colorHex;

                if (i == 0){
                    imageView.setImageResource(R.drawable.dot_on);
                    colorHex = AppConfigUtils.getConfiguration(mContext).mainColorHEX;
                }
                else {
                    imageView.setImageResource(R.drawable.dot_off);
                    colorHex = "#808080";
                }

                imageView.setColorFilter(Color.parseColor(colorHex));
                imageView.setPadding(0,0,5,0);
                // Each addView is posted rather than called directly, so the dots are appended in
                // loop order once onCreate has returned.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        mDotsContainer.addView(imageView);
                    }
                });
            }

        }
    }

    /**
     * Carga el título y la descripción a partir de la Notification cargada actualmente
     */
    private void loadNotificationTitleAndDescription() {

        // Runs through the handler, so the text appears on the next main-loop pass.
        // mCurrentNotification must already be set by then, and onCreate assigns it before calling
        // this.
        mHandler.post(new Runnable() {
            @Override
            public void run() {


                mTitleTextView.setText(mCurrentNotification.getTitle());
                mDescriptionView.setText(mCurrentNotification
                        .getDescription());
            }
        });
    }

    /**
     * Método para establecer las ajustes del imageLoader y de las opciones de visualización
     */
    private void setupImageWorker() {
        // Images are cached in memory and on disk. They are decoded as RGB_565, which uses 2 bytes
        // per pixel instead of 4 for ARGB_8888. The default_img drawable is shown for an empty URI
        // or a failed load.
        imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));

        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_img)
                .showImageOnFail(R.drawable.default_img).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .build();


    }

    /**
     * Método para establecer las referencias a todos loso widget
     */
    private void setupWidgets() {
        // Needs setContentView, mContext and mPreferences to be in place, because it looks up
        // views, reads the main color from the configuration and reads the text-size preference.
        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
        mDescriptionView = (TextView) findViewById(R.id.txtDescription);
        mDescriptionContainerView = findViewById(R.id.descriptionContainer);

        mPagerView = (ViewPager) findViewById(R.id.pager);
        mPagerView.setPageTransformer(true, new GalleryPageTransformer());

        mDotsContainer = (LinearLayout) findViewById(R.id.dotsContainer);

        mTitleTextView = (TextView) findViewById(R.id.txtTitle);
        // Selecting the title lets a marquee-ellipsized TextView scroll its text.
        mTitleTextView.setSelected(true);

        mTakeMeView = (ImageView) findViewById(R.id.textTakeMe);
        mTakeMeView.setOnClickListener(this);
        mTakeMeView.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        mViewContainer = findViewById(R.id.viewContainer);
        int sdkVersion = Build.VERSION.SDK_INT;

        // With no stored preference the index is 0, which selects 15 dip.
        mCurrentTextSizeIndex = mPreferences.getInt("description_text_size", 0);
        mDescriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                mTextSizesForDescription[mCurrentTextSizeIndex]);
    }

    DisplayImageOptions options;


    //endregion

    public Alert ObtenerAlertaPorId(String id) {
        Alert alerta = null;
        Cursor cursor = null;


        try {
            try {

                AlertFilter alertFilter = new AlertFilter();
                alertFilter.setSelection("_id IN (?)");
                alertFilter.setSelectionArgs(new String[]{id});

                final String[] projection = {
                        "_id",
                        "title",
                        "description",
                        "range",
                        "insert_date_db",
                        "is_new"
                };

                cursor = getApplicationContext().getContentResolver().query(AlertContract.Alerts.CONTENT_URI, projection,
                        alertFilter.getSelection(), alertFilter.getSelectionArgs(), null);

                while (cursor.moveToNext()) {
                    alerta = new Alert();
                    alerta.set_id(cursor.getString(cursor.getColumnIndex("_id")));
                    alerta.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    alerta.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    alerta.setRange(cursor.getString(cursor.getColumnIndex("range")));
                    alerta.setDate_insert_bd(cursor.getString(cursor.getColumnIndex("insert_date_db")));
                    // The stored integer is read as a flag, so any value above zero means new.
                    alerta.isNew(cursor.getInt(cursor.getColumnIndex("is_new")) > 0);

                }


            } catch (Exception ex) {
                Debug.LogError(ex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return alerta;
    }

    //region Métodos de Ciclo de vida de la Activity

    @Override
    public void onBackPressed() {
        // Back does not simply pop this screen; it restarts the main activity in a cleared task
        // through closeActivity.
        closeActivity();
    }

    @Override
    public void onClick(View view) {

        // Only the take-me view is handled. Locations are reloaded on every tap, and the method
        // returns quietly when there are none.
        if (view == mTakeMeView) {
            List<AlertLocation> resultado = loadAlertocations(idAlerta);
            if (resultado.isEmpty()) {
                return;
            }

            // Builds "lat,long" from the first location. For example, latitude "40.4" and
            // longitude "-3.7" give the URI "google.navigation:q=40.4,-3.7".
            String coordenadas = resultado.get(0).getLatitude() + "," + resultado.get(0).getLongitude();

            Intent lintent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + coordenadas));
            try {


                mContext.startActivity(lintent);
            } catch (ActivityNotFoundException e) {
                // When no installed app handles the navigation URI, a short toast is shown
                // instead.
                Toast.makeText(mContext, R.string.error_not_gps_app_available, Toast.LENGTH_SHORT).show();
            } finally {
            }
        }

    }

    /**
     * Método principal de la Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call order matters here: the layout is set, then mContext and mPreferences, then
        // setupWidgets, and only after that do the loaders post into those widgets.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_alert);
        // Colorear la barra de estado con una variante oscura del color principal
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            float[] hsv = new float[3];
            Color.colorToHSV(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX), hsv);
            // Darkens the main color for the status bar by scaling the HSV value to 80%. A color
            // with value 1.0 becomes 0.8, and hue and saturation stay the same.
            hsv[2] *= 0.8f; // value component
            int color = Color.HSVToColor(hsv);


            getWindow().setStatusBarColor(color);
        }

        mContext = this;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        setupWidgets();
        setupImageWorker();


        final Intent currentIntent = getIntent();

        mCurrentNotification = currentIntent
                .getParcelableExtra("com.bridario.puublix2.extra.notification");

        // The alert id comes from the "idalerta" extra. It is used for the database lookups and,
        // parsed as an integer, as the notification id to cancel, so it must be a numeric string.
        idAlerta = getIntent().getStringExtra("idalerta");
        mAlerta = ObtenerAlertaPorId(idAlerta);
        // The context is attached before markAsRead is called.
        mAlerta.setContext(mContext);
        mAlerta.markAsRead();

        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Integer.valueOf(idAlerta));

        // Esto nos indicará si hemos abierto esta activitiy desde el status bar
        // o de la lista de Notification
        mOpenFromStatusBar =
                currentIntent.getBooleanExtra("com.bridario.puublix2.extra.from_status_bar", false);

        loadNotificationTitleAndDescription();
        loadNotificationImages();
        List<AlertLocation> localizaciones =  loadAlertocations(idAlerta);


        // Interface type 3 uses Roboto Light and types 1, 2, 4, 7 and 9 use Roboto Regular. Any
        // other type keeps the fonts from the layout.
        switch (AppConfigUtils.getConfiguration(mContext).tipoInterfaz){
            case 3: {
                FontUtils.applyTypeface(
                        mContext, mLayoutRootNode, FontUtils.FontFace.ROBOTO_LIGHT, true, false);
            }
            break;
            case 1:
            case 2:
            case 4:
            case 7:
            case 9:{
                FontUtils.applyTypeface(
                        mContext, mLayoutRootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
            }
        }


    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }
    //endregion

    public void showToast(int message) {
        // Takes a string resource id and shows it briefly.
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    //region Inner Classes
    class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;
        ImageDetailFragmentM1[] detailFragmentsCollection;

        private ArrayList<String> pathsImage = new ArrayList<>();

        public ImagePagerAdapter(FragmentManager fm, int size, ArrayList<String> paths) {
            super(fm);
            mSize = size;
            detailFragmentsCollection =
                    new ImageDetailFragmentM1[size];

            // The adapter stores the caller's list reference, and getPageTitle reads from it.
            pathsImage = paths;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            detailFragmentsCollection[position] = null;

            ImageDetailFragmentM1 fragment = (ImageDetailFragmentM1) object;

            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return mSize;
        }

        public ImageDetailFragmentM1 getDetailFragment(int position) {
            return detailFragmentsCollection[position];
        }

        @Override
        public Fragment getItem(int position) {

            // The fragment is built from the activity's mImagesPaths, which loadNotificationImages
            // also passes in as paths, along with the position of the image to show.
            ImageDetailFragmentM1 detailFragment =
                    ImageDetailFragmentM1.newInstance(position, mImagesPaths);
            detailFragmentsCollection[position] = detailFragment;
            return detailFragment;
        }

        @Override
        public String getPageTitle(int position) {
            // The page title is the image path at that position.
            return pathsImage.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

    }
//endregion
}
