/*
 * Shows the products of one shop category in a two-column grid and lets the user search them, open
 * one in a detail screen, or go to the cart. When the view is built, GetProductosPorCategoria
 * posts the category id and an advertiser id, with an API key from default shared preferences, to
 * a remote endpoint. It parses the JSON reply into one shared product list. That list backs both
 * the grid adapter and the search box's autocomplete adapter, and picking a suggestion starts
 * DetailProductoActivity. GetActualStockProducto asks for one product's live stock and, if any is
 * left, toggles that product in or out of the cart and refreshes the cart counter. Both tasks
 * report their HTTP outcome through the opcionDevuelta field, and they touch views that only exist
 * after onCreateView has run.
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.bridario.core.v1.commons.util.Consts;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.shop.ProductoComprado;
import net.bridario.core.v2.shop.ProductsPrestaShopAdapter;
import net.bridario.core.v2.shop.magento.model.Opcion;
import net.bridario.core.v2.shop.magento.model.TipoOpcion;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.ProgressWheel;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpEntity;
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
 * Expects to be hosted by PrincipalActivityShop: several views are looked up in the activity's
 * toolbar rather than in this fragment's layout, and the activity is cast to that type to switch
 * screens and count cart items.
 */
public class ProductosPrestashopFragment extends Fragment implements View.OnClickListener {

    /**
     * Autocomplete adapter over the shared product list. It is rebuilt on every load that returns
     * HTTP 200, and the search click listener uses it to map a suggestion position back to its
     * product.
     */
    private MyProductoAdapter mAdapter;
    /**
     * Holds the HTTP outcome of the last request, read later in onPostExecute. 1 means HTTP 200.
     * For the category list, 2 means 404 and 3 means any other code; for the stock request, 2
     * means anything but 200. Both request tasks write this field. If the request throws
     * IOException, it is 3 for the category list and 2 for the stock request.
     */
    private int opcionDevuelta = 0;
    private ProgressWheel progressWheelLoading;
    private ProgressWheel progressWheel;
    private RecyclerView rvProducts;
    private ImageView imageView;
    private TextView producto;
    private TextView arrow;
    private String idCategoria = "";

    private TextView mTitle;
    /**
     * Reset to 0 in onPreExecute and increased once per fully parsed product, so after a load it
     * equals the number of products added to the list.
     */
    int countTotalProductos = 0;
    private String titulo = "";
    private Context mContext;
    private SharedPreferences mPreferences;
    /**
     * Single list instance given to both the grid adapter and the autocomplete adapter, so
     * clearing or filling it changes what both show. An empty list blocks the search bar from
     * opening.
     */
    private List<ProductoComprado> mListaProductosTotalesBuscar = new ArrayList<>();
    private int cantidad = 1;
    private SwipeRefreshLayout mPullRefreshScrollView;
    // ACTION BAR
    private AutoCompleteTextView mSearchTextBoxView;
    private View mCancelSearchView;
    private boolean isSearchBarOpen;
    private TextView mMenuSearch;
    private TextView mMenuChart;
    private TextView mNameParent;
    private TextView mNameChild;
    private View mSearchContainerView;
    private TextView mMenuCountChart;
    private TextView mCountProductos;
    /**
     * Last product picked from the search suggestions; its option list is serialised with Gson
     * into the detail intent.
     */
    private ProductoComprado productoCompradoACambiar;
    /**
     * Read from default shared preferences in onCreateView and sent as the X-API-KEY header on
     * both requests; it is an empty string when nothing is stored.
     */
    private String x_api_key = "";
    /**
     * Handles a tap on a search suggestion: it opens the product's detail screen with the category
     * names and a "Busqueda" origin marker, then closes the search bar and hides the keyboard.
     */
    private AdapterView.OnItemClickListener productSearchClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // ArrayAdapter.getItem reads from the items left by the adapter's filter, so position
            // matches the suggestion row the user tapped.
            final ProductoComprado item = mAdapter.getItem(position);
            productoCompradoACambiar = item;
            Intent intent = new Intent();
            intent.putExtra("Producto", item);
            intent.putExtra("Categoria", categoria);
            intent.putExtra("SubCategoria", subcategoria);
            intent.putExtra("Vengo", "Busqueda");
            // The option list is passed as JSON text under "listOptions" only when
            // Consts.PS_CONFIG is set.
            if (Consts.PS_CONFIG) {
                intent.putExtra("listOptions", new Gson().toJson(productoCompradoACambiar.getmListOpciones()));
            }
            intent.setClass(getActivity(), DetailProductoActivity.class);
            startActivityForResult(intent, 1);
            Utils.vibrate(mContext);
            //Clean
            mSearchContainerView.setVisibility(View.GONE);
            mSearchTextBoxView.setText("");
            isSearchBarOpen = false;

