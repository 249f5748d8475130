/*
 * Shows the products of one shop category in two columns, lets the user search them by name and
 * opens a product's detail screen from either the grid or the search box. On creation it reads the
 * category arguments and the stored API key. GetProductosPorCategoria then POSTs the category id,
 * parses the JSON array and deals the products alternately into the two columns. It sorts each
 * column by id and inflates one row per product. Both AsyncTasks report their HTTP outcome through
 * the shared field opcionDevuelta, which onPostExecute reads. Every detail launch uses request
 * code 1, so onActivityResult can refresh the cart label of the row that was opened and the
 * toolbar cart count.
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
import org.apache.http.HttpStatus;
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
 * Implements View.OnClickListener so the toolbar search icon, the cancel-search button and the
 * cart icon, all owned by the host activity, route their clicks to onClick below.
 */
public class ProductosMagentoFragment extends Fragment implements View.OnClickListener {
    /**
     * HTTP outcome written by doInBackground of both tasks and read by their onPostExecute. The
     * product task uses 1 for status 200, 2 for 404 and 3 for any other status or an IOException;
     * the stock task uses 1 for 200 and 2 otherwise. One field serves both tasks, so the value
     * seen is whatever the last writer stored.
     */
    private int opcionDevuelta = 0;
    private String idCategoria = "";
    /**
     * Set to 0 in onPreExecute and raised once per parsed product, so its parity picks the column;
     * after the rows are built it is copied into offset_count and reset.
     */
    int countTotalProductos = 0;
    /**
     * Row view that was last tapped in the grid. Result code 1 in onActivityResult updates the
     * labels of this row; only row clicks assign it, not search selections.
     */
    private View layoutACambiar;
    private String titulo = "";
    /**
     * The two column lists exist only while onPostExecute builds the rows and are cleared at its
     * end; mListaProductosTotalesBuscar keeps the full list in response order and backs the search
     * adapter.
     */
    private List<ProductoComprado> mListaProductosLeft = new ArrayList<ProductoComprado>();
    private List<ProductoComprado> mListaProductosRight = new ArrayList<ProductoComprado>();
    private List<ProductoComprado> mListaProductosTotalesBuscar = new ArrayList<ProductoComprado>();
    private TextView mNameParent;
    private TextView mNameChild;
    private TextView mCountProductos;
    private boolean verDetalle = false;
    private int cantidad = 1;
    private final int limiteProductos = 50;
    /**
     * Running total of products parsed over all successful loads; two loads of 10 products each
     * leave it at 20.
     */
    private int offset = 0;
    private int offset_count = 0;
    private LinearLayout layoutLeft;
    private LinearLayout layoutAddCart;
    private LinearLayout layoutRight;
    private TextView addCart;
    private TextView carrito;

    private LinearLayout layoutCountWishes;
    private LinearLayout layoutInfoProducto;
    private TextView producto;
    private TextView arrow;
    private Context mContext;
    private ProgressWheel progressWheelLoading;
    private ProgressWheel progressWheel;
    private MyProductoAdapter mAdapter;
    private TextView mTitle;
    private TextView mMenuSearch;
    private TextView mMenuChart;
    private TextView mMenuCountChart;
    private ProductoCompradoBase mCurrentProducto;
    private AutoCompleteTextView mSearchTextBoxView;
    private SharedPreferences mPreferences;
    private View mSearchContainerView;
    private View mCancelSearchView;
    /**
     * Product last sent to the detail screen, set by a row image click or a search pick; result
     * code 3 looks for the row whose tagged product has the same id.
     */
    private ProductoComprado productoCompradoACambiar;
    private Animation animationIn;
    private Animation animationOut;
    private SwipeRefreshLayout mPullRefreshScrollView;
    private String language = "";
    private ViewGroup mLayoutRootNode;

