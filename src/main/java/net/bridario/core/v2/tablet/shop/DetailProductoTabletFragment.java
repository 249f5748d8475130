/*
 * Shows one shop product on a tablet screen and adds it to the locally stored cart after asking a
 * remote shop API for stock. onCreateView reads the product, the category names and, when one of
 * the Consts store flags is set, a JSON list of options from the fragment arguments, builds one
 * selectable row per option and fills in price, image and breadcrumb. The add button either checks
 * stock directly with GetActualStockProducto or first resolves the chosen options into a concrete
 * variant with GetProductsByAttributes, whose confirmation dialog then starts the stock check.
 * Both tasks share the fragment's progress dialog and the opcionDevuelta status field. The stock
 * task saves, updates or deletes cart rows through the product object, and ObtenerProductosCarrito
 * then recounts the cart from the content provider.
 */
package net.bridario.core.v2.tablet.shop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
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
import net.bridario.core.v2.tablet.ShopTabletActivity;
import net.bridario.core.v2.ui.shop.NoInternetFragment;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * The fragment is the click listener for the back and cart buttons of its own bar and for the
 * product image; the add-to-cart area uses the separate buyClickListener instead.
 */
public class DetailProductoTabletFragment extends Fragment implements View.OnClickListener {

    // Magic Numbers
    static final int FB_AUTHORIZE_ACTIVITY = 1;
    static final int REQUEST_PERSONAL_INFO_ACTIVITY = 2;
    static final int ALARM_SETTINGS_ACTIVITY = 3;
    static final int TWITTER_POST_ACTIVITY = 4;
    static final int PRODUCT_BUYED = 5;

    private transient Context mContext = null;
    private Animation animationIn;
    private Animation animationOut;
    private ViewGroup mLayoutRootNode;
    private RelativeLayout mHeadBarView;

    private ImageView mImagenSola;

    private Handler mHandler = new Handler();

    private ArrayList<String> mListImagenes = new ArrayList<String>();

    private ProgressWheel progressWheel;

    private TextView mTitleTextView, mDescriptionView, mTextPrecio;
    private TextView mTextPrecioOferta;
    private View line;
    private TextView mNameParent, mNameChild;
    /**
     * One progress dialog shared by both AsyncTasks: each task shows it in onPreExecute with its
     * own message and dismisses it in onPostExecute, so two tasks running at once would share and
     * close the same dialog.
     */
    private ProgressDialog pDialogProductos;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    NumberFormat formatter;
    private SharedPreferences mPreferences;
    /**
     * API key read from the default shared preferences in onCreateView and sent as the X-API-KEY
     * header on every request made by the two tasks.
     */
    private String x_api_key = "";
    private String categoria = "";
    private String subcategoria = "";
    private String viene = "";
    /**
     * Status of the last request, written on the background thread and read in onPostExecute: 1
     * means HTTP 200, 2 means the stock GET failed and 3 means a POST failed or returned a non-200
     * status.
     */
    private int opcionDevuelta = 0;
    private TextView mTitle;
    private TextView carrito;
    private LinearLayout layoutAddCart;
    private TextView addCart;
    private boolean imgClicked = false;
    private TextView mMenuBack, mMenuChart, mMenuCountChart;
    private TextView arrow;
    /**
     * Holds one inflated item_atributo row per product option; checkInvalidInputsOptions and
     * getChosenOpt walk its children in display order.
     */
    LinearLayout mLayoutOpciones;
    private String jsonListOptions = "";
    /**
     * Parsed from the "listOptions" argument by Gson; it stays null when that argument is absent,
     * and buyClickListener then treats the product as having no options.
     */
    private ArrayList<Opcion> mListOpcionesProducto = new ArrayList<Opcion>();
    /**
     * Cache of the cart rows, rebuilt on every call to ObtenerProductosCarrito; the stock task
     * scans it to find an existing row and raise its quantity by one.
     */
    ArrayList<ProductoComprado> mListProductosComprados = new ArrayList<ProductoComprado>();
    private String productoStringChosen = "";
    private String productoOptStringChosen = "";
    private float precioInicial = 0;
    /**
     * Keyed by option label, holding the option id chosen for that label; onCreateView also seeds
     * each option title with an empty string. GetProductsByAttributes sends the value stored under
     * each label.
     */
    private HashMap<String, String> mListOptionsSelected = new HashMap<String, String>();
    /**
     * Mixed map: onCreateView stores each option title with its option id, and the choice dialog
     * stores each option label with the chosen id. checkInvalidInputsOptions looks up the
     * displayed title, so it relies on the title entries.
     */
    private HashMap<String, String> mListOptionsIdSelected = new HashMap<String, String>();
    /**
     * Built by checkInvalidInputsOptions: the displayed option titles joined with ", ", while
     * selectedOptionsId joins their ids with ",". The tasks read both later as the variant's
     * options text and secondary id.
     */
    private String selectedOptions = "";
    private String selectedOptionsId = "";

    private static final int QA_ID_ORGANIZE = 3;
    /**
     * Sum of cart quantities from the last ObtenerProductosCarrito call.
     */
    private int numProductosCarrito = 0;

    /**
     * The product passed in the "Producto" argument. Every screen field is filled from it, and the
     * variant request sends its id.
     */
    private ProductoCompradoBase mCurrentProducto;

