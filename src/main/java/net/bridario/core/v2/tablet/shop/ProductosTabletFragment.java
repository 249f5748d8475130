/*
 * Shows the products of one shop category in a three-column grid on a tablet, loads them page by
 * page from the shop API, and lets the user search them, open a product's detail, or add a product
 * to the cart or remove it. onCreateView wires the views and starts GetProductosPorCategoria. Many
 * of these views come from the host activity's layout rather than the fragment's own. Each
 * successful page is appended to two shared lists, and the grid and search adapters are then
 * rebuilt. Pull-to-refresh requests the next page at the advanced offset. A grid cart button
 * starts GetActualStockProducto, which checks live stock before it saves or deletes the cart entry
 * and updates the header counter.
 */
package net.bridario.core.v2.tablet.shop;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.shop.OnItemClickProductListener;
import net.bridario.core.v2.shop.ProductoComprado;
import net.bridario.core.v2.shop.ProductsTabletAdapter;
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
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * Serves as the click listener for the activity's search, cancel and cart header buttons; onClick
 * tells them apart by comparing view identity.
 */
public class ProductosTabletFragment extends Fragment implements View.OnClickListener
{
    /**
     * Reassigned from the current activity in onCreateView and onResume; the AsyncTasks read it in
     * onPostExecute for colors, strings and toasts.
     */
    private Context mContext;

    //Shared preferences
    private SharedPreferences mPreferences;

    /**
     * The product grid; its adapter is rebuilt over mListaProductosTotalesBuscar after each
     * successful page and on every resume.
     */
    private RecyclerView rvProducts;

    /**
     * Category id taken from the "idCategoria" argument and inserted into the product-list request
     * path.
     */
    private String idCategoria = "";

    /**
     * Language code of the device locale, such as "es", sent in the request path.
     */
    private String language = "";

    private TextView producto;
    private TextView arrow;

    private String categoria = "";
    private String subcategoria = "";

    private TextView mCountProductos;

    /**
     * Number of products parsed in the current page. onPreExecute zeroes it so that a parse
     * failure trims only this page's entries from the ends of both lists.
     */
    int countTotalProductos = 0;

    /**
     * Products sorted by descending numeric id after each page; the list grows with every page.
     */
    private List<ProductoComprado> mListaProductos = new ArrayList<>();
    /**
     * All loaded products in load order. It backs the grid, the search suggestions and the product
     * count. While it is empty, the search button shows a toast instead of opening the bar.
     */
    private List<ProductoComprado> mListaProductosTotalesBuscar = new ArrayList<>();

    /**
     * Suggestion adapter for the search box, recreated after every load that returns 200; the
     * suggestion click listener reads the chosen product from it.
     */
    private MyProductoAdapter mAdapter;
    /**
     * Product last chosen from the grid or from the suggestions, passed as the "Producto"
     * parcelable to the detail fragment.
     */
    private ProductoComprado productoCompradoACambiar;

    private TextView mNameParent;
    private TextView mNameChild;


    private Animation animationIn;
    private Animation animationOut;

    /**
     * Cart size as reported by the activity, re-read on resume and after each cart toggle, then
     * shown in the header counter.
     */
    private int numProductosCarrito = 0;
    private TextView mMenuSearch;
    private TextView mMenuChart;
    private TextView mMenuCountChart;


    private View mCancelSearchView;
    private View mSearchContainerView;
    private AutoCompleteTextView mSearchTextBoxView;

    //Pull to refresh
    private SwipeRefreshLayout mPullRefreshScrollView;

    private ProgressWheel progressWheelLoading;


    private ViewGroup mLayoutRootNode;


    /**
     * Grid cell last tapped to open a detail.
     */
    private View layoutACambiar;

    /**
     * Adds nothing to the superclass; all setup happens in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    private TextView mTitle;

    //Numero maximo de productos para mostrar
    private final int limiteProductos = 50;
    /**
     * Offset of the first product to request. It advances by the number parsed on each successful
     * page: 0, then 50 after a full page of 50, so the next refresh asks for the following page.
     */
    private int offset = 0;
    /**
     * Size of the last successfully parsed page, or 0 after a parse failure; onPostExecute adds it
     * to offset.
     */
    private int offset_count = 0;
    /**
     * True from onPreExecute to onPostExecute of a product load. The refresh listener checks it so
     * that two page loads never overlap and request the same offset.
     */
    private boolean cargandoProductos = false;