    DisplayImageOptions options;
    /**
     * Shared singleton from Universal Image Loader; the same instance is initialised in
     * setupImageWorker and used by every row to load its cover.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;

    /**
     * Initialises the image loader with its default configuration for mContext and builds the
     * display options for product covers. Those options show R.drawable.default_img for an empty
     * URI or a failed load and cache in memory and on disk. They honour EXIF orientation and
     * decode as RGB_565, which uses 2 bytes per pixel instead of the 4 of ARGB_8888. mContext must
     * be set first, because createDefault reads it.
     */
    private void setupImageWorker() {
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(mContext);
        imageLoader.init(config);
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
     * True while the search container is visible; onClick uses it so a second tap on the search
     * icon does not reopen an open bar, and every path that hides the bar resets it.
     */
    private boolean isSearchBarOpen = false;
    /**
     * Read from the default shared preferences under "X-API-KEY" in onCreateView and sent as the
     * X-API-KEY header of every request; it is an empty string when nothing is stored.
     */
    private String x_api_key = "";
    /**
     * Last cart count obtained from the host activity's ObtenerProductosCarrito and mirrored into
     * mMenuCountChart.
     */
    private int numProductosCarrito = 0;

    /**
     * Drawer indicator of the host activity; it is made unclickable in onCreateView and clickable
     * again when the product load finishes.
     */
    private ImageView imageView;
    // ------------------------------------------ EVENTS ------------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the only one used by startActivityForResult here. Result 1 refreshes
        // the row in layoutACambiar, result 2 opens the cart and result 3 searches both columns
        // for the row of productoCompradoACambiar.
        if (requestCode == 1) {
            if (resultCode == 1) {
                // Expects layoutACambiar to have been set by a grid row click before the detail
                // screen was opened, since it is read here without a check.
                TextView addBuy = (TextView) layoutACambiar.findViewById(rebus.permissionutils.R.id.add);
                TextView carrito = (TextView) layoutACambiar.findViewById(R.id.carrito);
                carrito.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
                carrito.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
                // Two colours are set in a row; only the last setTextColor call is what the label
                // shows.
                carrito.setTextColor(Color.parseColor("#2774E8"));
                addBuy.setText(mContext.getResources().getString(R.string.anadir));
                // The host activity must be a PrincipalActivityShop, or this cast throws
                // ClassCastException; the same holds for every such cast in this class.
                numProductosCarrito = ((PrincipalActivityShop) getActivity()).ObtenerProductosCarrito();
                mMenuCountChart.setText(String.valueOf(numProductosCarrito));
            }
            // Result 2 hides the search icon and swaps the content for a CarritoFragment titled
            // "Carrito", after closing the side menu.
            if (resultCode == 2) {
                mMenuSearch.setVisibility(View.GONE);
                Bundle args = new Bundle();
                args.putString("titulo", "Carrito");
                Fragment fragment = new CarritoFragment();
                fragment.setArguments(args);
                ((PrincipalActivityShop) getActivity()).closeMenu();
                ((PrincipalActivityShop) getActivity()).switchContent(fragment);
            }

            // Result 3 does not rely on layoutACambiar, which search selections never set. It
            // matches rows by the id of the tagged product instead, trying the left column first.
            if (resultCode == 3) {
                TextView addBuy;
                TextView carrito;
                boolean found = false;
                for (int i = 0; i < layoutLeft.getChildCount(); ++i) {
                    try {
                        // Each column alternates product rows and plain spacer Views. Casting a
                        // spacer to LinearLayout throws ClassCastException, which the empty catch
                        // absorbs, so spacers are skipped.
                        LinearLayout childLayout = (LinearLayout) layoutLeft.getChildAt(i);

                        ProductoComprado productoLeft = (ProductoComprado) childLayout.getTag();
                        if (productoCompradoACambiar.getmId() == productoLeft.getmId()) {
                            addBuy = (TextView) childLayout.findViewById(rebus.permissionutils.R.id.add);
                            carrito = (TextView) childLayout.findViewById(R.id.carrito);

                            carrito.setTypeface(AppConfigUtils.getCategoriesFont(mContext));

                            carrito.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
                            carrito.setTextColor(Color.parseColor("#2774E8"));
                            addBuy.setText(mContext.getResources().getString(R.string.anadir));

                            // With zero stock the cart label is drawn in a fixed grey, overriding
                            // the colour set just above, while its text stays the "add" string.
                            if (productoCompradoACambiar.getmStock() == 0) {
                                carrito.setTextColor(Color.parseColor("#CCCCCC"));
                                addBuy.setText(mContext.getResources().getString(R.string.anadir));

                            }

                            numProductosCarrito = ((PrincipalActivityShop) getActivity()).ObtenerProductosCarrito();
                            mMenuCountChart.setText(String.valueOf(numProductosCarrito));
                            found = true;

                            break;
                        }
                    } catch (Exception e) {
                    }
                }
                // The right column is scanned only when the left one held no matching row; at most
                // one row is updated in total.
                if (!found) {
                    for (int i = 0; i < layoutRight.getChildCount(); ++i) {
                        try {
                            LinearLayout childLayout = (LinearLayout) layoutRight.getChildAt(i);

                            ProductoComprado productoRight = (ProductoComprado) childLayout.getTag();
                            if (productoCompradoACambiar.getmId() == productoRight.getmId()) {
                                addBuy = (TextView) childLayout.findViewById(rebus.permissionutils.R.id.add);
                                carrito = (TextView) childLayout.findViewById(R.id.carrito);

                                carrito.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
                                carrito.setTextColor(Color.parseColor("#2774E8"));
                                carrito.setTextColor(Color.parseColor("#2774E8"));
                                addBuy.setText(mContext.getResources().getString(R.string.anadir));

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

    @Override
    public void onClick(View v) {
        // Dispatches on the identity of the clicked view; all three views live in the host
        // activity's toolbar, not in this fragment's layout.
        if (v == mMenuSearch) {
            try {
                // Before any product has loaded, or after a load that returned none, a toast is
                // shown instead of opening a search bar with nothing to suggest.
                if (mListaProductosTotalesBuscar.size() == 0)
                {
                    Toast.makeText(getActivity(),R.string.no_hay_productos_que_buscar,Toast.LENGTH_SHORT).show();

                }else {

                    if (!isSearchBarOpen) {
                        isSearchBarOpen = true;
                        mSearchContainerView.setVisibility(View.VISIBLE);
                        mSearchTextBoxView.requestFocus();
                    }
                }
            } catch (Exception e) {
            }
        } else  if (v == mCancelSearchView) {
                // Clearing the text, hiding the container and resetting the flag return the search
                // UI to its closed state; the keyboard is hidden using the text box's window
                // token.
                mSearchTextBoxView.setText("");
                isSearchBarOpen = false;
                mSearchContainerView.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchTextBoxView.getWindowToken(), 0);
        } else  if (v == mMenuChart) {
            // After switching to the cart, the search icon, the container and its text are reset,
            // so the search bar is not left open over the cart screen.
            try {
                Bundle args = new Bundle();
                args.putString("titulo", "Carrito");
                Fragment fragment = new CarritoFragment();
                fragment.setArguments(args);
                ((PrincipalActivityShop) getActivity()).closeMenu();
                ((PrincipalActivityShop) getActivity()).switchContent(fragment);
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

        // inflate the layout for this fragment
        View view = inflater.inflate(R.layout.productos_fragment, null);


        mLayoutRootNode = (ViewGroup) view.findViewById(R.id.shop_home_menu_rootNode);


        // mContext must be assigned before setupImageWorker and before every AppConfigUtils call
        // below, all of which read it.
        mContext = getActivity();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        x_api_key = mPreferences.getString("X-API-KEY", "");


        setupImageWorker();
        layoutLeft = (LinearLayout) view.findViewById(R.id.layoutLeft);
        layoutRight = (LinearLayout) view.findViewById(R.id.layoutRight);
        // Fragment fields survive when the view is recreated, for example on return from the back
        // stack, so the lists and both columns are emptied before a new load fills them.
        mListaProductosLeft.clear();
        mListaProductosRight.clear();
        mListaProductosTotalesBuscar.clear();


        layoutLeft.removeAllViews();
        layoutRight.removeAllViews();

        // These widgets belong to the host activity and are shared by its screens; the listeners
        // set on them here replace those set by any earlier fragment.
        mMenuCountChart = (TextView) getActivity().findViewById(R.id.shop_home_bar_chart_count);
        layoutInfoProducto = (LinearLayout) view.findViewById(R.id.layoutInfoProductos);
        mNameParent = (TextView) view.findViewById(R.id.nameParent);
        mNameChild = (TextView) view.findViewById(R.id.nameChild);

        // The arguments must contain non-null strings "Categoria", "SubCategoria" and
        // "idCategoria". An empty SubCategoria means a top-level category, and "idCategoria" is
        // posted as the category id.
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
        // mainColorHEX must be a string that Color.parseColor accepts, such as "#RRGGBB",
        // otherwise IllegalArgumentException is thrown here and at every other use.
        mSearchContainerView.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        mSearchContainerView.setVisibility(View.GONE);

        mPullRefreshScrollView = (SwipeRefreshLayout) view.findViewById(R.id.pull_refresh_scrollview);
        // Pull-to-refresh starts a new load when the network is available; the refresh spinner is
        // then stopped by onPostExecute. Without network the spinner is stopped here and the
        // content is replaced by NoInternetFragment.
        mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {


                if (Utils.networkAvailable(getActivity())) {


                    if (Utils.networkAvailable(getActivity())) {
                        try {

                            // An AsyncTask instance can run only once, so every refresh creates a
                            // new task.
                            new GetProductosPorCategoria().execute();
                            return;

                        } catch (Exception e) {
                            return;
                        }

                    } else {
                        mSearchContainerView.setVisibility(View.GONE);

                        Fragment fragment = new NoInternetFragment();

                        ((PrincipalActivityShop) getActivity()).closeMenu();
                        ((PrincipalActivityShop) getActivity()).switchContent(fragment);
                    }
                } else {
                    mPullRefreshScrollView.setRefreshing(false);
                    mSearchContainerView.setVisibility(View.GONE);
                    Fragment fragment = new NoInternetFragment();

                    ((PrincipalActivityShop) getActivity()).closeMenu();
                    ((PrincipalActivityShop) getActivity()).switchContent(fragment);

                }


            }
        });

        // These animations are played on the cart count by GetActualStockProducto: animationIn
        // when a product is added, animationOut when it is removed.
        animationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.top_to_mid);
        animationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.mid_to_top);
        mCountProductos = (TextView) view.findViewById(R.id.countProductos);
        mCountProductos.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
        FontUtils.applyTypeface(getActivity(), mLayoutRootNode, FontUtils.FontFace.ROBOTO_MEDIUM, true,false);
        mMenuSearch = (TextView) getActivity().findViewById(R.id.shop_home_bar_search);

        mMenuSearch.setTypeface(AppConfigUtils.getToolsFont(mContext));
        mMenuSearch.setOnClickListener(this);
        mMenuChart = (TextView) getActivity().findViewById(R.id.shop_home_bar_chart);
        mMenuChart.setTypeface(AppConfigUtils.getCategoriesFont(mContext));

        mMenuChart.setOnClickListener(this);
        // The cart icon and the drawer indicator stay unclickable until onPostExecute enables
        // them, so neither can be used while the first load is running.
        mMenuChart.setClickable(false);
        imageView = (ImageView) getActivity().findViewById(R.id.drawer_indicator);
        imageView.setClickable(false);
        producto = (TextView) view.findViewById(R.id.producto);
        producto.setTypeface(AppConfigUtils.getCategoriesFont(mContext));

        arrow = (TextView) view.findViewById(R.id.arrow);
        arrow.setTypeface(AppConfigUtils.getToolsFont(mContext));

        progressWheelLoading = (ProgressWheel) view.findViewById(R.id.progressWheelLoading);


        progressWheelLoading.setBarColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
        // Builds the breadcrumb. With an empty SubCategoria the screen title is the category and
        // the arrow and child name are hidden. Otherwise the title is the subcategory, shown after
        // the category name.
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

        // First load. Without network, NoInternetFragment replaces the content, but the inflated
        // view is still returned.
        if (Utils.networkAvailable(getActivity())) {
            new GetProductosPorCategoria().execute();
        } else {
            mSearchContainerView.setVisibility(View.GONE);
            Fragment fragment = new NoInternetFragment();

            ((PrincipalActivityShop) getActivity()).closeMenu();
            ((PrincipalActivityShop) getActivity()).switchContent(fragment);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The count is re-read on every resume so it reflects cart changes made on other screens;
        // mMenuCountChart is assigned in onCreateView, which runs before onResume.
        numProductosCarrito = ((PrincipalActivityShop) getActivity()).ObtenerProductosCarrito();
        mMenuCountChart.setText(String.valueOf(numProductosCarrito));
        mContext = getActivity();
    }


    /**
     * Position i indexes the suggestions currently shown. ArrayAdapter's filter replaces the items
     * the adapter serves, so getItem returns the filtered product, not the element at i of
     * mListaProductosTotalesBuscar.
     */
    private AdapterView.OnItemClickListener productSearchClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            ProductoComprado product = mAdapter.getItem(i);
            productoCompradoACambiar = product;

            Intent intent = new Intent();
            // The product is put whole into the intent, so ProductoComprado must be Serializable
            // or Parcelable. "Vengo" is "Busqueda" on this path; when Consts.MG_CONFIG is set, the
            // option list is also sent as a Gson JSON string under "listOptions".
            intent.putExtra("Producto", product);
            intent.putExtra("Categoria", categoria);
            intent.putExtra("SubCategoria", subcategoria);
            intent.putExtra("Vengo", "Busqueda");
            if (Consts.MG_CONFIG) {
                Gson gson = new Gson();

                String jsonList = gson.toJson(productoCompradoACambiar.getmListOpciones());
                intent.putExtra("listOptions", jsonList);
            }
            intent.setClass(getActivity(), DetailProductoActivity.class);
            // Request code 1 routes the detail screen's result to onActivityResult. This path
            // leaves layoutACambiar unchanged.
            startActivityForResult(intent, 1);

            Utils.vibrate(mContext);
            mSearchContainerView.setVisibility(View.GONE);
            mSearchTextBoxView.setText("");
            isSearchBarOpen = false;

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchTextBoxView.getWindowToken(), 0);
        }
    };


    /**
     * Filled from the fragment arguments in onCreateView and forwarded to the detail screen with
     * every launch.
     */
    private String categoria = "";
    private String subcategoria = "";


    /**
     * Adapter for the search box's dropdown that shows each product's name. Which suggestions
     * appear is decided by ArrayAdapter's built-in filter, which matches against each item's
     * toString() text, not the name shown.
     */
    public class MyProductoAdapter extends ArrayAdapter<ProductoComprado> {

        private int mTextResourceId;
        /**
         * Shadows the fragment's mContext; inside the adapter this is the context passed to the
         * constructor.
         */
        private Context mContext;
        /**
         * Holds the row's title TextView so a recycled row does not need another findViewById.
         */
        class ViewHolder {
            TextView itemView;
        }
        public MyProductoAdapter(final Context context, final int textViewResourceId, final List<ProductoComprado> objects) {

            super(context, textViewResourceId, objects);
            mTextResourceId = textViewResourceId;
            mContext = context;

        }

        @Override
        public View getView(final int pos, final View convertView, final ViewGroup parent) {

            View itemView;
            ViewHolder holder;

            // A null convertView means no row is recycled. A new one is inflated with attachToRoot
            // false, since the dropdown list attaches rows itself, and the holder is stored as the
            // view's tag for reuse.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                itemView = inflater.inflate(mTextResourceId, parent, false);

                holder = new ViewHolder();

                holder.itemView = (TextView) itemView.findViewById(R.id.titleProduct);

                itemView.setTag(holder);

            } else {

                itemView = convertView;
                holder = (ViewHolder) itemView.getTag();

            }

            ProductoComprado item = getItem(pos);


            holder.itemView.setText(item.getmNombre());

            return itemView;

        }
    }

    /**
     * Loads the products of idCategoria and rebuilds the grid, the product count and the search
     * adapter. It runs on the main thread except doInBackground, which only performs the request
     * and sets opcionDevuelta.
     */
    class GetProductosPorCategoria extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Resetting the counter makes the first product of every load count as 1, so it always
            // lands in the left column.
            countTotalProductos = 0;
            progressWheelLoading.setVisibility(View.VISIBLE);
        }

