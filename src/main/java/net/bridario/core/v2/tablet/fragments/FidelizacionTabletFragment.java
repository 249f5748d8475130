/*
 * Shows a tablet screen of loyalty gifts that a user can exchange for points, with a header of
 * point totals and a grid of gift cells. On view creation the fragment reads its category title,
 * the stored credentials and the API key, and styles its widgets from the app configuration.
 * onActivityCreated or refreshData then starts GetProducts, which fills mListRegalos, binds a
 * fresh RegalosTabletAdapter to the grid and only then starts GetUserData to read the user's
 * points and count the affordable gifts in that same list. Each cell's exchange button opens a
 * confirmation dialog that runs BuyProduct, a task nested in the adapter that posts the purchase
 * and reports the outcome.
 */
package net.bridario.core.v2.tablet.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageView;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.bridario.core.v1.commons.ui.ImageGalleryActivity;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.Regalo;
import net.bridario.core.v2.model.Usuario;
import net.bridario.core.v2.tablet.BuyedTabletDialogActivity;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;
import unnamed.Logger2;

/**
 * Needs arguments holding an int under the category id key and a String under id_fragment, since
 * onCreateView and onResume read them from getArguments() without a null check.
 */
public class FidelizacionTabletFragment extends Fragment implements View.OnClickListener {

    private ViewGroup mLayoutParent;

    private TextView mTitleView;

    // --- Header --- //
    private View mHeadBarView;
    private RelativeLayout mHeadBar;
    private TextView mTextPoints;
    private TextView mTextPuntosConseguidos;
    private TextView mRegalosDisponibles;
    private TextView mRegalosTotales;


    private ImageView mImageBackGiftGray;

    private ImageView mImageBackGiftColor;
    private TextView txtBoxGiftIcon;

    private GridView mGridViewRegalos;
    private RegalosTabletAdapter adapter;

    /**
     * Shared by GetProducts and GetUserData: each onPreExecute replaces it with a new dialog, and
     * each onPostExecute dismisses whatever it holds if the fragment is still added. BuyProduct
     * does not touch it, because the adapter declares its own progress field that shadows this
     * one.
     */
    private ProgressDialog progress;

    private SharedPreferences mPreferences;

    /**
     * Null until GetUserData parses a successful login response. countRegalosDisponibles reads its
     * points, so it is called only after that assignment.
     */
    private Usuario mUser;
    /**
     * Created empty in onCreateView, appended to by GetProducts, emptied by refreshData, counted
     * by GetUserData and handed to each new adapter as its backing list.
     */
    private ArrayList<Regalo> mListRegalos;

    //Los contextos
    private Context mContext = getActivity();

    //Los valores necesarios
    private String emailUser = "";
    /**
     * Read from default SharedPreferences in setupWidgets. The email and password are posted by
     * GetUserData, and x_api_key goes out as the X-API-KEY header from GetUserData and
     * GetProducts.
     */
    private String passwordUser= "";
    private String x_api_key = "";

    private RelativeLayout layoutHeader,layLeftHeader;
    /**
     * Category id from the arguments, default 0; its only use is to look up titulo in the
     * configuration's category map.
     */
    private int catId;
    private String titulo = "";

    /**
     * Created in setHeadBar in portrait only; the drawer listener moves it between its states as
     * the drawer slides.
     */
    private DrawerArrowDrawable drawerArrowDrawable;
    private ImageView imageView;

