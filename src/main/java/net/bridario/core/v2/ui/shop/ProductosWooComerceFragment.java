/*
 * Shows the products of one shop category as cards in two columns, loaded from a remote endpoint
 * by an AsyncTask. It also lets the user open a product's detail screen, search products by name,
 * and jump to the cart. onCreateView reads the category arguments and the API key, then wires
 * views owned by the host activity (search bar, cart counter, title) as well as the fragment's own
 * layout, and starts GetProductosPorCategoria when the network is available. That task posts the
 * category id, parses the JSON array into ProductoComprado objects, deals them alternately into
 * left and right lists, sorts each list by id descending and inflates one card per product. The
 * combined list backs the search suggestions. Tapping a card opens DetailProductoActivity with
 * request code 1, and onActivityResult updates the tapped card and the cart counter according to
 * the result code.
 */
package net.bridario.core.v2.ui.shop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.bridario.core.v1.commons.util.Consts;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.shop.ProductoComprado;
import net.bridario.core.v2.shop.ProductoCompradoBase;
import net.bridario.core.v2.shop.magento.model.Opcion;
import net.bridario.core.v2.shop.magento.model.TipoOpcion;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.ProgressWheel;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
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
 * Implements View.OnClickListener so the activity-level search, cancel-search and cart views can
 * all send taps to the single onClick below, which tells them apart by comparing view references.
 */
public class ProductosWooComerceFragment extends Fragment implements View.OnClickListener {

    private SwipeRefreshLayout mPullRefreshScrollView;
    private TextView mCountProductos;
    /**
     * The two column containers. Their children alternate between plain spacer Views and card
     * LinearLayouts, and each card's tag holds a ProductoComprado copy. onActivityResult relies on
     * those tags to find a card by product id.
     */
    private LinearLayout layoutLeft, layoutRight;
    private LinearLayout layoutAddCart;
    private Context mContext;
    private View mCancelSearchView, mSearchContainerView;
    private ImageView imageView;
    private TextView mMenuSearch, mMenuChart, mMenuCountChart, mTitle;
    private Animation animationIn, animationOut;
    private AutoCompleteTextView mSearchTextBoxView;
    private MyProductoAdapter mAdapter;
    private ProductoCompradoBase mCurrentProducto;
    /**
     * Working buffers for one load. They are filled and sorted in onPostExecute and cleared at its
     * end, so outside a load they are empty and the cards' tags are the only per-column record.
     */
    private List<ProductoComprado> mListaProductosLeft = new ArrayList<ProductoComprado>();
    private List<ProductoComprado> mListaProductosRight = new ArrayList<ProductoComprado>();
    /**
     * Holds every product from the last successful parse, in server order. Its size gates opening
     * the search bar and feeds the product count text. It is also the backing list handed to the
     * search adapter.
     */
    private List<ProductoComprado> mListaProductosTotalesBuscar = new ArrayList<ProductoComprado>();
    private ViewGroup mLayoutRootNode;
    private TextView arrow, producto;
    private ProgressWheel progressWheelLoading;
    private ProgressWheel progressWheel;
    private TextView carrito;
    private LinearLayout layoutInfoProducto, layoutCountWishes;
    private TextView addCart;
    private TextView mNameParent, mNameChild;
    /**
     * The card whose image (or add-cart area) was tapped last. Result code 1 in onActivityResult
     * resets this card's labels. Only the card click handlers assign it.
     */
    private View layoutACambiar;
    private SharedPreferences mPreferences;
    /**
     * Status handed from a task's background step to its onPostExecute on the main thread. In
     * GetProductosPorCategoria it is 1 for HTTP 200, 2 for 404 and 3 for any other status or an
     * IOException. GetActualStockProducto writes 1 for 200 and 2 otherwise into this same field.
     */
    private int opcionDevuelta = 0;
    private String idCategoria = "";
    /**
     * Running counter used while parsing to alternate products between columns. It is reset to 0
     * before each load and again after a successful one.
     */
    int countTotalProductos = 0;
    private boolean verDetalle = false;
    private int cantidad = 1;
    private final int limiteProductos = 50;
    /**
     * offset grows by offset_count after each successful load, and offset_count is the number of
     * products that load parsed. For example, two loads of 12 products leave offset at 24.
     */
    private int offset = 0;
    private int offset_count = 0;
    private String categoria = "", subcategoria = "", titulo = "";
    private String language = "";
    /**
     * Singleton image loader shared by the whole process. setupImageWorker initializes it before
     * any card asks it to display a picture.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;
    /**
     * The product whose detail screen was opened last, set by card taps and by search selections.
     * Result code 3 in onActivityResult looks for the card whose tagged id equals this product's
     * id.
     */
    private ProductoComprado productoCompradoACambiar;
    /**
     * Guards the search icon so a second tap doesn't re-show and re-focus an already open bar. It
     * is reset by cancel, by opening the cart and by picking a suggestion.
     */
    private boolean isSearchBarOpen = false;
    /**
     * Read once in onCreateView from the "X-API-KEY" default preference, falling back to an empty
     * string. Both tasks send it as a request header.
     */
    private String x_api_key = "";

