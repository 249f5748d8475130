/*
 * Shows the products of one shop category on a tablet as a three-column grid, with a search box
 * that suggests product names. onCreateView reads the category arguments and wires views from both
 * its own layout and the hosting ShopTabletActivity. When the network is available it starts
 * GetProductosPorCategoria; otherwise it swaps in NoInternetTabletFragment. The task posts the
 * category and advertiser ids with the stored API key and records the HTTP outcome in
 * opcionDevuelta. onPostExecute then parses the JSON array into ProductoComprado objects that back
 * both the grid and the search suggestions, and tapping either opens DetailProductoTabletFragment.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.bridario.core.v1.commons.util.Consts;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.shop.OnItemClickProductListener;
import net.bridario.core.v2.shop.ProductoComprado;
import net.bridario.core.v2.shop.ProductsPrestaShopTabletAdapter;
import net.bridario.core.v2.shop.magento.model.Opcion;
import net.bridario.core.v2.shop.magento.model.TipoOpcion;
import net.bridario.core.v2.tablet.ShopTabletActivity;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * Handles clicks on the activity's search icon, cancel-search button and cart icon; taps on
 * products arrive through the two listener fields further down.
 */
public class ProductosPrestashopTabletFragment extends Fragment implements View.OnClickListener {


    private ProgressWheel progressWheelLoading;
    private LinearLayout layoutInfoProducto;
    private TextView mNameParent;
    private TextView mNameChild;
    private TextView arrow;
    private TextView producto;

    private RecyclerView rvProducts;
    private Context mContext;
    private TextView mTitle;
    private TextView mMenuSearch, mMenuChart, mMenuCountChart;

    private View mSearchContainerView;
    private View mCancelSearchView;
    private AutoCompleteTextView mSearchTextBoxView;

    /**
     * Outcome code written by doInBackground on the worker thread and read by onPostExecute; it
     * starts at 0, which falls to the default branch.
     */
    private int opcionDevuelta = 0;

    /**
     * Overwritten from the "idCategoria" argument in onCreateView and sent as the "id" form field
     * of the request.
     */
    private String idCategoria = "";

    /**
     * The product most recently opened from the grid or the search list; it is put into the detail
     * screen's bundle.
     */
    private ProductoComprado productoCompradoACambiar;

    /**
     * Counts products parsed during one load; onPreExecute resets it to 0, and so does a
     * successful parse after copying it into offset_count.
     */
    int countTotalProductos = 0;

    private TextView mCountProductos;
    private String titulo = "";
    /**
     * Filled in step with the search list, then sorted by descending numeric id; neither adapter
     * is built from this list.
     */
    private List<ProductoComprado> mListaProductos = new ArrayList<ProductoComprado>();
    /**
     * Keeps server order and backs both the grid adapter and the search adapter; its size drives
     * the product count label and decides whether search may open.
     */
    private List<ProductoComprado> mListaProductosTotalesBuscar = new ArrayList<ProductoComprado>();

    private SharedPreferences mPreferences;
    private ViewGroup mLayoutRootNode;
    private SwipeRefreshLayout mPullRefreshScrollView;

    private MyProductoAdapter mAdapter;

    //Evitar DobleClick
    private long mLastClickTime = 0;

    /**
     * offset gains offset_count after each HTTP 200 result, for example two loads of 12 products
     * give 12 and then 24. If parsing throws, offset_count keeps its previous value and that value
     * is still added.
     */
    private int offset = 0;
    private int offset_count = 0;
    /**
     * Set when the search bar opens and cleared by cancel, cart navigation or picking a
     * suggestion, so the search icon does nothing while the bar is already open.
     */
    private boolean isSearchBarOpen = false;

    /**
     * Read from the default shared preferences under "X-API-KEY" in onCreateView, empty when
     * absent, and sent as a request header.
     */
    private String x_api_key = "";

    /**
     * Cart badge count, refreshed from the activity on every resume.
     */
    private int numProductosCarrito = 0;