    /**
     * Shared by onClick and the grid's onItemClick, so a tap on either within one second of the
     * last accepted tap on either is dropped.
     */
    private long mLastClickTime = 0;
    @Override
    public void onClick(View view) {

        // Debounce example: a tap at 5600 ms elapsed after an accepted one at 5000 ms gives 600 <
        // 1000 and is ignored. elapsedRealtime does not jump when the wall clock changes.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        Fragment newContent;
        Bundle args;
        if (view == mMenuSearch) {
            try {
                // The search bar opens only after products have loaded; a tap while it is already
                // open changes nothing.
                if (mListaProductosTotalesBuscar.size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_hay_productos_que_buscar, Toast.LENGTH_SHORT).show();
                } else {
                    if (!isSearchBarOpen) {
                        isSearchBarOpen = true;
                        mSearchContainerView.setVisibility(View.VISIBLE);
                        mSearchTextBoxView.requestFocus();
                    }
                }
            } catch (Exception e) {
            }
        } else if (view == mCancelSearchView) {
            // Clears the query first, then hides the container and closes the soft keyboard.
            mSearchTextBoxView.setText("");

            // Collapse menu
            isSearchBarOpen = false;
            mSearchContainerView.setVisibility(View.GONE);
            InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(mSearchTextBoxView.getWindowToken(), 0);
        } else if (view == mMenuChart) {
            try {

                // Replaces this fragment with the cart. It also resets the search views, which
                // belong to the activity and would otherwise stay visible over the cart.
                args = new Bundle();
                args.putString("titulo", "Carrito");
                newContent = new CarritoTabletFragment();
                newContent.setArguments(args);


                ((ShopTabletActivity) getActivity()).closeMenu();

                ((ShopTabletActivity) getActivity()).switchContent(newContent);

                mMenuSearch.setVisibility(View.GONE);

                mSearchContainerView.setVisibility(View.GONE);
                mSearchTextBoxView.setText("");

                isSearchBarOpen = false;


            } catch (Exception e) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {                                

        // Inflated without a parent; the fragment manager attaches the returned view.
        View rootview = inflater.inflate(R.layout.productos_tablet_fragment_copia, null);
        mLayoutRootNode = (ViewGroup) rootview.findViewById(R.id.shop_home_menu_rootNode);

        // Casting to ShopTabletActivity fails with ClassCastException under any other host; the
        // navigation calls below cast the same way.
        mContext = (ShopTabletActivity)getActivity();

        //Abrir Shared preferences
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        //Obtener preferencias
        x_api_key = mPreferences.getString("X-API-KEY", "");
        rvProducts = (RecyclerView)rootview.findViewById(R.id.rv_products_tablet);
        // The cart counter, title, search box, cancel button, search container, and the search and
        // cart buttons are looked up in the activity. Each new instance of this fragment therefore
        // re-registers its listeners on them, replacing those of the previous instance.
        mMenuCountChart = (TextView)getActivity().findViewById(R.id.shop_home_bar_chart_count);

        mNameParent = (TextView)rootview.findViewById(R.id.nameParent);
        mNameChild = (TextView)rootview.findViewById(R.id.nameChild);


        // The arguments must hold "Categoria", "SubCategoria" and "idCategoria". SubCategoria must
        // be non-null because equals is called on it below; an empty value means there is no
        // subcategory.
        categoria = getArguments().getString("Categoria");
        subcategoria = getArguments().getString("SubCategoria");

        language = Locale.getDefault().getLanguage();
        //Buscamos el id de la categoria
        idCategoria = getArguments().getString("idCategoria");


        mTitle = (TextView)getActivity().findViewById(R.id.titleScreen);

        // Three product columns per row.
        rvProducts.setLayoutManager(new GridLayoutManager(mContext, 3));

        // animationIn plays on the cart counter when a product is added, and animationOut when one
        // is removed.
        animationIn = AnimationUtils.loadAnimation(mContext, R.anim.top_to_mid);
        animationOut = AnimationUtils.loadAnimation(mContext, R.anim.mid_to_top);



        mSearchTextBoxView = (AutoCompleteTextView)getActivity().findViewById(R.id.txtSearch);
        mSearchTextBoxView.setOnItemClickListener(productSearchClickListener);

        //Cancel search button
        mCancelSearchView = getActivity().findViewById(R.id.btnCancelSearch);
        mCancelSearchView.setOnClickListener(this);
        mSearchContainerView = getActivity().findViewById(R.id.searchContainer);

        // The search bar, count text and loading wheel take the app's configured main color,
        // parsed from its hex string.
        mSearchContainerView.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
        mSearchContainerView.setVisibility(View.GONE);

        mPullRefreshScrollView = (SwipeRefreshLayout)rootview.findViewById(R.id.pull_refresh_scrollview);
        // Pull-to-refresh requests the next page rather than reloading the first, because the
        // request path uses the current offset.
        mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A page load already running stops the spinner when it finishes.
                if (cargandoProductos) {
                    return;
                }
                // Refresh loads data only if a network is available. Otherwise the spinner stops
                // and the no-internet screen replaces this fragment.
                if (Utils.networkAvailable(mContext)) {
                    try {
                        GetProductosPorCategoria productosPorCategoria = new GetProductosPorCategoria();
                        // The path carries the category id, page size 50, current offset and
                        // language. For example, id 12, offset 50 and "es" ask for up to 50
                        // products of category 12 starting at offset 50.
                        productosPorCategoria.execute(new String[]{"https://www.tienda-api.example/api/shop/productsbycat/format/json/id/"+idCategoria+"/limit/"+limiteProductos+"/offset/"+offset+"/language/"+language+"/format/json"});
                    } catch (Exception e) {
                    }

                } else {
                    mPullRefreshScrollView.setRefreshing(false);
                    mSearchContainerView.setVisibility(View.GONE);
                    NoInternetTabletFragment fragment = new NoInternetTabletFragment();
                    ((ShopTabletActivity) getActivity()).closeMenu();
                    ((ShopTabletActivity) getActivity()).switchContent(fragment);
                }
            }
        });


        // Shows how many products are loaded; GetProductosPorCategoria.onPostExecute fills it in.
        mCountProductos = (TextView)rootview.findViewById(R.id.countProductos);
        mCountProductos.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        FontUtils.applyTypeface(getActivity(), mLayoutRootNode, FontUtils.FontFace.ROBOTO_MEDIUM, true, false);

        mMenuSearch = (TextView)getActivity().findViewById(R.id.shop_home_bar_search);
        mMenuSearch.setTypeface(AppConfigUtils.getToolsFont(mContext));
        mMenuSearch.setOnClickListener(this);
        mMenuChart = (TextView)getActivity().findViewById(R.id.shop_home_bar_chart);
        mMenuChart.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        mMenuChart.setOnClickListener(this);
        mMenuChart.setClickable(false);


        producto = (TextView)rootview.findViewById(R.id.producto);
        producto.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        arrow = (TextView)rootview.findViewById(R.id.arrow);
        arrow.setTypeface(AppConfigUtils.getToolsFont(mContext));


        progressWheelLoading = (ProgressWheel)rootview.findViewById(R.id.progressWheelLoading);
        progressWheelLoading.setBarColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));



        // With no subcategory, the breadcrumb shows only the category, the arrow and child label
        // are hidden, and the title is the category. Otherwise the breadcrumb shows category and
        // subcategory, and the title is the subcategory.
        if(subcategoria.equals(""))
        {
            titulo = categoria;
            mNameParent.setText(categoria);

            arrow.setVisibility(View.GONE);
            mNameChild.setVisibility(View.GONE);


        }
        else {
            titulo = subcategoria;
            mNameParent.setText(categoria);
            mNameChild.setText(subcategoria);
        }

        mTitle.setText(titulo);


        // The first page loads at once if a network is available. Without one, the search bar is
        // hidden and the no-internet screen replaces this fragment, as in the refresh listener.
        if(Utils.networkAvailable(getActivity())) {
            GetProductosPorCategoria productosPorCategoria = new GetProductosPorCategoria();
            productosPorCategoria.execute(new String[]{"https://www.tienda-api.example/api/shop/productsbycat/format/json/id/"+idCategoria+"/limit/"+limiteProductos+"/offset/"+offset+"/language/"+language+"/format/json"});
        }
        else {
            mSearchContainerView.setVisibility(View.GONE);
            NoInternetTabletFragment fragment = new NoInternetTabletFragment();
            ((ShopTabletActivity)getActivity()).closeMenu();
            ((ShopTabletActivity)getActivity()).switchContent(fragment);
        }


        return rootview;
    }





    /**
     * A tap on a search suggestion opens that product's detail, then closes the search bar and the
     * keyboard as the cancel button does.
     */
    private AdapterView.OnItemClickListener productSearchClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View arg1, int position,
                                long arg3) {
            Fragment newContent;

            // position indexes the adapter's current, possibly filtered, items, so getItem returns
            // the product actually shown in the dropdown row.
            ProductoComprado product = mAdapter.getItem(position);
            productoCompradoACambiar = product;

            newContent = new DetailProductoTabletFragment();

            Bundle args = new Bundle();
            args.putParcelable("Producto", productoCompradoACambiar);
            args.putString("Categoria", categoria);
            args.putString("SubCategoria", subcategoria);
            args.putString("Vengo", "Producto");
            newContent.setArguments(args);


            ((ShopTabletActivity)getActivity()).switchContent(newContent);

            ((ShopTabletActivity)getActivity()).setTitleScreen(getActivity().getResources().getString(R.string.info_del_producto));
            mSearchContainerView.setVisibility(View.GONE);
            mSearchTextBoxView.setText("");

            isSearchBarOpen = false;
            InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(mSearchTextBoxView.getWindowToken(), 0);

        }
    };

    /**
     * Screen title set in onCreateView: the subcategory name when present, otherwise the category
     * name.
     */
    private String titulo = "";

    /**
     * Receives grid taps. onItemClick opens the product detail, and onItemClickForResult toggles
     * the product in the cart after a stock check.
     */
    private OnItemClickProductListener onItemClickProductListener  = new OnItemClickProductListener() {
        @Override
        public void onItemClick(View view, ProductoComprado producto) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // Records the tapped cell and product, then replaces this fragment with the detail
            // screen.
            layoutACambiar = view;
            productoCompradoACambiar = producto;
            DetailProductoTabletFragment newContent = new DetailProductoTabletFragment();

            Bundle args = new Bundle();
            args.putParcelable("Producto", productoCompradoACambiar);
            args.putString("Categoria", categoria);
            args.putString("SubCategoria", subcategoria);
            args.putString("Vengo", "Producto");
            newContent.setArguments(args);

            ((ShopTabletActivity)getActivity()).switchContent(newContent);

            ((ShopTabletActivity)getActivity()).setTitleScreen(getActivity().getResources().getString(R.string.info_del_producto));

        }

        // Without a network, this tap does nothing: no toast appears and the screen does not
        // change.
        @Override
        public void onItemClickForResult(View view, ProductoComprado producto) {
            //Comprobamos que exista conexion con el server
            if(Utils.networkAvailable(mContext)) {
                try
                {
                    // The product and the tapped cell must be set before execute, because
                    // onPostExecute reads both on the UI thread to update the cart and restyle
                    // that cell.
                    GetActualStockProducto stockProducto = new GetActualStockProducto();
                    stockProducto.setProducto(producto);
                    stockProducto.setChildCarrito(view);

                    // Stock is fetched by product id on every tap, so the decision uses the
                    // server's current value rather than the stock parsed when the list loaded.
                    stockProducto.execute(new String[]{"https://www.tienda-api.example/api/shop/productstockbyid/format/json/id/"+ producto.getmId()});

                }
                catch (Exception e)
                {

                }
            }
        }

    };

    //ACTUALIZA ESTADO
    //---------------------------------------------------------------------------------------------------
    //ASYNCTASK PARA PEDIR UN PRODUCTO AL SERVIDOR
    class GetActualStockProducto extends AsyncTask<String, String, String>
    {

        /**
         * Product to add to the cart or remove from it.
         */
        private ProductoComprado producto;
        /**
         * Grid cell whose add label, cart icon and button background are restyled after the
         * toggle.
         */
        private View childCarrito;
        /**
         * Set to 1 when the server answers 200 and to 2 for any other status. It stays 0 if the
         * request itself throws, and in that case onPostExecute does nothing.
         */
        private int opcionDevuelta = 0;

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        private boolean showProgressDialog = false;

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



        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

        }


        /**
         * Runs off the UI thread. On 200 it returns the whole body as a string; on any other
         * status it closes the unread body and returns null, as it does for any I/O failure.
         */
        protected String doInBackground(String... urls)
        {
            HttpClient httpClient = new DefaultHttpClient();

            HttpGet httpGets = new HttpGet(urls[0]);

            // Every shop request sends the API key read from preferences.
            httpGets.setHeader("X-API-KEY", x_api_key);

            try {
                HttpResponse httpResponse = httpClient.execute(httpGets);


                final StatusLine statusLine = httpResponse.getStatusLine();

                int statusCode = statusLine.getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {

                    opcionDevuelta = 1;
                    // Read the content stream
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    httpResponse.getEntity().writeTo(out);
                    out.close();

                    return out.toString();
                } else {
                    opcionDevuelta = 2;
                    httpResponse.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch(IOException e){
                return null;
            }
        }




        /**
         * Only case 1 is handled. The body is read as the bare stock number.
         */
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            switch (opcionDevuelta)
            {
                case 1:

                    // For example, a body of "3" gives a stock of 3 and "0" gives 0.
                    int stockActual = Integer.valueOf(result);

                    TextView add = (TextView) getChildCarrito().findViewById(R.id.add);
                    TextView carrito = (TextView)getChildCarrito().findViewById(R.id.carrito);
                    LinearLayout layoutAddCart = (LinearLayout)getChildCarrito().findViewById(R.id.layoutAddCart);


                    producto.setContext(mContext);


                    // Adding and removing both require a stock of at least 1. At 0, only a toast
                    // appears and the cart stays as it was.
                    if(1 <= stockActual)
                    {
                        //Si no existe en el carrito lo metemos y utilizamos el precio una vez obtener el precio actual, ya que puede haber una oferta

                        if(producto.getmPrecioOferta() == 0) producto.setmPrecio(producto.getmPrecio());
                        else producto.setmPrecio(producto.getmPrecioOferta());

                        // The price now holds the offer price when one is set, for example price
                        // 20.0 with offer 15.0 becomes 15.0. The cart entry always starts at
                        // quantity 1.
                        producto.setQuantity(1);
                        // Works as a toggle. A product not yet in the cart is saved, and its
                        // button shows the added state in the main color on white. A product
                        // already there is deleted, and the button returns to white on the main
                        // color.
                        if(!producto.alreadyExist())
                        {
                            producto.save();

                            carrito.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
                            add.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
                            layoutAddCart.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
                            add.setText(mContext.getResources().getString(R.string.anadido));

                            mMenuCountChart.startAnimation(animationIn);
                        }
                        else
                        {
                            producto.delete();

                            carrito.setTextColor(getActivity().getResources().getColor(R.color.white));
                            add.setTextColor(getActivity().getResources().getColor(R.color.white));
                            layoutAddCart.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
                            add.setText(mContext.getResources().getString(R.string.anadir));

                            mMenuCountChart.startAnimation(animationOut);
                        }

                        // The counter is re-read from the activity rather than incremented, so it
                        // matches the stored cart after either branch.
                        numProductosCarrito = ((ShopTabletActivity)getActivity()).ObtenerProductosCarrito();
                        mMenuCountChart.setText(String.valueOf(numProductosCarrito));

                    }
                    else
                    {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_stock), Toast.LENGTH_SHORT).show();
                    }

                    break;
            }

        }
    }

    /**
     * Suggestion adapter for the search box. Each row is the given layout, with its
     * R.id.titleProduct text set to the product name.
     */
    public class MyProductoAdapter extends ArrayAdapter<ProductoComprado>
    {
        private Context mContext;
        private int mTextResourceId;

        public MyProductoAdapter(Context context, int textViewResourceId,
                                       List<ProductoComprado> objects) {
            super(context, textViewResourceId, objects);

            mTextResourceId = textViewResourceId;
            mContext = context;
        }

        private class ViewHolder {
            TextView itemView;
        }

        /**
         * Reuses convertView with its cached ViewHolder when one is passed in, so each recycled
         * row is inflated and searched only once.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(mTextResourceId, parent, false);

                holder = new ViewHolder();
                holder.itemView = (TextView)convertView.findViewById(R.id.titleProduct);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            ProductoComprado item = getItem(position);
            holder.itemView.setText(item.getmNombre());

            return convertView;
        }
    }

    /**
     * Loads one page of the category's products and merges it into the fragment's lists. Its
     * onPostExecute then updates the grid, search adapter, count, offset and loading state.
     */
    class GetProductosPorCategoria extends AsyncTask<String, String, String>
    {
        private boolean showProgressDialog = false;
        /**
         * Result code, one per task. doInBackground sets it and onPostExecute reads it: 1 is HTTP
         * 200 with a body, 2 is a 404 for the product load or any non-200 for the stock check, and
         * 3 is any other non-200 for the product load.
         */
        private int opcionDevuelta = 0;

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Zeroed before parsing so that the trim in the JSONException path counts only this
            // page.
            countTotalProductos = 0;
            progressWheelLoading.setVisibility(View.VISIBLE);
            // Set on the UI thread before the request starts, so a refresh started meanwhile
            // returns early.
            cargandoProductos = true;
        }


        /**
         * Follows the same request pattern as the stock task, but separates 404 from other error
         * statuses.
         */
        protected String doInBackground(String... urls)
        {

            HttpClient httpClient = new DefaultHttpClient();

            HttpGet httpGets = new HttpGet(urls[0]);

            httpGets.setHeader("X-API-KEY", x_api_key);

            try {
                HttpResponse httpResponse = httpClient.execute(httpGets);


                final StatusLine statusLine = httpResponse.getStatusLine();

                int statusCode = statusLine.getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {

                    opcionDevuelta = 1;
                    // Read the content stream
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    httpResponse.getEntity().writeTo(out);
                    out.close();

                    return out.toString();
                } else if (statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND){
                    opcionDevuelta = 2;
                    httpResponse.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }else {
                    opcionDevuelta = 3;
                    httpResponse.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch(IOException e){
                return null;
            }
        }




        /**
         * Runs on the UI thread. Whatever the outcome, it rewrites the count text, hides the
         * refresh spinner and loading wheel, and clears cargandoProductos so a later refresh can
         * run. With opcionDevuelta 0, after an I/O failure, only that final part runs.
         */
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            switch (opcionDevuelta)
            {
                case 1:

                    JSONObject jsonobject;

                    try {
                        jsonobject = new JSONObject(result);
                        // The body is expected to be a JSON object whose values are product
                        // objects under arbitrary keys. Every field is read as a string and then
                        // parsed: price and salePrice as floats, stock as an integer. A missing
                        // field throws JSONException, which ends the loop. Products added before
                        // that point are removed from both lists again and the offset stays.
                        Iterator<String> productos = jsonobject.keys();
                        String id = "";
                        String title = "";
                        String sku = "";
                        String description = "";
                        String salePrice = "";
                        String price = "";
                        String stock = "";
                        String image = "";
                        while (productos.hasNext()) {
                            String key = productos.next();

                            JSONObject productoJson = jsonobject.getJSONObject(key);

                            id = productoJson.getString("id");
                            title = productoJson.getString("title");
                            sku = productoJson.getString("sku");
                            description = productoJson.getString("description");
                            salePrice = productoJson.getString("salePrice");
                            price = productoJson.getString("price");
                            stock = productoJson.getString("stock");
                            image = productoJson.getString("image");

                            // The literal string "false" and an empty value both mean no image,
                            // and both are stored as "".
                            if (image.equals("false") || image.equals("")) {
                                image = "";
                            }
                            ProductoComprado productoComprado = new ProductoComprado();

                            productoComprado.setmId(id);
                            productoComprado.setmNombre(title);
                            productoComprado.setmSku(sku);
                            productoComprado.setmDescripcion(description);
                            // Example: price "19.90" becomes 19.9f, and stock "4" becomes 4.
                            productoComprado.setmPrecio(Float.parseFloat(price));
                            productoComprado.setmPrecioOferta(Float.parseFloat(salePrice));
                            productoComprado.setmStock(Integer.valueOf(stock));
                            productoComprado.setLink_img(image);
                            productoComprado.setContext(getActivity());
                            countTotalProductos++;

                            // Both lists keep earlier pages, so each successful page adds to the
                            // grid, the search suggestions and the count.
                            mListaProductos.add(productoComprado);
                            mListaProductosTotalesBuscar.add(productoComprado);

                        }
                        // Sorts by id parsed as an integer, largest first: ids "7" and "12" end up
                        // ordered 12, 7. The ids must be numeric strings.
                        Collections.sort(mListaProductos, new Comparator()
                        {
                            public int compare(Object o1, Object o2)
                            {
                                ProductoComprado v1 = (ProductoComprado) o1;
                                ProductoComprado v2 = (ProductoComprado) o2;
                                return ((Integer.valueOf(v2.getmId()).compareTo(Integer.valueOf(v1.getmId()))));
                            }
                        });


                        // The grid is rebuilt over the list in load order, so each new page
                        // appears after the earlier ones.
                        rvProducts.setAdapter(new ProductsTabletAdapter(mContext, onItemClickProductListener, mListaProductosTotalesBuscar));

                        // Keeps this page's count for the offset step below and zeroes the counter
                        // for the next load.
                        offset_count = countTotalProductos;
                        countTotalProductos = 0;

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Example: with 50 earlier products and 3 parsed before the error, each
                        // list has 53 entries, and the range from 50 to 53 is cleared, leaving 50.
                        mListaProductos.subList(mListaProductos.size() - countTotalProductos, mListaProductos.size()).clear();
                        mListaProductosTotalesBuscar.subList(mListaProductosTotalesBuscar.size() - countTotalProductos, mListaProductosTotalesBuscar.size()).clear();
                        offset_count = 0;
                        countTotalProductos = 0;
                    }

                    // The search adapter is rebuilt after both a successful parse and a parse
                    // failure, always over the full loaded list.
                    mAdapter = new MyProductoAdapter(mContext, R.layout.simple_list_item, mListaProductosTotalesBuscar);
                    mSearchTextBoxView.setAdapter(mAdapter);

                    // Example: offset 0 with 50 parsed gives 50. After a parse failure,
                    // offset_count is 0 and the offset stays the same.
                    offset = offset_count+ offset;

                    break;
                // A 404 ends the load without any message; other non-200 statuses show a toast.
                case 2:
                    break;
                case 3:
                    Toast.makeText(mContext, R.string.ha_sido_imposible_obtener_los_productos, Toast.LENGTH_SHORT).show();
                    break;
            }

            // Example: 53 loaded products show "53 " followed by the lower-cased product label.
            mCountProductos.setText(mListaProductosTotalesBuscar.size() + " " + mContext.getResources().getString(R.string.productos).toLowerCase());

            mPullRefreshScrollView.setRefreshing(false);
            progressWheelLoading.setVisibility(View.GONE);
            cargandoProductos = false;
        }
    }
    /**
     * Also runs when returning from the detail or cart screens. It re-reads the cart counter,
     * rebinds the grid to the products already loaded without a new request, and asks the activity
     * to show the search bar again.
     */
    @Override
    public void onResume() {
        super.onResume();


        numProductosCarrito = ((ShopTabletActivity)getActivity()).ObtenerProductosCarrito();
        mMenuCountChart.setText(String.valueOf(numProductosCarrito));

        mContext = (ShopTabletActivity)getActivity();
        rvProducts.setAdapter(new ProductsTabletAdapter(mContext, onItemClickProductListener, mListaProductosTotalesBuscar));
        ((ShopTabletActivity)getActivity()).showSearchBar();


    }

    /**
     * Tracks whether the search container is open. Opening the bar sets it; cancel, picking a
     * suggestion and opening the cart clear it.
     */
    private boolean isSearchBarOpen = false;
    /**
     * Read from the default shared preferences under "X-API-KEY" in onCreateView and sent as a
     * header by both tasks; it is "" when the preference is absent.
     */
    private String x_api_key = "";




}