    /**
     * Returns true as soon as any option row still shows the placeholder text; otherwise it
     * rebuilds selectedOptions and selectedOptionsId and returns false. On an early return the two
     * strings hold only the rows before the unselected one. Example: rows showing "Red" and "L"
     * whose titles map to ids "12" and "7" give "Red, L" and "12,7".
     */
    private boolean checkInvalidInputsOptions() {
        selectedOptions = "";
        selectedOptionsId = "";
        TextView mTextInputFieldOpt;
        for (int i = 0; i < mLayoutOpciones.getChildCount(); i++) {
            mTextInputFieldOpt = (TextView) mLayoutOpciones.getChildAt(i).findViewById(R.id.input_type_attr);
            if (mTextInputFieldOpt.getText().toString().equals(getString(R.string.selecciona_una_opci_n))) {
                return true;
            } else if (i != mLayoutOpciones.getChildCount() -1) {
                selectedOptions += mTextInputFieldOpt.getText().toString() + ", ";
                // The id is looked up by the displayed title, not by the option label, so it comes
                // from the title entries seeded in onCreateView; a title that is missing there
                // yields the text "null".
                selectedOptionsId += mListOptionsIdSelected.get(mTextInputFieldOpt.getText().toString()) + ",";
            } else {
                selectedOptions += mTextInputFieldOpt.getText().toString();
                selectedOptionsId += mListOptionsIdSelected.get(mTextInputFieldOpt.getText().toString());
            }
        }
        return false;
    }

    /**
     * Joins the id part of each row's tag, which the choice dialog sets to "label|id". Example:
     * tags "Color|12" and "Size|7" give "12,7".
     */
    private String getChosenOpt() {
        String optionChosen = "";
        for (int i = 0; i < mLayoutOpciones.getChildCount(); i++) {
            LinearLayout rootNode = (LinearLayout) mLayoutOpciones.getChildAt(i).findViewById(R.id.rootNode);
            TextView inputTypeAttr = (TextView) rootNode.findViewById(R.id.input_type_attr);
            if (inputTypeAttr != null) {
                Opcion op = new Opcion();
                // The tag is only set when a value has been picked in the choice dialog, so every
                // row must have a choice before this runs.
                String tag = inputTypeAttr.getTag().toString();
                StringTokenizer st = new StringTokenizer(tag, "|");
                String field = st.nextToken();
                String value = st.nextToken();
                op.setLabel(field + "|" + value);

                // Same separator rule as in checkInvalidInputsOptions: a comma after every value
                // except the last.
                if(i != mLayoutOpciones.getChildCount() -1){
                    optionChosen += value + ",";
                }
                else{
                    optionChosen += value;
                }
            }
        }
        return optionChosen;
    }


