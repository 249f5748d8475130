/*
 * Shows one shop product (image, category breadcrumb, description and prices) and lets the user
 * add it to the cart, which is kept in a content provider. The launching Intent supplies the
 * product, and when any of PS_CONFIG, MG_CONFIG or WOO_CONFIG is set it also supplies a JSON list
 * of options that onCreate turns into one picker row each. A tap on the add-to-cart button either
 * runs GetActualStockProducto directly or first runs GetProductsByAttributes to resolve the picked
 * variant, and then runs the stock task once the user confirms. Both tasks share one progress
 * dialog and the status field opcionDevuelta. The stock task writes to the cart and calls
 * ObtenerProductosCarrito, which refreshes the badge and the cart snapshot that the next add uses
 * to work out its quantity. Leaving the screen sets a result code that tells the caller where the
 * user came from or wants to go.
 */
package net.bridario.core.v2.ui.shop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import net.bridario.core.v1.commons.components.provider.ProductosCompradosContract;
import net.bridario.core.v1.commons.util.Consts;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.shop.Opcion;
import net.bridario.core.v2.shop.ProductoComprado;
import net.bridario.core.v2.shop.ProductoCompradoBase;
import net.bridario.core.v2.shop.ProductoFilter;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.ProgressWheel;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * Expects the extras "Producto" (a parcelable product), "Categoria", "SubCategoria" and "Vengo".
 * When a config flag is set it also expects "listOptions" as a JSON list of options. onCreate
 * reads the product and the subcategory straight away, so whoever starts this screen must supply
 * them.
 */
