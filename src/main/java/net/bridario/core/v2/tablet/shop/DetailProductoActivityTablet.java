/*
 * Shows one product passed in the launching Intent, lets the user open its image in a dialog, and
 * toggles the product in or out of the local cart after a live stock check. onCreate reads the
 * "Producto", "Categoria", "SubCategoria" and "Vengo" extras, builds the views through
 * setupImageWorker and setupWidgets, then fills the breadcrumb, title, prices, cart label and
 * image. Tapping the add-to-cart layout starts a GetActualStockProducto task, which fetches stock
 * on a worker thread and, back on the UI thread, saves or deletes the product and recounts the
 * cart through ObtenerProductosCarrito. Leaving the screen finishes it with a result code from
 * closeActivity, closeActivityBusqueda or closeActivityToChart, so the caller can tell whether to
 * return to the product list, the search or the cart.
 */
package net.bridario.core.v2.tablet.shop;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;

import net.bridario.core.v1.commons.components.provider.ProductosCompradosContract;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.shop.ProductoComprado;
import net.bridario.core.v2.shop.ProductoCompradoBase;
import net.bridario.core.v2.shop.ProductoFilter;
import net.bridario.core.v2.tablet.ShopTabletActivity;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.ProgressWheel;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import unnamed.AppConfigUtils;

/**
 * Actividad que muestra los datos del producto.
 *
 */