    /**
     * Only delegates to the superclass. All view setup happens in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Handles the return from DetailProductoActivity. Result 1 resets the last tapped card to its
     * "add" state and refreshes the cart count. Result 2 replaces this fragment with
     * CarritoFragment. Result 3 searches both columns for the card of productoCompradoACambiar and
     * resets it. Any other request or result code leaves the screen unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TextView add, crt;
        View childCarrito;
        // Request code 1 is the only one this class passes to startActivityForResult, from card
        // taps and search selections alike.
        if (requestCode == 1) {
            if (resultCode == 1) {
                // layoutACambiar must have been set by an earlier card tap; the lookups here go
                // through that card's own view tree.
                add = (TextView) layoutACambiar.findViewById(R.id.add);
                crt = (TextView) layoutACambiar.findViewById(R.id.carrito);
                crt.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
                crt.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
                crt.setTextColor(Color.parseColor("#2774E8"));
                add.setText(mContext.getResources().getString(R.string.anadir));

                // The cart count comes from the host activity, so the host must be a
                // PrincipalActivityShop or this cast throws ClassCastException.
                numProductosCarrito = ((PrincipalActivityShop) getActivity()).ObtenerProductosCarrito();
                mMenuCountChart.setText(String.valueOf(numProductosCarrito));

            } else if (resultCode == 2) {
                mMenuSearch.setVisibility(View.GONE);
                Bundle bundle = new Bundle();
                bundle.putString("titulo", "Carrito");
                Fragment fragment = new CarritoFragment();
                fragment.setArguments(bundle);
                ((PrincipalActivityShop) getActivity()).closeMenu();
                ((PrincipalActivityShop) getActivity()).switchContent(fragment);
            } else if (resultCode == 3) {
                // Set once the left column matches, so the right column scan below is skipped.
                boolean encontrado = false;
                // Spacer children are plain Views, so the LinearLayout cast throws
                // ClassCastException for them. The catch swallows that, as well as a card with no
                // tag, and the loop simply moves to the next child.
                for (int i = 0; i < layoutLeft.getChildCount(); i++) {
                    try {
                        childCarrito = layoutLeft.getChildAt(i);
                        LinearLayout ll = (LinearLayout) childCarrito;

                        ProductoComprado p = (ProductoComprado) ll.getTag();
                        if (productoCompradoACambiar.getmId() == p.getmId()) {
                            encontrado = true;

                            add = (TextView) ll.findViewById(R.id.add);
                            crt = (TextView) ll.findViewById(R.id.carrito);

                            crt.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
                           crt.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
                            crt.setTextColor(Color.parseColor("#2774E8"));

                            add.setText(mContext.getResources().getString(R.string.anadir));

                            // An out-of-stock product gets a separate fixed text color on its cart
                            // label, while the label text stays the same.
                            if (productoCompradoACambiar.getmStock() == 0) {
                                crt.setTextColor(Color.parseColor("#CCCCCC"));
                                add.setText(mContext.getResources().getString(R.string.anadir));
                            }

                            numProductosCarrito = ((PrincipalActivityShop) getActivity()).ObtenerProductosCarrito();
                            mMenuCountChart.setText(String.valueOf(numProductosCarrito));

                            // Stops at the first card whose product id matches.
                            break;
                        }
                    } catch (Exception e) {

                    }
                }
                // The right column is scanned in the same way, but only when the left column held
                // no match.
                if (!encontrado) {
                    LinearLayout ll;
                    for (int i = 0; i < layoutRight.getChildCount(); i++) {
                        try {
                            childCarrito = layoutRight.getChildAt(i);
                            ll = (LinearLayout) childCarrito;

                            ProductoComprado p = (ProductoComprado) ll.getTag();
                            if (productoCompradoACambiar.getmId() == p.getmId()) {
                                add = (TextView) ll.findViewById(R.id.add);
                                crt = (TextView) ll.findViewById(R.id.carrito);

                                crt.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
                                crt.setTextColor(Color.parseColor("#2774E8"));
                                crt.setTextColor(Color.parseColor("#2774E8"));
                                add.setText(mContext.getResources().getString(R.string.anadir));


                                // The counter is refreshed only when a card matched. Without a
                                // match the labels and count stay as they were.
                                numProductosCarrito = ((PrincipalActivityShop) getActivity()).ObtenerProductosCarrito();
                                mMenuCountChart.setText(String.valueOf(numProductosCarrito));
                                break;
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }
    }

    /**
     * Handles taps on the activity-level menu views. Search opens the bar only once products
     * exist. Cancel empties the text, closes the bar and hides the soft keyboard. Cart swaps the
     * host's content for CarritoFragment and resets the search state.
     */
    @Override
    public void onClick(View view) {

        if (view == mMenuSearch) {
            try {
                // Si no hay productos no hacemos nada y no
                // abrimos la opción de buscar
                if (mListaProductosTotalesBuscar.size() == 0) {
                    // Shown when the last load produced no products or none has finished yet,
                    // since the list starts empty.
                    Toast.makeText(getActivity(),R.string.no_hay_productos_que_buscar, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Opening is one-way here. Closing happens only through cancel, the cart or a
                // suggestion pick.
                if (isSearchBarOpen == false) {
                    isSearchBarOpen = true;
                    mSearchContainerView.setVisibility(View.VISIBLE);
                    // Focus is moved to the text box so typing goes straight into the search
                    // field.
                    mSearchTextBoxView.requestFocus();
                }
            } catch (Exception e) {}
        }else if (view == mCancelSearchView) {
            mSearchTextBoxView.setText("");
            isSearchBarOpen = false;
            mSearchContainerView.setVisibility(View.GONE);
            // The keyboard is dismissed using the search box's window token, which works because
            // that box lives in the activity's window.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchTextBoxView.getWindowToken(), 0);
        }else if (view == mMenuChart) {
            // Any exception during navigation is swallowed, so a failed switch leaves the current
            // screen as it is.
            try {
                Bundle bundle = new Bundle();
                bundle.putString("titulo", "Carrito");
                Fragment fragment = new CarritoFragment();
                fragment.setArguments(bundle);
                ((PrincipalActivityShop) getActivity()).closeMenu();
                ((PrincipalActivityShop) getActivity()).switchContent(fragment);

                // Runs after switchContent so the search UI, which belongs to the activity,
                // doesn't stay visible over the cart screen.
                mMenuSearch.setVisibility(View.GONE);
                mSearchContainerView.setVisibility(View.GONE);
                mSearchTextBoxView.setText("");
                isSearchBarOpen = false;
            } catch (Exception e) {}
        }
    }

    /**
     * Builds the screen: it reads the arguments and preferences, attaches listeners to views in
     * both the fragment layout and the host activity, sets the breadcrumb and title, then starts
     * the first load or switches to NoInternetFragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters declared on the layout's root are not
        // resolved against the container.
        View result = inflater.inflate(R.layout.productos_fragment, null);

        mLayoutRootNode = (ViewGroup) result.findViewById(R.id.shop_home_menu_rootNode);
        // The activity serves as context for fonts, colors, toasts and the image loader. onResume
        // refreshes this value.
        mContext = getActivity();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        x_api_key = mPreferences.getString("X-API-KEY", "");

        // Must follow the mContext assignment because the loader configuration is created from
        // that context.
        setupImageWorker();

        layoutLeft = (LinearLayout) result.findViewById(R.id.layoutLeft);
        layoutRight = (LinearLayout) result.findViewById(R.id.layoutRight);
        // Starts each view creation with empty lists and columns, so a recreated view never shows
        // cards from a previous instance.
        mListaProductosLeft.clear();
        mListaProductosRight.clear();
        mListaProductosTotalesBuscar.clear();
        layoutLeft.removeAllViews();
        layoutRight.removeAllViews();

        // The menu-bar views belong to the activity layout, not to this fragment, so they are
        // looked up through getActivity(). Each creation re-attaches this fragment's listeners to
        // them.
        mMenuCountChart = (TextView) getActivity().findViewById(R.id.shop_home_bar_chart_count);

        layoutInfoProducto = (LinearLayout) result.findViewById(R.id.layoutInfoProductos);

        mNameParent = (TextView) result.findViewById(R.id.nameParent);
        mNameChild = (TextView) result.findViewById(R.id.nameChild);

        // The arguments must exist and carry "Categoria" and "SubCategoria". The subcategory is
        // compared with equals below, so an absent value throws NullPointerException there.
        categoria = getArguments().getString("Categoria");
        subcategoria = getArguments().getString("SubCategoria");
        language = Locale.getDefault().getLanguage();
        idCategoria = getArguments().getString("idCategoria");

        mTitle = (TextView) getActivity().findViewById(R.id.titleScreen);

        mSearchTextBoxView = (AutoCompleteTextView) getActivity().findViewById(R.id.txtSearch);
        // Picking a suggestion opens that product's detail screen through
        // productSearchClickListener.
        mSearchTextBoxView.setOnItemClickListener(productSearchClickListener);

        mCancelSearchView = getActivity().findViewById(R.id.btnCancelSearch);
        mCancelSearchView.setOnClickListener(this);

        mSearchContainerView = getActivity().findViewById(R.id.searchContainer);
        // The search bar takes the configured main color. Color.parseColor throws
        // IllegalArgumentException on a malformed hex string.
        mSearchContainerView.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
        mSearchContainerView.setVisibility(View.GONE);


        mPullRefreshScrollView = (SwipeRefreshLayout) result.findViewById(R.id.pull_refresh_scrollview);
        // Pull-to-refresh reloads the category when a network is available. Otherwise it stops the
        // spinner and hands the content area to NoInternetFragment.
        mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Utils.networkAvailable(getActivity())) {
                    if (Utils.networkAvailable(getActivity())) {
                        try {

                            // No spinner reset is needed here because the task's onPostExecute
                            // calls setRefreshing(false) when it finishes.
                            new GetProductosPorCategoria().execute();
                        } catch (Exception e) {
                        }
                    } else {
                        mSearchContainerView.setVisibility(View.GONE);
                        Fragment fragment2 = new NoInternetFragment();
                        ((PrincipalActivityShop) getActivity()).closeMenu();
                        ((PrincipalActivityShop) getActivity()).switchContent(fragment2);
                    }
                } else {
                    // No task runs on this path, so the spinner has to be stopped here.
                    mPullRefreshScrollView.setRefreshing(false);
                    mSearchContainerView.setVisibility(View.GONE);
                    Fragment fragment2 = new NoInternetFragment();
                    ((PrincipalActivityShop) getActivity()).closeMenu();
                    ((PrincipalActivityShop) getActivity()).switchContent(fragment2);
                }
            }
        });

        // The two animations are played on the cart counter by GetActualStockProducto: in after
        // adding a product, out after removing one.
        animationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.top_to_mid);
        animationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.mid_to_top);

        mCountProductos = (TextView) result.findViewById(R.id.countProductos);
        mCountProductos.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        // Applies the medium Roboto face to every text view under the fragment's root node.
        FontUtils.applyTypeface(getActivity(), mLayoutRootNode, FontUtils.FontFace.ROBOTO_MEDIUM, true, false);

        //Menu bar
        mMenuSearch = (TextView) getActivity().findViewById(R.id.shop_home_bar_search);
        mMenuSearch.setTypeface(AppConfigUtils.getToolsFont(mContext));
        mMenuSearch.setOnClickListener(this);

        mMenuChart = (TextView) getActivity().findViewById(R.id.shop_home_bar_chart);
        mMenuChart.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        mMenuChart.setOnClickListener(this);
        // The cart icon and the drawer indicator stay unclickable until the first load's
        // onPostExecute turns them back on, whatever the outcome of that load.
        mMenuChart.setClickable(false);

        imageView = (ImageView) getActivity().findViewById(R.id.drawer_indicator);
        imageView.setClickable(false);
        producto = (TextView) result.findViewById(R.id.producto);
        producto.setTypeface(AppConfigUtils.getCategoriesFont(mContext));

        arrow = (TextView) result.findViewById(R.id.arrow);
        arrow.setTypeface(AppConfigUtils.getToolsFont(mContext));


        progressWheelLoading = (ProgressWheel) result.findViewById(R.id.progressWheelLoading);
        progressWheelLoading.setBarColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        // With an empty subcategory the breadcrumb shows only the category, hiding the arrow and
        // child label. Otherwise it shows category, arrow, subcategory. For example, category
        // "Shoes" with subcategory "" gives the title "Shoes", while "Shoes" with "Boots" gives
        // "Boots".
        if (subcategoria.equals("")) {
            titulo = categoria;
            mNameParent.setText(categoria);
            arrow.setVisibility(View.GONE);
            mNameChild.setVisibility(View.GONE);
        } else {
            titulo = subcategoria;
            mNameParent.setText(categoria);
            mNameChild.setText(subcategoria);
        }

        mTitle.setText(titulo);

        // Initial load. Without a network the fragment is replaced at once, and the view returned
        // below is still attached first.
        if (Utils.networkAvailable(getActivity())) {
            new GetProductosPorCategoria().execute();
        } else {
            mSearchContainerView.setVisibility(View.GONE);
            Fragment fragment2 = new NoInternetFragment();
            ((PrincipalActivityShop) getActivity()).closeMenu();
            ((PrincipalActivityShop) getActivity()).switchContent(fragment2);
        }
        return result;
    }

    /**
     * Initializes the shared loader with its default configuration and builds the display options
     * every card uses. Empty URIs and failed loads show default_img. Bitmaps are cached in memory
     * and on disk and decoded as RGB_565, which takes 2 bytes per pixel instead of 4 for
     * ARGB_8888.
     */
    private void setupImageWorker() {
        this.imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
        this.options = new DisplayImageOptions.Builder()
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
     * Mirror of the host activity's cart count. onResume, onActivityResult and
     * GetActualStockProducto refresh it before writing it into the counter view.
     */
    private int numProductosCarrito = 0;

    /**
     * Refreshes the cart counter whenever the fragment returns to the foreground, for example
     * after the cart screen changed its contents.
     */
    @Override
    public void onResume() {
        super.onResume();

        numProductosCarrito = ((PrincipalActivityShop) getActivity()).ObtenerProductosCarrito();
        mMenuCountChart.setText(String.valueOf(numProductosCarrito));

        mContext = getActivity();
    }

    /**
     * Loads the category's products. doInBackground posts the category id and returns the raw body
     * while recording the status in opcionDevuelta. onPostExecute rebuilds both columns, the
     * search adapter and the count text on the main thread.
     */
    class GetProductosPorCategoria extends AsyncTask<String, String, String> {
        private boolean showProgressDialog = false;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Resetting the counter here makes the first parsed product always land in the left
            // column.
            countTotalProductos = 0;
            progressWheelLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arg0) {
            // A new client is created for every request. Nothing here shuts down its connection
            // manager.
            HttpClient httpClient = new DefaultHttpClient();

            HttpPost httpPost;
            // Unlike the stock task, this endpoint does not depend on the Consts platform flags.
            httpPost = new HttpPost("https://www.storeapi.example/api/shopwc/" + "category_products/");

            httpPost.setHeader("X-API-KEY", x_api_key);

            String json = "";
            try {
                // The capacity hint is 2, but the form body carries a single pair: "id" set to
                // idCategoria.
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
                nameValuePair.add(new BasicNameValuePair("id", idCategoria));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));


                HttpResponse response = httpClient.execute(httpPost);
                // The body is read before the status is checked, so error responses return their
                // body too. If an IOException occurs, json stays empty.
                json = EntityUtils.toString(response.getEntity());
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                // Maps the status to the codes onPostExecute switches on: 200 becomes 1, 404
                // becomes 2, anything else becomes 3.
                if (statusCode == 200) {
                    opcionDevuelta = 1;
                } else if (statusCode == 404) {
                    opcionDevuelta = 2;
                } else {
                    opcionDevuelta = 3;
                }
            } catch (IOException e) {
                opcionDevuelta = 3;
            }
            return json;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // If the fragment is no longer attached there is no activity to inflate or toast with,
            // so the whole result is dropped.
            if (getActivity() == null) {
                return;
            }

            // Only 1 and 3 have branches. A 404 (2) skips straight to the shared tail, so the
            // count text shows the size of the previously loaded list.
            switch (opcionDevuelta) {
                case 1:

                    try {
                        // The body must be a JSON array. The lists and columns are cleared only
                        // after it parses, so a malformed body leaves the previous cards on
                        // screen.
                        JSONArray productos = new JSONArray(result);
                        mListaProductosTotalesBuscar.clear();
                        mListaProductosLeft.clear();
                        mListaProductosRight.clear();
                        layoutRight.removeAllViews();
                        layoutLeft.removeAllViews();
                        for (int i = 0; i < productos.length(); i++) {
                            JSONObject obj = productos.getJSONObject(i);
                            final ProductoComprado oProducto = new ProductoComprado();
                            oProducto.setmId(obj.getString("id"));
                            oProducto.setmNombre(obj.getString("title"));
                            oProducto.setmDescripcion(obj.getString("description"));
                            // Stock and prices arrive as strings. Integer.valueOf and
                            // Float.parseFloat throw NumberFormatException on non-numeric text,
                            // and the JSONException catch below does not handle that exception.
                            oProducto.setmStock(Integer.valueOf(obj.getString("stock")));
                            oProducto.setmSku(obj.getString("sku"));
                            oProducto.setmPrecio(Float.parseFloat(obj.getString("price")));
                            oProducto.setmPrecioOferta(Float.parseFloat(obj.getString("salePrice")));
                            oProducto.setThumbnail(obj.getString("thumbnail"));
                            oProducto.setLink_img(obj.getString("image"));


                            // "options" is optional. It is an object mapping each option label to
                            // an array of {id, value} entries. For example,
                            // {"Size":[{"id":"7","value":"M"}]} yields one Opcion labelled Size
                            // with one TipoOpcion whose id is 7 and title is M.
                            JSONObject jsonObjectOpciones = obj.optJSONObject("options");
                            if (jsonObjectOpciones != null) {
                                ArrayList<Opcion> listaOpciones = new ArrayList<>();
                                for (Iterator<String> iteratorOpcion = jsonObjectOpciones.keys(); iteratorOpcion.hasNext(); ) {
                                    Opcion opcion = new Opcion();
                                    String keyOpcion = iteratorOpcion.next();

                                    // A label whose value isn't an array, or whose entry lacks a
                                    // field, is logged and skipped, while the product's other
                                    // labels are still kept.
                                    try {
                                        JSONArray array = jsonObjectOpciones.getJSONArray(keyOpcion);
                                        opcion.setLabel(keyOpcion);
                                        ArrayList<TipoOpcion> listaTipoOpciones = new ArrayList<>();
                                        for (int i1 = 0; i1 < array.length(); ++i1) {
                                            TipoOpcion tipoOpcion = new TipoOpcion();

                                            JSONObject o = array.getJSONObject(i1);
                                            tipoOpcion.setOption_id(o.getString("id"));
                                            tipoOpcion.setTitle(o.getString("value"));

                                            listaTipoOpciones.add(tipoOpcion);
                                        }

                                        opcion.setListTipoOpciones(listaTipoOpciones);
                                        listaOpciones.add(opcion);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                oProducto.setmListOpciones(listaOpciones);
                            }

                            // Reparte los productos alternando entre la columna izquierda y la derecha
                            countTotalProductos++;

                            // Because the counter is incremented first, the 1st, 3rd and 5th
                            // products go left and the 2nd and 4th go right. Five products end up
                            // as three on the left and two on the right.
                            if (countTotalProductos % 2 == 0) {
                                mListaProductosRight.add(oProducto);
                            } else {
                                mListaProductosLeft.add(oProducto);
                            }

                            // The search list keeps the server order. Only the column buffers are
                            // sorted below.
                            mListaProductosTotalesBuscar.add(oProducto);
                        }

                        // Orden descendente por id
                        Collections.sort(mListaProductosLeft, new Comparator() {
                            // Each comparison parses both ids as integers, so a non-numeric id
                            // throws NumberFormatException. Comparing id2 with id1 gives
                            // descending order: ids 3, 9, 5 become 9, 5, 3.
                            public int compare(Object o1, Object o2) {
                                int id1 = Integer.valueOf(((ProductoComprado) o1).getmId());
                                int id2 = Integer.valueOf(((ProductoComprado) o2).getmId());

                                return Integer.valueOf(id2).compareTo(id1);
                            }
                        });

                        Collections.sort(mListaProductosRight, new Comparator() {
                            public int compare(Object o1, Object o2) {
                                int id1 = Integer.valueOf(((ProductoComprado) o1).getmId());
                                int id2 = Integer.valueOf(((ProductoComprado) o2).getmId());

                                return Integer.valueOf(id2).compareTo(id1);
                            }
                        });

                        // Builds one card per left-column product, from the product's data,
                        // prices, image, tag and click handler.
                        for (int j=0;j < mListaProductosLeft.size(); j++) {
                            final LinearLayout childProducto = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_row_producto, null);
                            final float precio2 = mListaProductosLeft.get(j).getmPrecio();
                            final float precio3 = mListaProductosLeft.get(j).getmPrecioOferta();

                            // A fresh ProductoComprado filled from the list item becomes the
                            // card's tag and is the object sent to the detail screen, so
                            // onActivityResult matches cards against these copies.
                            final ProductoComprado productoComprado = new ProductoComprado();

                            productoComprado.setmId(mListaProductosLeft.get(j).getmId());
                            productoComprado.setmNombre(mListaProductosLeft.get(j).getmNombre());
                            productoComprado.setmSku(mListaProductosLeft.get(j).getmSku());
                            productoComprado.setmDescripcion(mListaProductosLeft.get(j).getmDescripcion());
                            productoComprado.setmPrecio(precio2);
                            productoComprado.setmPrecioOferta(precio3);
                            productoComprado.setmStock(mListaProductosLeft.get(j).getmStock());
                            productoComprado.setLink_img(mListaProductosLeft.get(j).getLink_img());
                            productoComprado.setThumbnail(mListaProductosLeft.get(j).getThumbnail());
                            productoComprado.setmListOpciones(mListaProductosLeft.get(j).getmListOpciones());
                            productoComprado.setContext(mContext);


                            childProducto.setTag(productoComprado);
                            mListaProductosLeft.get(j).setContext(getActivity());

                            View line = childProducto.findViewById(R.id.line);
                            final TextView textPrecio = (TextView) childProducto.findViewById(R.id.textPrecio);
                            final TextView precio = (TextView) childProducto.findViewById(R.id.title);
                            precio.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
                            final TextView title = (TextView) childProducto.findViewById(R.id.titleProduct);
                            final ImageView portada = (ImageView) childProducto.findViewById(R.id.imgCoverProducto);
                            // The image's tag holds the list item itself, not the copy stored on
                            // the card.
                            portada.setTag(mListaProductosLeft.get(j));
                            // Records the card and its product for onActivityResult, then opens
                            // the detail screen with request code 1. Left-column cards send
                            // "Vengo" as "Producto", while right-column cards and search picks
                            // send "Busqueda".
                            portada.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    layoutACambiar = childProducto;
                                    productoCompradoACambiar = productoComprado;

                                    Intent intent = new Intent();
                                    intent.putExtra("Producto", productoCompradoACambiar);
                                    intent.putExtra("Categoria", categoria);
                                    intent.putExtra("SubCategoria", subcategoria);
                                    intent.putExtra("Vengo", "Producto");

                                    // With WOO_CONFIG the product's option list also travels as a
                                    // Gson JSON string under "listOptions".
                                    if (Consts.WOO_CONFIG) {
                                        Gson gson = new Gson();
                                        intent.putExtra("listOptions", gson.toJson(productoCompradoACambiar.getmListOpciones()));
                                    }

                                    intent.setClass(getActivity(), DetailProductoActivity.class);
                                    startActivityForResult(intent, 1);
                                }
                            });

                            final ProgressWheel progressWheel = (ProgressWheel) childProducto.findViewById(R.id.progressWheel);
                            progressWheel.setBarColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

                            // The add-cart area forwards its tap to the image, so it also opens
                            // the detail screen instead of changing the cart directly.
                            final LinearLayout addCart = (LinearLayout) childProducto.findViewById(R.id.layoutAddCart);

                            addCart.setTag(mListaProductosLeft.get(j));

                            final TextView add = (TextView) childProducto.findViewById(R.id.add);
                            final TextView crt = (TextView) childProducto.findViewById(R.id.carrito);
                            crt.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
                            crt.setTextColor(Color.parseColor("#2774E8"));
                            addCart.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View paramView) {
                                    portada.performClick();
                                }
                            });

