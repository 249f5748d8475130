/*
 * Runs the shop screen: a side drawer listing categories and policy links, a header bar with
 * title, refresh and cart controls, and a fragment container for the content. On creation it picks
 * the first fragment and, when the network is up, launches three background tasks in turn: deleted
 * products, shop configuration, then categories. Consts.PS_CONFIG selects GET endpoints with the
 * advertiser id in the path or POST endpoints with it in the form body. Deleted ids remove rows
 * from the purchased-products provider and refresh the cart count. Configuration lands in default
 * SharedPreferences under SHIP_* keys, and the category result rebuilds the drawer. Every content
 * change goes through switchContent, which also sets the header title.
 */
package net.bridario.core.v2.ui.shop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.bridario.core.v1.commons.components.provider.ProductosCompradosContract;
import net.bridario.core.v1.commons.util.Consts;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.shop.Categoria;
import net.bridario.core.v2.shop.ProductoComprado;
import net.bridario.core.v2.shop.ProductoFilter;
import net.bridario.core.v2.ui.MainActivity;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.ProgressWheel;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

public class PrincipalActivityShop extends FragmentActivity implements View.OnClickListener {
    public static final String ICON = "icon";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String ID = "id";
    private DrawerLayout drawer;
    private DrawerArrowDrawable drawerArrowDrawable;
    /**
     * Last slide fraction reported by the drawer listener, from 0 when closed to 1 when fully
     * open; it is passed straight to the arrow drawable on each slide event.
     */
    private float offset;
    /**
     * Arrow direction state. It flips to true only once the drawer is almost fully open and back
     * to false only once almost closed, so intermediate slide positions keep the previous
     * direction.
     */
    private boolean flipped;
    private ImageView imageView;
    private Context mContext;
    private SharedPreferences mPreferences;
    private Handler mHandler = new Handler();
    private TextView mMenuIcon;
    private TextView mRefreshIcon;
    private TextView mMenuChart;
    private TextView mTitle;
    private TextView mMenuSearch;
    private ProgressWheel progressWheel;
    /**
     * Drawer rows. setupWidgets starts them unclickable, and the category tasks re-enable the four
     * non-category rows once a response is handled, whatever its outcome.
     */
    private LinearLayout mLayoutCategories, mLayoutPoliticaPrivacidad, mLayoutPoliticaEnvio, mLayoutPoliticaVentas,
            mLayoutSalir;
    private boolean isUserRegistered = false;
    private double ratio;
    private String symbol;
    private String iso;
    /**
     * API key read from preferences in onCreate and sent as the X-API-KEY header by every shop
     * request here except the currency conversion request.
     */
    private String x_api_key = "";
    /**
     * Fragment most recently built by a drawer or header action; it is always handed to
     * switchContent right after being assigned.
     */
    private Fragment currentFragment;
    private Resources resources;
    private ViewGroup mLayoutRootNode;
    private ImageView mImagenLogo;
    /**
     * Cart quantity total computed once while the widgets are set up; later recounts only update
     * the header badge text.
     */
    private int numProductosCarrito = 0;
    private RelativeLayout mHeadBar;
    private TextView mMenuCountChart;
    /**
     * Raised by ObtenerCarritoBorrar when a cart row is deleted. The deleted-products tasks read
     * it after processing a whole response to decide on DeletedProductsDialog, then reset it to
     * false.
     */
    private boolean updateCarrito = false;
    /**
     * Value of the "Vengo" intent extra; any non-null value, even an empty one, makes the cart the
     * first fragment shown.
     */
    private String vengo_de = "";
    /**
     * Row text colours built in setupWidgets: the configured main colour while pressed, otherwise
     * black for top-level categories and grey for child categories.
     */
    private ColorStateList mainColorStateList;
    private ColorStateList childColorStateList;
    /**
     * Fragment last placed in the container by onCreate, switchContent or switchContentAndRestart;
     * switchContentToListNots does not update it.
     */
    Fragment fragmentAReiniciar;