    /**
     * Both come from the arguments and are passed on to the detail screen; an empty subcategoria
     * means a top-level category.
     */
    private String categoria = "";
    private String subcategoria = "";
    @Override

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(final View v) {
        // Drops any click within 1000 ms of the last accepted one. mLastClickTime is shared with
        // the grid item listener, so a product tap also blocks a toolbar click for a second.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        //Cambio fragment al pulsar la cajita de compra y vaya al carrito
        //Cambio fragment
        if (v == mMenuSearch) {
            try {
                // Search opens only after a load has filled the list; with no products a toast is
                // shown instead.
                if(mListaProductosTotalesBuscar.size() == 0){
                    Toast.makeText(this.getActivity(), R.string.no_hay_productos_que_buscar, Toast.LENGTH_SHORT).show();
                }else {
                    if (!isSearchBarOpen) {
                        isSearchBarOpen = true;
                        mSearchContainerView.setVisibility(View.VISIBLE);
                        mSearchTextBoxView.requestFocus();

                    }
                }
            } catch (Exception e) {
            }
        } else if (v == mCancelSearchView) {
            // Clears the query, hides the bar and closes the soft keyboard using the text box's
            // window token.
            mSearchTextBoxView.setText("");
            isSearchBarOpen = false;
            mSearchContainerView.setVisibility(View.GONE);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchTextBoxView.getWindowToken(), 0);
        } else if (v == mMenuChart) {
            try {
                // Opens CarritoTabletFragment and closes the side menu, then hides the search icon
                // and bar and clears the query. Any exception, including a failed cast when the
                // host is not ShopTabletActivity, is swallowed.
                Bundle bundle = new Bundle();
                bundle.putString("titulo", "Carrito");
                Fragment newContent = new CarritoTabletFragment();
                newContent.setArguments(bundle);
                ((ShopTabletActivity) this.getActivity()).closeMenu();
                ((ShopTabletActivity) this.getActivity()).switchContent(newContent);
                mMenuSearch.setVisibility(View.GONE);
                mSearchContainerView.setVisibility(View.GONE);
                mSearchTextBoxView.setText("");
                isSearchBarOpen = false;

            } catch (Exception ex) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflar y devolver el fragmento
        View rootView = inflater.inflate(R.layout.productos_tablet_fragment_copia, null);

        mLayoutRootNode = (ViewGroup) rootView.findViewById(R.id.shop_home_menu_rootNode);

        // The host must be ShopTabletActivity; this cast and later ones throw ClassCastException
        // otherwise.
        mContext = (ShopTabletActivity) getActivity();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        x_api_key = mPreferences.getString("X-API-KEY", "");
        rvProducts = (RecyclerView) rootView.findViewById(R.id.rv_products_tablet);

        // The badge, title, search box, cancel button, search container and menu icons live in the
        // activity's layout, not this fragment's, so they must exist there. Each listener set on
        // them replaces the one set before.
        mMenuCountChart = (TextView) getActivity().findViewById(R.id.shop_home_bar_chart_count);

        layoutInfoProducto = (LinearLayout) rootView.findViewById(R.id.layoutInfoProductos);
        mNameParent = (TextView) rootView.findViewById(R.id.nameParent);
        mNameChild = (TextView) rootView.findViewById(R.id.nameChild);

        // Three products per row.
        rvProducts.setLayoutManager(new GridLayoutManager(mContext, 3));

        // Arguments must be present with these keys; "SubCategoria" must be non-null, using an
        // empty string for none, because it is compared with equals further down.
        categoria = getArguments().getString("Categoria");
        subcategoria = getArguments().getString("SubCategoria");
        idCategoria = getArguments().getString("idCategoria");
        mTitle = (TextView) this.getActivity().findViewById(R.id.titleScreen);

        //Cargo la searchview
        mSearchTextBoxView = (AutoCompleteTextView) this.getActivity().findViewById(R.id.txtSearch);
        mSearchTextBoxView.setOnItemClickListener(productSearchClickListener);

        mCancelSearchView = this.getActivity().findViewById(R.id.btnCancelSearch);
        mCancelSearchView.setOnClickListener(this);

        mSearchContainerView = this.getActivity().findViewById(R.id.searchContainer);
        // mainColorHEX goes through Color.parseColor, which throws IllegalArgumentException for
        // text it cannot parse.
        mSearchContainerView.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
        mSearchContainerView.setVisibility(View.GONE);

        // Pull-to-refresh reruns the same category request.
        mPullRefreshScrollView = (SwipeRefreshLayout) rootView.findViewById(R.id.pull_refresh_scrollview);
        mPullRefreshScrollView
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {


                    @Override
                    public void onRefresh() {

                        // Reloads the products when online, otherwise goes to the no-internet
                        // screen.
                        if (Utils.networkAvailable(mContext)) {
                            try {
                                new GetProductosPorCategoria().execute();
                            } catch (Exception e) {

                            }
                        } else {
                            // No task runs on this branch, so the spinner is stopped here;
                            // otherwise onPostExecute stops it.
                            mPullRefreshScrollView.setRefreshing(false);
                            mSearchContainerView.setVisibility(View.GONE);
                            NoInternetTabletFragment newContent =
                                    new NoInternetTabletFragment();
                            ((ShopTabletActivity) getActivity()).closeMenu();
                            ((ShopTabletActivity) getActivity()).switchContent(newContent);

                        }
                    }
                });