                            // Formats with the default locale and exactly two decimals, so 12.5
                            // becomes "12.50" in English and "12,50" in Spanish, with grouping
                            // such as "1,234.50".
                            NumberFormat nf = NumberFormat.getNumberInstance();
                            nf.setMinimumFractionDigits(2);
                            nf.setMaximumFractionDigits(2);

                            String rutaImagen = mListaProductosLeft.get(j).getLink_img();

                            // An empty image link shows default_img without calling the loader at
                            // all.
                            if (rutaImagen.equals("")) {
                               portada.setImageResource(R.drawable.default_img);
                            } else {
                                // When none of the three platform flags is set, the link is
                                // treated as a relative path and appended to a fixed media base
                                // URL. Otherwise it is used as a full URL.
                                if (!Consts.PS_CONFIG && !Consts.MG_CONFIG && !Consts.WOO_CONFIG) {
                                    rutaImagen = "https://www.appmedia.example/img/advrec/id/notifications" + mListaProductosLeft.get(j).getLink_img();
                                } else {
                                    rutaImagen = mListaProductosLeft.get(j).getLink_img();
                                }

                                // The card's progress wheel is shown when loading starts and
                                // hidden when the image fails or completes.
                                imageLoader.displayImage(rutaImagen, portada, options, new SimpleImageLoadingListener() {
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


                            // A sale price of 0 means there is no offer: only the regular price is
                            // shown, and the secondary price label and line are hidden. Otherwise
                            // the secondary label shows the regular price and the main label the
                            // sale price. For example, price 20, sale 15 and coin "€" give
                            // "€20.00" and "€15.00". The coin prefix comes from the "SHIP_COIN"
                            // preference, or "" if it is absent.
                            if (precio3 == 0) {
                                precio.setText(mPreferences.getString("SHIP_COIN", "")+nf.format(precio2));
                                textPrecio.setVisibility(View.GONE);
                                line.setVisibility(View.GONE);
                            } else {
                                textPrecio.setText(mPreferences.getString("SHIP_COIN", "")+nf.format(precio2));
                                precio.setText(mPreferences.getString("SHIP_COIN", "")+nf.format(precio3));
                            }

                            title.setText(mListaProductosLeft.get(j).getmNombre());

                            crt.setTextColor(Color.parseColor("#2774E8"));
                            add.setText(mContext.getResources().getString(
                                    R.string.anadir));

                            // Inserting at index 0 reverses the sorted order. With ids sorted as
                            // 9, 5, 3, the column ends up as spacer, 3, spacer, 5, spacer, 9, so
                            // the smallest id is at the top.
                            layoutLeft.addView(childProducto,0);

                            // A 20-pixel transparent spacer goes in front of each card, so a
                            // column with n products has 2n children.
                            View sep = new View(getActivity());

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,20);

                            sep.setLayoutParams(params);
                            sep.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));