    /**
     * Order matters here: the window colour is set first, then mContext and mPreferences, which
     * setupWidgets needs, then the initial fragment, and finally the network tasks that fill the
     * drawer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.principal_shop);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Hex colour string from the app configuration; Color.parseColor throws
            // IllegalArgumentException if it is not a valid colour, and nothing here catches it.
            String MY_STYLE = AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX;
            //Oscurezco el color del estilo para la barra de estado
            float[] hsv = new float[3];
            Color.colorToHSV(Color.parseColor(MY_STYLE), hsv);
            // Only the HSV value component is scaled, so hue and saturation stay the same; for
            // example a value of 1.0 becomes 0.8, giving a darker shade of the same colour for the
            // status bar.
            hsv[2] *= 0.8f;
            int color = Color.HSVToColor(hsv);
            getWindow().setStatusBarColor(color);
        }

        // Both fields must be set before setupWidgets runs, because it reads the stored launcher
        // image and the cart count through them.
        mContext = this;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        setupWidgets();

        try {
            // getStringExtra returns null when the extra is absent, which is what selects
            // MainFragment below.
            vengo_de = getIntent().getStringExtra("Vengo");
        } catch (Exception e) {
        }

        x_api_key = mPreferences.getString("X-API-KEY", "");

        // Only null matters here; the content of the extra is not inspected.
        if (vengo_de != null) {
            fragmentAReiniciar = new CarritoFragment();
        } else {
            fragmentAReiniciar = new MainFragment();
        }

        // This commit is the only place the initial fragment is shown; when offline,
        // NoInternetFragment replaces it straight away in the next block.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragmentAReiniciar).commit();

        // Search stays hidden on this screen; every navigation in onClick hides it again.
        mMenuSearch.setVisibility(View.GONE);

        // Offline: only the no-internet fragment is shown and no task starts, so the drawer rows
        // stay unclickable until a refresh succeeds.
        if (!Utils.networkAvailable(mContext)) {
            currentFragment = new NoInternetFragment();
            switchContent(currentFragment);
        } else {
            // GET variant. Each launch sits in its own try so an exception from one execute call
            // does not stop the next task from being started.
            if (!Consts.PS_CONFIG) {
                // Launched before the categories task so the config task can write SHIP_COIN,
                // which the category handler later reads to decide whether any category is shown.
                try {
                    new GetDeletedProducts().execute("https://www.shop-api.example/api/shop/deletedproducts/format/json/idAdvertiser/" + (AppConfigUtils.getConfiguration(mContext).idAdvertiser));
                } catch (Exception e) {
                }
                try {
                    new GetShipmentPosibilities().execute("https://www.shop-api.example/api/shop/config/format/json/idAdvertiser/" + (AppConfigUtils.getConfiguration(mContext).idAdvertiser));
                } catch (Exception e) {
                }
                try {
                    new GetCategorias().execute("https://www.shop-api.example/api/shop/categories/format/json/idAdvertiser/" + (AppConfigUtils.getConfiguration(mContext).idAdvertiser));
                } catch (Exception e) {
                }
            } else {
                // POST variant: the URLs carry no advertiser id, because the tasks send it as an
                // idAdvertiser form field instead.
                try {
                    new GetDeletedProductsPS().execute("https://www.shop-api.example/api/shopps/deleted_products");
                } catch (Exception e) {
                }
                try {
                    new GetShipmentPosibilitiesPS().execute("https://www.shop-api.example/api/shopps/config");
                } catch (Exception e) {
                }
                try {
                    new GetCategoriasPS().execute("https://www.shop-api.example/api/shopps/categories");
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Finds and configures every view; it relies on mContext and mPreferences being set already
     * and must run before ObtenerProductosCarrito, which writes into mMenuCountChart.
     */
    private void setupWidgets() {
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer opens at start; on success the category tasks close it again after the list
        // is built and the first entry has been auto-selected.
        drawer.openDrawer(Gravity.START);

        imageView = (ImageView) findViewById(R.id.drawer_indicator);

        this.resources = getResources();

        progressWheel = (ProgressWheel) findViewById(R.id.progressWheel);
        // The loading wheel uses the configured main colour, shown while the category request
        // runs.
        progressWheel.setBarColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        mImagenLogo = (ImageView) findViewById(R.id.drawer_app_icon);


        // Decodes the Base64 image stored under "ic_launcher" and shows it as the drawer logo.
        byte[] decodedStringx = Base64.decode(mPreferences.getString("ic_launcher", ""), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedStringx, 0, decodedStringx.length);
        mImagenLogo.setImageBitmap(bitmap);

        // The arrow drawable is drawn white and driven by the drawer listener below; tapping it
        // toggles the drawer.
        drawerArrowDrawable = new DrawerArrowDrawable(resources);
        drawerArrowDrawable.setStrokeColor(Color.parseColor("#FFFFFF"));
        imageView.setImageDrawable(drawerArrowDrawable);
        imageView.setClickable(true);

        drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                offset = slideOffset;

                // Sometimes slideOffset ends up so close to but not quite 1 or 0.
                if (slideOffset >= .995) {
                    flipped = true;
                    drawerArrowDrawable.setFlip(flipped);
                } else if (slideOffset <= .005) {
                    flipped = false;
                    drawerArrowDrawable.setFlip(flipped);
                }

                // The raw offset is passed on every event, so the arrow shape follows the drawer
                // continuously while flip only changes at the ends.
                drawerArrowDrawable.setParameter(offset);
            }


        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle: a visible drawer, even one partly open, is closed; otherwise it is
                // opened.
                if(drawer.isDrawerVisible(Gravity.START)){
                    drawer.closeDrawer(Gravity.START);
                }else {
                    drawer.openDrawer(Gravity.START);
                }
            }
        });

        mLayoutRootNode = (ViewGroup) findViewById(R.id.shop_home_menu_rootNode);

        mLayoutCategories = (LinearLayout) findViewById(R.id.layoutCategorias);
        // setOnClickListener makes a view clickable, so setClickable(false) must come after it to
        // actually disable the row until categories load.
        mLayoutCategories.setOnClickListener(this);
        // The categories container itself stays unclickable; its inflated child rows carry
        // categoryClickListener instead.
        mLayoutCategories.setClickable(false);

        mLayoutPoliticaPrivacidad = (LinearLayout) findViewById(R.id.politicaPrivacidad);
        mLayoutPoliticaPrivacidad.setOnClickListener(this);
        mLayoutPoliticaPrivacidad.setClickable(false);

        mLayoutPoliticaEnvio = (LinearLayout) findViewById(R.id.politicaEnvio);
        mLayoutPoliticaEnvio.setOnClickListener(this);
        mLayoutPoliticaEnvio.setClickable(false);

        mLayoutPoliticaVentas = (LinearLayout) findViewById(R.id.politicaVentas);
        mLayoutPoliticaVentas.setOnClickListener(this);
        mLayoutPoliticaVentas.setClickable(false);

        mLayoutSalir = (LinearLayout) findViewById(R.id.layoutSalir);
        mLayoutSalir.setOnClickListener(this);
        mLayoutSalir.setClickable(false);

        mTitle = (TextView) findViewById(R.id.titleScreen);
        mTitle.setText(R.string.shop);

        mHeadBar = (RelativeLayout) findViewById(R.id.shop_home_bar);
        // Header background uses the same configured colour as the wheel and the pressed row text.
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX));

        mMenuCountChart = (TextView) findViewById(R.id.shop_home_bar_chart_count);
        // ObtenerProductosCarrito also writes the badge text itself, which is why mMenuCountChart
        // is looked up just before this call.
        numProductosCarrito = ObtenerProductosCarrito();
        mMenuCountChart.setText(String.valueOf(numProductosCarrito));
        // Both the count badge and the cart icon start hidden; nothing in this class shows them
        // again.
        mMenuCountChart.setVisibility(View.GONE);

        // Applied before the icon typefaces below, so those later setTypeface calls decide the
        // fonts of the icon views.
        FontUtils.applyTypeface(mContext, mLayoutRootNode, FontUtils.FontFace.ROBOTO_MEDIUM, true, false);

        mMenuIcon = (TextView) findViewById(R.id.menu);
        mMenuIcon.setTypeface(AppConfigUtils.getCategoriesFont(mContext));

        mRefreshIcon = (TextView) findViewById(R.id.refresh);
        mRefreshIcon.setTypeface(AppConfigUtils.getToolsFont(mContext));
        // Refresh reruns the same loading tasks as onCreate through onClick.
        mRefreshIcon.setOnClickListener(this);

        mMenuSearch = (TextView) findViewById(R.id.shop_home_bar_search);
        mMenuSearch.setTypeface(AppConfigUtils.getToolsFont(mContext));

        mMenuChart = (TextView) findViewById(R.id.shop_home_bar_chart);
        mMenuChart.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        mMenuChart.setOnClickListener(this);
        mMenuChart.setVisibility(View.GONE);


        // The pressed state must come first: ColorStateList uses the first matching entry, and the
        // empty set matches every state.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };

        int[] colors = new int[]{
                Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX),
                Color.parseColor("#000000")
        };

        // Used for top-level category names: main colour when pressed, black otherwise.
        mainColorStateList = new ColorStateList(states, colors);


        int[] colors2 = new int[]{
                Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX),
                Color.parseColor("#666666")
        };

        // Used for child category names: main colour when pressed, grey otherwise.
        childColorStateList = new ColorStateList(states, colors2);
    }

    /**
     * Finishes this screen with a custom transition and starts MainActivity with the force_sync
     * extra set to true; used by back and by the exit row.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("com.bridario.puublix2.extra.force_sync", true);
        startActivity(i);
    }

    /**
     * Deletes the cart rows whose _id equals the given id. Each matched row is loaded into a
     * ProductoComprado, given the context, and removed through its delete(); every deletion sets
     * updateCarrito. Any exception, including a null cursor, is logged via Debug.LogError rather
     * than thrown.
     */
    public void ObtenerCarritoBorrar(String item) {

        ProductoFilter filter = new ProductoFilter();
        // One placeholder, so exactly one id is matched per call; for example an item "42" queries
        // rows with _id 42.
        filter.setSelection("_id IN (?)");
        String[] projection = {
                "_id",
                "id_producto",
                "quantity",
                "title",
                "sku",
                "description",
                "price",
                "saleprice",
                "stock",
                "link",
                "thumbnail"
        };


        try {
            // The id is bound as a selection argument rather than concatenated into the SQL text.
            filter.setSelectionArgs(new String[]{item});
            final Cursor cursor = getApplication().getContentResolver().query(
                    ProductosCompradosContract.Productos.CONTENT_URI,
                    projection,
                    filter.getSelection(),
                    filter.getSelectionArgs(),
                    null);
            // A missing id simply yields an empty cursor, so nothing is deleted and updateCarrito
            // stays unchanged.
            while (cursor.moveToNext()) {
                ProductoComprado prod = new ProductoComprado();
                prod.setmId(cursor.getString(cursor.getColumnIndex("_id")));
                prod.setmIdPrestashop(cursor.getString(cursor.getColumnIndex("id_producto")));
                prod.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
                prod.setmNombre(cursor.getString(cursor.getColumnIndex("title")));
                prod.setmSku(cursor.getString(cursor.getColumnIndex("sku")));
                prod.setmDescripcion(cursor.getString(cursor.getColumnIndex("description")));
                prod.setmPrecio(cursor.getFloat(cursor.getColumnIndex("price")));
                prod.setmPrecioOferta(cursor.getFloat(cursor.getColumnIndex("saleprice")));
                prod.setmStock(cursor.getInt(cursor.getColumnIndex("stock")));
                prod.setLink_img(cursor.getString(cursor.getColumnIndex("link")));
                prod.setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
                prod.setContext(mContext);
                prod.delete();
                // Set per deleted row; the caller only checks it once per whole response.
                updateCarrito = true;
            }
            cursor.close();
        } catch (Exception E) {
            Debug.LogError(E);
        }

    }

    /**
     * Totals the quantity column across the purchased-products rows, writes the total into the
     * header badge and returns it. For example rows with quantities 2 and 3 give 5. If the query
     * fails, the exception is logged and the sum gathered so far, 0 at worst, is still shown and
     * returned.
     */
    public int ObtenerProductosCarrito() {
        int countItemsCarrito = 0;
        ProductoFilter filter = new ProductoFilter();
        // The selection is a bare column name passed through the filter; no selection arguments
        // are set before the query.
        filter.setSelection("_id");
        String[] projection = {
                "_id",
                "quantity",
                "title",
                "sku",
                "description",
                "price",
                "saleprice",
                "stock",
                "link",
                "thumbnail"
        };


        try {
            final Cursor cursor = getApplication().getContentResolver().query(
                    ProductosCompradosContract.Productos.CONTENT_URI,
                    projection,
                    filter.getSelection(),
                    filter.getSelectionArgs(),
                    null);


            while (cursor.moveToNext()) {
                ProductoComprado prod = new ProductoComprado();
                prod.setmId(cursor.getString(cursor.getColumnIndex("_id")));
                prod.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
                prod.setmNombre(cursor.getString(cursor.getColumnIndex("title")));
                prod.setmSku(cursor.getString(cursor.getColumnIndex("sku")));
                prod.setmDescripcion(cursor.getString(cursor.getColumnIndex("description")));
                prod.setmPrecio(cursor.getFloat(cursor.getColumnIndex("price")));
                prod.setmPrecioOferta(cursor.getFloat(cursor.getColumnIndex("saleprice")));
                prod.setmStock(cursor.getInt(cursor.getColumnIndex("stock")));
                prod.setLink_img(cursor.getString(cursor.getColumnIndex("link")));
                prod.setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
                prod.setContext(mContext);
                // Quantities are added, not rows counted, so one product with quantity 4 adds 4.
                countItemsCarrito += prod.getQuantity();
            }
            cursor.close();
        } catch (Exception E) {
            Debug.LogError(E);
        }


        // Runs after the try, so the badge is updated on both success and failure.
        mMenuCountChart.setText(String.valueOf(countItemsCarrito));
        return countItemsCarrito;
    }

    /**
     * Closes the drawer only if it is visible; does nothing when it is already closed.
     */
    public void closeMenu() {
        if(drawer.isDrawerVisible(Gravity.START)){
            drawer.closeDrawer(Gravity.START);
        }
    }

    @Override
    public void onBackPressed() {
        // Default back handling finishes the activity, then closeActivity finishes again and opens
        // MainActivity.
        super.onBackPressed();
        closeActivity();
    }

    /**
     * Shared listener for every category row; the row tag must be the Categoria set while building
     * the drawer. Categories without children open a product list, while categories with children
     * show or hide their child rows.
     */
    View.OnClickListener categoryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Categoria categoria = (Categoria) view.getTag();
            String idCategoriaPadre = categoria.getIdParent();

            // Children are tested by list size, so getmHijos must be non-null; the category tasks
            // always set a list, possibly empty.
            if (categoria.getmHijos().size() == 0) {
                if(drawer.isDrawerVisible(Gravity.START)){
                    drawer.closeDrawer(Gravity.START);
                }

                Bundle arguments = new Bundle();

                // A child category: the scan finds its parent row by id to fill both names. For
                // example child "12" under parent "3" named "Shoes" gives Categoria "Shoes" and
                // SubCategoria set to the child's own name. If no parent row matches, the bundle
                // stays empty.
                if (!idCategoriaPadre.equals("")) {
                    for (int i = 0; i < mLayoutCategories.getChildCount(); i++) {
                        LinearLayout v = (LinearLayout) mLayoutCategories.getChildAt(i);
                        // Every child of the container must be a LinearLayout tagged with a
                        // Categoria, or the casts here fail.
                        Categoria c = (Categoria) v.getTag();
                        String idPadre = c.getmId();
                        if (idPadre.equals(idCategoriaPadre)) {
                            arguments.putString("idCategoria", categoria.getmId());
                            arguments.putString("Categoria", c.getmNombre());
                            arguments.putString("SubCategoria", categoria.getmNombre());
                            break;
                        }
                    }
                } else {
                    // A top-level leaf: it is its own category, with an empty subcategory name.
                    arguments.putString("idCategoria", categoria.getmId());
                    arguments.putString("Categoria", categoria.getmNombre());
                    arguments.putString("SubCategoria", "");
                }

                // Flags are checked in this order, so if more than one is set, the first true one
                // decides which product fragment is used; with none set the generic
                // ProductosFragment is used.
                if (Consts.PS_CONFIG) {
                    currentFragment = new ProductosPrestashopFragment();
                } else if (Consts.MG_CONFIG) {
                    currentFragment = new ProductosMagentoFragment();
                } else if (Consts.WOO_CONFIG) {
                    currentFragment = new ProductosWooComerceFragment();
                } else {
                    currentFragment = new ProductosFragment();
                }

                currentFragment.setArguments(arguments);
                // These arguments carry no "titulo" key, so switchContent sets the title from the
                // null that Bundle.getString returns.
                switchContent(currentFragment);
            } else {
                String idPadreCategoria = categoria.getmId();
                //Muestro u oculto los hijos
                for (int i = 0; i < mLayoutCategories.getChildCount(); i++) {
                    LinearLayout v = (LinearLayout) mLayoutCategories.getChildAt(i);
                    Categoria c = (Categoria) v.getTag();
                    String idPadre = c.getIdParent();
                    if (idPadre.equals(idPadreCategoria)) {
                        // Each tap flips the current visibility, so a second tap hides the
                        // children again.
                        if (v.getVisibility() == View.VISIBLE) {
                            v.setVisibility(View.GONE);
                        } else {
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }
        }
    };

    /**
     * Dispatches by view identity for the policy rows, the cart icon, exit and refresh; every
     * branch, and any unmatched view, ends with a vibration.
     */
    @Override
    public void onClick(View view) {

        if (view == mLayoutPoliticaPrivacidad) {
            // Drawer rows are tapped while the drawer is open, so this toggle through the arrow
            // closes it before the content changes.
            imageView.performClick();

            mMenuSearch.setVisibility(View.GONE);
            Bundle arguments = new Bundle();
            // Each policy page gets an empty link and a localized title; switchContent shows that
            // title in the header.
            arguments.putString("link", "");
            arguments.putString("titulo", getApplicationContext().getResources().getString(R.string.privacy_policy));
            currentFragment = new WebFragment();
            currentFragment.setArguments(arguments);
            switchContent(currentFragment);
        } else if (view == mLayoutPoliticaEnvio) {
            imageView.performClick();

            mMenuSearch.setVisibility(View.GONE);
            Bundle arguments = new Bundle();
            arguments.putString("link", "");
            arguments.putString("titulo", getApplicationContext().getResources().getString(R.string.send_policy));
            currentFragment = new WebFragment();
            currentFragment.setArguments(arguments);
            switchContent(currentFragment);
        } else if (view == mLayoutPoliticaVentas) {
            imageView.performClick();

            mMenuSearch.setVisibility(View.GONE);
            Bundle arguments = new Bundle();
            arguments.putString("link", "");
            arguments.putString("titulo", getApplicationContext().getResources().getString(R.string.sales_policy));
            currentFragment = new WebFragment();
            currentFragment.setArguments(arguments);
            switchContent(currentFragment);
        } else if (view == mMenuChart) {
            // The cart can be opened with the drawer in any state, so it is closed only if visible
            // instead of toggled.
            if(drawer.isDrawerVisible(Gravity.START)){
                drawer.closeDrawer(Gravity.START);
            }

            mMenuSearch.setVisibility(View.GONE);
            Bundle arguments = new Bundle();
            // Unlike the category fragments, the cart passes a "titulo", so the header shows the
            // cart title.
            arguments.putString("titulo", getString(R.string.carrito));
            currentFragment = new CarritoFragment();
            currentFragment.setArguments(arguments);
            switchContent(currentFragment);
        } else if (view == mLayoutSalir) {
            closeActivity();
        } else if (view == mRefreshIcon) {

            if (!Utils.networkAvailable(mContext)) {
                currentFragment = new NoInternetFragment();
                switchContent(currentFragment);
            } else {
                // Same split as onCreate: GET with the advertiser id in the path, or POST
                // endpoints that send it as a form field.
                if (!Consts.PS_CONFIG) {
                    try {
                        new GetDeletedProducts().execute("https://www.shop-api.example/api/shop/deletedproducts/format/json/idAdvertiser/" + (AppConfigUtils.getConfiguration(mContext).idAdvertiser));
                    } catch (Exception e) {
                    }
                    try {
                        new GetShipmentPosibilities().execute("https://www.shop-api.example/api/shop/config/format/json/idAdvertiser/" + (AppConfigUtils.getConfiguration(mContext).idAdvertiser));
                    } catch (Exception e) {
                    }
                    try {
                        new GetCategorias().execute("https://www.shop-api.example/api/shop/categories/format/json/idAdvertiser/" + (AppConfigUtils.getConfiguration(mContext).idAdvertiser));
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        new GetDeletedProductsPS().execute("https://www.shop-api.example/api/shopps/deleted_products");
                    } catch (Exception e) {
                    }
                    try {
                        new GetShipmentPosibilitiesPS().execute("https://www.shop-api.example/api/shopps/config");
                    } catch (Exception e) {
                    }
                    try {
                        new GetCategoriasPS().execute("https://www.shop-api.example/api/shopps/categories");
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Runs after every branch, including for views not matched above.
        Utils.vibrate(mContext);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Short toast for a string resource, shown with the activity context.
     */
    public void showToast(int stringId) {
        Toast.makeText(mContext, stringId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the container content and records the fragment. The title comes from the "titulo"
     * argument; a fragment without arguments makes getArguments return null, and the caught
     * exception sets the title to "Oops!".
     */
    public void switchContent(Fragment frag) {
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, frag).commit();
        fragmentAReiniciar = frag;
        try {
            // A bundle without "titulo" does not throw: getString returns null and the title is
            // set from null.
            String titulo = frag.getArguments().getString("titulo");
            mTitle.setText(titulo);
        } catch (Exception e) {
            mTitle.setText("Oops!");
        }
    }

    /**
     * Detaching then attaching the same fragment in one transaction rebuilds its view without
     * replacing the instance. The fragment must carry arguments, because the title lookup below is
     * not guarded and a null bundle throws.
     */
    public void switchContentAndRestart(Fragment frag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.detach(frag);
        ft.attach(frag);
        ft.commit();

        fragmentAReiniciar = frag;

        // The bundle built here is filled but not attached to any fragment, so it has no effect on
        // what is shown.
        Bundle args = new Bundle();
        String title = mTitle.getText().toString();
        args.putString("titulo", title);
        args.putString("filtro", "1");

        String titulo = frag.getArguments().getString("titulo");
        mTitle.setText(titulo);
    }

    /**
     * Replaces the content like switchContent but leaves fragmentAReiniciar unchanged; the
     * fragment must carry arguments, since the title lookup is unguarded.
     */
    public void switchContentToListNots(Fragment frag) {
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, frag).commit();
        String titulo = frag.getArguments().getString("titulo");

        mTitle.setText(titulo);
    }

    /**
     * Fetches the category tree by GET and rebuilds the drawer. opcionDevuelta carries the outcome
     * from the background thread to onPostExecute: 1 for status 200, 2 for 404, 3 for any other
     * status, and 0 when the request itself fails.
     */
    class GetCategorias extends AsyncTask<String, String, String> {
        private int opcionDevuelta = 0;
        private boolean showProgressDialog = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The wheel is shown on the UI thread before the request starts and hidden in
            // onPostExecute for every outcome.
            progressWheel.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String URL_CATEGORIA = params[0];

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(URL_CATEGORIA);
            httpGet.setHeader("X-API-KEY", x_api_key);
            try {
                HttpResponse response = httpClient.execute(httpGet);
                int responseBody = response.getStatusLine().getStatusCode();
                // On 200 the whole body is copied into a byte buffer;
                // ByteArrayOutputStream.toString decodes it with the platform default charset.
                if (responseBody == 200) {
                    opcionDevuelta = 1;
                    HttpEntity responseEntity = response.getEntity();
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    responseEntity.writeTo(os);
                    os.close();
                    return os.toString();
                } else {
                    if (responseBody == 404) {
                        opcionDevuelta = 2;
                    } else {
                        opcionDevuelta = 3;
                    }
                    // For non-200 the content is closed and an IOException is thrown only to reach
                    // the catch; the status code was already stored, so onPostExecute still shows
                    // the matching toast.
                    response.getEntity().getContent().close();
                    throw new IOException(response.getStatusLine()
                            .getReasonPhrase());
                }
            } catch (IOException e) {
            }

            // Reached on any failure; with opcionDevuelta still 0 the switch matches no case and
            // only the wheel and rows are reset.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            switch (opcionDevuelta) {
                case 1:
                    // Old rows are cleared first so a refresh does not duplicate entries.
                    mLayoutCategories.removeAllViews();
                    Boolean procedo = true;
                    List<Object> listaDesordenada = new ArrayList<Object>();
                    String masTrae = "";
                    try {
                        // Expected shape: an object keyed by category id, each value holding name,
                        // sequence and children, for example
                        // {"5":{"name":"Shoes","sequence":"2","children":""}}. A missing key
                        // throws JSONException, which aborts the whole rebuild after the removal
                        // above.
                        JSONObject c = new JSONObject(result);
                        Iterator<?> mapa = c.keys();
                        while (mapa.hasNext()) {
                            String nombre = "";
                            String id_categoria = (String) mapa.next();
                            JSONObject cadategoria = c.getJSONObject(id_categoria);
                            nombre = cadategoria.getString("name");
                            Categoria p6 = new Categoria();
                            p6.setmId(id_categoria);
                            p6.setmNombre(nombre);
                            // Top-level categories get an empty parent id, which
                            // categoryClickListener uses to tell them from child categories.
                            p6.setIdParent("");//Por ser la categoria principal
                            p6.setmSequence(cadategoria.getString("sequence"));

                            masTrae = "";
                            ArrayList<Categoria> hijos = new ArrayList<Categoria>();
                            // getString returns the value as text, so children is parsed again as
                            // its own object keyed by child id; an empty string means no children.
                            masTrae = cadategoria.getString("children");
                            if (!masTrae.equals("")) {
                                try {

                                    JSONObject chijos = new JSONObject(masTrae);
                                    Iterator<?> mapa2 = chijos.keys();
                                    while (mapa2.hasNext()) {
                                        String id_categoriaHijo = (String) mapa2.next();
                                        JSONObject ccatHijo = chijos.getJSONObject(id_categoriaHijo);
                                        String nombre2 = ccatHijo.getString("name");
                                        Categoria p7 = new Categoria();
                                        p7.setmId(id_categoriaHijo);
                                        p7.setmNombre(nombre2);
                                        // Each child records its parent's id, which both the
                                        // show/hide toggle and the parent-name lookup match
                                        // against.
                                        p7.setIdParent(id_categoria);
                                        p7.setmSequence(ccatHijo.getString("sequence"));
                                        // Children get an empty list so the leaf test in
                                        // categoryClickListener treats them as product categories.
                                        p7.setmHijos(new ArrayList<Categoria>());

                                        // SHIP_COIN is written by the config task; when it is
                                        // "undefined", children are not kept.
                                        if (!mPreferences.getString("SHIP_COIN", "").equals("undefined")) {
                                            hijos.add(p7);
                                        }
                                    }

                                    // Sequence strings are compared as integers: "10" and "2"
                                    // order as 2 then 10, not as text. A non-numeric sequence
                                    // throws inside the comparator and is swallowed by the catch
                                    // below, so the children are left as collected.
                                    Collections.sort(hijos, new Comparator() {
                                        @Override
                                        public int compare(final Object o1, final Object o2) {
                                            Categoria p1 = (Categoria) o1;
                                            Categoria p2 = (Categoria) o2;
                                            return Integer.valueOf(Integer.parseInt(p1.getmSequence())).compareTo(Integer.parseInt(p2.getmSequence()));
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }

                            p6.setmHijos(hijos);
                            // When the stored currency is "undefined", every top-level category is
                            // skipped, so the drawer stays empty.
                            if (mPreferences.getString("SHIP_COIN", "").equals("undefined")) {
                                procedo = false;
                            } else {
                                procedo = true;
                            }
                            if (procedo) {
                                listaDesordenada.add(p6);
                            }
                        }

                        // Same numeric sequence ordering for the top-level list; this comparator
                        // is outside the inner try, so only JSONException is caught around it.
                        Collections.sort(listaDesordenada, new Comparator() {
                            @Override
                            public int compare(final Object o1, final Object o2) {
                                Categoria p1 = (Categoria) o1;
                                Categoria p2 = (Categoria) o2;
                                return Integer.valueOf(Integer.parseInt(p1.getmSequence())).compareTo(Integer.parseInt(p2.getmSequence()));
                            }
                        });

                        for (int i = 0; i < listaDesordenada.size(); i++) {
                            final LinearLayout itemLayout;

                            Categoria cat = (Categoria) listaDesordenada.get(i);
                            // A top-level category without children gets a single row that opens
                            // products directly.
                            if (cat.getmHijos().size() == 0) {
                                itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.list_row_category, null);
                                itemLayout.setClickable(true);
                                TextView listItem = (TextView) itemLayout.findViewById(android.support.v4.R.id.title);
                                // The row text is the category name in the main colour list; the
                                // tag gives categoryClickListener its Categoria.
                                listItem.setText(((Categoria) listaDesordenada.get(i)).getmNombre());
                                listItem.setTextColor(mainColorStateList);

                                itemLayout.setTag(cat);
                                itemLayout.setOnClickListener(categoryClickListener);
                                if (mPreferences.getString("SHIP_COIN", "").equals("undefined")) {

                                } else {
                                    mLayoutCategories.addView(itemLayout);
                                }


                                // *** Click por defecto a la primera categoria ***
                                if (i == 0) {
                                    itemLayout.performClick();
                                }
                            } else {
                                itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.list_row_category, null);
                                itemLayout.setClickable(true);
                                TextView listItem = (TextView) itemLayout.findViewById(android.support.v4.R.id.title);
                                listItem.setText(((Categoria) listaDesordenada.get(i)).getmNombre());
                                listItem.setTextColor(mainColorStateList);


                                itemLayout.setTag(cat);
                                itemLayout.setOnClickListener(categoryClickListener);
                                if (mPreferences.getString("SHIP_COIN", "").equals("undefined")) {

                                } else {
                                    // The parent row is added before its children, so the
                                    // parent-name scan in categoryClickListener can already find
                                    // it when the first child is auto-clicked below.
                                    mLayoutCategories.addView(itemLayout);
                                }

                                // HIJOS DE UNA CATEGORIA
                                ArrayList<Categoria> hijos = new ArrayList<Categoria>();
                                hijos = cat.getmHijos();

                                for (int j = 0; j < hijos.size(); j++) {

                                    final LinearLayout itemLayoutHijo = (LinearLayout) getLayoutInflater().inflate(R.layout.list_row_category, null);
                                    itemLayoutHijo.setClickable(true);
                                    TextView listItemHijo = (TextView) itemLayoutHijo.findViewById(android.support.v4.R.id.title);
                                    // Child names are prefixed with spaces and a bullet to indent
                                    // them under the parent.
                                    listItemHijo.setText("  \u2022  " + hijos.get(j).getmNombre());
                                    listItemHijo.setTextColor(childColorStateList);

                                    itemLayoutHijo.setTag(hijos.get(j));
                                    itemLayoutHijo.setOnClickListener(categoryClickListener);
                                    // Children start hidden; tapping the parent row toggles them.
                                    itemLayoutHijo.setVisibility(View.GONE);

                                    if (mPreferences.getString("SHIP_COIN", "").equals("undefined")) {
                                    } else {
                                        mLayoutCategories.addView(itemLayoutHijo);
                                    }

                                    // *** Click por defecto a la primera subcategoria ***
                                    if (i == 0 && j == 0) {
                                        itemLayoutHijo.performClick();
                                    }


                                }

                            }
                        }

                        // Closes the drawer opened in setupWidgets, only after a successfully
                        // parsed list.
                        drawer.closeDrawer(Gravity.START);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // 404 is shown as "no categories yet" and any other failing status as "could
                    // not get categories"; the existing rows stay in place in both cases.
                    Toast.makeText(mContext, R.string._lo_sentimos_a_n_no_existen_categor_as, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(mContext, R.string.imposible_obtener_las_categor_as, Toast.LENGTH_SHORT).show();
                    break;
            }
            // Runs for every outcome, including 0, so the wheel never stays visible after the
            // task.
            progressWheel.setVisibility(View.GONE);

            // The non-category rows become usable only here, after the first category response of
            // any kind.
            mLayoutSalir.setClickable(true);
            mLayoutPoliticaPrivacidad.setClickable(true);
            mLayoutPoliticaEnvio.setClickable(true);
            mLayoutPoliticaVentas.setClickable(true);
        }

        /**
         * Flag accessors; nothing in this class reads or sets the flag.
         */
        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }

    /**
     * POST counterpart of GetCategorias: the advertiser id is sent as a form field, and the same
     * parsing and row building follow in onPostExecute.
     */
    class GetCategoriasPS extends AsyncTask<String, String, String> {
        private int opcionDevuelta = 0;
        private boolean showProgressDialog = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressWheel.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String URL_CATEGORIA = params[0];

            // Starts empty, so a failed request hands "" to onPostExecute, where opcionDevuelta
            // stays 0 and no parsing happens.
            String result = "";

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(URL_CATEGORIA);
            httpPost.addHeader("X-API-KEY", x_api_key);
            try {
                List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
                parameters.add(new BasicNameValuePair("idAdvertiser", String.valueOf((AppConfigUtils.getConfiguration(getApplicationContext()).idAdvertiser))));
                // Form body encoded as UTF-8 with a single idAdvertiser field.
                httpPost.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));

                HttpResponse response = httpClient.execute(httpPost);
                // The body is read before the status check, so it is returned for every status
                // code; only status 200 leads to parsing.
                result = EntityUtils.toString(response.getEntity());
                int responseBody = response.getStatusLine().getStatusCode();

                // Same outcome codes as GetCategorias: 1 for 200, 2 for 404, 3 for other statuses.
                if (responseBody == 200) {
                    opcionDevuelta = 1;
                } else {
                    if (responseBody == 404) {
                        opcionDevuelta = 2;
                    } else {
                        opcionDevuelta = 3;
                    }
                }
                return result;
            } catch (IOException e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            switch (opcionDevuelta) {
                case 1:
                    // From here the logic matches GetCategorias: clear rows, parse the id-keyed
                    // object, filter by SHIP_COIN, sort by numeric sequence, build rows and
                    // auto-select the first entry.
                    mLayoutCategories.removeAllViews();
                    Boolean procedo = true;
                    List<Object> listaDesordenada = new ArrayList<Object>();
                    String masTrae = "";
                    try {
                        JSONObject c = new JSONObject(result);
                        Iterator<?> mapa = c.keys();
                        while (mapa.hasNext()) {
                            String nombre = "";
                            String id_categoria = (String) mapa.next();
                            JSONObject cadategoria = c.getJSONObject(id_categoria);
                            nombre = cadategoria.getString("name");
                            Categoria p6 = new Categoria();
                            p6.setmId(id_categoria);
                            p6.setmNombre(nombre);
                            p6.setIdParent("");//Por ser la categoria principal
                            p6.setmSequence(cadategoria.getString("sequence"));

                            masTrae = "";
                            ArrayList<Categoria> hijos = new ArrayList<Categoria>();
                            masTrae = cadategoria.getString("children");
                            // An empty children string leaves the parent without children, so it
                            // is built as a directly clickable leaf row.
                            if (!masTrae.equals("")) {
                                try {

                                    JSONObject chijos = new JSONObject(masTrae);
                                    Iterator<?> mapa2 = chijos.keys();
                                    while (mapa2.hasNext()) {
                                        String id_categoriaHijo = (String) mapa2.next();
                                        JSONObject ccatHijo = chijos.getJSONObject(id_categoriaHijo);
                                        String nombre2 = ccatHijo.getString("name");
                                        Categoria p7 = new Categoria();
                                        p7.setmId(id_categoriaHijo);
                                        p7.setmNombre(nombre2);
                                        p7.setIdParent(id_categoria);
                                        p7.setmSequence(ccatHijo.getString("sequence"));
                                        p7.setmHijos(new ArrayList<Categoria>());

                                        // Children are dropped when the stored currency is
                                        // "undefined", as in the GET task.
                                        if (!mPreferences.getString("SHIP_COIN", "").equals("undefined")) {
                                            hijos.add(p7);
                                        }
                                    }

                                    Collections.sort(hijos, new Comparator() {
                                        @Override
                                        public int compare(final Object o1, final Object o2) {
                                            Categoria p1 = (Categoria) o1;
                                            Categoria p2 = (Categoria) o2;
                                            return Integer.valueOf(Integer.parseInt(p1.getmSequence())).compareTo(Integer.parseInt(p2.getmSequence()));
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }

                            p6.setmHijos(hijos);
                            // With SHIP_COIN "undefined" no top-level category is added and the
                            // drawer stays empty.
                            if (mPreferences.getString("SHIP_COIN", "").equals("undefined")) {
                                procedo = false;
                            } else {
                                procedo = true;
                            }
                            if (procedo) {
                                listaDesordenada.add(p6);
                            }
                        }

                        // Numeric ordering by sequence, for example "3" before "12".
                        Collections.sort(listaDesordenada, new Comparator() {
                            @Override
                            public int compare(final Object o1, final Object o2) {
                                Categoria p1 = (Categoria) o1;
                                Categoria p2 = (Categoria) o2;
                                return Integer.valueOf(Integer.parseInt(p1.getmSequence())).compareTo(Integer.parseInt(p2.getmSequence()));
                            }
                        });

                        for (int i = 0; i < listaDesordenada.size(); i++) {
                            final LinearLayout itemLayout;

                            Categoria cat = (Categoria) listaDesordenada.get(i);
                            if (cat.getmHijos().size() == 0) {
                                itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.list_row_category, null);
                                itemLayout.setClickable(true);
                                TextView listItem = (TextView) itemLayout.findViewById(android.support.v4.R.id.title);
                                listItem.setText(((Categoria) listaDesordenada.get(i)).getmNombre());
                                listItem.setTextColor(mainColorStateList);

                                itemLayout.setTag(cat);
                                itemLayout.setOnClickListener(categoryClickListener);
                                if (mPreferences.getString("SHIP_COIN", "").equals("undefined")) {

                                } else {
                                    mLayoutCategories.addView(itemLayout);
                                }


                                // *** Click por defecto a la primera categoria ***
                                if (i == 0) {
                                    // Auto-opens the first leaf category's products once its row
                                    // exists.
                                    itemLayout.performClick();
                                }
                            } else {
                                itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.list_row_category, null);
                                itemLayout.setClickable(true);
                                TextView listItem = (TextView) itemLayout.findViewById(android.support.v4.R.id.title);
                                listItem.setText(((Categoria) listaDesordenada.get(i)).getmNombre());
                                listItem.setTextColor(mainColorStateList);

                                itemLayout.setTag(cat);
                                itemLayout.setOnClickListener(categoryClickListener);
                                if (mPreferences.getString("SHIP_COIN", "").equals("undefined")) {

                                } else {
                                    // The parent row goes in before its children so the
                                    // parent-name lookup finds it on the auto-click below.
                                    mLayoutCategories.addView(itemLayout);
                                }

                                // HIJOS DE UNA CATEGORIA
                                ArrayList<Categoria> hijos = new ArrayList<Categoria>();
                                hijos = cat.getmHijos();

                                for (int j = 0; j < hijos.size(); j++) {

                                    final LinearLayout itemLayoutHijo = (LinearLayout) getLayoutInflater().inflate(R.layout.list_row_category, null);
                                    itemLayoutHijo.setClickable(true);
                                    TextView listItemHijo = (TextView) itemLayoutHijo.findViewById(android.support.v4.R.id.title);
                                    listItemHijo.setText("  \u2022  " + hijos.get(j).getmNombre());
                                    listItemHijo.setTextColor(childColorStateList);

                                    itemLayoutHijo.setTag(hijos.get(j));
                                    itemLayoutHijo.setOnClickListener(categoryClickListener);
                                    // Child rows start hidden until the parent row is tapped.
                                    itemLayoutHijo.setVisibility(View.GONE);

                                    if (mPreferences.getString("SHIP_COIN", "").equals("undefined")) {
                                    } else {
                                        mLayoutCategories.addView(itemLayoutHijo);
                                    }

                                    // *** Click por defecto a la primera subcategoria ***
                                    if (i == 0 && j == 0) {
                                        // When the first category has children, its first child is
                                        // auto-selected.
                                        itemLayoutHijo.performClick();
                                    }


                                }

                            }
                        }

                        // The drawer closes only after a successful parse.
                        drawer.closeDrawer(Gravity.START);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    Toast.makeText(mContext, R.string._lo_sentimos_a_n_no_existen_categor_as, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(mContext, R.string.imposible_obtener_las_categor_as, Toast.LENGTH_SHORT).show();
                    break;
            }
            // The wheel is hidden and the four rows enabled for every outcome, as in the GET task.
            progressWheel.setVisibility(View.GONE);

            mLayoutSalir.setClickable(true);
            mLayoutPoliticaPrivacidad.setClickable(true);
            mLayoutPoliticaEnvio.setClickable(true);
            mLayoutPoliticaVentas.setClickable(true);
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }

    /**
     * Fetches ids of products removed from the shop and deletes them from the local cart. On 200
     * the body must be a JSON array of ids; any other status sets 2 and is ignored, and a network
     * failure leaves 0, which does nothing.
     */
    class GetDeletedProducts extends AsyncTask<String, String, String> {
        private int opcionDevuelta = 0;
        private boolean showProgressDialog = false;

        @Override
        protected void onPreExecute() {
            // No progress indicator is shown for this task.
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String URL_CATEGORIA = strings[0];

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(URL_CATEGORIA);
            httpGet.setHeader("X-API-KEY", x_api_key);
            try {
                HttpResponse response = httpClient.execute(httpGet);
                int responseBody = response.getStatusLine().getStatusCode();
                if (responseBody == 200) {
                    opcionDevuelta = 1;
                    HttpEntity responseEntity = response.getEntity();
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    responseEntity.writeTo(os);
                    os.close();
                    return os.toString();
                } else {
                    opcionDevuelta = 2;
                    response.getEntity().getContent().close();
                    // Thrown only to reach the empty catch; onPostExecute then sees code 2 and
                    // does nothing.
                    throw new IOException(response.getStatusLine().getReasonPhrase());
                }
            } catch (IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            switch (opcionDevuelta) {
                case 1:
                    try {
                        // Each array entry is read as text, so numbers also work; for example
                        // ["7",9] calls ObtenerCarritoBorrar with "7" and then "9".
                        JSONArray jsonArray = new JSONArray(result);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String item = jsonArray.getString(i);
                            ObtenerCarritoBorrar(item);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // At most one dialog per response, however many rows were removed.
                        if (updateCarrito) {
                            Intent deletedProductsDialog = new Intent(mContext, DeletedProductsDialog.class);
                            PrincipalActivityShop.this.startActivity(deletedProductsDialog);
                        }
                        // Reset so the next response starts without a stale flag.
                        updateCarrito = false;
                        // Recount so the header badge reflects the deletions.
                        ObtenerProductosCarrito();
                    }
                    break;
                case 2:
                    break;
            }

        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }

    /**
     * POST counterpart of GetDeletedProducts, sending the advertiser id as a form field; its
     * result handling is the same.
     */
    class GetDeletedProductsPS extends AsyncTask<String, String, String> {
        private int opcionDevuelta = 0;
        private boolean showProgressDialog = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String URL_CATEGORIA = strings[0];

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(URL_CATEGORIA);
            httpPost.addHeader("X-API-KEY", x_api_key);
            String result = "";
            try {
                List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
                parameters.add(new BasicNameValuePair("idAdvertiser", String.valueOf((AppConfigUtils.getConfiguration(getApplicationContext()).idAdvertiser))));
                httpPost.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));

                HttpResponse response = httpClient.execute(httpPost);
                // The body is read before the status check and returned for both outcomes; only
                // code 1 leads to parsing.
                result = EntityUtils.toString(response.getEntity());
                int responseBody = response.getStatusLine().getStatusCode();

                if (responseBody == 200) {
                    opcionDevuelta = 1;
                    return result;
                } else {
                    opcionDevuelta = 2;
                    return result;
                }
            } catch (IOException e) {
            }
            // Reached on a network failure: opcionDevuelta stays 0, so onPostExecute does nothing.
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            switch (opcionDevuelta) {
                case 1:
                    try {
                        // Same id array format as the GET task; each id removes at most the
                        // matching cart rows.
                        JSONArray jsonArray = new JSONArray(result);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String item = jsonArray.getString(i);
                            ObtenerCarritoBorrar(item);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Shows DeletedProductsDialog only if some row was deleted, then resets
                        // the flag and refreshes the badge.
                        if (updateCarrito) {
                            Intent deletedProductsDialog = new Intent(mContext, DeletedProductsDialog.class);
                            PrincipalActivityShop.this.startActivity(deletedProductsDialog);
                        }
                        updateCarrito = false;
                        ObtenerProductosCarrito();
                    }
                    break;
                case 2:
                    break;
            }

        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }

    /**
     * Fetches the shop configuration by GET and stores it in default SharedPreferences under
     * SHIP_* keys. On 200 it parses the fields and, for currencies other than USD, EUR and GBP,
     * starts GetCoinConversionTask to store SHIP_RATIO later. Other statuses show a "shop not
     * configured" toast.
     */
    class GetShipmentPosibilities extends AsyncTask<String, String, String> {
        private int opcionDevuelta = 0;
        /**
         * Holder for a product, exposed through the accessors below; nothing in this task reads
         * it.
         */
        private ProductoComprado producto;
        private boolean showProgressDialog = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            String URL_CONFIG = params[0];
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(URL_CONFIG);
            httpGet.setHeader("X-API-KEY", x_api_key);
            try {
                HttpResponse response = httpClient.execute(httpGet);
                int responseBody = response.getStatusLine().getStatusCode();
                if (responseBody == 200) {
                    opcionDevuelta = 1;
                    HttpEntity responseEntity = response.getEntity();
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    responseEntity.writeTo(os);
                    os.close();
                    return os.toString();
                } else {
                    opcionDevuelta = 2;
                    response.getEntity().getContent().close();
                    // Thrown only to reach the empty catch; code 2 is already set for
                    // onPostExecute.
                    throw new IOException(response.getStatusLine().getReasonPhrase());
                }
            } catch (IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String finalResult) {
            super.onPostExecute(finalResult);
            switch (opcionDevuelta) {
                case 1:
                    // Each field starts as an empty string, so a JSONException partway through
                    // leaves the later fields empty, and all of them are still written below.
                    String metodoEnvio = "";
                    String precioEnvio = "";
                    String requiereRegistro = "";
                    String paypalId = "";
                    String ventas = "";
                    String compra = "";
                    String privacidad = "";
                    String Coin = "";
                    String ISO = "";


                    try {
                        JSONObject job = new JSONObject(finalResult);
                        // The key is read with exactly this spelling.
                        requiereRegistro = job.getString("requiredShopSinging");
                        metodoEnvio = job.getString("shippingMethod");
                        precioEnvio = job.getString("shippingPrice");
                        paypalId = job.getString("paypalID");
                        ventas = job.getString("salesPolicy");
                        compra = job.getString("shippingPolicy");
                        privacidad = job.getString("privacyPolicy");
                        Coin = job.getString("currency");
                        // Uppercased so the comparison below ignores case; for example "usd"
                        // becomes "USD" and needs no ratio download.
                        ISO = job.getString("currencyISO").toUpperCase();

                        boolean descargaRatio = false;
                        // USD, EUR and GBP need no conversion, so SHIP_RATIO is not written for
                        // them here and any stored ratio stays.
                        if (ISO.equals("USD") || ISO.equals("EUR") || ISO.equals("GBP")) {
                        } else {
                            descargaRatio = true;
                        }

                        if (descargaRatio) {
                            // The conversion request runs on its own and writes SHIP_RATIO only
                            // when its response arrives, after these preferences are applied.
                            new GetCoinConversionTask().execute("https://www.shop-api.example/api/utils/currency/iso/" + ISO);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Writes run after the try, so a parse failure still stores whatever was read
                    // before it failed.
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putString("SHIP_METHOD", metodoEnvio);
                    editor.putString("SHIP_PRICE", precioEnvio);
                    editor.putString("NEED_REGISTER", requiereRegistro);
                    editor.putString("SHIP_PAYPAL", paypalId);
                    editor.putString("SHIP_SALES", ventas);
                    editor.putString("SHIP_POLICY", compra);
                    editor.putString("SHIP_PRIVACY", privacidad);
                    // SHIP_COIN is the value the category tasks test against "undefined" to hide
                    // all categories.
                    editor.putString("SHIP_COIN", Coin);
                    editor.putString("SHIP_ISO", ISO);

                    SharedPreferencesCompat.apply(editor);
                    break;
                case 2:
                    // Only status code 2 shows this toast; a network failure, code 0, is silent.
                    Toast.makeText(mContext, R.string.la_tienda_no_ha_sido_configurada_si_lo_desea_p_ngase_en_contacto_con_nosotros_desde_la_pantalla_de_contacto_, Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        public ProductoComprado getProducto() {
            return producto;
        }

        public void setProducto(ProductoComprado producto) {
            this.producto = producto;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }


    }

    /**
     * POST counterpart of GetShipmentPosibilities. The ratio comes inline from currencyInfo in the
     * same response instead of a separate request, and SHIP_RATIO is written on every successful
     * response.
     */
    class GetShipmentPosibilitiesPS extends AsyncTask<String, String, String> {
        private int opcionDevuelta = 0;
        private ProductoComprado producto;
        private boolean showProgressDialog = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            String URL_CONFIG = params[0];
            String result = "";
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(URL_CONFIG);
            httpPost.addHeader("X-API-KEY", x_api_key);
            try {
                List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
                parameters.add(new BasicNameValuePair("idAdvertiser", String.valueOf((AppConfigUtils.getConfiguration(getApplicationContext()).idAdvertiser))));
                httpPost.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));

                HttpResponse response = httpClient.execute(httpPost);
                // The body is read before the status check, so it is returned for any status; only
                // 200 is parsed.
                result = EntityUtils.toString(response.getEntity());
                int responseBody = response.getStatusLine().getStatusCode();

                if (responseBody == 200) {
                    opcionDevuelta = 1;
                    return result;
                } else {
                    opcionDevuelta = 2;
                    return result;
                }
            } catch (IOException e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(String finalResult) {
            super.onPostExecute(finalResult);
            switch (opcionDevuelta) {
                case 1:
                    // One editor collects every value; it is applied once inside the currency
                    // branch and again after all strings are put.
                    SharedPreferences.Editor editor = mPreferences.edit();

                    String metodoEnvio = "";
                    String precioEnvio = "";
                    String requiereRegistro = "";
                    String paypalId = "";
                    String ventas = "";
                    String compra = "";
                    String privacidad = "";
                    String Coin = "";
                    String ISO = "";


                    try {
                        JSONObject job = new JSONObject(finalResult);
                        requiereRegistro = job.getString("requiredShopSinging");
                        metodoEnvio = job.getString("shippingMethod");
                        precioEnvio = job.getString("shippingPrice");
                        paypalId = job.getString("paypalID");
                        ventas = job.getString("salesPolicy");
                        compra = job.getString("shippingPolicy");
                        privacidad = job.getString("privacyPolicy");
                        Coin = job.getString("currency");
                        ISO = job.getString("currencyISO").toUpperCase();

                        boolean descargaRatio = false;
                        if (ISO.equals("USD") || ISO.equals("EUR") || ISO.equals("GBP")) {
                        } else {
                            descargaRatio = true;
                        }

                        if (descargaRatio) {
                            // For currencies other than USD, EUR and GBP, the ratio is read from
                            // currencyInfo.ratio; a missing object throws JSONException and skips
                            // the ratio write inside this block.
                            JSONObject infoMoneda = job.getJSONObject("currencyInfo");
                            // Stored in the activity field too, and that field is what the later
                            // SHIP_RATIO write uses.
                            ratio = infoMoneda.getDouble("ratio");
                            editor.putFloat("SHIP_RATIO", new Float(ratio));
                            SharedPreferencesCompat.apply(editor);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    editor.putString("SHIP_METHOD", metodoEnvio);
                    editor.putString("SHIP_PRICE", precioEnvio);
                    editor.putString("NEED_REGISTER", requiereRegistro);
                    editor.putString("SHIP_PAYPAL", paypalId);
                    editor.putString("SHIP_SALES", ventas);
                    editor.putString("SHIP_POLICY", compra);
                    editor.putString("SHIP_PRIVACY", privacidad);
                    editor.putString("SHIP_COIN", Coin);
                    editor.putString("SHIP_ISO", ISO);
                    // For USD, EUR or GBP this writes the field's current value, which is 0.0
                    // unless some task has set it earlier in this activity.
                    editor.putFloat("SHIP_RATIO", new Float(ratio));

                    SharedPreferencesCompat.apply(editor);
                    break;
                case 2:
                    Toast.makeText(mContext, R.string.la_tienda_no_ha_sido_configurada_si_lo_desea_p_ngase_en_contacto_con_nosotros_desde_la_pantalla_de_contacto_, Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        public ProductoComprado getProducto() {
            return producto;
        }

        public void setProducto(ProductoComprado producto) {
            this.producto = producto;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }


    }

    /**
     * Fetches a conversion ratio for one currency code and stores it as SHIP_RATIO. The request
     * carries no API key header. A network failure returns "", which fails JSON parsing and is
     * only printed.
     */
    public class GetCoinConversionTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String URL_TASK = params[0];
            String finalResult = "";
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(URL_TASK);
            try {
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity resultEntity = response.getEntity();
                // The body is read regardless of status; only its JSON content decides the
                // outcome.
                finalResult = EntityUtils.toString(resultEntity);
            } catch (IOException e) {
            }
            return finalResult;
        }

        @Override
        protected void onPostExecute(String finalResult) {
            super.onPostExecute(finalResult);
            try {
                JSONObject jsonObject = new JSONObject(finalResult);
                // Expected shape: {"status":true,"currency":[{"ratio":1.1}]}; with status false
                // the server's message is shown as a toast instead.
                boolean status = jsonObject.getBoolean("status");

                if (status) {
                    JSONArray currency = jsonObject.getJSONArray("currency");
                    // Only the first entry of the currency array is used.
                    JSONObject jsonCurrency = currency.getJSONObject(0);
                    ratio = jsonCurrency.getDouble("ratio");
                    SharedPreferences.Editor editor = mPreferences.edit();
                    // The double is narrowed to float for storage, so for example 1.2345678901 is
                    // kept as about 1.2345679.
                    editor.putFloat("SHIP_RATIO", new Float(ratio));
                    SharedPreferencesCompat.apply(editor);
                } else {
                    Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