@SuppressWarnings({"unused", "unchecked"})
public class DetailProductoActivityTablet extends FragmentActivity
        implements View.OnClickListener {

    // Request and result codes; the three close methods pass FB_AUTHORIZE_ACTIVITY,
    // ALARM_SETTINGS_ACTIVITY and REQUEST_PERSONAL_INFO_ACTIVITY to setResult so the caller can
    // tell how this screen was left.
    static final int TWITTER_POST_ACTIVITY = 4;
    static final int ALARM_SETTINGS_ACTIVITY = 3;
    static final int REQUEST_PERSONAL_INFO_ACTIVITY = 2;
    static final int FB_AUTHORIZE_ACTIVITY = 1;
    static final int PRODUCT_BUYED = 5;
    private static final int QA_ID_ORGANIZE = 3;
    // Assigned to this activity in onCreate before setupImageWorker and setupWidgets run, because
    // fonts, animations, toasts and the product's context all read it.
    private transient Context mContext;
    /**
     * Handler
     */
    private Handler mHandler = new Handler();
    DisplayImageOptions options;
    /**
     * Producto
     */
    private ProductoCompradoBase mCurrentProducto;
    private ArrayList<String> mListImagenes = new ArrayList<String>();
    private TextView mDescriptionView;
    private ImageView mImagenSola;
    /**
     * Textviews
     */
    private TextView mTitleTextView;
    private TextView carrito;
    private TextView addCart;
    private TextView arrow;
    private LinearLayout layoutAddCart;
    private View line;
    /**
     * Universal Image Loader
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private TextView mTextPrecio, mTextPrecioOferta;
    private SharedPreferences mPreferences;
    // Filled in onCreate from the default shared preferences and sent as the X-API-KEY header on
    // the stock request; stays empty when no key was stored.
    private String x_api_key = "";
    private RelativeLayout mHeadBarView;
    private TextView mMenuBack;
    private TextView mTitle;
    private TextView mMenuChart;
    // Holds the total quantity summed over all cart rows, not the number of rows: two rows with
    // quantities 2 and 3 give 5.
    private int numProductosCarrito = 0;
    private TextView mMenuCountChart;
    private TextView mNameParent;
    private TextView mNameChild;
    // categoria and subcategoria come from the Intent and only fill the breadcrumb; viene
    // ("Vengo") chooses which close method the back actions use.
    private String categoria = "";
    private String subcategoria = "";
    private String viene = "";
    private int opcionDevuelta = 0;
    private ProgressWheel progressWheel;
    // Guards the image click so a second dialog is not started while the flag is set.
    private boolean imgClicked = false;
    private ViewGroup mLayoutRootNode;
    /**
     * Animaciones
     */
    private Animation animationIn;
    // animationIn plays on the cart count badge after an add and animationOut after a removal.
    private Animation animationOut;

    /**
     * Cerrar actividad.
     */
    private void closeActivity() {
        // The result is set before finish so it reaches the caller, and overridePendingTransition
        // is called right after finish to replace the default exit animation; the other two close
        // methods follow the same order with their own codes.
        setResult(FB_AUTHORIZE_ACTIVITY);
        finish();
        overridePendingTransition(R.anim.activity_close_enter,
                R.anim.activity_open_exit);
    }

    /**
     * Cerrar activityBusqueda.
     */
    private void closeActivityBusqueda() {
        setResult(ALARM_SETTINGS_ACTIVITY);
        finish();
        overridePendingTransition(R.anim.activity_close_enter,
                R.anim.activity_open_exit);
    }

    /**
     * Cerrar actividad ir a Carrito.
     */
    private void closeActivityToChart() {
        setResult(REQUEST_PERSONAL_INFO_ACTIVITY);
        finish();
        overridePendingTransition(R.anim.activity_close_enter,
                R.anim.activity_open_exit);
    }

    /**
     * Initializes the Universal Image Loader.
     */
    private void setupImageWorker() {

        // Empty or failing image URIs fall back to default_img; images are cached in memory and on
        // disk, and RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving bitmap
        // memory.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_img)
                .showImageOnFail(R.drawable.default_img)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer()).build();

    }

    /**
     * Initializes all the widgets and menus of the activity.
     */
    private void setupWidgets() {

        // Every findViewById here needs the layout from setContentView, and the theme colors need
        // mContext, so onCreate calls this only after both are set.
        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);

        animationIn = AnimationUtils.loadAnimation(mContext, R.anim.top_to_mid);
        animationOut = AnimationUtils.loadAnimation(mContext, R.anim.mid_to_top);

        // Two bordered backgrounds, one in the configured main color and one in the hover color,
        // are combined by AppConfigUtils.createStateDrawable so the add-to-cart button's look can
        // change with its state.
        StateListDrawable drawableAddCart = AppConfigUtils.createStateDrawable(AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX, "#FFFFFF"), AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).hoverColorHEX, "#FFFFFF"));
        progressWheel = (ProgressWheel) findViewById(R.id.progressWheel);
        progressWheel.setBarColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
        layoutAddCart = (LinearLayout) findViewById(R.id.layoutAddCart);
        layoutAddCart.setBackgroundDrawable(drawableAddCart);
        layoutAddCart.setOnClickListener(buyClickListener);
        addCart = (TextView) findViewById(rebus.permissionutils.R.id.add);
        carrito = (TextView) findViewById(R.id.carrito);
        carrito.setTypeface(AppConfigUtils.getCategoriesFont(mContext));

        mTitleTextView = (TextView) findViewById(R.id.txtTitle);

        mDescriptionView = (TextView) findViewById(R.id.txtDescription);
        mTextPrecio = (TextView) findViewById(R.id.textPrecio);
        mTextPrecioOferta = (TextView) findViewById(android.support.v4.R.id.title);
        mTextPrecioOferta.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
        line = findViewById(R.id.line);

        mImagenSola = (ImageView) findViewById(R.id.imagen_sola);
        mImagenSola.setOnClickListener(this);

        mTitle = (TextView) findViewById(R.id.titleScreen);
        mTitle.setText(R.string.info_del_producto);
        mTitleTextView.setSelected(true); // so it will marquee

        mHeadBarView = (RelativeLayout) findViewById(R.id.shop_home_bar);

        mHeadBarView.setBackgroundColor(Color.parseColor(AppConfigUtils
                .getConfiguration(getApplicationContext()).mainColorHEX));

        mMenuCountChart = (TextView) findViewById(R.id.shop_home_bar_chart_count);
        // ObtenerProductosCarrito writes the count into mMenuCountChart itself, so the badge view
        // must be looked up before this call; the setText below writes the same value again.
        numProductosCarrito = ObtenerProductosCarrito();
        mMenuCountChart.setText(String.valueOf(numProductosCarrito));

        mNameParent = (TextView) findViewById(R.id.nameParent);
        mNameChild = (TextView) findViewById(R.id.nameChild);
        // Applies Roboto Medium across the root view tree; the typefaces set on the back button,
        // chart button and arrow afterwards replace whatever this call gave those views.
        FontUtils.applyTypeface(mContext, mLayoutRootNode,
                FontUtils.FontFace.ROBOTO_MEDIUM, true, false);

        mMenuBack = (TextView) findViewById(R.id.shop_home_bar_back);
        mMenuBack.setTypeface(AppConfigUtils.getToolsFont(mContext));
        mMenuBack.setOnClickListener(this);

        mMenuChart = (TextView) findViewById(R.id.shop_home_bar_chart);
        mMenuChart.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        mMenuChart.setOnClickListener(this);

        arrow = (TextView) findViewById(R.id.arrow);
        arrow.setTypeface(AppConfigUtils.getToolsFont(mContext));
    }

    // Sums the quantity of every cart row in the ProductosComprados content provider, using a
    // ProductoFilter whose selection is set to "_id". A ProductoComprado is filled from each row
    // but only its quantity feeds the sum. Any exception is logged and the sum reached so far is
    // returned, so a failing query gives 0. The badge is updated before returning.
    public int ObtenerProductosCarrito() {
        ProductoFilter filter = new ProductoFilter();
        filter.setSelection("_id");

        String[] projection = {"_id",
                "id_producto",
                "quantity",
                "title",
                "sku",
                "description",
                "price",
                "saleprice",
                "stock",
                "link",
                "thumbnail",
                "options"};

        // Starts as null so the finally block closes only a cursor that was actually opened.
        Cursor c = null;
        int cantidad_productos = 0;
        try {
            ContentResolver contentResolver = getApplication()
                    .getContentResolver();
            c = contentResolver.query(
                    ProductosCompradosContract.Productos.CONTENT_URI,
                    projection,
                    filter.getSelection(),
                    filter.getSelectionArgs(),
                    null);

            // A null cursor from the query makes moveToNext throw, which the catch below turns
            // into a logged error and a count of 0.
            while (c.moveToNext()) {
                ProductoComprado producto = new ProductoComprado();

                producto.setmId(c.getString(c
                        .getColumnIndex("_id")));
                producto.setmIdPrestashop(c
                        .getString(c
                                .getColumnIndex("id_producto")));
                producto.setQuantity(c
                        .getInt(c
                                .getColumnIndex("quantity")));
                producto.setmNombre(c
                        .getString(c
                                .getColumnIndex("title")));
                producto.setmSku(c
                        .getString(c
                                .getColumnIndex("sku")));
                producto.setmDescripcion(c
                        .getString(c
                                .getColumnIndex("description")));
                producto.setmPrecio(c
                        .getFloat(c
                                .getColumnIndex("price")));
                producto.setmPrecioOferta(c
                        .getFloat(c
                                .getColumnIndex("saleprice")));
                producto.setmStock(c
                        .getInt(c
                                .getColumnIndex("stock")));
                producto.setLink_img(c
                        .getString(c
                                .getColumnIndex("link")));
                producto.setThumbnail(c
                        .getString(c
                                .getColumnIndex("thumbnail")));
                producto.setOptions(c
                        .getString(c
                                .getColumnIndex("options")));
                producto.setContext(mContext);

                // Running total: quantities 1, 4 and 2 across three rows end as 7.
                int cantidad = producto.getQuantity();
                cantidad_productos = cantidad_productos + cantidad;

            }
        } catch (Exception e) {
            Debug.LogError(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Updating the badge here means every caller, including the stock task after a toggle,
        // refreshes the visible count.
        mMenuCountChart.setText(String.valueOf(cantidad_productos));

        return cantidad_productos;
    }

    // Back closes the screen only when viene is "Producto" or "Busqueda"; super.onBackPressed is
    // never called, so any other value leaves the screen open.
    @Override
    public void onBackPressed() {
        if (viene.equals("Producto")) {
            closeActivity();
        } else if (viene.equals("Busqueda")) {
            closeActivityBusqueda();
        }
    }

    @Override
    public void onClick(View v) {

        // One listener serves the back button, the chart button and the image, so the clicked view
        // is matched by identity and each branch returns early.
        if (v == mMenuBack) {

            if (viene.equals("Producto")) {
                closeActivity();
            } else if (viene.equals("Busqueda")) {
                closeActivityBusqueda();
            }

            return;
        }

        if (v == mMenuChart) {
            closeActivityToChart();
            return;
        }

        if (v == mImagenSola) {

            // The dialog opens only when the product has an image link; its URL is the shop server
            // base plus the relative link, built the same way as in onCreate.
            if (!mCurrentProducto.getLink_img().equals("") && !imgClicked) {

                imgClicked = true;
                Intent intent = new Intent(mContext,
                        ImageCarritoDialogTablet.class);
                intent.putExtra("UrlImagen", "https://www.shopserver.example/" + mCurrentProducto.getLink_img());

                startActivity(intent);
                imgClicked = false;
            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_producto_shop);

        // The status bar takes the main color darkened by scaling its HSV value by 0.8 (a value of
        // 1.0 becomes 0.8, hue and saturation unchanged). setStatusBarColor exists only from
        // Lollipop on, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for it to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            float colorM[] = new float[3];
            Color.colorToHSV(Color.parseColor(AppConfigUtils
                    .getConfiguration(getApplicationContext()).mainColorHEX), colorM);
            colorM[2] = colorM[2] * 0.80f;
            int color = Color.HSVToColor(colorM);
            getWindow().setStatusBarColor(color);
        }

        mContext = this;

        setupImageWorker();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        x_api_key = mPreferences.getString("X-API-KEY", "");

        Intent intent = getIntent();
        // The product arrives as a Parcelable extra and is given this activity as its context
        // before any of its methods are used.
        mCurrentProducto = intent.getParcelableExtra("Producto");
        mCurrentProducto.setContext(mContext);

        setupWidgets();

        // With zero stock the add-to-cart layout is hidden, so no stock request can be started
        // from this screen.
        if (mCurrentProducto.getmStock() == 0) {
            layoutAddCart.setVisibility(View.GONE);
        }

        categoria = intent.getStringExtra("Categoria");
        subcategoria = intent.getStringExtra("SubCategoria");
        viene = intent.getStringExtra("Vengo");

        // An empty subcategory shows only the parent name and hides the arrow and child name;
        // otherwise both levels of the breadcrumb are shown.
        if (subcategoria.equals("")) {
            mNameParent.setText(categoria);
            arrow.setVisibility(View.GONE);
            mNameChild.setVisibility(View.GONE);
        } else {
            mNameParent.setText(categoria);
            mNameChild.setText(subcategoria);
        }

        mTitleTextView.setText(mCurrentProducto.getmNombre());
        mDescriptionView.setText(mCurrentProducto.getmDescripcion());

        // Default-locale number format with exactly two fraction digits: a price of 12.5 is shown
        // as "12.50" in a locale using a point, prefixed with the SHIP_COIN currency string.
        NumberFormat nf = NumberFormat.getNumberInstance();

        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);

        // A sale price of 0 means no offer: the regular price goes into the main-colored offer
        // view and the regular price view and line are hidden. With an offer, both prices are
        // shown.
        if (mCurrentProducto.getmPrecioOferta() == 0) {
            mTextPrecioOferta.setText(mPreferences.getString("SHIP_COIN", "")
                    + nf.format(mCurrentProducto.getmPrecio()));
            mTextPrecio.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        } else {
            mTextPrecio
                    .setText(mPreferences.getString("SHIP_COIN", "")
                            + nf.format(mCurrentProducto.getmPrecio()));
            mTextPrecioOferta.setText(mPreferences.getString("SHIP_COIN", "")
                    + nf.format(mCurrentProducto.getmPrecioOferta()));
        }

        // The button label starts as "add" or "added" depending on whether the product is already
        // in the cart.
        if (!mCurrentProducto.alreadyExist()) {
            addCart.setText(mContext.getResources().getString(
                    R.string.anadir));
        } else {
            addCart.setText(mContext.getResources().getString(
                    R.string.anadido));
        }

        // With no image link the default image is shown, the progress wheel is hidden and no load
        // is started.
        if (mCurrentProducto.getLink_img().equals("")) {

            mImagenSola.setImageResource(R.drawable.default_img);
            progressWheel.setVisibility(View.GONE);

        } else {

            String url = "https://www.shopserver.example/"
                    + mCurrentProducto.getLink_img();

            // The loading listener shows the wheel when loading starts and hides it on either
            // completion or failure; the progress callback does nothing.
            imageLoader.displayImage(url, mImagenSola, options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, Bitmap loadedImage) {

                            progressWheel.setVisibility(View.GONE);

                        }

                        @Override
                        public void onLoadingFailed(String imageUri,
                                                    View view, FailReason failReason) {

                            progressWheel.setVisibility(View.GONE);

                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                            progressWheel.setVisibility(View.VISIBLE);

                        }
                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri,
                                                     View view, int current, int total) {
                        }
                    });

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

    /**
     * Method to display Toast
     */
    public void showToast(int message) {
        // Takes a string resource id, not a literal text.
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    // A stock check starts only when Utils.networkAvailable reports a connection; otherwise the
    // click does nothing. The request URL ends with the product's getmId value.
    View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (Utils.networkAvailable(mContext)) {

                try {
                    // An AsyncTask can be executed only once, so every click creates a new task.
                    GetActualStockProducto stockActual = new GetActualStockProducto();
                    stockActual.setProducto(mCurrentProducto);
                    stockActual
                            .execute("https://www.shopserver.example/api/shop/productstockbyid/format/json/id/"
                                    + mCurrentProducto.getmId());
                } catch (final Exception e) {

                    NoInternetTabletFragment no = new NoInternetTabletFragment();
                    ((ShopTabletActivity) mContext).closeMenu();
                    ((ShopTabletActivity) mContext).switchContent(no);

                }
            }
        }
    };

    /**
     * Consulta el stock actual del producto y, si hay disponible, lo añade o
     * lo quita del carrito.
     */
    class GetActualStockProducto extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        /**
         * Set through setProducto before execute; onPostExecute works on mCurrentProducto, which
         * is the same object passed in by the click listener.
         */
        private ProductoCompradoBase producto;

        @Override
        protected String doInBackground(String... params) {

            HttpClient httpclient = new DefaultHttpClient(); // Create HTTP
            // Client

            HttpGet request = new HttpGet(params[0]);
            request.setHeader("X-API-KEY", x_api_key);

            String line = null;

            try {

                HttpResponse response = httpclient.execute(request);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                if (statusCode == HttpStatus.SC_OK) {

                    // opcionDevuelta carries the outcome to onPostExecute: 1 means a 200 response
                    // whose body is in line, 2 means any other status or a failed request. AsyncTask runs
                    // onPostExecute only after this method returns, so the write is seen there.
                    opcionDevuelta = 1;

                    // The whole body is buffered in memory and turned into a string with the
                    // platform default charset.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    line = out.toString();

                } else {

                    opcionDevuelta = 2;

                    // The content stream is closed to release the connection before the
                    // IOException sends this path into the shared catch block.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }

            } catch (IOException e) {
                opcionDevuelta = 2;
                line = null;
            }

            return line;
        }

        public ProductoCompradoBase getProducto() {
            return producto;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);

            // The 200 branch parses the body as the current stock count: a body of "3" gives 3 and
            // leads to a toggle, "0" only shows the no-more-stock toast.
            switch (opcionDevuelta) {
                case 1:
                    int cantidadactual = Integer.valueOf(message)
                            .intValue();
                    // cp is the same object as mCurrentProducto, so the price and quantity set
                    // below change the product this screen shows.
                    ProductoCompradoBase cp = mCurrentProducto;
                    cp.setContext(mContext);

                    if (1 > cantidadactual) {

                        Toast.makeText(
                                mContext,
                                mContext.getResources().getString(
                                        R.string.no_more_stock),
                                Toast.LENGTH_SHORT).show();

                    } else {

                        // The cart entry is stored with the sale price when one exists: price 20
                        // with sale price 15 is saved with price 15, and always with quantity 1.
                        if (mCurrentProducto.getmPrecioOferta() == 0) {
                            cp.setmPrecio(mCurrentProducto.getmPrecio());
                        } else {
                            cp.setmPrecio(mCurrentProducto.getmPrecioOferta());
                        }
                        cp.setQuantity(1);

                        // Toggles membership: a product not yet in the cart is saved and the label
                        // becomes "added"; one already there is deleted and the label returns to
                        // "add", each with its badge animation.
                        if (!mCurrentProducto.alreadyExist()) {
                            cp.save();
                            addCart.setText(mContext.getResources().getString(
                                    R.string.anadido));
                            mMenuCountChart.startAnimation(animationIn);
                        } else {
                            cp.delete();
                            addCart.setText(mContext.getResources().getString(
                                    R.string.anadir));
                            mMenuCountChart.startAnimation(animationOut);
                        }

                        // Recounting reads the provider again and refreshes the badge after the
                        // save or delete.
                        numProductosCarrito = ObtenerProductosCarrito();
                    }

                    break;
                // A failed or non-200 request ends here without any message to the user.
                case 2:

                    break;

                default:
                    break;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public void setProducto(ProductoCompradoBase producto) {
            this.producto = producto;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }
}