    /**
     * In portrait, puts an animated arrow on the drawer indicator and makes a tap toggle the
     * host's drawer; in landscape it hides the indicator. It needs imageView already assigned,
     * which is why setupWidgets calls it last, and it assumes the host activity is a
     * MainActivityTablet.
     */
    private void setHeadBar(){
        if(isAdded()){
            if(((MainActivityTablet)getActivity())!=null) {

                if(UtilTablet.getOrientacionPantalla(getActivity())==Configuration.ORIENTATION_PORTRAIT) {


                    drawerArrowDrawable = new DrawerArrowDrawable(getActivity().getResources());
                    // The stroke color is the configured foreground hex string; Color.parseColor
                    // throws IllegalArgumentException if that string is not a valid color.
                    drawerArrowDrawable.setStrokeColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
                    imageView.setImageDrawable(drawerArrowDrawable);

                    // setDrawerListener replaces any single listener already on the drawer, so
                    // this fragment's arrow is the one that follows the slide. A
                    // NullPointerException from the host or its drawer is swallowed; if it comes
                    // before setOnClickListener, the arrow stays static and tapping it does
                    // nothing.
                    try {
                        ((MainActivityTablet) getActivity()).getDrawer().setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                            private float offset;
                            private boolean flipped;

                            @Override
                            public void onDrawerSlide(View drawerView, float slideOffset) {
                                offset = slideOffset;

                                // Sometimes slideOffset ends up so close to but not quite 1 or 0.
                                if (slideOffset >= .995) {
                                    // The thresholds fix the flip state only at the ends: an
                                    // offset of 0.997 sets flipped and 0.003 clears it. Any offset
                                    // between 0.005 and 0.995 keeps the last state, so the arrow
                                    // does not flip in the middle of a slide.
                                    flipped = true;
                                    drawerArrowDrawable.setFlip(flipped);
                                } else if (slideOffset <= .005) {
                                    flipped = false;
                                    drawerArrowDrawable.setFlip(flipped);
                                }

                                // The raw offset is passed on every callback, so the arrow's shape
                                // follows the drawer position even while the flip state stays the
                                // same.
                                drawerArrowDrawable.setParameter(offset);

                            }
                        });

                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Tests visibility rather than a full opening, so a drawer that is
                                // still sliding in gets closed by the next tap.
                                if (((MainActivityTablet) getActivity()).getDrawer().isDrawerVisible(Gravity.START)) {
                                    ((MainActivityTablet) getActivity()).getDrawer().closeDrawer(Gravity.START);
                                } else {
                                    ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.START);
                                }
                            }
                        });

                    } catch (NullPointerException e) {

                    }

                } else {

                    // Landscape gets neither the arrow drawable nor the drawer listener.
                    imageView.setVisibility(View.GONE);

                }

            }
        }
    }

    /**
     * Binds and styles the views of the inflated layout and loads the stored credentials. It reads
     * mPreferences and mContext, so onCreateView must set both before calling it. The title
     * visibility is set twice, and the portrait check further down decides the final state.
     */
    private void setupWidgets(View rootView) {
        // --- Referencias a la vista --- //
        mLayoutParent =  (ViewGroup) rootView.findViewById(R.id.rootNode);


        mTitleView = (TextView) rootView.findViewById(R.id.titleScreen);
        mTitleView.setText(titulo);
        mTitleView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        mTitleView.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));

        if(UtilTablet.getOrientacionPantalla(getActivity())==Configuration.ORIENTATION_LANDSCAPE) {
            mTitleView.setVisibility(View.GONE);
        }

        mHeadBarView = rootView.findViewById(R.id.logoEmpresa);
        mHeadBarView.setOnClickListener(this);
        mHeadBar = (RelativeLayout) rootView.findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        layLeftHeader = (RelativeLayout) rootView.findViewById(R.id.layLeftHeader);
        layLeftHeader.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));


        // Each default is an empty string, so with nothing stored GetUserData posts empty
        // credentials and the requests carry an empty API key header.
        emailUser = mPreferences.getString("emailRegistro", "");
        passwordUser = mPreferences.getString("password","");
        x_api_key = mPreferences.getString("X-API-KEY", "");

        AppConfigUtils.createBorderedBackground(getActivity(),
        		AppConfigUtils.getConfiguration(getActivity()).mainColorHEX,
        		AppConfigUtils.getConfiguration(getActivity()).foregroundHEX,
        		1.0f,14.0f);

        mTextPoints                 = (TextView)   rootView.findViewById(R.id.textPoints);
        mTextPuntosConseguidos      = (TextView)   rootView.findViewById(R.id.textPointsConseguidos);
        mRegalosDisponibles         = (TextView)   rootView.findViewById(R.id.textRegalosDisponibles);
        mRegalosTotales             = (TextView)   rootView.findViewById(R.id.textRegalosTotales);
        mGridViewRegalos            = (GridView)   rootView.findViewById(R.id.fidelizacionGrid);

        mImageBackGiftGray      = (ImageView) rootView.findViewById(R.id.imageBackGiftGray);
        // A fixed light grey tint for one gift background image; the second image below gets the
        // configured main color instead.
        mImageBackGiftGray.setColorFilter(Color.parseColor("#F2F2F2"), PorterDuff.Mode.SRC_ATOP);

        mImageBackGiftColor     = (ImageView) rootView.findViewById(R.id.imageBackGiftColor);
        mImageBackGiftColor.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX), PorterDuff.Mode.SRC_ATOP);

        txtBoxGiftIcon      = (TextView)    rootView.findViewById(R.id.txtIconGiftBox);
        // Uses mContext rather than getActivity(); it holds the activity here only because
        // onCreateView assigns it before calling this method.
        txtBoxGiftIcon.setTypeface(AppConfigUtils.getCategoriesFont(mContext));

        layoutHeader = (RelativeLayout) rootView.findViewById(R.id.layoutHeader);
        // Must run after layoutHeader is bound on the line above, since tintLayoutHeader sets that
        // view's background.
        tintLayoutHeader();

        imageView = (ImageView)rootView.findViewById(R.id.drawer_indicator);


        // Mostramos el título si estamos en portrait
        if(UtilTablet.getOrientacionPantalla(getActivity())==Configuration.ORIENTATION_PORTRAIT){
            mTitleView.setVisibility(View.VISIBLE);
        } else {
            mTitleView.setVisibility(View.GONE);
        }

        if(isAdded()) {
            // Placed last because setHeadBar uses imageView, which is bound just above.
            setHeadBar();
        }
    }


    /**
     * Darkens the main color by scaling its HSV value by 0.8 while keeping hue and saturation. For
     * example, a value of 0.5 becomes 0.4, and white (value 1.0, saturation 0) becomes a light
     * grey at 0.8.
     */
    private void tintLayoutHeader(){
        //Tintamos el header de fidelizacion para hacerlo un poco mas oscuro.
        float amount = 0.8f;
        int color = Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= amount; // value component
        color = Color.HSVToColor(hsv);
        layoutHeader.setBackgroundColor(color);
    }

    /**
     * Reloads the gifts, and then the user data, through the same task chain as onActivityCreated.
     * The list is emptied first because GetProducts appends to it; without the clear, a reload
     * would list each gift twice and the total would double.
     */
    public void refreshData(){

        mListRegalos.clear();

        if(Utils.networkAvailable(getActivity())){
            try {
                GetProducts getProducts = new GetProducts();
                getProducts.setShowProgressDialog(true);
                // The advertiser id from the app configuration goes into the path, and the
                // response must be a JSON object for GetProducts to parse it.
                getProducts.execute("https://www.loyalty-points.example/api/points/getitemstoexchange/idAdvertiser/" + AppConfigUtils.getConfiguration(getActivity()).idAdvertiser + "/format/json");
            } catch (Exception e){


            }
        } else {
            Toast.makeText(getActivity(),R.string.no_dispone_de_una_conexion_activa_de_internet_para_obtener_la_informacion,Toast.LENGTH_SHORT).show();
        }

    }



    // --- ListAdapter --- //

    public class RegalosTabletAdapter extends ArrayAdapter<Regalo> {

        /**
         * Kept as an Activity rather than a Context because getView starts the gallery and calls
         * overridePendingTransition, which is an Activity method.
         */
        private final Activity mContext;
        /**
         * The list object the adapter was built with; the exchange click reads its gift from it by
         * position.
         */
        private final List<Regalo> mRegalos;
        private final Usuario mUser;

        private Handler mHandler = new Handler();
        private Bitmap mDefaultCoverBitmap;
        private Bitmap mIconNewBitmap;
        private Bitmap mIconFramesBitmap;
        private ProgressDialog progress;

        public boolean isScrolling;

        private FragmentManager fragmentManager;

        private SharedPreferences mPreferences;

        /**
         * These three preference values are read once in the constructor, so a login or key change
         * is seen only when a later load builds a new adapter.
         */
        private String idUserDevice = "";
        private String x_api_key = "";
        private boolean isUserLogged = false;

        private HashMap<String, SoftReference<String>> thumbTextCache = new HashMap<String, SoftReference<String>>();

        /**
         * Universal Image Loader's ImageLoader is a process-wide singleton, so every adapter
         * instance shares the same loader and memory cache.
         */
        protected ImageLoader imageLoader = ImageLoader.getInstance();

        boolean editModeActivated;

        DisplayImageOptions options;


        // ##############################################################
        //      Constructor(es)
        // ##############################################################


        public RegalosTabletAdapter(Activity context, List<Regalo> products, Usuario user, FragmentManager fm) {
            super(context, R.layout.list_item_m4_fidelizacion, android.support.v4.R.id.title, products);

            this.mContext = context;
            this.mRegalos = products;
            this.mUser = user;

            imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));

            // Images are cached in memory only and decoded as RGB_565. A missing URI or a failed
            // load shows default_img. The grid cell and the exchange dialog both use these
            // options.
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.default_img)
                    .showImageOnFail(R.drawable.default_img)
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();

            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            idUserDevice = mPreferences.getString("id_device", "");
            x_api_key = mPreferences.getString("X-API-KEY","");
            isUserLogged = mPreferences.getBoolean("is_user_logged",false);
        }


        class RegaloHolder {
            LinearLayout layoutContainer;
            TextView title;
            TextView points;
            ImageView coverImage;
            Button btnCanjear;


        }


        // ##############################################################
        //      GETTERS / SETTERS
        // ##############################################################


        private Bitmap getDefaultCoverBitmap() {
            // Decodes on first use and keeps the bitmap in its field, so later calls return the
            // same instance.
            if (mDefaultCoverBitmap == null) {
                mDefaultCoverBitmap = BitmapFactory.decodeResource(
                        mContext.getResources(), R.drawable.logo_app);
            }
            return mDefaultCoverBitmap;
        }

        private Bitmap getIconNewBitmap() {
            // Decodes the same drawable as getIconOverlappingFramesBitmap but into its own field,
            // so each getter holds a separate bitmap.
            if (mIconNewBitmap == null) {
                mIconNewBitmap = BitmapFactory.decodeResource(
                        mContext.getResources(), R.drawable.arrow);
            }
            return mIconNewBitmap;
        }

        private Bitmap getIconOverlappingFramesBitmap() {
            if (mIconFramesBitmap == null) {
                mIconFramesBitmap = BitmapFactory.decodeResource(
                        mContext.getResources(), R.drawable.arrow);
            }
            return mIconFramesBitmap;
        }


        // ##############################################################
        //      AdapterView
        // ##############################################################

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }


        public Filter getFilter() {
            return super.getFilter();
        }

        /**
         * Builds one grid cell: title, points, an exchange button styled from the configuration,
         * and a thumbnail that opens the full image in a gallery. The exchange button shows a
         * confirmation dialog, which in turn starts BuyProduct.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Reference to data
            final Regalo mRegalo = getItem(position);

            // Borramos la vista y la instanciamos de nuevo
            convertView = null;

            // convertView was set to null just above, so this branch runs on every call. Each cell
            // is inflated anew, and the holder read below is always the one just created.
            if (convertView == null) {
                // Creamos la vista context, lo instanciamos
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.fidelization_row_tablet_m1, parent, false);


                // Creamos ViewHolder y referenciamos al contenido de la vista
                RegaloHolder viewHolder = new RegaloHolder();

                ViewGroup rootNode = (ViewGroup)convertView.findViewById(R.id.rootNode);

                viewHolder.layoutContainer = (LinearLayout) convertView.findViewById(R.id.layoutPhoto);
                viewHolder.title = (TextView) convertView.findViewById(R.id.titleProduct);
                viewHolder.points = (TextView) convertView.findViewById(R.id.textPoints);
                viewHolder.coverImage = (ImageView) convertView.findViewById(R.id.imageProduct);
                viewHolder.btnCanjear = (Button) convertView.findViewById(R.id.btnCanjear);

                // Tambien la vista
                convertView.setTag(viewHolder);

                // Interface type 1 applies Roboto Regular across the whole row hierarchy.
                if (AppConfigUtils.getConfiguration(mContext).tipoInterfaz == 1) {
                    // Apply a custom font to all views in a view hierarchy
                    FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                }

            }

            // Obtenemos la instancia del holder a partir del tag
            RegaloHolder holder = (RegaloHolder) convertView.getTag();

            // Setup
            holder.title.setText(mRegalo.getmName());
            holder.title.setTextColor(mContext.getResources().getColor(R.color.black));
            // Points and suffix are joined with no separator; for example, points "150" shows
            // "150" followed directly by the points_tablet string.
            holder.points.setText(mRegalo.getmPoints() + mContext.getResources().getString(R.string.points_tablet));
            holder.points.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
            StateListDrawable states;
            states = AppConfigUtils.createStateDrawable(
                    AppConfigUtils.createBorderedBackground(mContext,AppConfigUtils.getConfiguration(mContext).mainColorHEX,AppConfigUtils.getConfiguration(mContext).foregroundHEX),
                    AppConfigUtils.createBorderedBackground(mContext,AppConfigUtils.getConfiguration(mContext).hoverColorHEX,AppConfigUtils.getConfiguration(mContext).foregroundHEX));
            holder.btnCanjear.setBackgroundDrawable(states);
            holder.btnCanjear.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));

            // The button shows only when the stock parses to a non-zero integer and a device id is
            // stored. For example, stock "3" with an id shows it, while stock "0" or an empty id
            // hides it. A stock string that is not an integer makes parseInt throw
            // NumberFormatException.
            if(Integer.parseInt(mRegalo.getmStock())!=0&&(!idUserDevice.equals(""))) {
                holder.btnCanjear.setVisibility(View.VISIBLE);
            } else {
                holder.btnCanjear.setVisibility(View.GONE);
            }



            holder.btnCanjear.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // isUserLogged was read when the adapter was built, so a login that happened
                    // after that is not seen here.
                    if(isUserLogged){

                        // Stock is checked again at tap time on mRegalos by position, mirroring
                        // the visibility rule above.
                        if(Integer.parseInt(mRegalos.get(position).getmStock())!=0) {
                            // The dialog is owned by the fragment's activity. show() runs before
                            // the findViewById calls, which still find the views because
                            // setContentView has already built the content.
                            final Dialog dialog = new Dialog(getActivity());
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            dialog.setContentView(R.layout.buying_dialog_product_tablet_m1);
                            dialog.setCancelable(true);
                            dialog.setOwnerActivity(getActivity());
                            dialog.show();

                            Button btnCanjearProducto = (Button) dialog.findViewById(R.id.btnCanjear);
                            btnCanjearProducto.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
                            btnCanjearProducto.setTextColor(mContext.getResources().getColor(R.color.white));

                            btnCanjearProducto.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // A new BuyProduct is created on every tap, because an
                                    // AsyncTask instance can be executed only once.
                                    if(Utils.networkAvailable(mContext)){
                                        try {
                                            BuyProduct buyProduct = new BuyProduct();
                                            buyProduct.setShowProgressDialog(true);
                                            buyProduct.setIdItemExchange(mRegalos.get(position).getmId());
                                            buyProduct.execute("https://www.loyalty-points.example/api/points/purchaseitem/format/json");
                                            // The confirmation dialog closes once the task has
                                            // started; the task's own progress dialog takes its
                                            // place.
                                            dialog.dismiss();
                                        } catch (Exception e){}
                                    } else {
                                        Toast.makeText(mContext,R.string.no_dispone_de_una_conexion_activa_de_internet_para_ejecutar_la_accion,Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                            Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelar);
                            btnCancel.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            // IMAGE
                            final ImageView imgProducto = (ImageView) dialog.findViewById(R.id.imgProductDialog);

                            // LOADING IMAGE
                            imageLoader.displayImage(Utils.getUriForImageThumb(mRegalo.getmImage()), imgProducto, options, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String uri, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String uri, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String uri, View view, final Bitmap loadedImage) {


                                }
                            }, new ImageLoadingProgressListener() {
                                @Override
                                public void onProgressUpdate(String imageUri, View view, int current, int total) {

                                }
                            });


                            // The dialog loads the same thumbnail URI and options as the grid
                            // cell, so the in-memory cache can serve it.
                            TextView txtTituloProducto = (TextView) dialog.findViewById(R.id.txtTituloProducto);
                            txtTituloProducto.setText(mRegalo.getmName());

                            TextView txtDescripcion = (TextView) dialog.findViewById(R.id.txtDescripcionProducto);
                            txtDescripcion.setText(mRegalo.getmDescription());

                            TextView txtPuntos = (TextView) dialog.findViewById(R.id.txtPuntos);
                            // Here the points use a short "p" suffix, unlike the points_tablet
                            // string shown in the grid.
                            txtPuntos.setText(mRegalo.getmPoints() + "p");
                            txtPuntos.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

                        } else {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.canjear_puntos_no_stock), Toast.LENGTH_SHORT).show();
                        }

                    }else{
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.please_login), Toast.LENGTH_SHORT).show();
                    }

                }
            });

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    Utils.convertFromDipToPixels(mContext,130),
                    Utils.convertFromDipToPixels(mContext,130));

            // LOADING IMAGE
            imageLoader.displayImage(Utils.getUriForImageThumb(mRegalo.getmImage()), holder.coverImage, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String uri, View view) {

                }
                @Override
                public void onLoadingFailed(String uri, View view, FailReason failReason) {

                }
                @Override
                public void onLoadingComplete(String uri, View view, final Bitmap loadedImage) {
                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                }
            });

            holder.coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> pathsList = new ArrayList<String>();
                    // Strips "_thumb" to get the full-size path that GetProducts derived the
                    // thumbnail from; for example, a/photo_thumb.jpg becomes a/photo.jpg. replace
                    // removes every occurrence, including any that was already in the stored name.
                    pathsList.add(mRegalo.getmImage().replace("_thumb", ""));

                    Intent i = new Intent(mContext, ImageGalleryActivity.class);
                    i.putStringArrayListExtra("com.bridario.puublix2.extra.images_paths", pathsList);
                    // The gallery receives a one-element list and opens at index 0.
                    i.putExtra("com.bridario.puublix2.extra.pos_image_selected", Integer.parseInt("0"));
                    mContext.startActivity(i);
                    // Needs mContext to be an Activity; this is why the adapter stores an Activity
                    // rather than a Context.
                    mContext.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
                }
            });

            return convertView;
        }


        /**
         * Posts a purchase for one gift. opcionDevuelta stays 0 on any status other than 200 or
         * 401; then onPostExecute shows nothing. It is 3 on IOException.
         */
        public class BuyProduct extends AsyncTask<String, String, String> {

            private boolean showProgressDialog = false;
            private String idItemExchange = "";
            int opcionDevuelta = 0;

            @Override
            protected String doInBackground(String... params) {

                //conectamos con la api
                HttpClient httpClient = new DefaultHttpClient();
                // The URL comes from the execute argument. The header carries the adapter's
                // x_api_key, which shadows the fragment's field of the same name.
                HttpPost httpPost = new HttpPost(params[0]);
                //añadimos el api
                httpPost.addHeader("X-API-KEY", x_api_key);

                String devuelta = "";
                StatusLine statusLine = null;
                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                    nameValuePairs.add(new BasicNameValuePair("idUserDevice", idUserDevice));
                    // Two form fields: the device id read when the adapter was built, and the gift
                    // id set through setIdItemExchange before execute. An unset gift id is posted
                    // as an empty string.
                    nameValuePairs.add(new BasicNameValuePair("idItemToExchange", getIdItemExchange()));

                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                    HttpResponse httpResponse = httpClient.execute(httpPost);

                    // The body is read before the status is checked, so it is returned whatever
                    // the status.
                    devuelta = EntityUtils.toString(httpResponse.getEntity());

                    statusLine = httpResponse.getStatusLine();

                    if(statusLine.getStatusCode() == 200){
                        opcionDevuelta = 1;
                    } else if(statusLine.getStatusCode() == 401){
                        opcionDevuelta = 2;
                    }
                } catch (IOException e) {
                    opcionDevuelta = 3;
                }

                // devuelta starts as an empty string and is only replaced by the body, so even a
                // request that throws IOException returns a non-null result and onPostExecute
                // reaches the switch.
                return devuelta;

            }

            public String getIdItemExchange() {
                return idItemExchange;
            }

            public boolean isShowProgressDialog() {
                return showProgressDialog;
            }

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);

                // This is the adapter's progress field, set in onPreExecute; it is dismissed only
                // while the fragment is still added.
                if(progress!=null){

                    if(isAdded()){
                        progress.dismiss();
                    }

                }

                if(result!=null){
                    switch (opcionDevuelta){

                        case 1:
                            // A successful exchange opens the confirmation activity and shows a
                            // toast; the gift list and the points header are not reloaded here.
                            Intent intent= new Intent(mContext,BuyedTabletDialogActivity.class);

                            mContext.startActivity(intent);
                            Toast.makeText(mContext,R.string.buyed_product,Toast.LENGTH_SHORT).show();

                            break;

                        case 2:
                            Toast.makeText(mContext,R.string.no_enough_points,Toast.LENGTH_SHORT).show();
                            break;

                        case 3:
                            Toast.makeText(mContext,R.string.no_dispone_de_una_conexion_activa_de_internet_para_ejecutar_la_accion,Toast.LENGTH_SHORT).show();
                            break;

                    }
                }


            }

            @Override
            protected void onPreExecute() {

                super.onPreExecute();

                if(showProgressDialog){

                    // Built on the adapter's Activity, so the dialog belongs to the hosting
                    // activity even though the task is nested in the adapter.
                    progress= new ProgressDialog(mContext);
                    progress.setTitle(mContext.getResources().getString(R.string.canjeando_producto));
                    progress.setMessage(mContext.getResources().getString(R.string.procesando_));
                    progress.show();

                }


            }

            public void setIdItemExchange(String idItemExchange) {
                this.idItemExchange = idItemExchange;
            }

            public void setShowProgressDialog(boolean showProgressDialog) {
                this.showProgressDialog = showProgressDialog;
            }
        }
    }


    // --- ASYNCTASK --- //

    public class GetUserData extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        int opcionDevuelta = 0;

        /**
         * Incremented by countRegalosDisponibles. Each load creates a new task, so the count
         * starts at zero every time.
         */
        int countProductsAvailable =0;

        public GetUserData(){}

        /**
         * Counts the gifts whose cost is at most the user's points, comparing both as longs. For
         * example, with 120 points and gifts costing 100, 150 and 120, the count is 2. It needs
         * mUser set and mListRegalos filled; onPostExecute calls it only after assigning mUser,
         * and GetProducts fills the list before starting this task.
         */
        public void countRegalosDisponibles(){

            for(int i = 0; i< mListRegalos.size();i++){

                if(Long.valueOf(mUser.getmPoints())>=Long.valueOf(mListRegalos.get(i).getmPoints())){

                    countProductsAvailable = countProductsAvailable + 1;

                }

            }

        }

        @Override
        protected String doInBackground(String... params) {

            //conectamos con la api
            HttpClient httpClient = new DefaultHttpClient();
            // Posts the stored email and password with the advertiser id; a successful response
            // body is the user record parsed in onPostExecute.
            HttpPost httpPost = new HttpPost(params[0]);
            //añadimos el api
            httpPost.addHeader("X-API-KEY", x_api_key);

            String devuelta = "";

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                nameValuePairs.add(new BasicNameValuePair("email", emailUser));
                nameValuePairs.add(new BasicNameValuePair("password", passwordUser));
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse httpResponse = httpClient.execute(httpPost);

                devuelta = EntityUtils.toString(httpResponse.getEntity());

                StatusLine statusLine = httpResponse.getStatusLine();

                // Any status other than 200 is treated like an IOException, as failure code 2.
                if(statusLine.getStatusCode() == 200){
                    opcionDevuelta = 1;
                }else{
                    opcionDevuelta = 2;
                }

            } catch (IOException e) {
                opcionDevuelta = 2;
            }
            return devuelta;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(progress!=null){

                if(isAdded()){
                    progress.dismiss();
                }

            }

            // On IOException the empty string comes back with code 2, so the failure is shown.
            if(result!=null){

                switch (opcionDevuelta){

                    case 1:

                        try {

                            JSONObject jsonObject = new JSONObject(result);

                            // DATOS DEL USUARIO
                            String id 						= jsonObject.getString("idUserDevice");
                            String name 					= jsonObject.getString("name");
                            String surName 					= jsonObject.getString("surname");
                            String email 					= jsonObject.getString("email");
                            String phone 					= jsonObject.getString("phone_number");
                            String points 					= jsonObject.getString("currentPoints");
                            // mUser is replaced only after all six fields have been read. If any
                            // field is missing, JSONException skips the rest, and the previous
                            // user and header texts remain.
                            mUser = new Usuario();
                            mUser.setmIdUser(id);
                            mUser.setmName(name);
                            mUser.setmSurname(surName);
                            mUser.setmEmail(email);
                            mUser.setmPhone(phone);
                            mUser.setmPoints(points);

                            // The header shows the points string exactly as received, without any
                            // formatting.
                            mTextPoints.setText(mUser.getmPoints());
                            countRegalosDisponibles();
                            mRegalosDisponibles.setText(String.valueOf(countProductsAvailable));

                        } catch (JSONException e) { }

                        break;

                    case 2:

                        if(isAdded()){
                            Toast.makeText(getActivity(),R.string.error_al_obtener_los_datos_del_usuario,Toast.LENGTH_SHORT).show();
                        }

                        break;

                }

            }



        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is created only while the fragment is attached, because it needs the
            // activity for its context and strings.
            if(isAdded()){
                if(showProgressDialog){
                    progress= new ProgressDialog(getActivity());
                    progress.setTitle(getActivity().getResources().getString(R.string.geting_user));
                    progress.setMessage(getActivity().getResources().getString(R.string.procesando));
                    progress.show();
                }
            }

        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

    }

    public class GetProducts extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        int opcionDevuelta = 0;

        public GetProducts(){}

        @Override
        protected String doInBackground(String... params) {

            HttpClient httpClient = new DefaultHttpClient();

            HttpGet httpGet = new HttpGet(params[0]);
            // Unlike the two POST tasks, this request has no body; it carries only the API key
            // header.
            httpGet.setHeader("X-API-KEY", x_api_key);

            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);

                StatusLine statusLine = httpResponse.getStatusLine();

                // opcionDevuelta is set before the body is read, so a read failure still leaves
                // code 1 but returns null.
                if(statusLine.getStatusCode() == 200){

                    opcionDevuelta=1;

                    // The entity is copied into memory and turned into a String by
                    // ByteArrayOutputStream.toString(), which uses the platform default charset.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    httpResponse.getEntity().writeTo(out);
                    out.close();

                    return out.toString();

                } else if(statusLine.getStatusCode() == 404){

                    // A 404 closes the content stream and throws, so the catch below swallows it
                    // and null is returned. onPostExecute therefore takes its null branch rather
                    // than case 2.
                    opcionDevuelta=2;
                    //Closes the connection.
                    httpResponse.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());

                }

            } catch (IOException e) {

            }
            // Any status other than 200 or 404 also ends here, with opcionDevuelta still 0.
            return null;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(progress!=null){

                if(isAdded()){
                    progress.dismiss();
                }

            }

            // A null result covers a 404, an unexpected status and any IOException, and each of
            // these shows the same error toast as the else branch.
            if(result!=null){
                switch(opcionDevuelta){

                    case 1:

                        if(isAdded()){

                            try {
                                JSONObject jsonObject = new JSONObject(result);

                                // The top-level object maps arbitrary keys to gift objects, for
                                // example {"7": {...}, "9": {...}}; the keys themselves are not
                                // stored.
                                Iterator<String> iter = jsonObject.keys();

                                while(iter.hasNext()) {

                                    String key = iter.next();

                                    try {
                                    Regalo regalo = new Regalo();

                                    JSONObject jsonProduct=jsonObject.getJSONObject(key);

                                    // getString throws JSONException when a field is missing. That
                                    // gift is skipped and the others are still added.
                                    String id 						= jsonProduct.getString("id");
                                    String itemName 				= jsonProduct.getString("itemName");
                                    String stock 					= jsonProduct.getString("stock");
                                    String points 					= jsonProduct.getString("points");
                                    String itemDescription 			= jsonProduct.getString("itemDescription");
                                    String idAdvertiser 			= jsonProduct.getString("idAdvertiser");
                                    String imageUri 				= jsonProduct.getString("imageUri");

                                    // RECUPERAMOS LA IMAGEN Y EL IMAGEN THUMB
                                    if(imageUri.equals("")){
                                        // An empty image URI is replaced by a fixed placeholder
                                        // address that is already absolute, so it skips the
                                        // thumbnail rewrite.
                                        imageUri="http://i.imgur.com/g2f7fBT.png";
                                    }else{
                                        // Inserts _thumb before the last extension, so
                                        // img/gift.png becomes img/gift_thumb.png. With no dot,
                                        // lastIndexOf returns -1, substring throws, and the inner
                                        // catch skips that gift.
                                        String extensionFile = imageUri.substring(imageUri.lastIndexOf("."), imageUri.length());
                                        String file = imageUri.substring(0, imageUri.lastIndexOf("."));
                                        imageUri=file+"_thumb"+extensionFile;
                                    }

                                    String imageURIThumb = Logger2.normalizeImageUrl(imageUri);

                                    regalo.setmId(id);
                                    regalo.setmName(itemName);
                                    regalo.setmStock(stock);
                                    regalo.setmPoints(points);
                                    regalo.setmDescription(itemDescription);
                                    regalo.setmIdAdvertiser(idAdvertiser);
                                    // Only the placeholder is already absolute; every other path
                                    // gets the site host prefixed. The check matches only if
                                    // normalizeImageUrl leaves the placeholder unchanged.
                                    if(!imageURIThumb.equals("http://i.imgur.com/g2f7fBT.png"))
                                        imageURIThumb = "https://www.loyalty-points.example/" + imageURIThumb;
                                    regalo.setmImage(imageURIThumb);

                                    // The gift is appended only after every field is set, so a
                                    // gift that fails partway leaves no partial entry.
                                    mListRegalos.add(regalo);
                                    } catch (Exception e) {
                                    }

                                }

                            } catch(Exception e){}

                            if(isAdded()){

                                // The total counts the gifts that parsed successfully, not the
                                // number of keys in the response.
                                mRegalosTotales.setText(String.valueOf(mListRegalos.size()));

                                // A new adapter is built on every load, which rereads the
                                // preference values it caches. mUser at this point is whatever the
                                // previous GetUserData left, so it is null on the first load.
                                adapter = new RegalosTabletAdapter(getActivity(),mListRegalos, mUser,getChildFragmentManager());
                                mGridViewRegalos.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                // Started only after the list is filled, because GetUserData
                                // counts affordable gifts from it. Its onPreExecute opens a new
                                // progress dialog after this task's dialog was dismissed above.
                                GetUserData getUserData = new GetUserData();
                                getUserData.setShowProgressDialog(true);
                                getUserData.execute("https://www.loyalty-points.example/login/logindevice/format/json");


                            }

                        }

                        break;

                    case 2:

                        if(isAdded()){
                            Toast.makeText(getActivity(),R.string.error_al_obtener_los_productos,Toast.LENGTH_SHORT).show();
                        }

                        break;
                }

            } else if(isAdded()){
                Toast.makeText(getActivity(),R.string.error_al_obtener_los_productos,Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(isAdded()){
                if(showProgressDialog){
                    // Replaces the shared progress field; GetUserData, started from this task's
                    // onPostExecute, later replaces it again.
                    progress= new ProgressDialog(getActivity());
                    progress.setTitle(getActivity().getResources().getString(R.string.geting_products));
                    progress.setMessage(getActivity().getResources().getString(R.string.procesando));
                    progress.show();
                }
            }

        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }



    // ##############################################################
    //      OnClickListener
    // ##############################################################

    public void onClick(View v) {
    }

    // ##############################################################
    //      Ciclo de vida
    // ##############################################################

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // A new empty list each time the view is created; GetProducts fills it and the adapter is
        // given the same object.
        mListRegalos = new ArrayList<Regalo>();

        // RECUPERAMOS EL LAYOUT
        View rootView = inflater.inflate(AppConfigUtils.getFidelizationLayout(getActivity()),null);

        // Assigned before setupWidgets, because setupWidgets and tintLayoutHeader read mContext
        // for fonts and configuration.
        mContext = getActivity();
        // Refereniamos las SharedPreferences
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        
        // The title lookup below needs this id to be in the configuration's category map; for a
        // missing id, get returns null and reading .title throws.
        catId = getArguments().getInt("com.bridario.puublix2.extra.category_id",0);

        titulo = AppConfigUtils.getConfiguration(getActivity()).categoryMapById.get(catId).title;

        setupWidgets(rootView);



        return rootView;
    }

    /**
     * Starts the first gift load once the activity exists. Unlike refreshData it does not clear
     * the list, which onCreateView has just created empty.
     */
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
                
        if(isAdded()){
            if(Utils.networkAvailable(getActivity())){
                try {

                    GetProducts getProducts = new GetProducts();
                    getProducts.setShowProgressDialog(true);
                    getProducts.execute("https://www.loyalty-points.example/api/points/getitemstoexchange/idAdvertiser/" + AppConfigUtils.getConfiguration(getActivity()).idAdvertiser + "/format/json");

                } catch (Exception e){
                }
            } else {
                Toast.makeText(getActivity(),R.string.no_dispone_de_una_conexion_activa_de_internet_para_obtener_la_informacion,Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Looks this fragment up by its own tag and commits its removal through the activity's
            // support fragment manager when the view is destroyed; any exception on the way is
            // ignored.
            Fragment fragment = (getFragmentManager().findFragmentByTag(getTag()));
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commit();
        }catch (Exception e){}
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this fragment's id argument as the last shown fragment and passes the category
        // title to the host, which must be a MainActivityTablet for the cast.
        ConstsTablet.ID_LAST_FRAGMENT = getArguments().getString("id_fragment");
        ((MainActivityTablet)getActivity()).setTitleScreen(titulo);
    }


}