        /**
         * POSTs a form with the single field id=idCategoria, encoded as UTF-8, with the API key
         * header. It returns the response body whatever the status. If encoding or the request
         * throws IOException, opcionDevuelta becomes 3 and an empty string is returned.
         */
        protected String doInBackground(String... params) {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://www.shopbackend.example/api/shopmag/category_products/");
            post.setHeader("X-API-KEY", x_api_key);
            String json = "";
            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("id", idCategoria));
                //Encoding POST data

                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                try {


                    HttpResponse response = httpClient.execute(post);
                    // The body is read before the status is checked, so error responses return
                    // their body too; onPostExecute parses it only for status 200.
                    json = EntityUtils.toString(response.getEntity());

                    StatusLine statusLine = response.getStatusLine();

                    // 200 gives 1 (parse and show), 404 gives 2 (show nothing and no toast), any
                    // other status gives 3 (show the failure toast).
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        opcionDevuelta = 1;

                    } else {
                        if (statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                            opcionDevuelta = 2;
                        } else {
                            opcionDevuelta = 3;
                        }
                    }
                    return json;

                } catch (IOException e) {
                    opcionDevuelta = 3;
                }
            } catch (IOException e) {
                opcionDevuelta = 3;
            }
            return json;
        }

        protected void onPostExecute(String jObj) {
            super.onPostExecute(jObj);


            // When the fragment is no longer attached, getActivity() is null and the whole UI
            // update is skipped, including stopping the refresh spinner and the loading wheel.
            if (getActivity() == null) {
                return;
            }
            switch (opcionDevuelta) {
                case 1:
                    try {
                        // The body must be a JSON array. If a JSONException occurs partway, the
                        // products added so far stay in mListaProductosTotalesBuscar, no rows are
                        // built, and the search adapter below is still created from that partial
                        // list.
                        JSONArray json_array = new JSONArray(jObj);

                        // Lists and columns are emptied only after the body has parsed as an
                        // array, so a refresh replaces earlier content instead of appending to it.
                        mListaProductosTotalesBuscar.clear();
                        mListaProductosLeft.clear();
                        mListaProductosRight.clear();
                        layoutRight.removeAllViews();
                        layoutLeft.removeAllViews();


                            for (int x = 0; x < json_array.length(); ++x) {
                                JSONObject obj = null;


                                obj = json_array.getJSONObject(x);


                                final ProductoComprado producto = new ProductoComprado();
                                // Each element must have the keys id, title, description, stock,
                                // sku, price, salePrice, thumbnail and image. A missing key throws
                                // JSONException, which ends the loop. Non-numeric stock or price
                                // text throws NumberFormatException, which the JSONException
                                // handler does not catch.
                                producto.setmId(obj.getString("id"));
                                producto.setmNombre(obj.getString("title"));
                                producto.setmDescripcion(obj.getString("description"));

                                producto.setmStock(Integer.valueOf(obj.getString("stock")));
                                producto.setmSku(obj.getString("sku"));
                                producto.setmPrecio(Float.parseFloat(obj.getString("price")));
                                //Ojo pdte oferta
                                producto.setmPrecioOferta(Float.parseFloat(obj.getString("salePrice")));
                                producto.setThumbnail(obj.getString("thumbnail"));
                                producto.setLink_img(obj.getString("image"));

                                // "options" is optional. Each key is an option label mapped to an
                                // array of {id, value} objects. For example,
                                // {"Size":[{"id":"5","value":"M"}]} yields one Opcion labelled
                                // "Size" with one TipoOpcion whose option id is "5" and title "M".
                                // A label whose value is not a valid array is printed and skipped,
                                // and the other labels are kept.
                                JSONObject optionsObject = obj.optJSONObject("options");
                                if (optionsObject != null) {

                                    ArrayList<Opcion> tempListOpc = new ArrayList<>();
                                    Iterator<String> labels = optionsObject.keys();
                                    while (labels.hasNext()) {
                                        Opcion opcion = new Opcion();
                                        String labelKey = labels.next();
                                        try {
                                            JSONArray array = optionsObject.getJSONArray(labelKey);

                                            opcion.setLabel(labelKey);

                                            ArrayList<TipoOpcion> tempListTipoOpc = new ArrayList<>();
                                            for (int i = 0; i < array.length(); i++) {
                                                TipoOpcion tipoOpcion = new TipoOpcion();
                                                JSONObject tempJson = array.getJSONObject(i);
                                                tipoOpcion.setOption_id(tempJson.getString("id"));
                                                tipoOpcion.setTitle(tempJson.getString("value"));
                                                tempListTipoOpc.add(tipoOpcion);
                                            }
                                            opcion.setListTipoOpciones(tempListTipoOpc);
                                            tempListOpc.add(opcion);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    producto.setmListOpciones(tempListOpc);
                                }
                                // Odd counts go left and even counts go right. Five products give
                                // the left column the 1st, 3rd and 5th, and the right column the
                                // 2nd and 4th.
                                countTotalProductos++;
                                if (countTotalProductos % 2 == 0) {
                                    mListaProductosRight.add(producto);
                                } else {
                                    mListaProductosLeft.add(producto);
                                }
                                // Every parsed product is also added to the search list, in
                                // response order.
                                mListaProductosTotalesBuscar.add(producto);

                            }


                            // Both columns are sorted by descending numeric id
                            Collections.sort(mListaProductosLeft, new Comparator() {
                                public int compare(Object o1, Object o2) {
                                    ProductoComprado productoLeft1 = (ProductoComprado) o2;
                                    ProductoComprado productoLeft2 = (ProductoComprado) o1;
                                    return Integer.valueOf(productoLeft1.getmId()).compareTo(Integer.valueOf(productoLeft2.getmId()));
                                }
                            });
                            Collections.sort(mListaProductosRight, new Comparator() {
                                public int compare(Object o1, Object o2) {
                                    ProductoComprado productoRight1 = (ProductoComprado) o2;
                                    ProductoComprado productoRight2 = (ProductoComprado) o1;
                                    return Integer.valueOf(productoRight1.getmId()).compareTo(Integer.valueOf(productoRight2.getmId()));
                                }
                            });


                            // Rows are built in list order, but each row and its spacer are
                            // inserted at index 0, so the column ends up in ascending id order
                            // from top to bottom.
                            for (int i = 0; i < mListaProductosLeft.size(); i++) {
                                final LinearLayout childProducto = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_row_producto, null);
                                float precioProductoLeft = mListaProductosLeft.get(i).getmPrecio();
                                float precioOfertaProductoLeft = mListaProductosLeft.get(i).getmPrecioOferta();
                                // A separate ProductoComprado with the same field values becomes
                                // the row's tag and is what the detail screen and onActivityResult
                                // work with. The list element itself goes on the image and the
                                // add-to-cart area as their tags.
                                ProductoComprado productoComprado = new ProductoComprado();
                                productoComprado.setmId(mListaProductosLeft.get(i).getmId());
                                productoComprado.setmNombre(mListaProductosLeft.get(i).getmNombre());
                                productoComprado.setmSku(mListaProductosLeft.get(i).getmSku());
                                productoComprado.setmDescripcion(mListaProductosLeft.get(i).getmDescripcion());
                                productoComprado.setmPrecio(precioProductoLeft);
                                productoComprado.setmPrecioOferta(precioOfertaProductoLeft);
                                productoComprado.setmStock(mListaProductosLeft.get(i).getmStock());
                                productoComprado.setLink_img(mListaProductosLeft.get(i).getLink_img());
                                productoComprado.setThumbnail(mListaProductosLeft.get(i).getThumbnail());
                                productoComprado.setmListOpciones(mListaProductosLeft.get(i).getmListOpciones());
                                productoComprado.setContext(mContext);

                                childProducto.setTag(productoComprado);
                                mListaProductosLeft.get(i).setContext(getActivity());
                                View line = childProducto.findViewById(R.id.line);

                                final TextView textPrecio = (TextView) childProducto.findViewById(R.id.textPrecio);
                                TextView priceText = (TextView) childProducto.findViewById(android.support.v4.R.id.title);

                                priceText.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

                                TextView titleProduct = (TextView) childProducto.findViewById(R.id.titleProduct);

                                final ImageView imageProducto = (ImageView) childProducto.findViewById(R.id.imgCoverProducto);
                                imageProducto.setTag(mListaProductosLeft.get(i));
                                // Tapping the cover records the row and its product for
                                // onActivityResult, then opens the detail screen with request code
                                // 1. This column sends "Vengo" as "Producto".
                                imageProducto.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        layoutACambiar = childProducto;
                                        productoCompradoACambiar = productoComprado;

                                        Intent intent = new Intent();
                                        intent.putExtra("Producto", productoCompradoACambiar);
                                        intent.putExtra("Categoria", categoria);
                                        intent.putExtra("SubCategoria", subcategoria);
                                        intent.putExtra("Vengo", "Producto");
                                        if (Consts.MG_CONFIG) {


                                            Gson gson = new Gson();
                                            String jsonList = gson.toJson(productoCompradoACambiar.getmListOpciones());
                                            intent.putExtra("listOptions", jsonList);
                                        }
                                        intent.setClass(getActivity(), DetailProductoActivity.class);
                                        startActivityForResult(intent, 1);
                                        return;
                                    }
                                });
                                final ProgressWheel progressWheel = (ProgressWheel) childProducto.findViewById(R.id.progressWheel);

                                progressWheel.setBarColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

                                LinearLayout layoutAddCart = (LinearLayout) childProducto.findViewById(R.id.layoutAddCart);
                                layoutAddCart.setTag(mListaProductosLeft.get(i));

                                TextView addBuy = (TextView) childProducto.findViewById(rebus.permissionutils.R.id.add);
                                TextView carrito = (TextView) childProducto.findViewById(R.id.carrito);
                                carrito.setTypeface(AppConfigUtils.getCategoriesFont(mContext));

                                carrito.setTextColor(Color.parseColor("#2774E8"));
                                // The add-to-cart area performs a click on the cover, so tapping
                                // it opens the detail screen instead of changing the cart
                                // directly.
                                layoutAddCart.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        imageProducto.performClick();
                                    }
                                });
                                // Uses the default locale and exactly two decimals: 12.5 becomes
                                // "12.50" with English conventions or "12,50" with Spanish ones,
                                // and 1234.5 gains a grouping separator, as in "1,234.50".
                                NumberFormat nf = NumberFormat.getNumberInstance();
                                nf.setMinimumFractionDigits(2);
                                nf.setMaximumFractionDigits(2);


                                // An empty image link shows the default drawable without a
                                // request. Otherwise the link is used as a full URL when
                                // Consts.PS_CONFIG or Consts.MG_CONFIG is set, and is appended to
                                // a fixed base address when neither is.
                                if (mListaProductosLeft.get(i).getLink_img().equals("")) {
                                    imageProducto.setImageResource(R.drawable.default_img);

                                } else {
                                    String url = Consts.PS_CONFIG || Consts.MG_CONFIG ? mListaProductosLeft.get(i).getLink_img() : "https://www.appmedia.example/img/advrec/id/notifications" + mListaProductosLeft.get(i).getLink_img();

                                    // The row's own wheel is shown when loading starts and hidden
                                    // on failure or completion; the progress listener does
                                    // nothing.
                                    imageLoader.displayImage(url, imageProducto, options, new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {
                                            progressWheel.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view,
                                                                    FailReason failReason) {
                                            progressWheel.setVisibility(View.GONE);

                                        }

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view,
                                                                      Bitmap loadedImage) {
                                            progressWheel.setVisibility(View.GONE);
                                        }
                                    }, new ImageLoadingProgressListener() {
                                        @Override
                                        public void onProgressUpdate(String imageUri, View view, int current,
                                                                     int total) {
                                        }
                                    });


                                }

                                // A zero sale price means no offer: only the regular price is
                                // shown, and the crossed line and old-price label are hidden. With
                                // price 20 and salePrice 15, textPrecio shows the SHIP_COIN prefix
                                // plus "20.00" and priceText shows the prefix plus "15.00". The
                                // prefix is empty when SHIP_COIN is not stored.
                                if (precioOfertaProductoLeft == 0) {
                                    priceText.setText(mPreferences.getString("SHIP_COIN", "") + nf.format(precioProductoLeft));
                                    textPrecio.setVisibility(View.GONE);
                                    line.setVisibility(View.GONE);
                                } else {
                                    textPrecio.setText(mPreferences.getString("SHIP_COIN", "") + nf.format(precioProductoLeft) + "");
                                    priceText.setText(mPreferences.getString("SHIP_COIN", "") + nf.format(precioOfertaProductoLeft) + "");

                                }

                                titleProduct.setText(mListaProductosLeft.get(i).getmNombre());
                                carrito.setTextColor(Color.parseColor("#2774E8"));
                                addBuy.setText(mContext.getResources().getString(R.string.anadir));

                                // Worked order for sorted ids 9, 5, 3: after each row and its
                                // spacer go to index 0, the column reads spacer, 3, spacer, 5,
                                // spacer, 9, so a spacer sits on top.
                                layoutLeft.addView(childProducto, 0);

                                View viewSpaceBottomLeft = new View(getActivity());
                                // Spacer height is 20 in LayoutParams units, which are pixels, not
                                // density-independent pixels.
                                viewSpaceBottomLeft.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
                                viewSpaceBottomLeft.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));

                                layoutLeft.addView(viewSpaceBottomLeft, 0);
                            }

                            // Builds the right column with the same steps as the left loop, from
                            // mListaProductosRight.
                            for (int j = 0; j < mListaProductosRight.size(); j++) {
                                final LinearLayout childProducto = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_row_producto, null);

                                float precioProductoRight = mListaProductosRight.get(j).getmPrecio();
                                float precioOfertaProductoRight = mListaProductosRight.get(j).getmPrecioOferta();
                                final ProductoComprado productoComprado = new ProductoComprado();
                                productoComprado.setmId(mListaProductosRight.get(j).getmId());
                                productoComprado.setmNombre(mListaProductosRight.get(j).getmNombre());
                                productoComprado.setmSku(mListaProductosRight.get(j).getmSku());
                                productoComprado.setmDescripcion(mListaProductosRight.get(j).getmDescripcion());

                                productoComprado.setmPrecio(precioProductoRight);
                                productoComprado.setmPrecioOferta(precioOfertaProductoRight);
                                productoComprado.setmPrecioOferta(mListaProductosRight.get(j).getmPrecioOferta());
                                productoComprado.setmStock(mListaProductosRight.get(j).getmStock());
                                productoComprado.setLink_img(mListaProductosRight.get(j).getLink_img());
                                productoComprado.setThumbnail(mListaProductosRight.get(j).getThumbnail());
                                productoComprado.setmListOpciones(mListaProductosRight.get(j).getmListOpciones());

                                productoComprado.setContext(getActivity());

                                childProducto.setTag(productoComprado);
                                mListaProductosRight.get(j).setContext(getActivity());
                                View line = childProducto.findViewById(R.id.line);

                                final TextView textPrecio = (TextView) childProducto.findViewById(R.id.textPrecio);
                                TextView priceText = (TextView) childProducto.findViewById(android.support.v4.R.id.title);

                                priceText.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

                                TextView titleProduct = (TextView) childProducto.findViewById(R.id.titleProduct);

                                final ImageView imageProducto = (ImageView) childProducto.findViewById(R.id.imgCoverProducto);
                                imageProducto.setTag(mListaProductosRight.get(j));
                                // Like the left column, a cover tap records the row and product
                                // and opens the detail screen with request code 1; this column
                                // sends "Vengo" as "Busqueda".
                                imageProducto.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        layoutACambiar = childProducto;

                                        productoCompradoACambiar = productoComprado;
                                        Intent intent = new Intent();
                                        intent.putExtra("Producto", productoCompradoACambiar);
                                        intent.putExtra("Categoria", categoria);
                                        intent.putExtra("SubCategoria", subcategoria);
                                        intent.putExtra("Vengo", "Busqueda");
                                        if (Consts.MG_CONFIG) {


                                            Gson gson = new Gson();

                                            String jsonList = gson.toJson(productoCompradoACambiar.getmListOpciones());
                                            intent.putExtra("listOptions", jsonList);
                                        }
                                        intent.setClass(getActivity(), DetailProductoActivity.class);
                                        startActivityForResult(intent, 1);
                                        return;
                                    }
                                });
                                final ProgressWheel progressWheel = (ProgressWheel) childProducto.findViewById(R.id.progressWheel);

                                progressWheel.setBarColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

                                LinearLayout layoutAddCart = (LinearLayout) childProducto.findViewById(R.id.layoutAddCart);
                                layoutAddCart.setTag(mListaProductosRight.get(j));

                                TextView addBuy = (TextView) childProducto.findViewById(rebus.permissionutils.R.id.add);
                                TextView carrito = (TextView) childProducto.findViewById(R.id.carrito);
                                carrito.setTypeface(AppConfigUtils.getCategoriesFont(mContext));

                                carrito.setTextColor(Color.parseColor("#2774E8"));

                                layoutAddCart.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        imageProducto.performClick();
                                    }
                                });
                                if (mListaProductosRight.get(j).getLink_img().equals("")) {
                                    imageProducto.setImageResource(R.drawable.default_img);

                                } else {
                                    String url = Consts.PS_CONFIG || Consts.MG_CONFIG ? mListaProductosRight.get(j).getLink_img() : "https://www.appmedia.example/img/advrec/id/notifications" + mListaProductosRight.get(j).getLink_img();

                                    imageLoader.displayImage(url, imageProducto, options, new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {
                                            progressWheel.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view,
                                                                    FailReason failReason) {
                                            progressWheel.setVisibility(View.GONE);

                                        }

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view,
                                                                      Bitmap loadedImage) {
                                            progressWheel.setVisibility(View.GONE);
                                        }
                                    }, new ImageLoadingProgressListener() {
                                        @Override
                                        public void onProgressUpdate(String imageUri, View view, int current,
                                                                     int total) {
                                        }
                                    });
                                }


                                NumberFormat nf = NumberFormat.getNumberInstance();
                                nf.setMinimumFractionDigits(2);
                                nf.setMaximumFractionDigits(2);
                                if (precioOfertaProductoRight == 0) {

                                    priceText.setText(mPreferences.getString("SHIP_COIN", "") + nf.format(precioProductoRight)+ "");
                                    textPrecio.setVisibility(View.GONE);
                                    line.setVisibility(View.GONE);
                                } else {
                                    textPrecio.setText(mPreferences.getString("SHIP_COIN", "") + nf.format(precioProductoRight)+ "");
                                    priceText.setText(mPreferences.getString("SHIP_COIN", "") + nf.format(precioOfertaProductoRight)+ "");
                                }
                                titleProduct.setText(mListaProductosRight.get(j).getmNombre());
                                carrito.setTextColor(Color.parseColor("#2774E8"));

                                addBuy.setText(mContext.getResources().getString(R.string.anadir));
                                layoutRight.addView(childProducto, 0);
                                View viewSpaceBottomRight = new View(getActivity());
                                viewSpaceBottomRight.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
                                viewSpaceBottomRight.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));

                                layoutRight.addView(viewSpaceBottomRight, 0);

                            }


                            // offset_count keeps the number parsed in this run for the offset
                            // update below; the counter is cleared for the next load.
                            offset_count = countTotalProductos;
                            countTotalProductos = 0;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                     // A new adapter is created on every 200 response and set on the shared search
                     // box, replacing the previous one.
                     mAdapter = new MyProductoAdapter(mContext, R.layout.simple_list_item, mListaProductosTotalesBuscar);

                    mSearchTextBoxView.setAdapter(mAdapter);


                    offset += offset_count;
                    break;
                // On 404 nothing is parsed and no message is shown; the common code below still
                // updates the count and the toolbar.
                case 2:
                    break;
                case 3:
                    Toast.makeText(mContext, R.string.ha_sido_imposible_obtener_los_productos, Toast.LENGTH_SHORT).show();
                    break;
            }
            // The column lists are no longer needed once rows are built, because each row keeps
            // its own product through its tags; only the search list is kept.
            mListaProductosLeft.clear();
            mListaProductosRight.clear();
            // Shows the size of the search list followed by the lowercased R.string.productos
            // text; for example, 7 products give "7 " plus that text. After a failure the count
            // from the previous load is kept.
            mCountProductos.setText(mListaProductosTotalesBuscar.size() + " " + mContext.getResources().getString(R.string.productos).toLowerCase());
            // Whatever the outcome, loading indicators are stopped, and the cart icon, cart count,
            // search icon and drawer indicator become visible and usable.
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
     * Checks a product's current stock and, when at least one unit is left, adds the product to
     * the cart or removes it if already present. setProducto and setChildCarrito must be called
     * before execute, since both are read without checks. It shares opcionDevuelta with the
     * product task.
     */
    class GetActualStockProducto extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        private View childCarrito;
        private ProductoComprado producto;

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

        protected void onPreExecute() {
            super.onPreExecute();
        }

        public ProductoComprado getProducto() {
            return producto;
        }

        public void setProducto(ProductoComprado producto) {
            this.producto = producto;
        }

        protected String doInBackground(String... params) {


            HttpClient httpClient = new DefaultHttpClient();
            HttpPost post=null;
            // Consts.PS_CONFIG takes priority over Consts.MG_CONFIG; when neither is set, the
            // third endpoint is used.
            if (Consts.PS_CONFIG)
                post = new HttpPost("https://www.shopbackend.example/api/shopps/product_stock");
            else if(Consts.MG_CONFIG){
                post = new HttpPost("https://www.shopbackend.example/api/shopmag/product_stock");

            }else{
                post = new HttpPost("https://www.shopbackend.example/api/shop/productstockbyid/format/json/id/");

            }

            post.setHeader("X-API-KEY", x_api_key);
            String json = "";
            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);


                // The product id is posted as the form field "id"; getProducto() must already be
                // set, or a NullPointerException is thrown here on the background thread.
                nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(getProducto().getmId())));

                //Encoding POST data
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                try {


                    HttpResponse response = httpClient.execute(post);
                    json = EntityUtils.toString(response.getEntity());


                    // 200 gives 1 and any other status gives 2. An IOException sets nothing and
                    // returns an empty string, so onPostExecute then sees whatever value the last
                    // task stored.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        opcionDevuelta = 1;

                    } else {
                        opcionDevuelta = 2;

                    }
                    return json;

                } catch (IOException e) {
                }
            } catch (IOException e) {
            }
            return json;
        }

        protected void onPostExecute(String jObj) {
            super.onPostExecute(jObj);


            switch (opcionDevuelta) {
                case 1:
                    // The body must be a plain integer such as "3"; JSON, whitespace or an empty
                    // body throws NumberFormatException here.
                    int actualStock = Integer.valueOf(jObj);
                    final View childCarrito2 = getChildCarrito();
                    TextView addBuy = (TextView) childCarrito2.findViewById(rebus.permissionutils.R.id.add);
                    TextView carrito = (TextView) childCarrito2.findViewById(R.id.carrito);
                    getProducto().setContext(mContext);
                    // With less than one unit in stock, a toast is shown and the cart, labels and
                    // count stay unchanged.
                    if (1 > actualStock) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_stock), Toast.LENGTH_SHORT).show();
                    } else {

                        // Before saving, the product's price is replaced by the sale price when
                        // one exists: price 20 with salePrice 15 is stored as 15, and salePrice 0
                        // leaves it at 20. This changes the product object passed to setProducto.
                        if (producto.getmPrecioOferta() == 0)
                            producto.setmPrecio(producto.getmPrecio());
                        else
                            producto.setmPrecio(producto.getmPrecioOferta());
                        // Toggles cart membership. A new product is saved, its label gets the
                        // "added" text with the add colour and the count animates in; an existing
                        // one is deleted and the label returns to "add".
                        if (!producto.alreadyExist()) {
                            producto.save();


                            carrito.setTextColor(Color.parseColor("#E82727"));
                            addBuy.setText(mContext.getResources().getString(R.string.anadido));
                            mMenuCountChart.startAnimation(animationIn);
                        } else {
                            producto.delete();
                            carrito.setTextColor(Color.parseColor("#2774E8"));
                            addBuy.setText(mContext.getResources().getString(R.string.anadir));
                            mMenuCountChart.startAnimation(animationOut);
                        }
                        // The displayed count is re-read from the host activity after the change
                        // instead of being adjusted locally.
                        numProductosCarrito = ((PrincipalActivityShop) getActivity()).ObtenerProductosCarrito();

                        mMenuCountChart.setText(String.valueOf(numProductosCarrito));
                    }
                    break;
                case 2:
                    break;
            }

        }
    }

}
