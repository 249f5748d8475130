/*
 * Shows the products of one category or subcategory in a two-column grid, fetched from the shop
 * API with an API key header, and lets the user add them to or remove them from the cart or open
 * their detail screen. onCreateView wires the activity's toolbar views and starts
 * GetProductosPorCategoria, whose onPostExecute fills one shared list that backs both the grid
 * adapter and the search box's MyProductoAdapter. Tapping a card's cart control runs
 * GetActualStockProducto to check live stock before toggling the item in the cart. Tapping the
 * card opens DetailProductoActivity with request code 1, and onActivityResult then redraws that
 * card, opens the cart or rebinds the grid. The toolbar cart counter is reread from the hosting
 * PrincipalActivityShop after cart changes.
 */
package net.bridario.core.v2.ui.shop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.bridario.core.v1.commons.util.Consts;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.shop.OnItemClickProductListener;
import net.bridario.core.v2.shop.ProductoComprado;
import net.bridario.core.v2.shop.ProductoCompradoBase;
import net.bridario.core.v2.shop.ProductsAdapter;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.ProgressWheel;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * Must be hosted by PrincipalActivityShop, since several paths cast getActivity() to it, and the
 * activity layout must provide the toolbar, search bar and cart counter views looked up here. Also
 * acts as the click listener for the toolbar search, cancel-search and cart views.
 */
public class ProductosFragment extends Fragment implements View.OnClickListener{

    /**
     * Result code from DetailProductoActivity meaning the card for productoCompradoACambiar needs
     * redrawing; 2 opens the cart and 3 rebinds the whole grid, see onActivityResult.
     */
    private static final int RESULT_OK = 1;

    private RecyclerView rvProducts;
    private ViewGroup mLayoutRootNode;
    private Context mContext;

    private TextView mMenuSearch;
    private TextView mMenuChart;
    private TextView mMenuCountChart;

    private LinearLayout layoutInfoProducto;

    private SwipeRefreshLayout mPullRefreshScrollView;
    private TextView mCountProductos;
    private ProgressWheel progressWheel;
    private ProgressWheel progressWheelLoading;
    private Animation animationIn;
    private Animation animationOut;
    private TextView producto;
    private String idCategoria = "";
    /**
     * Page size sent as the limit segment of the category request URL.
     */
    private final int limiteProductos = 50;
    /**
     * Offset segment of the category URL; it is advanced by offset_count after each successful
     * load, and pull-to-refresh builds its URL from the current value.
     */
    private int offset = 0;
    private MyProductoAdapter mAdapter;
    private AutoCompleteTextView mSearchTextBoxView;
    private View mCancelSearchView;
    private SharedPreferences mPreferences;

    private TextView mNameParent;
    private TextView mNameChild;
    private TextView arrow;
    private TextView mTitle;
    /**
     * Reset to 0 in onPreExecute and incremented once per parsed product; the count label shown to
     * the user reads the list size instead.
     */
    int countTotalProductos = 0;

    private ImageView imageView;
    private LinearLayout layoutAddCart;
    private TextView addCart;
    private TextView carrito;
    private String titulo = "";
    private View mSearchContainerView;
    private int offset_count = 0;
    private String language = "";
    /**
     * Shared product list: the grid's ProductsAdapter and the search box's MyProductoAdapter both
     * receive this same instance, so clearing it empties both until the next load.
     */
    private List<ProductoComprado> mListaProductosTotalesBuscar = new ArrayList<>();
    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;
    private boolean verDetalle = false;
    /**
     * Time of the last accepted tap in elapsed-realtime milliseconds, shared by onClick and
     * onItemClickForResult, so a tap on either within 1000 ms of the other is dropped.
     */
    private long mLastClickTime = 0;


    /**
     * Guards against reopening and refocusing the search bar while it is already showing.
     */
    private boolean isSearchBarOpen = false;
    /**
     * Sent as the API key header on every request; read once in onCreateView from default shared
     * preferences.
     */
    private String x_api_key = "";
    private int numProductosCarrito = 0;

    private String categoria = "";
    private String subcategoria = "";
    /**
     * Card view and product remembered by onItemClickForResult, so onActivityResult can redraw
     * that card when the detail screen returns.
     */
    private View layoutACambiar;

    private ProductoComprado productoCompradoACambiar;
    private ProductoCompradoBase mCurrentProducto;