public class DetailProductoActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Set to this activity first thing in onCreate. setupWidgets, the cart query, the listeners
     * and both background tasks all read it, so it has to be assigned before any of them run.
     */
    private transient Context mContext;
    NumberFormat formatter;
    private Handler mHandler = new Handler();
    /**
     * The product on screen, read from the "Producto" extra. The option-less config path copies it
     * instead of changing it, and GetProductsByAttributes posts its id.
     */
    private ProductoCompradoBase mCurrentProducto;


    private ArrayList<String> mListImagenes = new ArrayList<String>();

    //Vistas
    private TextView mTitleTextView;
    private TextView mMenuBack;
    private TextView mMenuChart;
    /**
     * Cart badge. It shows the total quantity in the cart and is rewritten by every call to
     * ObtenerProductosCarrito.
     */
    private TextView mMenuCountChart;
    private TextView mTitle;
    private TextView mDescriptionView;
    /**
     * Main product image. A tap opens ImageCarritoDialog with the full image URL.
     */
    private ImageView mImagenSola;
    private TextView mTextPrecio;
    /**
     * Label inside the add-to-cart button. It switches between the add and added strings as the
     * cart changes.
     */
    private TextView addCart;
    private ImageView mImagenLogo;
    private TextView carrito; //Icono del carrito

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;

    /**
     * Read from the "X-API-KEY" preference in onCreate and sent as a header on every request both
     * tasks make.
     */
    private String x_api_key = "";
    /**
     * Sum of the quantities over all cart rows, not the number of rows. It is reassigned from
     * ObtenerProductosCarrito after each cart change.
     */
    private int numProductosCarrito = 0; //Variable global para controlar los productos en el carrito
    private SharedPreferences mPreferences;

    private String categoria = "";
    private String subcategoria = "";
    /**
     * Origin tag taken from the "Vengo" extra. The values "Producto" and "Busqueda" choose which
     * result code is set when the user leaves with back.
     */
    private String viene = "";
    private TextView mTextPrecioOferta;
    private View line;
    private LinearLayout layoutAddCart;

    static final int FB_AUTHORIZE_ACTIVITY = 1;
    static final int REQUEST_PERSONAL_INFO_ACTIVITY = 2;
    static final int ALARM_SETTINGS_ACTIVITY = 3;
    static final int TWITTER_POST_ACTIVITY = 4;
    static final int PRODUCT_BUYED = 5;

    private static final int QA_ID_ORGANIZE = 3;

    private TextView mNameParent;
    private TextView mNameChild;
    private TextView arrow;
    /**
     * Status code shared by both background tasks: 1 after an HTTP 200, 2 after a failed stock
     * GET, 3 after a failed POST. Each onPostExecute acts on 1 and reports a failure on 3. The
     * field belongs to the activity, so each request writes its own code, failures included.
     */
    private int opcionDevuelta = 0;
    private boolean imgClicked = false;

    /**
     * Played on the cart badge: animationIn after an add and animationOut after a removal.
     */
    private Animation animationIn;
    private Animation animationOut;
    private ViewGroup mLayoutRootNode;

    //Header bar
    private RelativeLayout mHeadBarView;


    /**
     * A single non-cancelable progress dialog reused by both tasks. Each onPreExecute sets its
     * message and shows it, and each onPostExecute dismisses it before doing anything else.
     */
    private ProgressDialog pDialogProductos;
    private ProgressWheel progressWheel;

    private String jsonListOptions = "";
    /**
     * Options parsed from jsonListOptions. It stays null when the extra holds no list, and a null
     * list sends the buy flow down the path for products without options.
     */
    private ArrayList<Opcion> mListOpcionesProducto = new ArrayList<Opcion>();
    /**
     * Cart snapshot rebuilt by ObtenerProductosCarrito. GetActualStockProducto scans it to work
     * out the next quantity, so it has to be reloaded after every save, update or delete.
     */
    ArrayList<ProductoComprado> mListProductosComprados = new ArrayList<ProductoComprado>();
    /**
     * Holds one inflated row per option, in the same order as mListOpcionesProducto.
     * checkInvalidInputsOptions walks its children in that order.
     */
    LinearLayout mLayoutOpciones;

    private String productoStringChosen = "";
    /**
     * The last picked option as "label|id". The picker also stores it as the tag of that row's
     * value view.
     */
    private String productoOptStringChosen = "";
    private float precioInicial = 0;

    /**
     * Maps each option's label to the id picked for it, and GetProductsByAttributes reads it by
     * label to fill attribute[i]. onCreate also seeds every value title here with an empty string.
     */
    private HashMap<String, String> mListOptionsSelected = new HashMap<String, String>();
    /**
     * Maps value titles (seeded in onCreate) and option labels (added on each pick) to option ids.
     * checkInvalidInputsOptions looks it up by the displayed title.
     */
    private HashMap<String,String> mListOptionsIdSelected = new HashMap<String,String>();
    /**
     * The displayed values of all rows joined with ", ". It is built during validation and saved
     * as the options text of the cart row.
     */
    private String selectedOptions = "";
    /**
     * The matching ids joined with ",". The stock POST appends it to the product id, and
     * GetProductsByAttributes stores it as the cart row's secondary id.
     */
    private String selectedOptionsId = "";


    /**
     * Comprobar que no haya error en elegir las combinaciones de opciones.
     */
    private boolean checkInvalidInputsOptions() {
        // Returns true as soon as any row still shows the placeholder prompt, and false once every
        // row holds a pick. Along the way it rebuilds selectedOptions and selectedOptionsId. Both
        // are cleared first so that an earlier attempt leaves no text behind. Example: rows
        // showing "Rojo" and "M", whose ids are 12 and 34, give "Rojo, M" and "12,34". On an early
        // return, both strings keep only the rows before the unpicked one.
        selectedOptions = "";
        selectedOptionsId = "";
        for (int i = 0; i < mLayoutOpciones.getChildCount(); i++) {
            View child = mLayoutOpciones.getChildAt(i);
            TextView mTextValor = (TextView) child.findViewById(R.id.input_type_attr);
            if (mTextValor.getText().toString().equals(getString(R.string.selecciona_una_opci_n))) {
                return true;
            } else {
                // Only the last row gets no separator, so a product with a single option produces
                // just that value and that id.
                if (i != (mLayoutOpciones.getChildCount() - 1)) {
                    selectedOptions = selectedOptions + mTextValor.getText().toString() + ", ";
                    selectedOptionsId = selectedOptionsId + mListOptionsIdSelected.get(mTextValor.getText().toString())+",";
                } else {
                    selectedOptions = selectedOptions + mTextValor.getText().toString();
                    selectedOptionsId = selectedOptionsId + mListOptionsIdSelected.get(mTextValor.getText().toString());
                }
            }
        }
        return false;
    }


    private void closeActivity() {
        // Result code 1 is used when the screen was opened from a product listing. The close
        // animation runs after finish so that it applies to this screen leaving.
        setResult(FB_AUTHORIZE_ACTIVITY);
        finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    }

    private void closeActivityBusqueda() {
        // Result code 3 is chosen when the screen was opened from search.
        setResult(ALARM_SETTINGS_ACTIVITY);
        finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    }

    private void closeActivityToChart() {
        // Result code 2 is sent from the cart icon, so the caller can tell a request for the cart
        // apart from a plain back.
        setResult(REQUEST_PERSONAL_INFO_ACTIVITY);
        finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    }


    private String getChosenOpt() {
        String opcionesElegidas = "";
        for (int i = 0; i < mLayoutOpciones.getChildCount(); i++) {
            View child = mLayoutOpciones.getChildAt(i);
            LinearLayout layoutHijo = (LinearLayout) child.findViewById(R.id.rootNode);
            TextView mTextValor = (TextView) layoutHijo.findViewById(R.id.input_type_attr);
            if (mTextValor != null) {
                Opcion op = new Opcion();
                StringTokenizer tokenizer = new StringTokenizer(mTextValor.getTag().toString(), "|");
                String label = tokenizer.nextToken();
                String value = tokenizer.nextToken();
                op.setLabel(label + "|" + value);
                if (i != (mLayoutOpciones.getChildCount() - 1)) {
                    opcionesElegidas = opcionesElegidas + value + ",";
                } else {
                    opcionesElegidas = opcionesElegidas + value;
                }
            }
        }
        return opcionesElegidas;
    }


    /**
     * Sets up ImageLoader
     */
    private void setupImageWorker() {

        // Options for loading the main image. An empty or failed URI shows default_img, and
        // results are cached in memory and on disk. RGB_565 uses two bytes per pixel instead of
        // the four of ARGB_8888.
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

    private void setupWidgets() {
        // Must run after mContext and mPreferences are set, because it reads the stored launcher
        // icon and the app configuration.
        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
        mImagenLogo = (ImageView) findViewById(R.id.drawer_app_icon);
        String aString = mPreferences.getString("ic_launcher", "");

        // The app icon is stored in preferences as Base64 text and is decoded here into a bitmap
        // for the header.
        byte[] imageAsBytes = Base64.decode(aString, Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        mImagenLogo.setImageBitmap(bmp);

        animationIn = AnimationUtils.loadAnimation(mContext, R.anim.top_to_mid);
        animationOut = AnimationUtils.loadAnimation(mContext, R.anim.mid_to_top);

        //Fondo boton
        Drawable drawable = AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX, "#FFFFFF");
        // The normal and pressed backgrounds use the configured main and hover colours. They are
        // combined into a state list so the add-to-cart button changes colour while it is pressed.
        Drawable pressed = AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).hoverColorHEX, "#FFFFFF");

        StateListDrawable sd = AppConfigUtils.createStateDrawable(drawable, pressed);

        progressWheel = (ProgressWheel) findViewById(R.id.progressWheel);
        progressWheel.setBarColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        layoutAddCart = (LinearLayout) findViewById(R.id.layoutAddCart);
        layoutAddCart.setBackgroundDrawable(sd);
        layoutAddCart.setOnClickListener(buyClickListener);

        addCart = (TextView)findViewById(rebus.permissionutils.R.id.add);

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

        mTitleTextView.setSelected(true);


        //Header bar
        mHeadBarView = (RelativeLayout) findViewById(R.id.shop_home_bar);
        mHeadBarView.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX));
        mMenuCountChart = (TextView) findViewById(R.id.shop_home_bar_chart_count);
        // ObtenerProductosCarrito writes to mMenuCountChart itself, so that view has to be looked
        // up before this call.
        numProductosCarrito = ObtenerProductosCarrito();
        mMenuCountChart.setText(String.valueOf(numProductosCarrito));


        mNameParent = (TextView) findViewById(R.id.nameParent);
        mNameChild = (TextView) findViewById(R.id.nameChild);

        FontUtils.applyTypeface(mContext, mLayoutRootNode, FontUtils.FontFace.ROBOTO_MEDIUM, true, false);

        mMenuBack = (TextView) findViewById(R.id.shop_home_bar_back);
        mMenuBack.setTypeface(AppConfigUtils.getToolsFont(mContext));
        mMenuBack.setOnClickListener(this);

        mMenuChart = (TextView) findViewById(R.id.shop_home_bar_chart);
        mMenuChart.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        mMenuChart.setOnClickListener(this);

        arrow = (TextView) findViewById(R.id.arrow);
        arrow.setTypeface(AppConfigUtils.getToolsFont(mContext));

        //Layout de las opciones
        mLayoutOpciones = (LinearLayout) findViewById(R.id.layout_opciones);

    }


    /**
     * Obtiene los productos del carrito
     *
     */
    public int ObtenerProductosCarrito() {


        // Cleared first so that repeated calls rebuild the snapshot instead of adding duplicate
        // rows.
        mListProductosComprados.clear();

        ProductoFilter filtro = new ProductoFilter();
        filtro.setSelection("_id");

        String[] PROJECTION =
                new String[]{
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
                        "thumbnail",
                        "options"
                };

        // Stays 0 if the query or the read of any row throws, because total is copied only after
        // the loop finishes.
        int numProductosCarrito = 0;

        try {
            String id = "";
            // Solo se usa el total si se leen todos los productos sin error
            int total = 0;

            Cursor cur = getApplication().getContentResolver().query(ProductosCompradosContract.Productos.CONTENT_URI, PROJECTION, filtro.getSelection(), filtro.getSelectionArgs(), null);

            while (cur.moveToNext()) {

                ProductoComprado producto = new ProductoComprado();
                id = cur.getString(cur.getColumnIndex("_id"));
                producto.setmId(id);
                producto.setmIdPrestashop(cur.getString(cur.getColumnIndex("id_producto")));
                producto.setQuantity(cur.getInt(cur.getColumnIndex("quantity")));
                producto.setmNombre(cur.getString(cur.getColumnIndex("title")));
                producto.setmSku(cur.getString(cur.getColumnIndex("sku")));
                producto.setmDescripcion(cur.getString(cur.getColumnIndex("description")));
                producto.setmPrecio(cur.getFloat(cur.getColumnIndex("price")));
                producto.setmPrecioOferta(cur.getFloat(cur.getColumnIndex("saleprice")));
                producto.setmStock(cur.getInt(cur.getColumnIndex("stock")));
                producto.setLink_img(cur.getString(cur.getColumnIndex("link")));
                producto.setThumbnail(cur.getString(cur.getColumnIndex("thumbnail")));
                producto.setOptions(cur.getString(cur.getColumnIndex("options")));

                producto.setContext(mContext);

                mListProductosComprados.add(producto);

                // Adds up quantities rather than counting rows: rows with quantity 2 and 3 give a
                // badge of 5.
                total = total + producto.getQuantity();

            }
            cur.close();
            numProductosCarrito = total;

        } catch (Exception e) {
            Debug.LogError(e);

        }
        // The badge is written on every call, so callers only need the return value to update
        // numProductosCarrito.
        mMenuCountChart.setText(String.valueOf(numProductosCarrito));

        return numProductosCarrito;
    }


    @Override
    public void onBackPressed() {
        // Only the two known origins close the screen. Any other value of viene leaves the back
        // press unhandled and the activity open.
        if (viene.equals("Producto")) {
            closeActivity();
        } else if (viene.equals("Busqueda")) {
            closeActivityBusqueda();
        }
    }


    @Override
    public void onClick(View v) {

        // The back arrow in the header follows the same origin rule as the hardware back key.
        if (v == mMenuBack) {
            if (viene.equals("Producto")) {
                closeActivity();
            } else if (viene.equals("Busqueda")) {
                closeActivityBusqueda();
            }
        } else if (v == mMenuChart) {
            closeActivityToChart();
        //Cargar imagen completa
        } else if (v == mImagenSola) {

            // The full-screen viewer opens only when the product has an image link.
            if (!mCurrentProducto.getLink_img().equals("")) {

                //Creamos y mostramos el dialog con la imagen
                Intent init = new Intent(mContext, ImageCarritoDialog.class);

                // With any config flag set, the stored link is already a complete URL. Otherwise
                // it is a path that is appended to the fixed shop host.
                String url = (net.bridario.core.v1.commons.util.Consts.PS_CONFIG || net.bridario.core.v1.commons.util.Consts.MG_CONFIG || net.bridario.core.v1.commons.util.Consts.WOO_CONFIG) ? mCurrentProducto.getLink_img() : "https://www.shop-api.example/" + mCurrentProducto.getLink_img();
                init.putExtra("UrlImagen", url);
                // The image stays disabled for 500 ms after the viewer starts, so a quick second
                // tap cannot launch a second viewer.
                mImagenSola.setEnabled(false);
                startActivity(init);
                mImagenSola.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mImagenSola.setEnabled(true);
                    }
                }, 500);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_producto_shop);
        // Assigned before anything else because setupWidgets and the listeners built below read
        // it.
        mContext = this;

        //Carga de datos
        pDialogProductos = new ProgressDialog(mContext);

        formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        setupImageWorker();
        // Preferences have to load before setupWidgets, which reads the launcher icon from them.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        setupWidgets();

        x_api_key = mPreferences.getString("X-API-KEY", "");

        Intent init = getIntent();

        // With any of the three config flags the product may have options, sent as JSON in
        // "listOptions". Without them the options area is hidden and stock decides whether the
        // button is shown.
        if (net.bridario.core.v1.commons.util.Consts.PS_CONFIG || net.bridario.core.v1.commons.util.Consts.MG_CONFIG || net.bridario.core.v1.commons.util.Consts.WOO_CONFIG) {

            mLayoutOpciones.setVisibility(View.VISIBLE);

            jsonListOptions = init.getStringExtra("listOptions");

            //Obtenemos la lista de opciones que tiene el producto
            Gson gson = new Gson();
            Type empMapType = new TypeToken<ArrayList<Opcion>>() {
            }.getType();
            // An absent or null extra leaves mListOpcionesProducto null. The row building below is
            // then skipped and the buy button takes the path for products without options.
            mListOpcionesProducto = gson.fromJson(jsonListOptions, empMapType);

            mCurrentProducto = init.getParcelableExtra("Producto");
            mCurrentProducto.setContext(mContext);

            precioInicial = mCurrentProducto.getmPrecio();

            //Rellenamos las opciones de los productos
            if (mListOpcionesProducto != null) {

                for (int i = 0; i < mListOpcionesProducto.size(); i++) {

                    final Opcion opt = mListOpcionesProducto.get(i);

                    // Map from each value title of this option to its option id. The picker
                    // listener below captures it.
                    final HashMap<String, String> mHashCodeTipoOpciones = new HashMap<String, String>();

                    LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_atributo, null);

                    //Opciones de cada uno
                    final String[] mArrayTipoOpciones = new String[mListOpcionesProducto.get(i).getListTipoOpciones().size()];

                    for (int j = 0; j < mListOpcionesProducto.get(i).getListTipoOpciones().size(); j++) {
                        mArrayTipoOpciones[j] = mListOpcionesProducto.get(i).getListTipoOpciones().get(j).getTitle();
                        mHashCodeTipoOpciones.put(mListOpcionesProducto.get(i).getListTipoOpciones().get(j).getTitle(), mListOpcionesProducto.get(i).getListTipoOpciones().get(j).getOption_id());

                        // Every value title is seeded in both shared maps. The entry in the id map
                        // is the one checkInvalidInputsOptions later finds through the displayed
                        // title.
                        mListOptionsSelected.put(mListOpcionesProducto.get(i).getListTipoOpciones().get(j).getTitle(), "");
                        mListOptionsIdSelected.put(mListOpcionesProducto.get(i).getListTipoOpciones().get(j).getTitle(),mListOpcionesProducto.get(i).getListTipoOpciones().get(j).getOption_id());
                    }

                    TextView mTextOpt = (TextView) layout.findViewById(R.id.label_attr);
                    mTextOpt.setText(opt.getLabel());
                    mTextOpt.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX));

                    mTextOpt.setTag(mListOpcionesProducto.get(i).getListTipoOpciones());

                    final TextView mTextInputOpt = (TextView) layout.findViewById(R.id.input_type_attr);
                    mTextInputOpt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(DetailProductoActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

                            // The dialog opens with no item preselected (-1). A pick writes the
                            // title into the row, puts "label|id" into its tag, and stores the id
                            // under the option's label in both maps; that label is the key
                            // GetProductsByAttributes reads. Picking again overwrites the same
                            // entries.
                            builder.setSingleChoiceItems(mArrayTipoOpciones, -1, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    mTextInputOpt.setText(mArrayTipoOpciones[item].toString());

                                    productoOptStringChosen = opt.getLabel() + "|" + mHashCodeTipoOpciones.get(mArrayTipoOpciones[item].toString());
                                    mTextInputOpt.setTag(productoOptStringChosen);
                                    mListOptionsSelected.put(opt.getLabel(),mHashCodeTipoOpciones.get(mArrayTipoOpciones[item].toString()));
                                    mListOptionsIdSelected.put(opt.getLabel(),mHashCodeTipoOpciones.get(mArrayTipoOpciones[item].toString()));
                                    dialog.dismiss();
                                }
                            });

                            builder.show();
                        }
                    });
                    mLayoutOpciones.addView(layout);
                }
            }

        } else {
            mLayoutOpciones.setVisibility(View.GONE);
            mCurrentProducto = init.getParcelableExtra("Producto");
            mCurrentProducto.setContext(mContext);

            // For a product without options, a stock of 0 hides the add-to-cart button entirely.
            if (mCurrentProducto.getmStock() == 0) layoutAddCart.setVisibility(View.GONE);
        }

        // Breadcrumb: when the subcategory is empty, only the category is shown and the arrow and
        // child label are hidden.
        categoria = init.getStringExtra("Categoria");
        subcategoria = init.getStringExtra("SubCategoria");
        viene = init.getStringExtra("Vengo");

        //Comprobamos las categorias o subcategorias
        if (subcategoria.equals("")) {
            mNameParent.setText(categoria);
            arrow.setVisibility(View.GONE);
            mNameChild.setVisibility(View.GONE);
        } else {
            mNameParent.setText(categoria);
            mNameChild.setText(subcategoria);
        }

        mTitleTextView.setText(mCurrentProducto.getmNombre());
        // Descriptions are rendered as HTML only under PS_CONFIG. In every other mode they are
        // shown as plain text.
        if (net.bridario.core.v1.commons.util.Consts.PS_CONFIG) {
            mDescriptionView.setText(Html.fromHtml(mCurrentProducto.getmDescripcion()));
        } else {
            mDescriptionView.setText(mCurrentProducto.getmDescripcion());
        }

        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        //Precios con oferta o no
        float precio = mCurrentProducto.getmPrecioOferta();
        // A sale price of 0 means there is no offer. The regular price then goes into the
        // offer-styled view, and the struck-out price and its line are hidden. Example, in an
        // English locale: price 20 and sale 15 show "20.00" with the line above "15.00". Price 20
        // and sale 20 show only "20.00". The "SHIP_COIN" preference is put in front of each price.
        if (precio == 0) {
            mTextPrecioOferta.setText(mPreferences.getString("SHIP_COIN", "") + formatter.format(mCurrentProducto.getmPrecio()));

            mTextPrecio.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        } else {
            if (mCurrentProducto.getmPrecio() == precio) {
                mTextPrecio.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
            }
            mTextPrecio.setText(mPreferences.getString("SHIP_COIN", "") + formatter.format(mCurrentProducto.getmPrecio()));
            mTextPrecioOferta.setText(mPreferences.getString("SHIP_COIN", "") + formatter.format(mCurrentProducto.getmPrecioOferta()));
        }

        //Comprobamos si ya existe para cambiar el estado
        boolean exist = false;
        // The label depends on whether the product is already in the cart only when no config flag
        // is set. That matches the add/remove toggle in GetActualStockProducto; with a flag set
        // the label always reads as add.
        if (!net.bridario.core.v1.commons.util.Consts.PS_CONFIG && !net.bridario.core.v1.commons.util.Consts.MG_CONFIG && !net.bridario.core.v1.commons.util.Consts.WOO_CONFIG) {
            exist = mCurrentProducto.alreadyExist();
        }

        if (!exist) {
            addCart.setText(mContext.getResources().getString(R.string.anadir));
        } else {
            addCart.setText(mContext.getResources().getString(R.string.anadido));
        }

        //Controlamos la imagen.
        String url;

        if (!mCurrentProducto.getLink_img().equals("")) {
            url = (net.bridario.core.v1.commons.util.Consts.PS_CONFIG || net.bridario.core.v1.commons.util.Consts.MG_CONFIG || net.bridario.core.v1.commons.util.Consts.WOO_CONFIG) ? mCurrentProducto.getLink_img() : "https://www.shop-api.example/" + mCurrentProducto.getLink_img();
            // The progress wheel shows while the image loads and hides on failure or on
            // completion. When there is no link, loading is skipped and default_img is shown.
            imageLoader.displayImage(url, mImagenSola, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressWheel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressWheel.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressWheel.setVisibility(View.GONE);
                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                }
            });
        } else {
            mImagenSola.setImageResource(R.drawable.default_img);
            progressWheel.setVisibility(View.GONE);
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


    public void showToast(int id) {
        Toast.makeText(mContext, id, Toast.LENGTH_SHORT).show();
    }

    View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Every path that reaches the toast at the end has set message. Paths that start a
            // task return before it.
            int message = 0;

            if (!AppConfigUtils.isNetworkConnected(getApplicationContext())) {
                message = R.string.error_network_not_available;
            } else {

                // Any of the three flags selects the option-aware flow. The stock task itself
                // branches only on PS_CONFIG, so with MG_CONFIG or WOO_CONFIG alone the stock
                // check is the GET, whose reply is read as a plain count.
                if (net.bridario.core.v1.commons.util.Consts.PS_CONFIG || net.bridario.core.v1.commons.util.Consts.MG_CONFIG || net.bridario.core.v1.commons.util.Consts.WOO_CONFIG) {
                    if (mListOpcionesProducto == null) {

                        // For a config product without options, a copy with quantity 1 and an
                        // empty secondary id goes straight to the stock check, so mCurrentProducto
                        // is left unchanged.
                        ProductoCompradoBase mProductoOptions = new ProductoCompradoBase();
                        mProductoOptions.setmId(mCurrentProducto.getmId());
                        mProductoOptions.setmIdPrestashop("");
                        mProductoOptions.setmDescripcion(mCurrentProducto.getmDescripcion());
                        mProductoOptions.setmNombre(mCurrentProducto.getmNombre());
                        mProductoOptions.setmPrecio(mCurrentProducto.getmPrecio());
                        mProductoOptions.setmPrecioOferta(mCurrentProducto.getmPrecioOferta());
                        mProductoOptions.setQuantity(1);
                        mProductoOptions.setmSku(mCurrentProducto.getmSku());
                        mProductoOptions.setmStock(mCurrentProducto.getmStock());
                        mProductoOptions.setLink_img(mCurrentProducto.getLink_img());
                        mProductoOptions.setThumbnail(mCurrentProducto.getThumbnail());
                        mProductoOptions.setOptions(selectedOptions);

                        if (Utils.networkAvailable(mContext)) {
                            try {
                                GetActualStockProducto getStockProducto = new GetActualStockProducto();
                                getStockProducto.setProducto(mProductoOptions);
                                getStockProducto.execute();
                            } catch (Exception e) {
                                NoInternetFragment error = new NoInternetFragment();
                                ((PrincipalActivityShop) mContext).closeMenu();
                                ((PrincipalActivityShop) mContext).switchContent(error);
                            }
                        }
                        return;


                    } else {
                        // With options, every row must hold a pick before GetProductsByAttributes
                        // runs. That task resolves the chosen variant before any stock check takes
                        // place.
                        if (!checkInvalidInputsOptions()) {

                            if (Utils.networkAvailable(mContext)) {
                                try {
                                    GetProductsByAttributes getProductByAttributes = new GetProductsByAttributes();
                                    getProductByAttributes.setProducto(mCurrentProducto);
                                    getProductByAttributes.execute();
                                } catch (Exception e) {
                                    NoInternetFragment error = new NoInternetFragment();
                                    ((PrincipalActivityShop) mContext).closeMenu();
                                    ((PrincipalActivityShop) mContext).switchContent(error);
                                }
                            }
                            return;
                        } else {
                            message = R.string.please_add_opts;
                        }
                    }
                } else {
                    // Without config flags the shown product is checked and toggled in the cart
                    // directly.
                    if (Utils.networkAvailable(mContext)) {
                        try {
                            GetActualStockProducto getStockProducto = new GetActualStockProducto();
                            getStockProducto.setProducto(mCurrentProducto);
                            getStockProducto.execute();
                        } catch (Exception e) {
                            NoInternetFragment error = new NoInternetFragment();
                            ((PrincipalActivityShop) mContext).closeMenu();
                            ((PrincipalActivityShop) mContext).switchContent(error);
                        }
                        return;
                    }
                    message = R.string.error_network_not_available;
                }
            }
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

        }
    };


    /**
     * Checks stock for one product and then writes it to the cart. setProducto must be called
     * before execute, because doInBackground and onPostExecute both read producto. Under PS_CONFIG
     * it POSTs and gets a JSON reply that lists sold-out items. Otherwise it GETs a body holding
     * the stock count as plain text.
     */
    class GetActualStockProducto extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        private ProductoCompradoBase producto;

        public ProductoCompradoBase getProducto() {
            return producto;
        }

        public void setProducto(ProductoCompradoBase p) {
            producto = p;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks input until onPostExecute dismisses the dialog.
            pDialogProductos.setMessage(getString(R.string.checking_stock));
            pDialogProductos.setCancelable(false);
            pDialogProductos.show();
        }

        @Override
        protected String doInBackground(String... params) {

            HttpClient httpClient = null;
            HttpPost httpPost = null;
            HttpGet httpGet = null;
            HttpResponse response = null;

            if (net.bridario.core.v1.commons.util.Consts.PS_CONFIG) {
                httpClient = new DefaultHttpClient();
                if (net.bridario.core.v1.commons.util.Consts.PS_CONFIG) {
                    httpPost = new HttpPost("https://www.shop-api.example/api/shopps/product_stock");
                }

                httpPost.setHeader("X-API-KEY", x_api_key);

                try {

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    if (net.bridario.core.v1.commons.util.Consts.PS_CONFIG) {

                        // When options were picked, the id is sent as "<id>-<ids>"; for example,
                        // product 40 with ids 12,34 becomes "40-12,34". With no picks it is the
                        // bare id.
                        if (!selectedOptionsId.equals("")) {
                            nameValuePairs.add(new BasicNameValuePair("id_p1", String.valueOf(getProducto().getmId() + "-" + selectedOptionsId)));
                        } else {
                            nameValuePairs.add(new BasicNameValuePair("id_p1", String.valueOf(getProducto().getmId())));
                        }

                        nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getApplicationContext()).idAdvertiser)));
                    } else {
                        nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(getProducto().getmId())));
                    }

                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                    response = httpClient.execute(httpPost);// Respuesta del servidor

                    String result = EntityUtils.toString(response.getEntity());

                    // The body is returned whatever the status. Only opcionDevuelta tells
                    // onPostExecute whether to use it.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        opcionDevuelta = 1;
                    } else {
                        opcionDevuelta = 3;
                    }

                    return result;

                } catch (IOException e) {
                    // After an I/O failure, control falls through to the final return of an empty
                    // string.
                    opcionDevuelta = 3;
                }
            } else {
                httpClient = new DefaultHttpClient();
                // Without PS_CONFIG, the product id is placed in the URL path of a GET.
                httpGet = new HttpGet("https://www.shop-api.example/api/shop/productstockbyid/format/json/id/" + getProducto().getmId());


                httpGet.setHeader("X-API-KEY", x_api_key);
                try {

                    response = httpClient.execute(httpGet);
                    StatusLine sl = response.getStatusLine();

                    if (sl.getStatusCode() != 200) {
                        opcionDevuelta = 2;
                        // The body is closed before the throw. The catch below turns the throw
                        // into code 2 and an empty result.
                        response.getEntity().getContent().close();
                        throw new IOException(sl.getReasonPhrase());
                    } else {
                        opcionDevuelta = 1;
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        response.getEntity().writeTo(out);
                        out.close();
                        return out.toString();
                    }
                } catch (IOException e) {
                    opcionDevuelta = 2;
                    return "";
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            boolean exist;
            // Dismissed before the switch, so the dialog closes whatever happens. That includes
            // code 2, which has no case and shows no message.
            pDialogProductos.dismiss();

            Toast toast;
            switch (opcionDevuelta) {
                case 1:
                    if (net.bridario.core.v1.commons.util.Consts.PS_CONFIG) {

                        try {

                            JSONObject json = new JSONObject(string);
                            JSONArray jsonArray = json.getJSONArray("soldout");
                            // An empty "soldout" array means the item is in stock.
                            if (jsonArray.length() == 0) { //Hay al menos 1 en existencia

                                if (producto.getmPrecioOferta() == 0) {
                                    producto.setmPrecio(producto.getmPrecio());
                                } else {
                                    producto.setmPrecio(producto.getmPrecioOferta());
                                }
                                producto.setContext(mContext);

                                if (net.bridario.core.v1.commons.util.Consts.PS_CONFIG || net.bridario.core.v1.commons.util.Consts.WOO_CONFIG) {
                                    // Whether the cart already has a row for this id and secondary
                                    // id decides between updatePs and save below.
                                    exist = producto.alreadyExistPs(String.valueOf(producto.getmId()), producto.getmIdPrestashop());

                                    //Comprobamos el stock maximo del producto
                                    for (int i = 0; i < mListProductosComprados.size(); i++) {
                                        // A cart row is matched by secondary id when it has one,
                                        // and by product id otherwise. A match sets the quantity
                                        // to that row's quantity plus one, so a row with quantity
                                        // 2 makes this 3. With no match, the quantity of 1 set by
                                        // either caller is kept.
                                        ProductoCompradoBase p = mListProductosComprados.get(i);

                                        if (p.getmIdPrestashop().equals("")) {
                                            if (p.getmId().equals(producto.getmId())) {
                                                producto.setQuantity(p.getQuantity() + 1);
                                                break;
                                            }
                                        } else {
                                            if (p.getmIdPrestashop().equals(producto.getmIdPrestashop())) {
                                                producto.setQuantity(p.getQuantity() + 1);
                                                break;
                                            }
                                        }
                                    }

                                    producto.setContext(getApplicationContext());
                                    if (exist) {
                                        //Establecemos la cantidad del producto.
                                        producto.updatePs(producto.getmId(), producto.getmIdPrestashop());
                                    } else {
                                        producto.save();
                                    }

                                    mMenuCountChart.startAnimation(animationIn);
                                    addCart.setText(mContext.getResources().getString(R.string.anadir));

                                    // Reloads the cart so that the badge, and the snapshot the
                                    // next add scans, include this write.
                                    numProductosCarrito = ObtenerProductosCarrito();

                                    toast = Toast.makeText(getApplicationContext(), R.string.product_added_to_cart, Toast.LENGTH_SHORT);

                                } else if (net.bridario.core.v1.commons.util.Consts.MG_CONFIG) {

                                    //Comprobamos si existe o no
                                    exist = false;
                                    //Comprobamos el stock maximo del producto
                                    for (int i = 0; i < mListProductosComprados.size(); i++) {
                                        ProductoCompradoBase p = mListProductosComprados.get(i);

                                        if (p.getmId().equals(producto.getmId())) {
                                            producto.setQuantity(p.getQuantity() + 1);
                                            exist = true;
                                            break;
                                        }

                                    }

                                    if (!exist) {
                                        producto.setQuantity(1);
                                    }

                                    if (producto.getQuantity() > producto.getmStock()) {
                                        toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_stock), Toast.LENGTH_SHORT);
                                    } else {

                                        producto.setContext(getApplicationContext());

                                        if (exist) {
                                            //Establecemos la cantidad del producto.
                                            producto.update();
                                        } else {
                                            producto.save();
                                        }

                                        mMenuCountChart.startAnimation(animationIn);
                                        addCart.setText(mContext.getResources().getString(R.string.anadir));

                                        numProductosCarrito = ObtenerProductosCarrito();

                                        toast = Toast.makeText(getApplicationContext(), R.string.product_added_to_cart, Toast.LENGTH_SHORT);
                                    }

                                } else {
                                    return;
                                }

                            } else { //No hay productos en stock
                                // A non-empty "soldout" array means there is no stock. The toast
                                // at the end of the try shows whichever message was chosen.
                                toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_stock), Toast.LENGTH_SHORT);
                            }
                            toast.show();
                        } catch (JSONException e) {
                            // A reply that cannot be parsed is only logged, and no toast appears.
                            e.printStackTrace();
                        }
                    } else {
                        // Without PS_CONFIG, the body is the stock count as plain text.
                        int max = Integer.valueOf(string);

                        producto.setContext(mContext);

                        // A count below 1 blocks the add and shows the out-of-stock message.
                        if (max < 1) {
                            //No hay productos
                            toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_stock), Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            if (producto.getmPrecioOferta() == 0) {
                                producto.setmPrecio(producto.getmPrecio());
                            } else {
                                producto.setmPrecioOferta(producto.getmPrecioOferta());
                            }
                            // In this mode the button toggles. A product not yet in the cart is
                            // saved with quantity 1 and the label changes to added. A product
                            // already there is deleted and the label goes back to add.
                            producto.setQuantity(1);

                            if (!producto.alreadyExist()) {
                                //Esta 1 producto, lo insertamos con cantidad 1
                                producto.save();

                                addCart.setText(mContext.getResources().getString(R.string.anadido));
                                mMenuCountChart.startAnimation(animationIn);
                            } else {
                                //Si no, lo eliminamos
                                producto.delete();

                                addCart.setText(mContext.getResources().getString(R.string.anadir));
                                mMenuCountChart.startAnimation(animationOut);
                            }

                            // Refreshes the badge and the snapshot after either the save or the
                            // delete.
                            numProductosCarrito = ObtenerProductosCarrito();
                        }
                    }
                    break;
                case 3:
                    // Code 3 comes from a failed or non-200 POST and shows the network error.
                    Toast.makeText(getApplicationContext(), R.string.error_network_not_available, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Asks the server which concrete variant matches the picked options, then offers to add it to
     * the cart. It posts mCurrentProducto's id, not its own producto. It relies on
     * checkInvalidInputsOptions having passed, so that every option label has a picked id and the
     * selection strings are built.
     */
    class GetProductsByAttributes extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        private ProductoCompradoBase producto;

        public ProductoCompradoBase getProducto() {
            return producto;
        }

        public void setProducto(ProductoCompradoBase p) {
            producto = p;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected String doInBackground(String... params) {

            String result = "";
            HttpClient httpClient = null;

            httpClient = new DefaultHttpClient();
            HttpPost httpPost = null;

            httpPost = new HttpPost("https://www.shop-api.example/api/shopps/productbyattributes/");


            httpPost.setHeader("X-API-KEY", x_api_key);

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(mCurrentProducto.getmId())));
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getApplicationContext()).idAdvertiser)));

                // One attribute[i] is sent per option, in list order, carrying the id picked under
                // that option's label. For example, picks 7 and 12 for two options send
                // attribute[0]=7 and attribute[1]=12.
                for (int i = 0; i < mListOpcionesProducto.size(); i++) {
                    nameValuePairs.add(new BasicNameValuePair("attribute[" + String.valueOf(i) + "]", mListOptionsSelected.get(mListOpcionesProducto.get(i).getLabel())));
                }

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                HttpResponse response = httpClient.execute(httpPost);// Respuesta del servidor

                result = EntityUtils.toString(response.getEntity());

                if (response.getStatusLine().getStatusCode() == 200) {
                    opcionDevuelta = 1;
                } else {
                    opcionDevuelta = 3;
                }


            } catch (IOException e) {
                opcionDevuelta = 3;
            }

            // Returns "" after an I/O failure, with opcionDevuelta set to 3.
            return result;
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            pDialogProductos.dismiss();

            // The switch has no case for 2; this task only ever sets 1 or 3.
            switch (opcionDevuelta) {
                case 1:
                    if (net.bridario.core.v1.commons.util.Consts.PS_CONFIG || net.bridario.core.v1.commons.util.Consts.MG_CONFIG || net.bridario.core.v1.commons.util.Consts.WOO_CONFIG) {

                        try {
                            JSONArray jsonArray = new JSONArray(string);

                            // An empty array means no variant matches the picks. The loop below
                            // then runs zero times.
                            if (jsonArray.length() == 0) {
                                Toast.makeText(getApplicationContext(), R.string.no_hay_disponibilidad_del_producto_con_las_opciones_seleccionadas, Toast.LENGTH_SHORT).show();
                            }

                            // Each variant in the reply gets its own confirmation dialog, so
                            // several matches open several dialogs.
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject jsonTema = jsonArray.getJSONObject(i);
                                // Pulling items from the array

                                final ProductoCompradoBase producto = new ProductoCompradoBase();
                                // The variant keeps the server's id. Under PS_CONFIG or WOO_CONFIG
                                // it takes selectedOptionsId as its secondary id, which is what
                                // the stock task matches cart rows by.
                                producto.setmId(jsonTema.getString("id"));

                                if (net.bridario.core.v1.commons.util.Consts.PS_CONFIG || net.bridario.core.v1.commons.util.Consts.WOO_CONFIG) {
                                    producto.setmIdPrestashop(selectedOptionsId);
                                }

                                // An absent key raises JSONException and ends the loop. Dialogs
                                // already opened for earlier items stay on screen.
                                producto.setmNombre(jsonTema.getString("title"));
                                producto.setmDescripcion(jsonTema.getString("description"));
                                producto.setmSku(jsonTema.getString("sku"));
                                producto.setmStock(Integer.valueOf(jsonTema.getString("stock")));
                                producto.setmPrecio(Float.parseFloat(jsonTema.getString("price")));
                                producto.setmPrecioOferta(Float.parseFloat(jsonTema.getString("salePrice")));
                                producto.setThumbnail(jsonTema.getString("thumbnail"));
                                producto.setLink_img(jsonTema.getString("image"));
                                producto.setQuantity(1);
                                producto.setOptions(selectedOptions);

                                //Requerimos de confirmacion antes de insertar

                                AlertDialog.Builder builder = new AlertDialog.Builder(DetailProductoActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

                                builder.setTitle(getString(R.string.add_to_cart));

                                // Shows the sale price when it is nonzero and the regular price
                                // otherwise. The price is printed as a raw float followed by the
                                // currency preference, so 15.5 appears rather than 15.50.
                                String mensaje = producto.getmPrecioOferta() == 0 ? getString(R.string.wish_add_cart) + " " + producto.getmPrecio() + mPreferences.getString("SHIP_COIN", "") : getString(R.string.wish_add_cart) + " " + producto.getmPrecioOferta() + mPreferences.getString("SHIP_COIN", "");

                                builder.setMessage(mensaje);

                                builder.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        // Confirming runs the stock check for this variant. That
                                        // task then saves or updates the cart row and refreshes
                                        // the badge.
                                        if (Utils.networkAvailable(mContext)) {
                                            try {
                                                GetActualStockProducto getStockProducto = new GetActualStockProducto();
                                                getStockProducto.setProducto(producto);
                                                getStockProducto.execute();
                                            } catch (Exception e) {
                                                NoInternetFragment error = new NoInternetFragment();
                                                ((PrincipalActivityShop) mContext).closeMenu();
                                                ((PrincipalActivityShop) mContext).switchContent(error);
                                            }
                                        }

                                    }
                                });

                                // Cancel only closes the dialog, and nothing is written to the
                                // cart.
                                builder.setNegativeButton(R.string.cancel_add, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                                builder.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Also reached when the body is not a JSON array.
                            Toast.makeText(getApplicationContext(), R.string.el_producto_definido_no_existe_o_no_hay_stock, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 3:
                    Toast.makeText(getApplicationContext(), R.string.error_network_not_available, Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the same shared dialog as the stock task. It is dismissed before any
            // confirmation dialog opens and is shown again by the stock task if the user confirms.
            pDialogProductos.setMessage(getString(R.string.get_info_configurable_product));
            pDialogProductos.setCancelable(false);
            pDialogProductos.show();
        }
    }
}