            // hide the keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchTextBoxView.getWindowToken(), 0);
        }
    };
    /**
     * Time of the last accepted tap in onClick, on the elapsedRealtime clock, used to drop taps
     * that come less than a second apart.
     */
    private long mLastClickTime = 0;
    private ViewGroup mLayoutRootNode;
    private int offset = 0;
    private final int limiteProductos = 50;
    private String language = "";
    /**
     * Cart item count taken from the host activity. It is refreshed in onResume and after each
     * cart toggle in GetActualStockProducto.
     */
    private int numProductosCarrito = 0;
    /**
     * Played on the cart counter when a product is added; animationOut is played when one is
     * removed.
     */
    private Animation animationIn;
    private Animation animationOut;
    private String categoria = "";
    private String subcategoria = "";
    private int offset_count = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // ignore repeated taps within one second
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        if (v == mMenuSearch) {
            try {
                // Searching needs loaded products. With an empty list the user gets a toast and
                // the bar stays closed.
                if (mListaProductosTotalesBuscar.size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_hay_productos_que_buscar, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Tapping search while the bar is already open does nothing.
                if (!isSearchBarOpen) {
                    isSearchBarOpen = true;
                    mSearchContainerView.setVisibility(View.VISIBLE);
                    mSearchTextBoxView.requestFocus();
                }
            } catch (Exception e) {
            }
        } else if (v == mCancelSearchView) {
            mSearchTextBoxView.setText("");
            isSearchBarOpen = false;
            mSearchContainerView.setVisibility(View.GONE);

            // hide the keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchTextBoxView.getWindowToken(), 0);
        } else if (v == mMenuChart) {
            try {
                // The cart screen gets "Carrito" as its title argument. The search button and bar
                // are hidden because they belong to this product screen.
                Bundle bundle = new Bundle();
                bundle.putString("titulo", "Carrito");
                Fragment newFragment = new CarritoFragment();
                newFragment.setArguments(bundle);
                ((PrincipalActivityShop) getActivity()).closeMenu();
                ((PrincipalActivityShop) getActivity()).switchContent(newFragment);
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

        // Inflating with a null parent means the layout root's layout_* attributes are ignored.
        View vista = inflater.inflate(R.layout.productos_fragment_copia, null);

        mLayoutRootNode = (ViewGroup) vista.findViewById(R.id.shop_home_menu_rootNode);

        mContext = getActivity();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        x_api_key = mPreferences.getString("X-API-KEY", "");

        rvProducts = (RecyclerView) vista.findViewById(R.id.rv_products);
        // The fragment object can outlive its view, so the list is emptied in case an earlier view
        // left products in it.
        mListaProductosTotalesBuscar.clear();
        rvProducts.setLayoutManager(new GridLayoutManager(mContext, 2));

        mMenuCountChart = (TextView) getActivity().findViewById(
                R.id.shop_home_bar_chart_count);
        mNameParent = (TextView) vista.findViewById(R.id.nameParent);
        mNameChild = (TextView) vista.findViewById(R.id.nameChild);

        Bundle parameters = getArguments();
        categoria = parameters.getString("Categoria");
        subcategoria = parameters.getString("SubCategoria");

        language = Locale.getDefault().getLanguage();
        idCategoria = getArguments().getString("idCategoria");
        mTitle = (TextView) getActivity().findViewById(R.id.titleScreen);
        mSearchTextBoxView = (AutoCompleteTextView) getActivity().findViewById(R.id.txtSearch);
        mSearchTextBoxView.setOnItemClickListener(productSearchClickListener);

        mCancelSearchView = getActivity().findViewById(R.id.btnCancelSearch);
        mCancelSearchView.setOnClickListener(this);
        mSearchContainerView = getActivity().findViewById(R.id.searchContainer);
        // Color.parseColor throws IllegalArgumentException if the configured main colour is not a
        // valid colour string. The same colour is also used for the product count and the loading
        // wheel.
        mSearchContainerView.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
        mSearchContainerView.setVisibility(View.GONE);
        mPullRefreshScrollView = (SwipeRefreshLayout) vista.findViewById(R.id.pull_refresh_scrollview);
        // Pull-to-refresh reloads the category. When offline it stops the spinner and replaces the
        // screen with NoInternetFragment.
        mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // chequeamos conexión a internet al refrescar
                if (Utils.networkAvailable(getActivity())) {
                    try {
                        new GetProductosPorCategoria().execute();
                    } catch (Exception e) {
                    }
                } else {
                    mPullRefreshScrollView.setRefreshing(false);
                    mSearchContainerView.setVisibility(View.GONE);
                    Fragment newFragment = new NoInternetFragment();
                    ((PrincipalActivityShop) getActivity()).closeMenu();
                    ((PrincipalActivityShop) getActivity()).switchContent(newFragment);
                }

            }
        });

        //Initialization de Animaciones
        animationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.top_to_mid);
        animationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.mid_to_top);

        mCountProductos = (TextView) vista.findViewById(R.id.countProductos);
        mCountProductos.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        FontUtils.applyTypeface(getActivity(), mLayoutRootNode, FontUtils.FontFace.ROBOTO_MEDIUM, true, false);
        mMenuSearch = (TextView) getActivity().findViewById(R.id.shop_home_bar_search);
        mMenuSearch.setTypeface(AppConfigUtils.getToolsFont(mContext));
        mMenuSearch.setOnClickListener(this);

        mMenuChart = (TextView) getActivity().findViewById(
                R.id.shop_home_bar_chart);
        mMenuChart.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        mMenuChart.setOnClickListener(this);
        // The cart button and the drawer indicator stay disabled until the first load finishes.
        // onPostExecute re-enables them whatever the outcome.
        mMenuChart.setClickable(false);

        imageView = (ImageView) getActivity().findViewById(R.id.drawer_indicator);
        imageView.setClickable(false);
        producto = (TextView) vista.findViewById(R.id.producto);
        producto.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        arrow = (TextView) vista.findViewById(R.id.arrow);
        arrow.setTypeface(AppConfigUtils.getToolsFont(mContext));

        progressWheelLoading = (ProgressWheel) vista.findViewById(R.id.progressWheelLoading);
        progressWheelLoading.setBarColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        // Example: categoria "Shoes" with subcategoria "" gives the title "Shoes" and hides the
        // arrow and child label. With subcategoria "Boots", the title is "Boots" and the
        // breadcrumb shows both names.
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

        if (Utils.networkAvailable(getActivity())) {
            new GetProductosPorCategoria().execute();
        } else {
            mSearchContainerView.setVisibility(View.GONE);
            Fragment newFragment = new NoInternetFragment();
            ((PrincipalActivityShop) getActivity()).closeMenu();
            ((PrincipalActivityShop) getActivity()).switchContent(newFragment);
        }

        return vista;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-counts the cart when the screen returns, for example from the detail or cart screen,
        // so the badge reflects changes made there.
        numProductosCarrito = ((PrincipalActivityShop) getActivity()).ObtenerProductosCarrito();
        mMenuCountChart.setText(String.valueOf(numProductosCarrito));
        mContext = getActivity();
    }


    /**
     * Loads the category's products. onPreExecute shows the loading wheel, doInBackground sends
     * the form POST and records the status code, and onPostExecute fills the shared list and
     * adapters on the UI thread before resetting the toolbar state.
     */
    class GetProductosPorCategoria extends AsyncTask<String, String, String> {
        private boolean showProgressDialog = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            countTotalProductos = 0;
            progressWheelLoading.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... args) {
            String result = "";
            // A new client per request. The finally block shuts down its connection manager on
            // success and on IOException alike.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("https://www.shop-api.example/api/shopps/category_products/");

            httppost.setHeader("X-API-KEY", x_api_key);

            try {
                // Form body with the category id and the configured advertiser id, URL-encoded as
                // UTF-8.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("id", idCategoria));
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                // The body is read before the status is checked, so result holds the body for any
                // code. Only the 200 path parses it.
                result = EntityUtils.toString(entity);

                final StatusLine statusLine = response.getStatusLine();

                if (statusLine.getStatusCode() == 200) {
                    opcionDevuelta = 1;
                } else if (statusLine.getStatusCode() == 404) {

                    opcionDevuelta = 2;
                } else {
                    opcionDevuelta = 3;
                }
            } catch (IOException e) {
                opcionDevuelta = 3;
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return result;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A 404 shows no message, and the list keeps its previous contents. Any other failure
            // shows a toast. Every path still falls through to the count and toolbar reset below.
            switch (opcionDevuelta) {
                case 1:

                    try {
                        // Expects a JSON array of objects with the string fields id, title,
                        // description, stock, sku, price, salePrice, thumbnail and image. A
                        // missing key throws JSONException and ends the loop. The products parsed
                        // so far are shown with a message.
                        JSONArray jArray = new JSONArray(result);
                        // Cleared before parsing so that a refresh replaces the products instead
                        // of appending to them.
                        mListaProductosTotalesBuscar.clear();
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jsonObject = jArray.getJSONObject(i);
                            ProductoComprado productoCarrito = new ProductoComprado();
                            productoCarrito.setmId(jsonObject.getString("id"));
                            productoCarrito.setmNombre(jsonObject.getString("title"));
                            productoCarrito.setmDescripcion(jsonObject.getString("description"));
                            // Numeric fields arrive as strings and are converted here. For
                            // example, "12.50" becomes 12.5f, while a non-numeric stock or price
                            // throws NumberFormatException, which is caught below.
                            productoCarrito.setmStock(Integer.valueOf(jsonObject.getString("stock")));
                            productoCarrito.setmSku(jsonObject.getString("sku"));
                            productoCarrito.setmPrecio(Float.parseFloat(jsonObject.getString("price")));
                            productoCarrito.setmPrecioOferta(Float.parseFloat(jsonObject.getString("salePrice")));
                            productoCarrito.setThumbnail(jsonObject.getString("thumbnail"));
                            productoCarrito.setLink_img(jsonObject.getString("image"));
                            //Poniendo JSON OPTIONS
                            JSONObject jsonObjOpciones = jsonObject.optJSONObject("options");
                            if(jsonObjOpciones != null) {
                                ArrayList<Opcion> opciondePrueba = new ArrayList<>();
                                // Each key is an option label whose value is an array of {id,
                                // value} choices. For example,
                                // {"Size":[{"id":"1","value":"S"},{"id":"2","value":"M"}]} yields
                                // one Opcion labelled "Size" with two TipoOpcion entries.
                                Iterator<String> keys = jsonObjOpciones.keys();

                                while(keys.hasNext()) {
                                    Opcion opcion = new Opcion();
                                    String key = keys.next();
                                    // A malformed option is logged and skipped alone. The
                                    // product's other options and the product itself are kept.
                                    try {
                                        JSONArray jsonArray = jsonObjOpciones.getJSONArray(key);
                                        opcion.setLabel(key);
                                        ArrayList<TipoOpcion> listaTipoOpcion = new ArrayList<TipoOpcion>();
                                        for (int k = 0; k < jsonArray.length(); k++) {
                                            TipoOpcion unaOpcion = new TipoOpcion();
                                            JSONObject jsonObj = jsonArray.getJSONObject(k);
                                            unaOpcion.setOption_id(jsonObj.getString("id"));
                                            unaOpcion.setTitle(jsonObj.getString("value"));
                                            listaTipoOpcion.add(unaOpcion);
                                        }
                                        opcion.setListTipoOpciones(listaTipoOpcion);
                                        opciondePrueba.add(opcion);
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                    }

                                }
                                productoCarrito.setmListOpciones(opciondePrueba);
                            }

                            // Counted and added only after every field has parsed, so a product
                            // that fails partway is never put in the list.
                            countTotalProductos++;
                            mListaProductosTotalesBuscar.add(productoCarrito);
                        }
                        rvProducts.setAdapter(new ProductsPrestaShopAdapter(mContext, mListaProductosTotalesBuscar, categoria, subcategoria));
                    } catch (JSONException | NullPointerException | NumberFormatException e) {
                        e.printStackTrace();
                        rvProducts.setAdapter(new ProductsPrestaShopAdapter(mContext, mListaProductosTotalesBuscar, categoria, subcategoria));
                        Toast.makeText(mContext, R.string.ha_sido_imposible_obtener_los_productos, Toast.LENGTH_SHORT).show();
                    }
                    // Rebuilt on the 200 path even after a parse error, so the search suggests
                    // exactly the products that were parsed.
                    mAdapter = new MyProductoAdapter(mContext, R.layout.simple_list_item,
                            mListaProductosTotalesBuscar);
                    mSearchTextBoxView.setAdapter(mAdapter);
                    offset = offset + offset_count;
                    break;
                case 2:

                    break;
                case 3:
                    Toast.makeText(mContext, R.string.ha_sido_imposible_obtener_los_productos, Toast.LENGTH_SHORT).show();
                    break;

            }

            // Example: 12 products give "12 " followed by the lowercased R.string.productos text.
            mCountProductos.setText(mListaProductosTotalesBuscar.size() + " " + mContext.getResources().getString(R.string.productos).toLowerCase());

            // Stops the pull-to-refresh spinner, hides the loading wheel, and shows and re-enables
            // the cart, counter, search and drawer controls whatever the outcome.
            mPullRefreshScrollView.setRefreshing(false);
            progressWheelLoading.setVisibility(View.GONE);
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
     * Suggestion adapter for the search box. It shows each product's name in the titleProduct view
     * of the given layout. Matching uses ArrayAdapter's built-in filter, which compares against
     * each item's toString().
     */
    public class MyProductoAdapter extends ArrayAdapter<ProductoComprado> {
        private int mTextResourceId;
        /**
         * Shadows the fragment's mContext; this copy is used only to get the layout inflater.
         */
        private Context mContext;

        public MyProductoAdapter(Context context, int textViewResourceId,
                                 List<ProductoComprado> objects
        ) {
            super(context, textViewResourceId, objects);
            this.mTextResourceId = textViewResourceId;
            this.mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = inflater.inflate(mTextResourceId, parent, false);
                holder = new ViewHolder();

                holder.itemView = (TextView) view
                        .findViewById(R.id.titleProduct);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            ProductoComprado item = this.getItem(position);

            holder.itemView.setText(item.getmNombre());

            return view;
        }

        class ViewHolder {
            TextView itemView;
        }
    }


    /**
     * Checks one product's live stock and toggles it in the cart. The caller must set the product
     * with setProducto and the row view with setChildCarrito before execute. That view must
     * contain the add button and carrito icon read in onPostExecute.
     */
    class GetActualStockProducto extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        private ProductoComprado producto;
        private View childCarrito;

        public ProductoComprado getProducto() {
            return producto;
        }

        public void setProducto(ProductoComprado producto) {
            this.producto = producto;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        protected String doInBackground(String... args) {
            String result = "";
            HttpClient httpclient = new DefaultHttpClient();

            HttpPost httppost = null;
            if (Consts.PS_CONFIG) {
                httppost = new HttpPost("https://www.shop-api.example/api/shopps/product_stock");
            }
            httppost.setHeader("X-API-KEY", x_api_key);
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                // The product id and advertiser id form the request body, in the same UTF-8 form
                // encoding as the category request.
                nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(getProducto().getmId())));

                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                HttpResponse response = httpclient.execute(httppost);

                //Leo solo lo que me importa
                HttpEntity entity = response.getEntity();
                result = EntityUtils.toString(entity);

                final StatusLine statusLine = response.getStatusLine();

                if (statusLine.getStatusCode() == 200) {
                    opcionDevuelta = 1;
                } else {

                    opcionDevuelta = 2;
                }

            } catch (IOException e) {
                opcionDevuelta = 2;
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return result;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            int cantidadRecibida = 0;
            switch (opcionDevuelta) {
                case 1:
                    // The body is expected to be a bare integer such as "7", the number of units
                    // in stock.
                    cantidadRecibida = Integer.valueOf(result);

                    TextView btnAñadirCarrito = (TextView) getChildCarrito().findViewById(rebus.permissionutils.R.id.add);
                    TextView icoCarrito = (TextView) getChildCarrito().findViewById(R.id.carrito);
                    // The product gets the context before the alreadyExist, save and delete calls
                    // below.
                    producto.setContext(mContext);

                    // A stock of 0 or less only shows a toast; the cart and the row are left
                    // unchanged.
                    if (cantidadRecibida < 1) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_stock),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // A sale price of 0 means there is no offer. Otherwise the offer becomes
                        // the price: for example, price 20 with offer 15 is stored with price 15.
                        if (producto.getmPrecioOferta() == 0) {
                            producto.setmPrecio(producto.getmPrecio());
                        } else {
                            producto.setmPrecio(producto.getmPrecioOferta());
                        }
                        // Toggles cart membership. A product not yet in the cart is saved, marked
                        // as added with the icon colour changed and the in-animation played. A
                        // product already in the cart is deleted, marked as addable with a second
                        // colour and the out-animation played.
                        if (!producto.alreadyExist()) {
                            producto.save();
                            icoCarrito.setTextColor(Color.parseColor("#E82727"));
                            btnAñadirCarrito.setText(mContext.getResources().getString(R.string.anadido));
                            mMenuCountChart.startAnimation(animationIn);
                        } else {
                            producto.delete();
                            icoCarrito.setTextColor(Color.parseColor("#2774E8"));
                            btnAñadirCarrito.setText(mContext.getResources().getString(R.string.anadir));
                            mMenuCountChart.startAnimation(animationOut);
                        }

                        // mContext is cast to the host activity to re-count the cart, and the
                        // badge shows the new total.
                        numProductosCarrito = (((PrincipalActivityShop) mContext).ObtenerProductosCarrito());
                        mMenuCountChart.setText(String.valueOf(numProductosCarrito));
                    }
                    break;
                // A non-200 status or an IOException ends silently, without touching the cart or
                // the row.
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

        public View getChildCarrito() {
            return childCarrito;
        }

        public void setChildCarrito(View v) {
            this.childCarrito = v;
        }

    }

}