    private int cantidad = 1;


    public ProductosFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, used for DetailProductoActivity, is handled.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                TextView add = (TextView) layoutACambiar.findViewById(R.id.add);
                TextView carrito = (TextView) layoutACambiar.findViewById(R.id.carrito);
                carrito.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
                carrito.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

                // Button state follows cart membership: the added label and its colour if the
                // product is saved, otherwise the add label and its colour.
                if (productoCompradoACambiar.alreadyExist()) {
                    carrito.setTextColor(Color.parseColor("#E82727"));
                    add.setText(mContext.getResources().getString(R.string.anadido));
                } else {
                    carrito.setTextColor(Color.parseColor("#2774E8"));
                    add.setText(mContext.getResources().getString(R.string.anadir));
                }

                // Zero stock overrides both branches above with a greyed add label.
                if (productoCompradoACambiar.getmStock() == 0) {
                    carrito.setTextColor(Color.parseColor("#CCCCCC"));
                    add.setText(mContext.getResources().getString(R.string.anadir));
                }

                // The count is reread from the activity rather than adjusted here, since the
                // detail screen may have changed the cart.
                numProductosCarrito = ((PrincipalActivityShop) getActivity()).ObtenerProductosCarrito();
                mMenuCountChart.setText(String.valueOf(numProductosCarrito));

            } else if (resultCode == 2) {

                // Result 2 leaves for the cart and hides the search icon first, matching the cart
                // button path in onClick.
                mMenuSearch.setVisibility(View.GONE);

                Bundle args = new Bundle();
                args.putString("titulo", "Carrito");

                Fragment fragment = new CarritoFragment();
                fragment.setArguments(args);

                ((PrincipalActivityShop) getActivity()).closeMenu();

                ((PrincipalActivityShop) getActivity()).switchContent(fragment);
            } else if (resultCode == 3) {

                // Result 3 rebinds every visible card from the shared list without refetching.
                rvProducts.getAdapter().notifyDataSetChanged();

            }
        }

    }


    @Override
    public void onClick(View view) {

        // Debounce: with a previous tap at 5000 ms, a tap at 5600 ms gives 600 < 1000 and is
        // ignored, while one at 6200 ms is handled and becomes the new reference.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        if (view == mMenuSearch) {
            try {

                // The search bar is only offered once a load has filled the shared list; otherwise
                // a toast says there is nothing to search.
                if (mListaProductosTotalesBuscar.size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_hay_productos_que_buscar, Toast.LENGTH_SHORT).show();
                } else {

                    if (isSearchBarOpen == false) {
                        isSearchBarOpen = true;
                        mSearchContainerView.setVisibility(View.VISIBLE);
                        mSearchTextBoxView.requestFocus();
                    }
                }
            } catch (Exception e) {

            }
        } else if (view == mCancelSearchView) {
            // Closing clears the query, hides the bar and dismisses the soft keyboard using the
            // search box's window token.
            mSearchTextBoxView.setText("");
            isSearchBarOpen = false;
            mSearchContainerView.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchTextBoxView.getWindowToken(), 0);

        } else if (view == mMenuChart) {
            try {

                // Builds a CarritoFragment titled Carrito and asks the activity to close its menu
                // before swapping content.
                Bundle args = new Bundle();
                args.putString("titulo", "Carrito");

                Fragment fragment = new CarritoFragment();
                fragment.setArguments(args);

                ((PrincipalActivityShop) getActivity()).closeMenu();

                ((PrincipalActivityShop) getActivity()).switchContent(fragment);

                // Search state is reset after the swap so the bar is not left open over the cart
                // screen.
                mMenuSearch.setVisibility(View.GONE);
                mSearchContainerView.setVisibility(View.GONE);
                mSearchTextBoxView.setText("");
                isSearchBarOpen = false;

            } catch (Exception e) {

            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root.
        View rootView = inflater.inflate(R.layout.productos_fragment_copia, null);

        mLayoutRootNode = (ViewGroup) rootView.findViewById(R.id.shop_home_menu_rootNode);


        mContext = getActivity();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Empty when the preference is missing, and requests then carry an empty key header.
        x_api_key = mPreferences.getString("X-API-KEY", "");

        rvProducts = (RecyclerView) rootView.findViewById(R.id.rv_products);
        // Emptied before the first fetch, so the search button reports no products until results
        // arrive.
        mListaProductosTotalesBuscar.clear();
        rvProducts.setLayoutManager(new GridLayoutManager(mContext, 2));

        // Toolbar views are looked up on the activity, not in rootView, because they live in the
        // activity layout.
        mMenuCountChart = (TextView) getActivity().findViewById(R.id.shop_home_bar_chart_count);

        layoutInfoProducto = (LinearLayout) rootView.findViewById(R.id.layoutInfoProductos);

        mNameParent = (TextView) rootView.findViewById(R.id.nameParent);
        mNameChild = (TextView) rootView.findViewById(R.id.nameChild);

        // The arguments Bundle must hold Categoria, SubCategoria and idCategoria; SubCategoria
        // must be non-null because equals is called on it below, with an empty string meaning no
        // subcategory.
        categoria = getArguments().getString("Categoria");
        subcategoria = getArguments().getString("SubCategoria");

        language = Locale.getDefault().getLanguage();
        idCategoria = getArguments().getString("idCategoria");
        mTitle = (TextView) getActivity().findViewById(R.id.titleScreen);
        mSearchTextBoxView = (AutoCompleteTextView) getActivity().findViewById(R.id.txtSearch);
        mSearchTextBoxView.setOnItemClickListener(productSearchClickListener);
        mCancelSearchView = getActivity().findViewById(R.id.btnCancelSearch);
        mCancelSearchView.setOnClickListener(this);
        mSearchContainerView = getActivity().findViewById(R.id.searchContainer);
        mSearchContainerView.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
        mSearchContainerView.setVisibility(View.GONE);

        mPullRefreshScrollView = (SwipeRefreshLayout) rootView.findViewById(R.id.pull_refresh_scrollview);
        // Pull-to-refresh repeats the category request with the current offset; without network it
        // stops the spinner and replaces this screen with NoInternetFragment.
        mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (Utils.networkAvailable(mContext)) {

                    try {
                        new GetProductosPorCategoria().execute("https://www.shop.example/api/shop/productsbycat/format/json/id/" + idCategoria + "/limit/" + limiteProductos + "/offset/" + offset + "/language/" + language + "/format/json");
                    } catch (Exception e) {

                    }
                } else {
                    mPullRefreshScrollView.setRefreshing(false);
                    mSearchContainerView.setVisibility(View.GONE);
                    NoInternetFragment newContent = new NoInternetFragment();
                    ((PrincipalActivityShop) getActivity()).closeMenu();
                    ((PrincipalActivityShop) getActivity()).switchContent(newContent);

                }

            }
        });

        animationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.top_to_mid);
        animationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.mid_to_top);

        mCountProductos = (TextView) rootView.findViewById(R.id.countProductos);
        mCountProductos.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        FontUtils.applyTypeface(getActivity(), mLayoutRootNode, FontUtils.FontFace.ROBOTO_MEDIUM, true, false);

        mMenuSearch = (TextView) getActivity().findViewById(R.id.shop_home_bar_search);
        mMenuSearch.setTypeface(AppConfigUtils.getToolsFont(mContext));
        mMenuSearch.setOnClickListener(this);

        mMenuChart = (TextView) getActivity().findViewById(R.id.shop_home_bar_chart);
        mMenuChart.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        mMenuChart.setOnClickListener(this);

        // The cart button and drawer indicator stay unclickable until
        // GetProductosPorCategoria.onPostExecute re-enables them, so navigation waits for the
        // first load to finish.
        mMenuChart.setClickable(false);

        imageView = (ImageView) getActivity().findViewById(R.id.drawer_indicator);
        imageView.setClickable(false);

        producto = (TextView) rootView.findViewById(R.id.producto);
        producto.setTypeface(AppConfigUtils.getCategoriesFont(mContext));

        arrow = (TextView) rootView.findViewById(R.id.arrow);
        arrow.setTypeface(AppConfigUtils.getToolsFont(mContext));
        progressWheelLoading = (ProgressWheel) rootView.findViewById(R.id.progressWheelLoading);
        progressWheelLoading.setBarColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));


        // Breadcrumb and title: Categoria Shoes with an empty SubCategoria shows only Shoes and
        // titles the screen Shoes, while SubCategoria Boots shows Shoes, arrow, Boots and titles
        // it Boots.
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

        // Initial load; without network the screen is replaced at once with NoInternetFragment.
        if (Utils.networkAvailable(getActivity())) {


            new GetProductosPorCategoria().execute("https://www.shop.example/api/shop/productsbycat/format/json/id/" + idCategoria + "/limit/" + limiteProductos + "/offset/" + offset + "/language/" + language + "/format/json");

        } else {
            mSearchContainerView.setVisibility(View.GONE);
            NoInternetFragment newContent = new NoInternetFragment();
            ((PrincipalActivityShop) getActivity()).closeMenu();
            ((PrincipalActivityShop) getActivity()).switchContent(newContent);

        }

        return rootView;
    }

    /**
     * Loads one page of the category's products off the main thread and rebuilds the grid and
     * search adapters from it.
     */
    class GetProductosPorCategoria extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        /**
         * Written in doInBackground and read in onPostExecute: 1 means HTTP 200, 2 means 404 (or
         * any non-200 in the stock task), 3 means another status. It is 3 when the request fails
         * before a status arrives.
         */
        private int opcionDevuelta = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset on the main thread before doInBackground starts.
            countTotalProductos = 0;
            progressWheelLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {

            HttpClient client = new DefaultHttpClient();
            HttpGet getRequest = new HttpGet(urls[0]);

            getRequest.setHeader("X-API-KEY", x_api_key);

            HttpResponse response;
            try {
                opcionDevuelta = 3;
                response = client.execute(getRequest);

                final StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    opcionDevuelta = 1;
                    // On 200 the whole body is buffered and returned as one string decoded with
                    // the platform default charset.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    response.getEntity().writeTo(out);
                    out.close();
                    return out.toString();
                } else if (statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                    opcionDevuelta = 2;
                    // Non-200 bodies are closed without being read; the thrown IOException is
                    // caught below, so doInBackground returns null and only opcionDevuelta tells
                    // onPostExecute what happened.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                } else {
                    opcionDevuelta = 3;
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (IOException e) {

            }
            return null;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            JSONObject obj;

            // Only 1 and 3 have branches; for 2 just the shared UI reset below runs, and the list
            // keeps its previous contents.
            switch (opcionDevuelta) {
                case 1:
                    try {

                        obj = new JSONObject(result);


                        // The previous page is dropped before parsing, so the list holds only
                        // products from the latest response.
                        mListaProductosTotalesBuscar.clear();

                        // The response is one JSON object whose values are product objects; the
                        // keys themselves are not used.
                        for (Iterator iterator = obj.keys(); iterator.hasNext(); ) {
                            String key = (String) iterator.next();

                            JSONObject jsonObj = obj.getJSONObject(key);


                            String id = jsonObj.getString("id");
                            String title = jsonObj.getString("title");
                            String sku = jsonObj.getString("sku");
                            String description = jsonObj.getString("description");
                            String sale_price = jsonObj.getString("salePrice");
                            String price = jsonObj.getString("price");
                            String stock = jsonObj.getString("stock");
                            String image = jsonObj.getString("image");

                            // A missing image may arrive as the string false; both that and an
                            // empty value are stored as an empty link.
                            if (image.equals("false") || image.equals("")) {
                                image = "";
                            }

                            ProductoComprado productoComprado = new ProductoComprado();

                            productoComprado.setmId(id);
                            productoComprado.setmNombre(title);
                            productoComprado.setmSku(sku);
                            productoComprado.setmDescripcion(description);
                            // Prices and stock arrive as strings and are parsed here; a salePrice
                            // of 0 is later read by the stock task as no offer.
                            productoComprado.setmPrecio(Float.parseFloat(price));
                            productoComprado.setmPrecioOferta(Float.parseFloat(sale_price));
                            productoComprado.setmStock(Integer.valueOf(stock));
                            productoComprado.setLink_img(image);
                            productoComprado.setContext(getActivity());


                            countTotalProductos++;

                            mListaProductosTotalesBuscar.add(productoComprado);

                        }

                        // The grid adapter is replaced only after the whole object parses; a
                        // JSONException mid-loop leaves the old grid adapter, while the search
                        // adapter below gets the partly filled list.
                        rvProducts.setAdapter(new ProductsAdapter(mContext, onItemClickProductListener, mListaProductosTotalesBuscar));

                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }

                    // Rebuilt on each successful load, outside the try, so the search box works on
                    // the current shared list.
                    mAdapter = new MyProductoAdapter(mContext, R.layout.simple_list_item,
                            mListaProductosTotalesBuscar);
                    mSearchTextBoxView.setAdapter(mAdapter);

                    // Moves the page window forward by offset_count for the next request built
                    // from offset.
                    offset = offset_count + offset;

                    break;
                case 3:
                    Toast.makeText(mContext, R.string.ha_sido_imposible_obtener_los_productos, Toast.LENGTH_SHORT).show();
                    break;


            }

            // Runs for every outcome: shows the list size, e.g. 12 followed by the lowercased
            // products word, stops both spinners and re-enables the toolbar controls disabled in
            // onCreateView.
            mCountProductos.setText(mListaProductosTotalesBuscar.size() + " " + mContext.getResources().getString(R.string.productos).toLowerCase());
            mPullRefreshScrollView.setRefreshing(false);
            progressWheelLoading.setVisibility(View.GONE);
            mMenuChart.setVisibility(View.VISIBLE);
            mMenuChart.setClickable(true);
            mMenuCountChart.setVisibility(View.VISIBLE);
            mMenuSearch.setVisibility(View.VISIBLE);
            imageView.setClickable(true);

        }
    }

    /**
     * Card callbacks handed to ProductsAdapter: onItemClick handles the cart control, and
     * onItemClickForResult opens the detail screen.
     */
    private OnItemClickProductListener onItemClickProductListener = new OnItemClickProductListener() {
        @Override
        public void onItemClick(View view, ProductoComprado productoComprado) {

            layoutACambiar = view;

            // A cached stock of 0 is rejected locally; otherwise live stock is fetched before any
            // cart change, and nothing happens offline.
            if (productoComprado.getmStock() == 0) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_more_stock), Toast.LENGTH_SHORT).show();
            } else {
                if (Utils.networkAvailable(mContext)) {

                    try {
                        // The product and card view must be set before execute, since
                        // onPostExecute reads both.
                        GetActualStockProducto p = new GetActualStockProducto();
                        p.setProducto(productoComprado);
                        p.setChildCarrito(view);
                        p.execute("https://www.shop.example/api/shop/productstockbyid/format/json/id/" + productoComprado.getmId());

                    } catch (Exception e) {

                    }

                }
            }
        }

        @Override
        public void onItemClickForResult(View view, ProductoComprado productoComprado) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            layoutACambiar = view;
            productoCompradoACambiar = productoComprado;

            Intent intent = new Intent();
            intent.putExtra("Producto", productoCompradoACambiar);
            intent.putExtra("Categoria", categoria);
            intent.putExtra("SubCategoria", subcategoria);
            intent.putExtra("Vengo", "Producto");

            // With Consts.PS_CONFIG set, the product's option list is also passed under
            // listOptions as a Gson JSON string.
            if (Consts.PS_CONFIG) {
                Gson gson = new Gson();
                intent.putExtra("listOptions", gson.toJson(productoComprado.getmListOpciones()));
                System.out.println(productoComprado.getmListOpciones());
            }
            intent.setClass(mContext, DetailProductoActivity.class);
            // Request code 1 routes the answer to onActivityResult.
            startActivityForResult(intent, 1);
        }
    };

    /**
     * Fetches the current stock of one product and, if any is left, toggles that product in the
     * cart and updates the card's add control and the toolbar counter.
     */
    class GetActualStockProducto extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        private int opcionDevuelta = 0;
        private View childCarrito;
        private ProductoComprado producto;

        @Override

        protected String doInBackground(String... urls) {

            HttpClient client = new DefaultHttpClient();
            HttpGet getRequest = new HttpGet(urls[0]);

            getRequest.setHeader("X-API-KEY", x_api_key);

            HttpResponse response;
            try {
                response = client.execute(getRequest);

                final StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    opcionDevuelta = 1;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    response.getEntity().writeTo(out);
                    out.close();
                    return out.toString();
                } else {
                    // Any status other than 200, or an IOException before a status arrives, leaves
                    // opcionDevuelta other than 1, so onPostExecute changes nothing.
                    opcionDevuelta = 2;
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (IOException e) {

            }
            return null;
        }

        public View getChildCarrito() {
            return childCarrito;
        }

        public void setChildCarrito(View childCarrito) {
            this.childCarrito = childCarrito;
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

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (opcionDevuelta == 1) {

                // The body is read as a bare integer stock count.
                int i = Integer.valueOf(result);

                TextView add = (TextView) getChildCarrito().findViewById(R.id.add);
                TextView carrito = (TextView) getChildCarrito().findViewById(R.id.carrito);

                producto.setContext(mContext);

                // Live stock below 1, e.g. 0, only shows a toast, even when the cached stock was
                // positive.
                if (1 > i) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_stock), Toast.LENGTH_SHORT).show();
                } else {
                    // Price stored in the cart: the sale price when non-zero, so price 20 with
                    // sale price 15 stores 15, while sale price 0 keeps 20.
                    if (producto.getmPrecioOferta() == 0) {
                        producto.setmPrecio(producto.getmPrecio());

                    } else {
                        producto.setmPrecio(producto.getmPrecioOferta());
                    }

                    // Each tap toggles: a product not yet saved is saved with quantity 1 and the
                    // counter animates in, and one already saved is deleted and the counter
                    // animates out.
                    producto.setQuantity(1);
                    if (!producto.alreadyExist()) {

                        producto.save();
                        carrito.setTextColor(Color.parseColor("#E82727"));
                        add.setText(mContext.getResources().getString(R.string.anadido));

                        mMenuCountChart.startAnimation(animationIn);
                    } else {
                        producto.delete();
                        carrito.setTextColor(Color.parseColor("#2774E8"));
                        add.setText(mContext.getResources().getString(R.string.anadir));

                        mMenuCountChart.startAnimation(animationOut);
                    }

                    // mContext is cast here, so it must be the hosting PrincipalActivityShop;
                    // onResume refreshes it.
                    numProductosCarrito = ((PrincipalActivityShop) mContext).ObtenerProductosCarrito();
                    mMenuCountChart.setText(String.valueOf(numProductosCarrito));
                }
            }
        }
    }

    /**
     * Picks a suggestion from the search box and opens its detail screen, marking the origin as
     * Busqueda.
     */
    private AdapterView.OnItemClickListener productSearchClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // position indexes the adapter's current filtered items, so the product is taken from
            // mAdapter rather than from the shared list directly.
            ProductoComprado producto = mAdapter.getItem(position);
            productoCompradoACambiar = producto;

            Intent intent = new Intent();
            intent.putExtra("Producto", producto);
            intent.putExtra("Categoria", categoria);
            intent.putExtra("SubCategoria", subcategoria);
            intent.putExtra("Vengo", "Busqueda");
            intent.setClass(getActivity(), DetailProductoActivity.class);
            startActivityForResult(intent, 1);


            // After the launch, the device vibrates and the search bar is cleared and closed as
            // with the cancel button.
            Utils.vibrate(mContext);

            mSearchContainerView.setVisibility(View.GONE);
            mSearchTextBoxView.setText("");
            isSearchBarOpen = false;
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchTextBoxView.getWindowToken(), 0);
        }
    };


    /**
     * Suggestion adapter for the search box; ArrayAdapter's filter matches on each item's
     * toString, while rows display getmNombre.
     */
    public class MyProductoAdapter extends ArrayAdapter<ProductoComprado> {
        private Context mContext;
        private int mTextResourceId;


        public MyProductoAdapter(Context context, int viewResourceId, List<ProductoComprado> entries) {

            super(context, viewResourceId, entries);
            mTextResourceId = viewResourceId;
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: only when convertView is null is a row inflated and its title
            // TextView cached in a ViewHolder tag, and the layout must contain titleProduct.
            if (convertView == null) {
                LayoutInflater layoutInflater =
                        (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(mTextResourceId, parent, false);
                holder = new ViewHolder();
                holder.itemView = (TextView) convertView.findViewById(R.id.titleProduct);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ProductoComprado item = getItem(position);

            holder.itemView.setText(item.getmNombre());


            return convertView;
        }

        class ViewHolder {
            TextView itemView;
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // The counter is reread on each resume, so coming back from other screens shows the
        // current cart size; mContext is refreshed to the current activity.
        numProductosCarrito = ((PrincipalActivityShop) getActivity()).ObtenerProductosCarrito();
        mMenuCountChart.setText(String.valueOf(numProductosCarrito));
        mContext = getActivity();
    }
}