    /**
     * Image options for Universal Image Loader: the default drawable is shown for an empty URI and
     * on failure, results are cached in memory and on disk, EXIF orientation is honoured, and
     * RGB_565 uses two bytes per pixel instead of the four used by ARGB_8888.
     */
    private void setupImageWorker () {
        options = new DisplayImageOptions.Builder()
                // resource or drawable
                .showImageForEmptyUri(R.drawable.default_img)
                .showImageOnFail(R.drawable.default_img)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                        // default
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    /**
     * Looks up and styles every view of the inflated layout, using colours and fonts from
     * AppConfigUtils. It also reads the cart counter from the activity and fills it with the
     * current cart total.
     */
    private void setupWidgets (View v) {
        mLayoutRootNode = (ViewGroup) v.findViewById(R.id.rootNode);

        animationIn = AnimationUtils.loadAnimation(mContext, R.anim.top_to_mid);
        animationOut = AnimationUtils.loadAnimation(mContext, R.anim.mid_to_top);

        // Builds a state drawable for the add button from two bordered backgrounds, the first in
        // the configured main colour and the second in the hover colour, both with white as the
        // second colour argument.
        StateListDrawable border = AppConfigUtils.createStateDrawable(
                AppConfigUtils.createBorderedBackground(getActivity(),
                        AppConfigUtils.getConfiguration(getActivity()).mainColorHEX,
                        "#FFFFFF"),
                AppConfigUtils.createBorderedBackground(getActivity(),
                        AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX,
                        "#FFFFFF"));

        progressWheel = (ProgressWheel) v.findViewById(R.id.progressWheel);
        // Color.parseColor throws IllegalArgumentException if the configured colour is not a valid
        // hex string, and every colour lookup in this class depends on that.
        progressWheel.setBarColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        layoutAddCart = (LinearLayout) v.findViewById(R.id.layoutAddCart);
        layoutAddCart.setBackgroundDrawable(border);
        layoutAddCart.setOnClickListener(buyClickListener);

        addCart = (TextView) v.findViewById(R.id.add);

        carrito = (TextView) v.findViewById(R.id.carrito);
        carrito.setTypeface(AppConfigUtils.getCategoriesFont(mContext));

        mTitleTextView = (TextView) v.findViewById(R.id.txtTitle);
        mDescriptionView = (TextView) v.findViewById(R.id.txtDescription);
        mTextPrecio = (TextView) v.findViewById(R.id.textPrecio);
        mTextPrecioOferta = (TextView) v.findViewById(R.id.title);
        mTextPrecioOferta.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        line = v.findViewById(R.id.line);

        mImagenSola = (ImageView) v.findViewById(R.id.imagen_sola);
        mImagenSola.setOnClickListener(this);

        mTitle = (TextView) v.findViewById(R.id.titleScreen);
        mTitle.setText(R.string.info_del_producto);
        mTitleTextView.setSelected(true);
        mHeadBarView = (RelativeLayout) v.findViewById(R.id.shop_home_bar);
        mHeadBarView.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
        // This fragment's own header bar is coloured but hidden; the visible cart counter belongs
        // to the activity.
        mHeadBarView.setVisibility(View.GONE);
        // The counter is looked up in the activity's view hierarchy, not in v, so the hosting
        // activity layout must contain it.
        mMenuCountChart = (TextView) getActivity().findViewById(R.id.shop_home_bar_chart_count);

        // This must come after mMenuCountChart is assigned, because ObtenerProductosCarrito writes
        // the total into that view.
        numProductosCarrito = ObtenerProductosCarrito();
        mMenuCountChart.setText(String.valueOf(numProductosCarrito));

        mNameParent = (TextView) v.findViewById(R.id.nameParent);
        mNameChild = (TextView) v.findViewById(R.id.nameChild);

        // Applies the medium Roboto face across the root layout; the bar buttons and the arrow get
        // icon fonts afterwards, which replace it on those views.
        FontUtils.applyTypeface(mContext, mLayoutRootNode, FontUtils.FontFace.ROBOTO_MEDIUM, true, false);

        mMenuBack = (TextView) v.findViewById(R.id.shop_home_bar_back);
        mMenuBack.setTypeface(AppConfigUtils.getToolsFont(mContext));
        mMenuBack.setOnClickListener(this);
        mMenuChart = (TextView) v.findViewById(R.id.shop_home_bar_chart);
        mMenuChart.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        mMenuChart.setOnClickListener(this);

        arrow = (TextView) v.findViewById(R.id.arrow);
        arrow.setTypeface(AppConfigUtils.getToolsFont(mContext));

        // Option rows are added here only in onCreateView and only when a store flag is set;
        // otherwise the layout stays empty.
        mLayoutOpciones = (LinearLayout) v.findViewById(R.id.layout_opciones);

    }

    /**
     * Decides how a tap on the add button reaches the server. With a store flag and no option
     * list, a copy of the product is stock-checked. With options, they are validated and resolved
     * into a variant first. Without a store flag, the current product itself is stock-checked.
     */
    View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If AppConfigUtils reports no network connection, a toast is shown and nothing is
            // sent.
            if (!AppConfigUtils.isNetworkConnected(mContext) ) {
                Toast.makeText(mContext, R.string.error_network_not_available, Toast.LENGTH_SHORT).show();
                return;
            } else {

                // The store flags come from Consts; they select both the request format and how
                // cart rows are matched later.
                if (Consts.MG_CONFIG || Consts.PS_CONFIG || Consts.WOO_CONFIG) {
                    // A null list means no "listOptions" argument was parsed in onCreateView. An
                    // empty list is not null and takes the options branch with no rows to
                    // validate.
                    if (mListOpcionesProducto == null) {
                        ProductoCompradoBase p = new ProductoCompradoBase();
                        p.setmId(mCurrentProducto.getmId());
                        // The empty secondary id makes the cart merge in GetActualStockProducto
                        // match this row by its main id instead.
                        p.setmIdPrestashop("");
                        p.setmDescripcion(mCurrentProducto.getmDescripcion());
                        p.setmNombre(mCurrentProducto.getmNombre());
                        p.setmPrecio(mCurrentProducto.getmPrecio());
                        p.setmPrecioOferta(mCurrentProducto.getmPrecioOferta());
                        p.setQuantity(1);
                        p.setmSku(mCurrentProducto.getmSku());
                        p.setmStock(mCurrentProducto.getmStock());
                        p.setLink_img(mCurrentProducto.getLink_img());
                        p.setThumbnail(mCurrentProducto.getThumbnail());
                        // selectedOptions is still the empty string here unless an earlier
                        // validation filled it.
                        p.setOptions(selectedOptions);
                        // In this branch nothing is shown when Utils reports no network.
                        if (Utils.networkAvailable(mContext)) {
                            try {
                                GetActualStockProducto checkStock = new GetActualStockProducto();
                                checkStock.setProducto(p);
                                checkStock.execute();
                            } catch (Exception e) {
                                NoInternetFragment fragment = new NoInternetFragment();
                                ((ShopTabletActivity) mContext).closeMenu();
                                ((ShopTabletActivity) mContext).switchContent(fragment);
                            }
                        }
                    } else {
                        // Validation also fills selectedOptions and selectedOptionsId, which the
                        // variant and stock requests read afterwards.
                        if (checkInvalidInputsOptions()){
                            Toast.makeText(mContext, R.string.please_add_opts, Toast.LENGTH_SHORT).show();
                        } else {
                            if (Utils.networkAvailable(mContext)) {
                                try {
                                    // This task only looks up the variant. The stock check is
                                    // started from its confirmation dialog, not here.
                                    GetProductsByAttributes checkAttrs = new GetProductsByAttributes();
                                    checkAttrs.setProducto(mCurrentProducto);
                                    checkAttrs.execute();
                                } catch (Exception e) {
                                    NoInternetFragment fragment = new NoInternetFragment();
                                    ((ShopTabletActivity) mContext).closeMenu();
                                    ((ShopTabletActivity) mContext).switchContent(fragment);
                                }
                            }
                        }
                    }
                } else {
                    // Without a store flag, the shown product is stock-checked as-is, and the
                    // task's result toggles it in or out of the cart.
                    if (Utils.networkAvailable(mContext)) {
                        try {
                            GetActualStockProducto checkStock = new GetActualStockProducto();
                            checkStock.setProducto(mCurrentProducto);
                            checkStock.execute();
                        } catch (Exception e) {
                            NoInternetFragment fragment = new NoInternetFragment();
                            ((ShopTabletActivity) mContext).closeMenu();
                            ((ShopTabletActivity) mContext).switchContent(fragment);
                        }
                    } else {
                        Toast.makeText(mContext, R.string.error_network_not_available, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * Reads every cart row from the content provider into mListProductosComprados and returns the
     * sum of their quantities, also writing it to the activity's counter. Example: rows with
     * quantities 2 and 3 give 5. On any exception, such as a missing activity or a null cursor,
     * the error is logged and 0 is shown and returned.
     */
    public int ObtenerProductosCarrito() {

        ProductoFilter filterCategorias = new ProductoFilter();
        filterCategorias.setSelection("_id");

        int total = 0;
        try {

            int productos = 0;
            String[] projection = { "_id", "id_producto", "quantity", "title", "sku", "description", "price",
                    "saleprice", "stock", "link", "thumbnail", "options"};
            Cursor cur = getActivity().getContentResolver().query(ProductosCompradosContract.Productos.CONTENT_URI,
                    projection, filterCategorias.getSelection(),
                    filterCategorias.getSelectionArgs(), null);
            // Clearing first keeps the cache identical to the provider; otherwise repeated calls
            // would duplicate rows in the merge loop of the stock task.
            mListProductosComprados.clear();
            while (cur.moveToNext()) {
                ProductoComprado productoCompras = new ProductoComprado();
                productoCompras.setmId(cur.getString(cur.getColumnIndex("_id")));
                productoCompras.setmIdPrestashop(cur.getString(cur.getColumnIndex("id_producto")));
                productoCompras.setQuantity(cur.getInt(cur.getColumnIndex("quantity")));
                productoCompras.setmNombre(cur.getString(cur.getColumnIndex("title")));
                productoCompras.setmSku(cur.getString(cur.getColumnIndex("sku")));
                productoCompras.setmDescripcion(cur.getString(cur.getColumnIndex("description")));
                productoCompras.setmPrecio(cur.getFloat(cur.getColumnIndex("price")));
                productoCompras.setmPrecioOferta(cur.getFloat(cur.getColumnIndex("saleprice")));
                productoCompras.setmStock(cur.getInt(cur.getColumnIndex("stock")));
                productoCompras.setLink_img(cur.getString(cur.getColumnIndex("link")));
                productoCompras.setThumbnail(cur.getString(cur.getColumnIndex("thumbnail")));
                productoCompras.setOptions(cur.getString(cur.getColumnIndex("options")));
                productoCompras.setContext(mContext);
                mListProductosComprados.add(productoCompras);
                // The total counts units, not rows, so two of the same item count as two.
                productos += productoCompras.getQuantity();
            }
            cur.close();
            total = productos;
        } catch (Exception e) {
            Debug.LogError(e);
        }
        // The count is written even on failure, so the badge then reads 0.
        mMenuCountChart.setText(String.valueOf(total));
        return total;
    }

    /**
     * Only the product image does anything here; the two bar buttons return at once.
     */
    @Override
    public void onClick(View view) {
        if (view == mMenuBack) {
            return;
        } else if (view == mMenuChart) {
            return;
        } else if (view == mImagenSola) {
            // Opens the full-size image dialog only for a non-empty link. The flag is set and
            // reset within this same call on the main thread.
            if (!mCurrentProducto.getLink_img().equals("") && !imgClicked) {
                imgClicked = true;
                Intent imagenIntent = new Intent(mContext, ImageCarritoDialogTablet.class);
                String url;
                // Without a store flag the link is relative and is prefixed with the shop's base
                // URL; store backends deliver absolute URLs.
                if (!Consts.PS_CONFIG && !Consts.MG_CONFIG && !Consts.WOO_CONFIG) {
                    url = "https://www.shop.example/" + mCurrentProducto.getLink_img();
                } else {
                    url = mCurrentProducto.getLink_img();
                }
                imagenIntent.putExtra("UrlImagen", url);
                startActivity(imagenIntent);
                imgClicked = false;
            }
        }
    }

    /**
     * Builds the screen from the arguments "Producto", "Categoria", "SubCategoria", "Vengo" and,
     * for store backends, "listOptions". The parcelable product and the subcategory string must be
     * present, since both are dereferenced without null checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.detail_producto_shop_tablet, container, false);
        mContext = this.getActivity();
        setupImageWorker();
        pDialogProductos = new ProgressDialog(mContext);
        // Two fixed fraction digits with locale grouping; the same settings are repeated in a
        // local formatter used for the prices below.
        formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // An empty string is used when no key is stored, and it is still sent as the header value.
        x_api_key = mPreferences.getString("X-API-KEY", "");

        setupWidgets(v);

        // Only store backends show option rows, and only their products carry options.
        if (Consts.MG_CONFIG || Consts.PS_CONFIG || Consts.WOO_CONFIG) {
            mLayoutOpciones.setVisibility(View.VISIBLE);
            // Gson parses the JSON array into Opcion objects; each one supplies a label and a list
            // of choices, each with a title and an option id.
            jsonListOptions = getArguments().getString("listOptions");
            mListOpcionesProducto = new Gson().fromJson(jsonListOptions, new TypeToken<ArrayList<Opcion>>()
            {}.getType());
            mCurrentProducto = (ProductoCompradoBase) getArguments().getParcelable("Producto");
            mCurrentProducto.setContext(mContext);
            precioInicial = mCurrentProducto.getmPrecio();
            // For each option, this inflates a row, fills a title array for the choice dialog and
            // a local map from title to option id, and seeds the two shared maps.
            if (mListOpcionesProducto != null) {
                for (int i = 0; i < mListOpcionesProducto.size(); i++) {
                    final Opcion opt = mListOpcionesProducto.get(i);
                    // This title-to-id map is per option and is captured by that row's dialog
                    // listener, so identical titles in different options stay separate.
                    final HashMap<String, String> mHashCodeTipoOpciones = new HashMap<String, String>();
                    LinearLayout layoutOpcion = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_atributo, null);
                    // The array order matches the getListTipoOpciones order, so index which in the
                    // dialog maps back to the same choice.
                    final String mArrayTipoOpciones[] = new String[mListOpcionesProducto.get(i).getListTipoOpciones().size()];
                    for (int j = 0; j < mListOpcionesProducto.get(i).getListTipoOpciones().size(); j++) {
                        mArrayTipoOpciones[j] = mListOpcionesProducto.get(i).getListTipoOpciones().get(j).getTitle();
                        mHashCodeTipoOpciones.put(mListOpcionesProducto.get(i).getListTipoOpciones().get(j).getTitle(), mListOpcionesProducto.get(i).getListTipoOpciones().get(j).getOption_id());
                        // Seeding with an empty string means an option label that equals one of
                        // its titles would start out as "" instead of being absent.
                        mListOptionsSelected.put(mListOpcionesProducto.get(i).getListTipoOpciones().get(j).getTitle(), "");
                        mListOptionsIdSelected.put(mListOpcionesProducto.get(i).getListTipoOpciones().get(j).getTitle(), mListOpcionesProducto.get(i).getListTipoOpciones().get(j).getOption_id());
                    }
                    TextView labelInput = (TextView) layoutOpcion.findViewById(R.id.label_attr);
                    labelInput.setText(opt.getLabel());
                    labelInput.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
                    labelInput.setTag(mListOpcionesProducto.get(i).getListTipoOpciones());
                    final TextView mTextInputOpt = (TextView) layoutOpcion.findViewById(R.id.input_type_attr);
                    // Tapping the field opens a single-choice dialog with nothing preselected
                    // (-1); a choice updates the text, the tag and both maps, then closes the
                    // dialog.
                    mTextInputOpt.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                    .setSingleChoiceItems(mArrayTipoOpciones, -1, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            mTextInputOpt.setText(mArrayTipoOpciones[which].toString());
                                            // The tag becomes "label|optionId", the format
                                            // getChosenOpt splits on "|". Example: label "Color"
                                            // with choice id 12 gives "Color|12".
                                            productoOptStringChosen = opt.getLabel() + "|"
                                                    + mHashCodeTipoOpciones.get(mArrayTipoOpciones[which].toString());
                                            mTextInputOpt.setTag(productoOptStringChosen);
                                            // Both maps now hold the chosen id under the option
                                            // label. GetProductsByAttributes sends the value from
                                            // mListOptionsSelected for each label in list order.
                                            mListOptionsSelected.put(opt.getLabel(), mHashCodeTipoOpciones.get(mArrayTipoOpciones[which].toString()));
                                            mListOptionsIdSelected.put(opt.getLabel(), mHashCodeTipoOpciones.get(mArrayTipoOpciones[which].toString()));
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    });

                    // Rows are appended in list order, the same order in which attribute[i] is
                    // sent.
                    mLayoutOpciones.addView(layoutOpcion);
                }
            }

        } else {
            mCurrentProducto = (ProductoCompradoBase) getArguments().getParcelable("Producto");
            mCurrentProducto.setContext(mContext);
        }
        // A stock of exactly zero hides the add button entirely; negative values leave it visible.
        if (mCurrentProducto.getmStock() == 0) {
            layoutAddCart.setVisibility(View.GONE);
        }
        categoria = getArguments().getString("Categoria");
        subcategoria = getArguments().getString("SubCategoria");
        viene = getArguments().getString("Vengo");
        // An empty subcategory shows only the category, hiding the arrow and the child label; a
        // null subcategory would throw here.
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

        /* Precio */
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        // An offer price of 0 means no offer: the regular price goes into the highlighted view,
        // and the second price view and the line are hidden. Otherwise both prices are shown.
        if (mCurrentProducto.getmPrecioOferta() == 0) {
            // The currency symbol from SHIP_COIN is prefixed. Example: price 1234.5 with symbol
            // "€" in an English locale shows "€1,234.50".
            mTextPrecioOferta.setText(mPreferences.getString("SHIP_COIN", "") + formatter.format(mCurrentProducto.getmPrecio()));
            mTextPrecio.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        } else {
            mTextPrecio.setText(mPreferences.getString("SHIP_COIN", "") + formatter.format(mCurrentProducto.getmPrecio()));
            mTextPrecioOferta.setText(mPreferences.getString("SHIP_COIN", "")
                    + formatter.format(mCurrentProducto.getmPrecioOferta()));
        }

        // The "added" label is only used without a store backend, where a second tap removes the
        // item; store backends always offer adding again.
        if ( (!Consts.MG_CONFIG && !Consts.PS_CONFIG && !Consts.WOO_CONFIG) && mCurrentProducto.alreadyExist()) {
            addCart.setText(mContext.getResources().getString(R.string.anadido));
        } else {
            addCart.setText(mContext.getResources().getString(R.string.anadir));
        }

        /* Imagenes */
        if (mCurrentProducto.getLink_img().equals("")) {
            // With no image link, the default drawable is shown and the spinner is hidden straight
            // away, since no loading callbacks will fire.
            mImagenSola.setImageResource(R.drawable.default_img);
            progressWheel.setVisibility(View.GONE);
        } else {
            String urlPic = "";
            // The same URL rule as in onClick: relative links only when no store flag is set.
            if(!Consts.PS_CONFIG && !Consts.MG_CONFIG && !Consts.WOO_CONFIG) {
                urlPic = "https://www.shop.example/" + mCurrentProducto.getLink_img();
            } else {
                urlPic = mCurrentProducto.getLink_img();
            }
            // The spinner is shown when loading starts and hidden on both failure and completion,
            // so it never stays visible after a finished load.
            imageLoader.displayImage(urlPic, mImagenSola, options, new SimpleImageLoadingListener() {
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
        }
        return v;
    }

    @Override
    public void onResume() {
        // The cast requires the host to be a ShopTabletActivity; the search bar is hidden each
        // time this screen resumes.
        super.onResume();
        ((ShopTabletActivity) this.getActivity()).hideSearchBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void showToast(int message){
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

// ----------------------------- AsyncTASK -------------------------------

    class GetActualStockProducto extends AsyncTask<String, String, String> {
        /**
         * Product whose stock is checked and which is saved, updated or deleted in onPostExecute.
         * The non-store branch of onPostExecute acts on mCurrentProducto instead.
         */
        private ProductoCompradoBase producto;
        private boolean showProgressDialog = false;

        public ProductoCompradoBase getProducto() {
            return producto;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setProducto(ProductoCompradoBase producto) {
            this.producto = producto;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // The dialog cannot be dismissed by the user, so it stays up until onPostExecute runs.
            pDialogProductos.setMessage(getString(R.string.checking_stock));
            pDialogProductos.setCancelable(false);

            pDialogProductos.show();

        }

        protected String doInBackground(String... params) {
            // The PrestaShop flag selects a form POST whose body is JSON; every other
            // configuration uses a GET that returns a plain stock number.
            if (Consts.PS_CONFIG) {
                String result = "";
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = null;
                if (Consts.PS_CONFIG) {
                    httpPost = new HttpPost("https://www.shop.example/api/shopps/product_stock");
                }
                httpPost.setHeader("X-API-KEY", x_api_key);

                // Add your data
                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                    if (Consts.PS_CONFIG) {
                        // For a chosen variant, the id is sent as the product id, a dash and the
                        // comma-joined option ids. Example: id 42 with "12,7" sends "42-12,7".
                        if (!selectedOptionsId.equals("")){
                            nameValuePairs.add(new BasicNameValuePair("id_p1", String.valueOf(getProducto().getmId() + "-" + selectedOptionsId)));
                        }
                        else {
                            nameValuePairs.add(new BasicNameValuePair("id_p1", String.valueOf(getProducto().getmId())));
                        }
                        // The advertiser id from the app configuration tells the server which shop
                        // the product belongs to.
                        nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils
                                .getConfiguration(mContext).idAdvertiser)));
                    } else {
                        nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(getProducto().getmId())));
                    }

                    // The pairs are sent as an application/x-www-form-urlencoded body in UTF-8.
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                    // Execute HTTP Post Request
                    HttpResponse response = httpClient.execute(httpPost);

                    result = EntityUtils.toString(response.getEntity());

                    // The body is read before the status is checked, so a non-200 reply still
                    // returns its body but is marked 3 and ignored later.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        opcionDevuelta = 1;
                    } else {
                        opcionDevuelta = 3;
                    }

                } catch (IOException e) {
                    // On a network error, code 3 makes onPostExecute show the no-network toast.
                    opcionDevuelta = 3;
                    return "";
                }
                return result;
            } else {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = null;
                // The product id is placed in the URL path, so no body is sent.
                httpGet = new HttpGet("https://www.shop.example/api/shop/productstockbyid/format/json/id/"
                        + getProducto().getmId());
                httpGet.setHeader("X-API-KEY", x_api_key);

                try {
                    HttpResponse response = httpClient.execute(httpGet);
                    StatusLine statusLine = response.getStatusLine();
                    // Only a 200 reply is returned, as the raw body text, which onPostExecute
                    // parses as an integer.
                    if (statusLine.getStatusCode() == 200) {
                        opcionDevuelta = 1;
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        response.getEntity().writeTo(out);
                        out.close();
                        return out.toString();
                    } else {
                        // The body is closed to release the connection, then an IOException is
                        // thrown so the catch block below returns the empty result.
                        opcionDevuelta = 2;
                        //Closes the connection.
                        response.getEntity().getContent().close();
                        throw new IOException(statusLine.getReasonPhrase());
                    }
                } catch (IOException e) {
                    // Code 2 ends onPostExecute without any toast.
                    opcionDevuelta = 2;
                    return "";
                }
            }
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed first so it closes on every path, including failures.
            pDialogProductos.dismiss();
            // Only code 3 tells the user anything; code 2 returns silently.
            if (opcionDevuelta != 1) {
                if (opcionDevuelta == 3) {
                    Toast.makeText(mContext, R.string.error_network_not_available, Toast.LENGTH_SHORT).show();
                }
                return;
            } else {
                if (Consts.PS_CONFIG) {
                    try {
                        // The reply is expected to be an object with a "soldout" array; a missing
                        // key or invalid JSON lands in the JSONException handler.
                        JSONObject datosStock = new JSONObject(result);

                        JSONArray agotado = datosStock.getJSONArray("soldout");

                        // An empty "soldout" array means the item is available.
                        if (agotado.length() == 0) {
                            // The price stored in the cart becomes the offer price when one
                            // exists, so the cart holds the amount actually charged.
                            if (producto.getmPrecioOferta() == 0) {
                                producto.setmPrecio(producto.getmPrecio());
                            } else {
                                producto.setmPrecio(producto.getmPrecioOferta());
                            }
                            producto.setContext(mContext);

                            if (Consts.PS_CONFIG || Consts.WOO_CONFIG) {
                                // Whether a row already exists is checked before the quantity is
                                // raised, so a match decides between updatePs and save.
                                boolean existPs = producto.alreadyExistPs(String.valueOf(producto.getmId()), producto.getmIdPrestashop());
                                // Finds this item in the cached cart list and sets its quantity to
                                // the cart quantity plus one. Example: 2 already in the cart gives
                                // 3. With no match, the quantity set by the caller (1) is kept.
                                for (int j=0;j<mListProductosComprados.size();j++){
                                    ProductoCompradoBase productoCompras = mListProductosComprados.get(j);
                                    // Rows without a secondary id are matched by main id and rows
                                    // with one by secondary id, so different variants of one
                                    // product stay separate lines.
                                    if (productoCompras.getmIdPrestashop().equals("")){
                                        if (productoCompras.getmId().equals(producto.getmId())) {
                                            producto.setQuantity(productoCompras.getQuantity()+1);
                                            break;
                                        }
                                    }
                                    else{
                                        if (productoCompras.getmIdPrestashop().equals(producto.getmIdPrestashop())) {
                                            producto.setQuantity(productoCompras.getQuantity()+1);
                                            break;
                                        }
                                    }
                                }
                                producto.setContext(mContext);
                                // The new total must not exceed the stock reported for the item.
                                // Example: 3 against stock 5 is added, but 6 against 5 shows the
                                // no-more-stock toast.
                                if (producto.getQuantity() <= producto.getmStock()) {
                                    if (existPs) {
                                        producto.updatePs(producto.getmId(), producto.getmIdPrestashop());
                                    }
                                    else{
                                        producto.save();
                                    }
                                    mMenuCountChart.startAnimation(animationIn);
                                    addCart.setText(mContext.getResources().getString(R.string.anadir));
                                    // Recounting also refreshes mListProductosComprados, so the
                                    // next add sees the new quantity.
                                    numProductosCarrito = ObtenerProductosCarrito();
                                    Toast.makeText(mContext, R.string.product_added_to_cart, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_stock),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else if (Consts.MG_CONFIG) {
                                boolean existsProducto = false;
                                for(int j=0;j<mListProductosComprados.size();j++){
                                    ProductoCompradoBase productoCompras = mListProductosComprados.get(j);
                                    if (productoCompras.getmId().equals(producto.getmId())) {
                                        producto.setQuantity(productoCompras.getQuantity()+1);
                                        existsProducto = true;
                                        break;
                                    }
                                }
                                if (!existsProducto) {
                                    producto.setQuantity(1);
                                }
                                if (producto.getQuantity() <= producto.getmStock()) {
                                    producto.setContext(mContext);
                                    if (existsProducto) {
                                        producto.update();
                                    }
                                    else{
                                        producto.save();
                                    }
                                    mMenuCountChart.startAnimation(animationIn);
                                    addCart.setText(mContext.getResources().getString(R.string.anadir));
                                    numProductosCarrito = ObtenerProductosCarrito();
                                    Toast.makeText(mContext, R.string.product_added_to_cart, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_stock),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // A non-empty "soldout" array means the item is unavailable.
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_stock),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A malformed reply is reported as the product being missing or out of
                        // stock.
                        e.printStackTrace();
                        Toast.makeText(mContext, R.string.el_producto_definido_no_existe_o_no_hay_stock,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The body is parsed as a plain integer; any other text throws
                    // NumberFormatException here.
                    int stock_total = Integer.valueOf(result);
                    mCurrentProducto.setContext(mContext);
                    // With at least one unit in stock, the tap toggles the item: it is saved with
                    // quantity 1 if absent and deleted if present; the label and badge animation
                    // follow.
                    if (1 <= stock_total){
                        if (mCurrentProducto.getmPrecioOferta() == 0) {
                            mCurrentProducto.setmPrecio(mCurrentProducto.getmPrecio());
                        } else {
                            mCurrentProducto.setmPrecioOferta(mCurrentProducto.getmPrecioOferta());
                        }
                        mCurrentProducto.setQuantity(1);
                        if (!mCurrentProducto.alreadyExist()) {
                            mCurrentProducto.save();
                            addCart.setText(mContext.getResources().getString(R.string.anadido));
                            mMenuCountChart.startAnimation(animationIn);
                        } else {
                            // A second add tap on an item already in the cart removes it.
                            mCurrentProducto.delete();
                            addCart.setText(mContext.getResources().getString(R.string.anadir));
                            mMenuCountChart.startAnimation(animationOut);
                        }
                        numProductosCarrito = ObtenerProductosCarrito();
                    } else {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_stock),
                                Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }
    }

    /**
     * Resolves the selected options into concrete variants by POSTing them to the server, then
     * asks the user to confirm each returned variant; a confirmation starts GetActualStockProducto
     * for that variant.
     */
    class GetProductsByAttributes extends AsyncTask<String, String, String> {
        private ProductoCompradoBase producto;
        private boolean showProgressDialog = false;

        public ProductoCompradoBase getProducto() {
            return producto;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setProducto(ProductoCompradoBase producto) {
            this.producto = producto;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Uses the shared progress dialog with its own message; it is dismissed in
            // onPostExecute.
            pDialogProductos.setMessage(getString(R.string.get_info_configurable_product));
            pDialogProductos.setCancelable(false);
            pDialogProductos.show();

        }

        protected String doInBackground(String... params) {
            String result = "";
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = null;

            // This request always goes to the shopps endpoint, whichever store flag is set.
            httpPost = new HttpPost("https://www.shop.example/api/shopps/productbyattributes/");

            httpPost.setHeader("X-API-KEY", x_api_key);

            // Add your data
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // Sends the shown product's id, not the task's producto field.
                nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(mCurrentProducto.getmId())));
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils
                        .getConfiguration(mContext).idAdvertiser)));
                // Sends attribute[i] as the id chosen for the i-th option. Example: Color 12 and
                // Size 7 send attribute[0]=12 and attribute[1]=7.
                for (int i = 0; i < mListOpcionesProducto.size(); i++) {
                    nameValuePairs.add(new BasicNameValuePair("attribute[" + String.valueOf(i) + "]", mListOptionsSelected.get(mListOpcionesProducto
                            .get(i).getLabel())));
                }

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                // Execute HTTP Post Request
                HttpResponse response = httpClient.execute(httpPost);

                result = EntityUtils.toString(response.getEntity());

                // As in the stock task, any non-200 status is code 3.
                if (response.getStatusLine().getStatusCode() == 200) {
                    opcionDevuelta = 1;
                } else {
                    opcionDevuelta = 3;
                }

            } catch (IOException e) {
                opcionDevuelta = 3;
                return "";
            }
            return result;

        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pDialogProductos.dismiss();
            // Any failure here, including a server error status, is reported as no network.
            if (opcionDevuelta != 1) {
                Toast.makeText(mContext, R.string.error_network_not_available, Toast.LENGTH_SHORT).show();
                return;
            } else {
                if (Consts.PS_CONFIG || Consts.MG_CONFIG || Consts.WOO_CONFIG) {
                    try {
                        // The reply is expected to be a JSON array of matching variants.
                        JSONArray jsonArray = new JSONArray(result);
                        // An empty array means no variant exists for this combination of options.
                        if (jsonArray.length() == 0){
                            Toast.makeText(mContext,
                                    R.string.no_hay_disponibilidad_del_producto_con_las_opciones_seleccionadas,
                                    Toast.LENGTH_SHORT).show();
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObjectRes = jsonArray.getJSONObject(i);
                            // Each entry becomes a cart-ready item with quantity 1 and the chosen
                            // options' text.
                            final ProductoCompradoBase real = new ProductoCompradoBase();
                            real.setmId(jsonObjectRes.getString("id"));
                            if(Consts.PS_CONFIG || Consts.WOO_CONFIG) {
                                // For PrestaShop and WooCommerce, the comma-joined option ids
                                // become the secondary id the cart merge matches on.
                                real.setmIdPrestashop(selectedOptionsId);
                            }
                            real.setmNombre(jsonObjectRes.getString("title"));
                            real.setmDescripcion(jsonObjectRes.getString("description"));
                            real.setmSku(jsonObjectRes.getString("sku"));
                            // Stock and prices arrive as strings; non-numeric values throw
                            // unchecked number format exceptions, which the JSONException handler
                            // does not catch.
                            real.setmStock(Integer.valueOf(jsonObjectRes.getString("stock")));
                            real.setmPrecio(Float.parseFloat(jsonObjectRes.getString("price")));
                            real.setmPrecioOferta(Float.parseFloat(jsonObjectRes.getString("salePrice")));
                            real.setThumbnail(jsonObjectRes.getString("thumbnail"));
                            real.setLink_img(jsonObjectRes.getString("image"));
                            real.setQuantity(1);
                            real.setOptions(selectedOptions);

                            AlertDialog.Builder alertaaaaaAun = null;
                            alertaaaaaAun = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                            alertaaaaaAun.setTitle(getString(R.string.add_to_cart));
                            String price;
                            // The confirmation shows the offer price when it is non-zero and the
                            // regular price otherwise, unformatted and followed by the currency.
                            // Example: 19.9 with "€" reads "19.9€".
                            if (real.getmPrecioOferta() == 0.0f) {
                                price = getString(R.string.wish_add_cart) + " " + real.getmPrecio()
                                        + mPreferences.getString("SHIP_COIN", "");
                            } else {
                                price = getString(R.string.wish_add_cart) + " " + real.getmPrecioOferta()
                                        + mPreferences.getString("SHIP_COIN", "");
                            }
                            alertaaaaaAun.setMessage(price);
                            // Proceeding starts the stock check for this variant, which performs
                            // the actual cart save or update.
                            alertaaaaaAun.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // When Utils reports no network, confirming does nothing.
                                    if (Utils.networkAvailable(mContext)) {
                                        try {
                                            GetActualStockProducto checkStock = new GetActualStockProducto();
                                            checkStock.setProducto(real);
                                            checkStock.execute();
                                        } catch (Exception e) {
                                            NoInternetFragment fragment = new NoInternetFragment();
                                            ((ShopTabletActivity) mContext).closeMenu();
                                            ((ShopTabletActivity) mContext).switchContent(fragment);
                                        }
                                    }
                                }
                            });
                            // Cancelling only closes the dialog; nothing is saved.
                            alertaaaaaAun.setNegativeButton(R.string.cancel_add, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertaaaaaAun.show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, R.string.el_producto_definido_no_existe_o_no_hay_stock,
                                Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
    }

}