        mCountProductos = (TextView) rootView.findViewById(R.id.countProductos);
        mCountProductos.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        //FUENTES
        FontUtils.applyTypeface(getActivity(), mLayoutRootNode,
                FontUtils.FontFace.ROBOTO_MEDIUM,
                true, false);

        mMenuSearch = (TextView) this.getActivity().findViewById(R.id.shop_home_bar_search);
        mMenuSearch.setTypeface(AppConfigUtils.getToolsFont(mContext));
        mMenuSearch.setOnClickListener(this);

        mMenuChart = (TextView) this.getActivity().findViewById(R.id.shop_home_bar_chart);
        mMenuChart.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        mMenuChart.setOnClickListener(this);
        mMenuChart.setClickable(false);

        producto = (TextView) rootView.findViewById(R.id.producto);
        producto.setTypeface(AppConfigUtils.getCategoriesFont(mContext));

        arrow = (TextView) rootView.findViewById(R.id.arrow);
        arrow.setTypeface(AppConfigUtils.getToolsFont(mContext));

        progressWheelLoading = (ProgressWheel) rootView.findViewById(R.id.progressWheelLoading);


        progressWheelLoading.setBarColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));


        // With category "A" and subcategory "", the title and breadcrumb show just "A" and the
        // arrow and child label are hidden. With subcategory "B", the title is "B" and the
        // breadcrumb shows A then B.
        if(subcategoria.equals("")){
            titulo = categoria;
            mNameParent.setText(categoria);
            arrow.setVisibility(View.GONE);
            mNameChild.setVisibility(View.GONE);
        }else {
            titulo = subcategoria;
            mNameParent.setText(categoria);
            mNameChild.setText(subcategoria);
        }

        mTitle.setText(titulo);

        // First load; the same online check as pull-to-refresh decides between fetching and the
        // no-internet screen.
        if (Utils.networkAvailable(getActivity())) {
            try {
                new GetProductosPorCategoria().execute();
            } catch (Exception e) {

            }
        } else {
            mSearchContainerView.setVisibility(View.GONE);
            NoInternetTabletFragment newContent =
                    new NoInternetTabletFragment();
            ((ShopTabletActivity) this.getActivity()).closeMenu();
            ((ShopTabletActivity) getActivity()).switchContent(newContent);

        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Cargo el badge
        numProductosCarrito = ((ShopTabletActivity) getActivity()).ObtenerProductosCarrito();

        // The badge is reloaded on every resume, so the count is current when returning from the
        // cart or detail screen.
        mMenuCountChart.setText(String.valueOf(numProductosCarrito));


        mContext = (ShopTabletActivity) getActivity();
        ((ShopTabletActivity) getActivity()).showSearchBar();
    }


    /**
     * Opens the detail screen for a tapped grid product, applying the same one-second click
     * throttle as onClick.
     */
    private OnItemClickProductListener onItemClickProductListener = new OnItemClickProductListener() {
        @Override
        public void onItemClick(View view, ProductoComprado productoComprado) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            productoCompradoACambiar = productoComprado;

            DetailProductoTabletFragment newContent = new DetailProductoTabletFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("Producto", productoCompradoACambiar);
            bundle.putString("Categoria",categoria);
            bundle.putString("SubCategoria",subcategoria);
            bundle.putString("Vengo","Producto");
            // Options are sent as Gson JSON only when Consts.PS_CONFIG is set; the detail screen
            // receives no "listOptions" key otherwise.
            if(Consts.PS_CONFIG){
                bundle.putString("listOptions", new Gson().toJson(productoCompradoACambiar.getmListOpciones()));
            }

            newContent.setArguments(bundle);

            ((ShopTabletActivity) getActivity()).switchContent(newContent);
            ((ShopTabletActivity) getActivity()).setTitleScreen(getActivity().getResources().getString(R.string.info_del_producto));

        }

        @Override
        public void onItemClickForResult(final View view, ProductoComprado productoComprado) {

        }
    };
    /**
     * Opens the detail screen for a chosen search suggestion and then closes the search bar and
     * keyboard; unlike the grid listener, it has no click throttle.
     */
    private AdapterView.OnItemClickListener productSearchClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView,
                                View view, final int position, long id) {

            // position indexes the adapter's current filtered suggestions, so getItem returns the
            // product shown in that row, not the one at that index in the full list.
            ProductoComprado productoSearchVO =
                    mAdapter
                            .getItem(position);


            productoCompradoACambiar = productoSearchVO;

            DetailProductoTabletFragment newContent = new DetailProductoTabletFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("Producto", productoCompradoACambiar);
            bundle.putString("Categoria",categoria);
            bundle.putString("SubCategoria",subcategoria);
            bundle.putString("Vengo","Producto");
            if(Consts.PS_CONFIG){
                bundle.putString("listOptions", new Gson().toJson(productoCompradoACambiar.getmListOpciones()));
            }

            newContent.setArguments(bundle);

            ((ShopTabletActivity) getActivity()).switchContent(newContent);
            ((ShopTabletActivity) getActivity()).setTitleScreen(getActivity().getResources().getString(R.string.info_del_producto));

            mSearchContainerView.setVisibility(View.GONE);
            mSearchTextBoxView.setText("");

            isSearchBarOpen = false;
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(mSearchTextBoxView.getWindowToken(),
                    0);
        }

    };



    /**
     * Loads every product of idCategoria in one request; it runs on a worker thread and then
     * updates the lists, adapters and labels on the UI thread.
     */
    class GetProductosPorCategoria extends AsyncTask<String, String, String> {
        private boolean showProgressDialog = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets the per-load counter and shows the loading wheel before the request starts.
            countTotalProductos = 0;
            progressWheelLoading.setVisibility(View.VISIBLE);
        }


        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected String doInBackground(String... urls) {
            // Stays empty when the request throws, and onPostExecute then takes the failure
            // branch.
            String result = "";
            HttpClient client = new DefaultHttpClient();

            HttpPost httpPost;

            httpPost = new HttpPost("https://www.shop-backend.example/api/shopps/category_products/");
            httpPost.setHeader("X-API-KEY", x_api_key);

            try {

                // The form carries two fields, "id" and "idAdvertiser", encoded as UTF-8.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                nameValuePairs.add(new BasicNameValuePair("id", idCategoria));
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = client.execute(httpPost);
                // The body is read before the status is checked, so error bodies are returned too,
                // but only a 200 result is parsed.
                result = EntityUtils.toString(response.getEntity());

                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == 200) {
                    opcionDevuelta = 1;
                } else if (statusLine.getStatusCode() == 404) {
                    opcionDevuelta = 2;
                } else {
                    opcionDevuelta = 3;
                }

            } catch (IOException e) {
                // Only IOException is caught here; it maps to the same code as an unexpected HTTP
                // status.
                opcionDevuelta = 3;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Codes come from doInBackground: 1 is HTTP 200, 2 is 404, 3 is any other status. An
            // IOException also gives 3.
            switch (opcionDevuelta) {
                case 1:
                    // Both lists are cleared before parsing, so a refresh replaces the products
                    // instead of appending to them.
                    mListaProductosTotalesBuscar.clear();
                    mListaProductos.clear();
                    try {
                        // Expects a top-level JSON array. getString throws when a key is missing,
                        // so one bad product ends the loop, and products parsed before it stay in
                        // the lists and are still shown by the catch branch.
                        JSONArray json = new JSONArray(result);
                        for (int j = 0; j < json.length(); j++) {
                            JSONObject jsonProdyctoValidado = json.getJSONObject(j);

                            ProductoComprado producto = new ProductoComprado();

                            producto.setmId(jsonProdyctoValidado.getString("id"));
                            producto.setmNombre(jsonProdyctoValidado.getString("title"));
                            producto.setmDescripcion(jsonProdyctoValidado.getString("description"));
                            // "stock" and "price" arrive as strings and must be numeric.
                            // Non-numeric text throws NumberFormatException, which is
                            // handled together with JSONException.
                            producto.setmStock(Integer.valueOf(jsonProdyctoValidado.getString("stock")));
                            producto.setmSku(jsonProdyctoValidado.getString("sku"));
                            producto.setmPrecio(Float.parseFloat(jsonProdyctoValidado.getString("price")));
                            producto.setmPrecioOferta(Float.parseFloat(jsonProdyctoValidado.getString("salePrice")));
                            producto.setThumbnail(jsonProdyctoValidado.getString("thumbnail"));
                            producto.setLink_img(jsonProdyctoValidado.getString("image"));

                            //Obtengo las opciones del producto
                            JSONObject jsonOptions = jsonProdyctoValidado.optJSONObject("options");
                            if(jsonOptions != null) {

                                ArrayList<Opcion> listOpciones = new ArrayList<>();
                                // Each key is an option label mapped to an array of {id, value}
                                // objects. For example {"Talla":[{"id":"1","value":"S"}]} gives
                                // one Opcion labelled Talla holding one TipoOpcion with option_id
                                // 1 and title S.
                                Iterator<String> keys = jsonOptions.keys();

                                //Recorremos las keys
                                while(keys.hasNext()) {
                                    Opcion opcion = new Opcion();
                                    String keyname = keys.next();
                                    try {
                                        //obtenemos el jsonArray
                                        JSONArray jsonArray = jsonOptions.getJSONArray(keyname);

                                        //asignamos el label
                                        opcion.setLabel(keyname);

                                        ArrayList<TipoOpcion> listOpcion = new ArrayList<TipoOpcion>();
                                        for (int k = 0; k < jsonArray.length(); k++) {
                                            TipoOpcion tipoOpcion = new TipoOpcion();
                                            JSONObject jsonObjectOpcion = jsonArray.getJSONObject(k);

                                            tipoOpcion.setOption_id(jsonObjectOpcion.getString("id"));
                                            tipoOpcion.setTitle(jsonObjectOpcion.getString("value"));
                                            listOpcion.add(tipoOpcion);
                                        }
                                        opcion.setListTipoOpciones(listOpcion);
                                        //Lo añadimos a la lista
                                        listOpciones.add(opcion);

                                    } catch (JSONException e) {
                                        // A malformed option key is skipped and the product keeps
                                        // its other options.
                                        e.printStackTrace();
                                    }
                                }
                                producto.setmListOpciones(listOpciones);
                            }

                            countTotalProductos++;

                            mListaProductos.add(producto);
                            mListaProductosTotalesBuscar.add(producto);
                        }

                        // Orders by id as an integer, highest first: ids "3", "10", "7" become 10,
                        // 7, 3. A non-numeric id throws NumberFormatException, which the catch
                        // below handles.
                        Collections.sort(mListaProductos, new Comparator() {
                            @Override
                            public int compare(Object o, Object t1) {
                                ProductoComprado entry1 = (ProductoComprado) t1;
                                Integer id1 = Integer.valueOf(((ProductoComprado) o).getmId());
                                Integer id2 = Integer.valueOf(entry1.getmId());

                                return id2.compareTo(id1);
                            }
                        });

                        //PARA LA TABLET
                        rvProducts.setAdapter(
                                new ProductsPrestaShopTabletAdapter(mContext, onItemClickProductListener, mListaProductosTotalesBuscar));

                        // Saved before the counter is zeroed, so offset can be advanced after the
                        // try block.
                        offset_count = countTotalProductos;
                        countTotalProductos = 0;
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                        // After a parse error, the products read so far are still shown, together
                        // with a failure toast.
                        rvProducts.setAdapter(
                                new ProductsPrestaShopTabletAdapter(mContext, onItemClickProductListener, mListaProductosTotalesBuscar));
                        Toast.makeText(mContext, R.string.ha_sido_imposible_obtener_los_productos, Toast.LENGTH_SHORT).show();
                    }

                    // The suggestion adapter is rebuilt from the same list object the grid uses,
                    // so both reflect this load.
                    mAdapter = new MyProductoAdapter(mContext, R.layout.simple_list_item,
                            mListaProductosTotalesBuscar);
                    mSearchTextBoxView.setAdapter(mAdapter);
                    offset = offset_count + offset;

                    break;

                // A 404 leaves the lists and adapters as they were and shows no message.
                case 2:
                    //PAGINA NO ESTA DISPONIBLE
                    break;

                case 3:
                    //FALLO : TOAST
                    Toast.makeText(mContext, R.string.ha_sido_imposible_obtener_los_productos, Toast.LENGTH_SHORT).show();

                    break;
                default:
                    break;
            }

            // Runs for every outcome, so after a failure the label still shows the size of the
            // last loaded list. The count is followed by the lower-cased R.string.productos text.
            mCountProductos.setText((mListaProductosTotalesBuscar.size()) + " " + mContext.getResources().getString(R.string.productos).toLowerCase());

            // Stops both the pull-to-refresh spinner and the wheel, whatever the outcome.
            mPullRefreshScrollView.setRefreshing(false);
            progressWheelLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Drop-down adapter for the search box that shows each product's name. ArrayAdapter's built-in
     * filter matches typed text against each item's toString(), not necessarily the name shown.
     */
    public class MyProductoAdapter extends ArrayAdapter<ProductoComprado> {

        private int mTextResourceId;
        /**
         * Holds the context passed to the constructor and hides the fragment field of the same
         * name inside this adapter.
         */
        private Context mContext;

        public MyProductoAdapter(Context context, int textViewResourceId,
                                 List<ProductoComprado> objects) {
            super(context, textViewResourceId, objects);
            mTextResourceId = textViewResourceId;
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            // Inflates a row only when no recycled view is given; recycled rows reuse the TextView
            // stored in their tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(mTextResourceId, parent, false);

                holder = new ViewHolder();
                holder.itemView = (TextView) convertView
                        .findViewById(R.id.titleProduct);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // getItem reads from the current filtered list, so positions match the rows the
            // drop-down shows.
            ProductoComprado productoSearch = this
                    .getItem(position);
            holder.itemView.setText(productoSearch.getmNombre());

            return convertView;
        }

        /**
         * Caches the row's title view so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView itemView;
        }
    }
}