                            layoutLeft.addView(sep,0);
                        }

                        // Mirrors the left-column loop for the right column. It differs in the
                        // "Vengo" value, in using getActivity() as the copy's context, and in
                        // building the image path before the number format.
                        for (int j=0;j < mListaProductosRight.size(); j++) {
                            final LinearLayout childProducto = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_row_producto, null);
                            final float precio2 = mListaProductosRight.get(j).getmPrecio();
                            final float precio3 = mListaProductosRight.get(j).getmPrecioOferta();

                            final ProductoComprado productoComprado = new ProductoComprado();

                            productoComprado.setmId(mListaProductosRight.get(j).getmId());
                            productoComprado.setmNombre(mListaProductosRight.get(j).getmNombre());
                            productoComprado.setmSku(mListaProductosRight.get(j).getmSku());
                            productoComprado.setmDescripcion(mListaProductosRight.get(j).getmDescripcion());
                            productoComprado.setmPrecio(precio2);
                            productoComprado.setmPrecioOferta(precio3);
                            productoComprado.setmPrecioOferta(mListaProductosRight.get(j).getmPrecioOferta());
                            productoComprado.setmStock(mListaProductosRight.get(j).getmStock());
                            productoComprado.setLink_img(mListaProductosRight.get(j).getLink_img());
                            productoComprado.setThumbnail(mListaProductosRight.get(j).getThumbnail());
                            productoComprado.setmListOpciones(mListaProductosRight.get(j).getmListOpciones());
                            productoComprado.setContext(getActivity());

                            // As in the left column, the card tag is the copy that
                            // onActivityResult later reads back.
                            childProducto.setTag(productoComprado);
                            mListaProductosRight.get(j).setContext(getActivity());

                            View line = childProducto.findViewById(R.id.line);
                            final TextView textPrecio = (TextView) childProducto.findViewById(R.id.textPrecio);
                            final TextView precio = (TextView) childProducto.findViewById(R.id.title);
                            precio.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
                            final TextView title = (TextView) childProducto.findViewById(R.id.titleProduct);
                            final ImageView portada = (ImageView) childProducto.findViewById(R.id.imgCoverProducto);
                            portada.setTag(mListaProductosRight.get(j));
                            portada.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    layoutACambiar = childProducto;
                                    productoCompradoACambiar = productoComprado;

                                    Intent intent = new Intent();
                                    intent.putExtra("Producto", productoCompradoACambiar);
                                    intent.putExtra("Categoria", categoria);
                                    intent.putExtra("SubCategoria", subcategoria);
                                    intent.putExtra("Vengo", "Busqueda");

                                    if (Consts.WOO_CONFIG) {
                                        Gson gson = new Gson();
                                        intent.putExtra("listOptions", gson.toJson(productoCompradoACambiar.getmListOpciones()));
                                    }

                                    intent.setClass(getActivity(), DetailProductoActivity.class);
                                    startActivityForResult(intent, 1);
                                }
                            });

                            final ProgressWheel progressWheel = (ProgressWheel) childProducto.findViewById(R.id.progressWheel);
                            progressWheel.setBarColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

                            final LinearLayout addCart = (LinearLayout) childProducto.findViewById(R.id.layoutAddCart);

                            addCart.setTag(mListaProductosRight.get(j));

                            final TextView add = (TextView) childProducto.findViewById(R.id.add);
                            final TextView crt = (TextView) childProducto.findViewById(R.id.carrito);
                            crt.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
                            crt.setTextColor(Color.parseColor("#2774E8"));
                            addCart.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View paramView) {
                                    portada.performClick();
                                }
                            });

                            String rutaImagen2 = "";
                            // Same rule as the left column: an empty link means the default
                            // drawable, and the platform flags decide whether the link gets the
                            // base URL prefix.
                            if (mListaProductosRight.get(j).getLink_img().equals("")) {
                                portada.setImageResource(R.drawable.default_img);
                            } else {
                                if (!Consts.PS_CONFIG && !Consts.MG_CONFIG && !Consts.WOO_CONFIG) {
                                    rutaImagen2 = "https://www.appmedia.example/img/advrec/id/notifications" + mListaProductosRight.get(j).getLink_img();
                                } else {
                                    rutaImagen2 = mListaProductosRight.get(j).getLink_img();
                                }

                                imageLoader.displayImage(rutaImagen2, portada, options, new SimpleImageLoadingListener() {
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


                            NumberFormat nf = NumberFormat.getNumberInstance();
                            nf.setMinimumFractionDigits(2);
                            nf.setMaximumFractionDigits(2);


                            // Same price rule as the left column: a sale price of 0 hides the
                            // secondary label and line.
                            if (precio3 == 0) {
                                precio.setText(mPreferences.getString("SHIP_COIN", "")+nf.format(precio2));
                                textPrecio.setVisibility(View.GONE);
                                line.setVisibility(View.GONE);
                            } else {
                                textPrecio.setText(mPreferences.getString("SHIP_COIN", "")+nf.format(precio2));
                                precio.setText(mPreferences.getString("SHIP_COIN", "")+nf.format(precio3));
                            }

                            title.setText(mListaProductosRight.get(j).getmNombre());

                            crt.setTextColor(Color.parseColor("#2774E8"));
                            add.setText(mContext.getResources().getString(
                                    R.string.anadir));

                            // Again inserted at index 0, so the descending sort shows ascending
                            // ids from top to bottom.
                            layoutRight.addView(childProducto, 0);

                            View sep = new View(getActivity());
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,20);
                            sep.setLayoutParams(params);
                            sep.setBackgroundColor(
                                    getActivity().getResources().getColor(android.R.color.transparent));

                            layoutRight.addView(sep,0);
                        }

                        // Remembers how many products this load parsed for the offset step below,
                        // and resets the counter for the next load.
                        offset_count = countTotalProductos;
                        countTotalProductos = 0;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A new adapter is made on every successful load, wrapping the same total
                    // list, and it replaces the search box's suggestion source.
                    mAdapter = new MyProductoAdapter(mContext, R.layout.simple_list_item, mListaProductosTotalesBuscar);
                    mSearchTextBoxView.setAdapter(mAdapter);

                    // offset keeps adding up across loads even though the columns are rebuilt from
                    // scratch. Two refreshes of 10 products leave it at 20.
                    offset += offset_count;

                    break;
                case 3:
                    // Shown for non-200, non-404 statuses and for network failures.
                    Toast.makeText(mContext, R.string.ha_sido_imposible_obtener_los_productos, Toast.LENGTH_SHORT).show();
                    break;
            }

            // The column buffers are emptied after every load, so only the total list and the card
            // tags keep product data.
            mListaProductosLeft.clear();
            mListaProductosRight.clear();
            // The count is the total list's size, a space, then the lowercase "productos" string
            // resource. After a 404 or a failure it still shows the size from the previous load.
            mCountProductos.setText(mListaProductosTotalesBuscar.size() + " " + mContext.getResources().getString(R.string.productos).toLowerCase());
            mPullRefreshScrollView.setRefreshing(false);
            progressWheelLoading.setVisibility(View.GONE);

            // The menu elements disabled in onCreateView are re-enabled whatever the outcome, so
            // they stay usable after a failed load too.
            mMenuChart.setVisibility(View.VISIBLE);
            mMenuChart.setClickable(true);
            mMenuCountChart.setVisibility(View.VISIBLE);
           mMenuSearch.setVisibility(View.VISIBLE);

            imageView.setClickable(true);

        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

    }

    /**
     * Checks a product's live stock and toggles it in the cart. setProducto and setChildCarrito
     * must be called before execute, because both steps dereference them. With stock of at least
     * 1, the product is saved and its card marked as added if it isn't already in the cart, or
     * deleted and reset if it is. The cart counter is updated afterwards.
     */
    class GetActualStockProducto extends AsyncTask<String, String, String> {
        private boolean showProgressDialog = false;
        private View childCarrito;

        private ProductoComprado producto;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();

            HttpPost httpPost;
            // The endpoint is chosen by the first platform flag set, checked in the order PS, MG,
            // WOO, with a generic path as fallback.
            if (Consts.PS_CONFIG) {
                httpPost = new HttpPost("https://www.storeapi.example/api/shopps/product_stock");
            } else if (Consts.MG_CONFIG) {
                httpPost = new HttpPost("https://www.storeapi.example/api/shopmag/product_stock");
            } else if (Consts.WOO_CONFIG) {
                httpPost = new HttpPost("https://www.storeapi.example/api/shopwc/product_stock");
            } else {
                httpPost = new HttpPost("https://www.storeapi.example/api/shop/productstockbyid/format/json/id/");
            }

            httpPost.setHeader("X-API-KEY", x_api_key);
            String json = "";
            try {
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
                // The form body is "id" set to the product's id converted to text.
                nameValuePair.add(new BasicNameValuePair("id", String.valueOf(getProducto().getmId())));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));

                HttpResponse response = httpClient.execute(httpPost);
                json = EntityUtils.toString(response.getEntity());
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                // Any non-200 status becomes 2, which onPostExecute ignores.
                if (statusCode == 200) {
                    opcionDevuelta = 1;
                } else {
                    opcionDevuelta = 2;
                }
            } catch (IOException e) {
            }
            return json;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            switch (opcionDevuelta) {
                case 1:
                    // The response body must be a plain integer such as "3"; Integer.valueOf
                    // throws NumberFormatException on anything else.
                    int intStock = Integer.valueOf(result);
                    TextView add = (TextView) childCarrito.findViewById(R.id.add);
                    TextView crt = (TextView) childCarrito.findViewById(R.id.carrito);

                    // The context is set on the product before the alreadyExist, save and delete
                    // calls below.
                    getProducto().setContext(mContext);

                    // A stock of 0 or less only shows the "no more stock" toast, and the cart is
                    // left untouched.
                    if (1 > intStock) {
                        Toast.makeText(mContext, mContext.getResources().getString(
                                R.string.no_more_stock), Toast.LENGTH_SHORT).show();
                    } else {
                        // The stored price becomes the effective one: price 20 with sale 15 is
                        // saved as 15, while a sale price of 0 leaves the price at 20.
                        if (getProducto().getmPrecioOferta() == 0) {
                            getProducto().setmPrecio(getProducto().getmPrecio());
                        } else {
                            getProducto().setmPrecio(getProducto().getmPrecioOferta());
                        }

                        // Toggles membership: a product not yet in the cart is saved and its card
                        // marked added, and one already there is deleted and its card reset.
                        if (!getProducto().alreadyExist()) {
                            getProducto().save();
                            crt.setTextColor(Color.parseColor("#E82727"));
                            add.setText(mContext.getResources().getString(
                                    R.string.anadido));
                            mMenuCountChart.startAnimation(animationIn);
                        } else {
                            getProducto().delete();
                            crt.setTextColor(Color.parseColor("#2774E8"));
                            add.setText(mContext.getResources().getString(
                                    R.string.anadir));
                            mMenuCountChart.startAnimation(animationOut);
                        }

                        // Refreshes the counter from the host after the toggle, so it reflects the
                        // save or delete.
                        numProductosCarrito = ((PrincipalActivityShop) getActivity()).ObtenerProductosCarrito();
                        mMenuCountChart.setText(String.valueOf(numProductosCarrito));
                    }

                    break;
            }
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        public ProductoComprado getProducto() {
            return producto;
        }

        public void setProducto(ProductoComprado producto) {
            this.producto = producto;
        }

        public View getChildCarrito() {
            return childCarrito;
        }

        public void setChildCarrito(View childCarrito) {
            this.childCarrito = childCarrito;
        }
    }

    /**
     * Supplies the search box's suggestion rows, showing each product's name. Filtering is
     * ArrayAdapter's built-in filter, which matches against each item's toString().
     */
    public class MyProductoAdapter extends ArrayAdapter<ProductoComprado> {
        /**
         * Shadows the fragment's mContext; this field holds the context passed to the adapter's
         * constructor.
         */
        private Context mContext;
        private int mTextResourceId;

        public MyProductoAdapter(Context context, int textViewResourceId, List<ProductoComprado> objects) {
            super(context, textViewResourceId, objects);

            mTextResourceId = textViewResourceId;
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Standard view recycling: a row is inflated and given a ViewHolder once, then reused
            // with only its text replaced. The row layout must contain a titleProduct TextView.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(mTextResourceId, parent, false);
                holder = new ViewHolder();

                holder.itemView = (TextView) convertView.findViewById(R.id.titleProduct);
                convertView.setTag(holder);
            }

            holder = (ViewHolder) convertView.getTag();

            // getItem reads from the adapter's current, possibly filtered, list, so the position
            // refers to the visible suggestions.
            ProductoComprado item = this.getItem(position);

            holder.itemView.setText(item.getmNombre());

            return convertView;
        }

        class ViewHolder {
            TextView itemView;
        }
    }

    /**
     * Opens the detail screen for the chosen suggestion with request code 1, then vibrates, closes
     * the search bar, clears its text and hides the keyboard. It doesn't assign layoutACambiar.
     * Result code 3 finds the card by product id and so does not depend on it.
     */
    private AdapterView.OnItemClickListener productSearchClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            // mAdapter is set by the first successful load, and the bar can only open once the
            // total list has products.
            ProductoComprado item = mAdapter.getItem(position);

            productoCompradoACambiar = item;

            Intent intent = new Intent();
            intent.putExtra("Producto", productoCompradoACambiar);
            intent.putExtra("Categoria", categoria);
            intent.putExtra("SubCategoria", subcategoria);

            intent.putExtra("Vengo", "Busqueda");

            // As with card taps, WOO_CONFIG adds the option list as a Gson JSON string under
            // "listOptions".
            if (Consts.WOO_CONFIG) {
                Gson gson = new Gson();
                intent.putExtra("listOptions", gson.toJson(productoCompradoACambiar.getmListOpciones()));
            }

            intent.setClass(getActivity(), DetailProductoActivity.class);
            startActivityForResult(intent, 1);

            Utils.vibrate(mContext);

            // The search UI is closed after the activity launch is requested, so it is already
            // hidden when the user returns from the detail screen.
            mSearchContainerView.setVisibility(View.GONE);

            mSearchTextBoxView.setText("");

            isSearchBarOpen = false;
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchTextBoxView.getWindowToken(), 0);
        }
    };
}
