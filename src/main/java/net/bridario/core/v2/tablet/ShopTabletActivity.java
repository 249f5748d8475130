/*
 * Runs the tablet shop screen. It has a drawer of product categories next to a fragment container,
 * plus a header bar with a cart badge, search and refresh icons, and login, register and logout
 * entry points. On a fresh start it shows a home or cart fragment. If the network is up, it then
 * launches background tasks that fetch deleted products, shipping settings and categories.
 * Consts.PS_CONFIG chooses between two endpoint families that differ in HTTP method, parameters
 * and some parsing details. The tasks share state through fields such as x_api_key, ratio and
 * updateCarrito, and through default SharedPreferences keys. Login and registration run either
 * through a form fragment or through a Facebook session, whose result returns in onActivityResult
 * and chains further tasks.
 */
package net.bridario.core.v2.tablet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.ralnevan.sdk.api.RalnevanSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.bridario.core.v1.commons.components.LocationService;
import net.bridario.core.v1.commons.components.provider.ProductosCompradosContract;
import net.bridario.core.v1.commons.util.Consts;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.shop.Categoria;
import net.bridario.core.v2.shop.ProductoComprado;
import net.bridario.core.v2.shop.ProductoFilter;
import net.bridario.core.v2.tablet.fragments.RegisterNormalTabletFragment;
import net.bridario.core.v2.tablet.shop.CarritoTabletFragment;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
import net.bridario.core.v2.tablet.shop.LoginShopTabletFragment;
import net.bridario.core.v2.tablet.shop.MainShopTabletFragment;
import net.bridario.core.v2.tablet.shop.NoInternetTabletFragment;
import net.bridario.core.v2.tablet.shop.ProductosPrestashopTabletFragment;
import net.bridario.core.v2.tablet.shop.ProductosTabletFragment;
import net.bridario.core.v2.tablet.shop.RegisterNormalShopTabletFragment;
import net.bridario.core.v2.tablet.shop.WebShopTabletFragment;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.ui.SharedDialog;
import net.bridario.core.v2.ui.shop.DeletedProductsDialog;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.ProgressWheel;
import net.bridario.demoja5291id4767.R;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
 * Implements View.OnClickListener so the header icons and policy rows share one onClick
 * dispatcher, which tells the clicked view apart by comparing object identity against the stored
 * fields.
 */
public class ShopTabletActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Request code used when the register label opens RegisterTabletDialogActivity.
     * onActivityResult reads the returned "result" extra as "normal" or "facebook" to pick the
     * registration flow.
     */
    public static final int REGISTER_CODE = 100;
    /**
     * Request code used when the login label opens RegisterTabletDialogActivity. It is handled
     * like REGISTER_CODE, but picks a login flow and always refreshes the login label afterwards.
     */
    public static final int LOGIN_CODE = 200;
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String ICON = "icon";
    public static final String DESCRIPTION = "description";
    /**
     * Registration details kept by UserRegisterFidelizacionTask while the points dialog opened
     * with request code 2 is showing. onActivityResult copies them into preferences when that
     * dialog returns.
     */
    private String emailConst;
    private String passwordConst;
    private String apellidosConst;
    private String nombreConst;
    /**
     * Last fragment placed in the container. onCreate sets it, and every switchContent or
     * switchContentAndRestart call replaces it.
     */
    Fragment fragmentAReiniciar;
    /**
     * Currency conversion ratio written by GetCoinConversionTask and GetShipmentPosibilitiesPS and
     * stored as the SHIP_RATIO float preference. A response that carries no ratio leaves the
     * previous value in place.
     */
    private  double ratio;

    //Facebook
    private UiLifecycleHelper uiHelper;
    /**
     * Set by goToFacebookLogin and cleared once the Graph user arrives. When true, the Facebook
     * result is used to log in; when false, it is used to register.
     */
    private boolean isLogginFacebook;

    //Códigos de Response
    private int RESPONSE_OK = 200;
    /**
     * HTTP status codes compared by UserLoginTask (OK, ERROR, MISSING_PARAMS) and by
     * UserRegisterFidelizacionTask (the REG_ codes and USER_EXIST). 401 means a failed login for
     * one task and an existing user for the other.
     */
    private int RESPONSE_ERROR = 401;
    private int RESPONSE_MISSING_PARAMS = 400;
    private int RESPONSE_REG_OK = 200;
    private int RESPONSE_OK_PUUBLIX = 201;
    private int RESPONSE_REG_ERROR = 500;
    private int RESPONSE_REG_MISSING_PARAMS = 400;
    private int RESPONSE_USER_EXIST = 401;

    private TextView mTitle ;
    private TextView mRefreshIcon;
    private TextView mMenuChart;
    private TextView mMenuSearch;
    private TextView mMenuCountChart;
    private TextView mMenuIcon;
    private LinearLayout mLayoutPoliticaPrivacidad;
    private LinearLayout mLayoutPoliticaEnvio;
    private LinearLayout mLayoutPoliticaVentas;
    private LinearLayout mLayoutSalir;
    private RelativeLayout mHeadBar;
    private LinearLayout mLayoutCategories;
    private ViewGroup mLayoutRootNode;
    private FragmentManager fManager;
    private Context mContext;
    private Resources resources;
    private Fragment currentFragment;
    private boolean emptyRegistrationFields;
    /**
     * Drives the three-second re-enable loop on the cart icon set up in setupWidgets. onDestroy
     * removes all of its callbacks, which ends that loop.
     */
    private Handler mHandler = new Handler();
    private boolean isUserRegister = false;
    private boolean isUserLogged = false;
    private SharedPreferences mPreferences;
    /**
     * API key sent as the X-API-KEY header by most tasks. It is loaded from preferences in
     * onCreate and checkApiKey and replaced when GetApiKey or GetApiKey2 succeeds. Each task reads
     * it inside doInBackground, so it uses whatever value is current when it runs.
     */
    private String x_api_key = "";
    private String jsonForRegister = "";
    /**
     * Holds the "Vengo" intent extra. Any non-null value makes onCreate open the cart instead of
     * the shop home.
     */
    private String vengo_de = "";
    private String idUserDevice;
    /**
     * Text colours for category rows. While pressed, a row takes the config main colour; otherwise
     * top-level rows are black and child rows are grey.
     */
    private ColorStateList mainColorStateList;
    private ColorStateList childColorStateList;
    /**
     * Cart unit total computed once in setupWidgets. Later recounts by ObtenerProductosCarrito
     * write the header badge directly and do not update this field.
     */
    private int numProductosCarrito = 0;
    /**
     * Set by ObtenerCarritoBorrar whenever a cart row is deleted. The deleted-products tasks read
     * it to decide whether to show DeletedProductsDialog, then reset it to false.
     */
    private boolean updateCarrito = false;
    private DrawerLayout drawer;
    /**
     * Arrow state of the drawer indicator. It changes only when the slide offset comes within
     * 0.005 of either end; between those points it keeps its previous value.
     */
    private boolean flipped;
    private float offset;
    private DrawerArrowDrawable drawerArrowDrawable;
    private ImageView imageView;

    /**
     * Spinner shown by the category tasks from onPreExecute until onPostExecute finishes, whatever
     * the outcome.
     */
    private ProgressWheel progressWheel;

    /**
     * Sent as idAdvertiser by the login, GetApiKey2 and registration tasks, and stored as the
     * idRegistro preference after registration.
     */
    private String advertiser;

    /**
     * Each drawer row carries its Categoria as the view tag. A row with no children closes the
     * drawer, shows search and opens a product list. A row with children toggles every row whose
     * parent id matches its id; child rows are built hidden, so the first tap shows them and the
     * next hides them.
     */
    View.OnClickListener categoryClickListener = new View.OnClickListener() {// Abre los productos de una categoria o despliega sus subcategorias
        @Override
        public void onClick(View v) {
            Categoria categoria = (Categoria) v.getTag();
            String idPadre = categoria.getIdParent();
            int numCategHijo = categoria.getmHijos().size();

            if (numCategHijo == 0) {

                if (drawer.isDrawerVisible(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                }

                mMenuSearch.setVisibility(View.VISIBLE);

                Bundle args = new Bundle();

                // For a subcategory, the parent's name is found by scanning the drawer rows for a
                // tag whose id equals idPadre. Example: tapping child 12 under parent 3 gives
                // idCategoria 12, Categoria set to the name of 3, and SubCategoria set to the name
                // of 12.
                if (!idPadre.equals(""))//Se mira si tiene categoria padre o no para filtrar los productos
                {
                    for (int j = 0; j < mLayoutCategories.getChildCount(); j++) {
                        LinearLayout layout = (LinearLayout) mLayoutCategories.getChildAt(j);
                        Categoria cat = (Categoria) layout.getTag();
                        if (cat.getmId().equals(idPadre)) {
                            args.putString("idCategoria", categoria.getmId());
                            args.putString("Categoria", cat.getmNombre());
                            args.putString("SubCategoria", categoria.getmNombre());
                            break;
                        }
                    }
                } else//Sin categoria padre, la subcategoria queda vacia
                {
                    args.putString("idCategoria", categoria.getmId());
                    args.putString("Categoria", categoria.getmNombre());
                    args.putString("SubCategoria", "");
                }

                // Consts.PS_CONFIG picks the product list fragment that matches the endpoint
                // family refreshCategoriesAndCart uses.
                if(Consts.PS_CONFIG) {

                    currentFragment = new ProductosPrestashopTabletFragment();
                }
                else {

                    currentFragment = new ProductosTabletFragment();
                }

                // Arguments must be attached before switchContent, which reads them for the title
                // and pushes the fragment onto the back stack.
                currentFragment.setArguments(args);
                switchContent(currentFragment);

            } else {
                String idCategoria = categoria.getmId();

                // Only direct children match, because the comparison uses getIdParent. Each
                // child's visibility flips on its own, so all children of one parent show or hide
                // together.
                for (int j = 0; j < mLayoutCategories.getChildCount(); j++) {
                    LinearLayout layout = (LinearLayout) mLayoutCategories.getChildAt(j);
                    Categoria cat = (Categoria) layout.getTag();
                    if (cat.getIdParent().equals(idCategoria)) {
                        if (layout.getVisibility() == View.VISIBLE) {
                            layout.setVisibility(View.GONE);
                        } else {
                            layout.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }
        }
    };
    private TextView textRegistro;
    private TextView textLogin;
    /**
     * Passed to UiLifecycleHelper in onCreate so every Facebook session state change reaches
     * onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override  //Si se ha creado o vuelto a un estado activo
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    /**
     * Profile from the latest Facebook "me" request. It is kept so the login task, the
     * registration task or the prefilled register fragment can read its fields.
     */
    GraphUser userFacebookRegister;


    /**
     * Reloads the registration state. It fetches a new API key when none is stored, rereads the
     * is_user_registered flag and ends by refreshing the login label through checkLogin.
     * checkApiKey also reloads x_api_key and idUserDevice as a side effect.
     */
    private void checkRegister() {

        String email = mPreferences.getString("emailRegistro", "");

        // logOut clears X-API-KEY, so the checkRegister call that follows a confirmed logout
        // starts GetApiKey.
        if (!(checkApiKey()))
            new GetApiKey().execute("https://www.shopbackend.example/api/login/getapikey");

        isUserRegister = mPreferences.getBoolean("is_user_registered", false);

        if (!emptyRegistrationFields && AppConfigUtils.getConfiguration(getApplicationContext()).registerWizard) {

        }

        checkLogin();
    }

    /**
     * Decides whether the stored config JSON defines any registration fields and mirrors the
     * answer in the registration_fields_set preference. checkLogin changes the login label only
     * while the result is false.
     */
    private boolean checkRegistrationFields() {
        JSONObject jsonData;
        jsonForRegister = mPreferences.getString("fullNewJsonConfig", "");

        try {
            jsonData = new JSONObject(jsonForRegister);

            // If the config has no "categoriesNew" key, nothing is written and
            // emptyRegistrationFields keeps its previous value (false on first use). A missing
            // "registrationField" array or unparsable text falls into the catch and counts as
            // empty.
            if (jsonData.has("categoriesNew")) {
                JSONArray jsonRegistrationFields = jsonData.getJSONArray("registrationField");

                if (jsonRegistrationFields.length() == 0) {
                    emptyRegistrationFields = true;
                    SharedPreferences.Editor e = mPreferences.edit();
                    e.putBoolean("registration_fields_set", false);
                    SharedPreferencesCompat.apply(e);

                } else {
                    emptyRegistrationFields = false;
                    SharedPreferences.Editor e = mPreferences.edit();
                    e.putBoolean("registration_fields_set", true);
                    SharedPreferencesCompat.apply(e);
                }

            }

        } catch (Exception e) {
            emptyRegistrationFields = true;
            SharedPreferences.Editor preferences = mPreferences.edit();
            preferences.putBoolean("registration_fields_set", false);
            SharedPreferencesCompat.apply(preferences);
        }

        return emptyRegistrationFields;

    }

    /**
     * Treats a registration form with at most four fields as standard. For example, 3 fields gives
     * true and 5 gives false. Unparsable config, or config without "categoriesNew", also yields
     * true. A true result sends Facebook registration straight to UserRegisterFidelizacionTask
     * instead of the form.
     */
    private boolean checkStandardRegister() {
        JSONObject jsonData;
        boolean isStandard = true;
        String jsonParaRegistro = mPreferences.getString("fullNewJsonConfig", "");

        try {
            jsonData = new JSONObject(jsonParaRegistro);

            if (jsonData.has("categoriesNew")) {
                JSONArray jsonRegistrationFields = jsonData.getJSONArray("registrationField");

                if (jsonRegistrationFields.length() <= 4) {
                    isStandard = true;

                } else {
                    isStandard = false;
                }

            }

        } catch (Exception e) {

        }

        return isStandard;

    }

    /**
     * Finishes this screen with the close animation, then brings MainActivityTablet forward with
     * the force_sync extra. FLAG_ACTIVITY_CLEAR_TOP removes any activities stacked above an
     * existing instance.
     */
    private void closeActivity() {
        finish();
        this.overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);

        Intent i = new Intent(this, MainActivityTablet.class);
        i.putExtra("com.bridario.puublix2.extra.force_sync", true);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }


    /**
     * Replaces the active Facebook session with a new one and opens it for reading with the email
     * permission. The authorization result returns through onActivityResult with
     * Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, where isLogginFacebook chooses login or
     * registration.
     */
    private void goToFacebookDialog() {

        //Si hay otra sesión abierta, se cierra desvinculando la info del token
        Session session = Session.getActiveSession();

        // An already open session is closed and its token information cleared, so the old token
        // does not carry over to the new session.
        if (session.isOpened()) {
            session.closeAndClearTokenInformation();
        }

        //Se inicia una sesión
        session = new Session.Builder(getApplicationContext()).build();

        //Se ñade dicha sesión como activa
        Session.setActiveSession(session);

        session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList("email")).setCallback(null));

    }

    /**
     * Marks the Facebook flow as a login before opening the session. The register path in
     * onActivityResult sets the flag to false instead.
     */
    private void goToFacebookLogin() {
        isLogginFacebook = true;
        goToFacebookDialog();
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {

        if (state.isOpened()) {

        } else if (state.isClosed()) {

        }
    }

    /**
     * When a network is available, starts three tasks: deleted products, shipping configuration
     * and categories. Each start sits in its own try block, so failing to start one does not block
     * the others. Without a network, the container shows NoInternetTabletFragment instead.
     */
    private void refreshCategoriesAndCart() {

        if (Utils.networkAvailable(mContext)) {
            // Non-PS endpoints take the advertiser id in the URL path and are fetched with GET.
            // The PS tasks POST it as a form field instead.
            if(!Consts.PS_CONFIG) {

                try {

                 new GetDeletedProducts().execute("https://www.shopbackend.example/api/shop/deletedproducts/format/json/idAdvertiser/"+ AppConfigUtils.getConfiguration(mContext).idAdvertiser);
                } catch (Exception e) {

                }
                try {
                    new GetShipmentPosibilities().execute("https://www.shopbackend.example/api/shop/config/format/json/idAdvertiser/" + AppConfigUtils.getConfiguration(mContext).idAdvertiser);


                } catch (Exception e) {
                }
                try {
                    new GetCategorias().execute("https://www.shopbackend.example/api/shop/categories/format/json/idAdvertiser/" + AppConfigUtils.getConfiguration(mContext).idAdvertiser);
                }catch (Exception e) {
                }
            } else {
                try {

                    new GetDeletedProductsPS().execute("https://www.shopbackend.example/api/shopps/deleted_products");
                } catch (Exception e) {

                }
                try {
                    new GetShipmentPosibilitiesPS().execute("https://www.shopbackend.example/api/shopps/config");


                } catch (Exception e) {
                }
                try {
                    new GetCategoriasPS().execute("https://www.shopbackend.example/api/shopps/categories");
                }catch (Exception e) {
                }
            }
        } else {

            currentFragment = new NoInternetTabletFragment();
            switchContent(currentFragment);
        }

    }

    /**
     * Opens the login form fragment and records its id in ConstsTablet.ID_LAST_FRAGMENT. The title
     * is set after switchContent, because switchContent overwrites the title from a "titulo"
     * argument that this bundle does not contain.
     */
    private void setAndGoToLoginFragment() {

        //Ir a la pestaña De Registro / Iniciar Sección
    /* Se va al fragmento de Iniciar sección pasandole de valor (id "login_normal_fragment")*/

        LoginShopTabletFragment fragment = new LoginShopTabletFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id_fragment", "login_normal_fragment");
        fragment.setArguments(bundle);

        ConstsTablet.ID_LAST_FRAGMENT = "login_normal_fragment";

        switchContent(fragment);
        mTitle.setText(getString(R.string.REGISTER_LOGIN_NORMAL));
    }

    /**
     * Opens the registration form prefilled from the Facebook profile: first and last name,
     * Facebook id, gender and e-mail. Gender and e-mail are read with toString, so the Graph user
     * must carry both properties.
     */
    private void setAndGoToRegisterFragmentFromFacebook(GraphUser userFacebook) {

        RegisterNormalTabletFragment fragment = new RegisterNormalTabletFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.bridario.puublix2.extra.force_sync", true);
        bundle.putString("id_fragment", "registro_normal_fragment_from_facebook");
        bundle.putString("usuarioRegistro", userFacebook.getFirstName());
        bundle.putString("apellidoRegistro", userFacebook.getLastName());
        bundle.putString("Facebook", userFacebook.getId());
        bundle.putString("Sexo", userFacebook.getProperty("gender").toString());
        bundle.putString("emailRegistro", userFacebook.getProperty("email").toString());

        fragment.setArguments(bundle);

        ConstsTablet.ID_LAST_FRAGMENT = "registro_normal_fragment_from_facebook";

        switchContent(fragment);
        mTitle.setText(getString(R.string.register_login_normal));
    }

    /**
     * Binds the views and listeners. mContext must already be set, because the config colours and
     * fonts are read through it. This runs before mPreferences is assigned and does not read
     * preferences.
     */
    private void setupWidgets() {

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer starts open. The category tasks close it once they have built the rows.
        drawer.openDrawer(Gravity.START);

        // A transparent scrim keeps the content behind an open drawer undimmed.
        drawer.setScrimColor(getResources().getColor(android.R.color.transparent));

        fManager = getSupportFragmentManager();
        imageView = (ImageView) findViewById(R.id.drawer_indicator);

        resources = getResources();

        progressWheel = (ProgressWheel) findViewById(R.id.progressWheel);
        progressWheel.setBarColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        drawerArrowDrawable = new DrawerArrowDrawable(resources);
        drawerArrowDrawable.setStrokeColor(Color.parseColor("#FFFFFF"));
        imageView.setImageDrawable(drawerArrowDrawable);

        // Feeds the slide fraction (0 closed, 1 open) to the arrow drawable. For example, 0.996
        // sets flipped, 0.003 clears it, and 0.5 leaves it as it was, so the arrow's direction
        // changes only near the two ends.
        drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, final float slideOffset) {

                offset = slideOffset;

                // Play normally before the target position, reverse after.
                final boolean flipped = slideOffset >= 0.995;

                if (flipped) {
                    ShopTabletActivity.this.flipped = true;
                    drawerArrowDrawable.setFlip(ShopTabletActivity.this.flipped);

                } else if (slideOffset <= 0.005) {
                    ShopTabletActivity.this.flipped = false;
                    drawerArrowDrawable.setFlip(ShopTabletActivity.this.flipped);
                }

                drawerArrowDrawable.setParameter(offset);


            }
        });

        // The indicator toggles the drawer. The policy rows in onClick also call performClick on
        // it, which closes an open drawer.
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (drawer.isDrawerVisible(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);

                } else {
                    drawer.openDrawer(Gravity.START);
                }

            }
        });

        mLayoutRootNode = (ViewGroup) findViewById(R.id.shop_home_menu_rootNode);
        mLayoutCategories = (LinearLayout) findViewById(R.id.layoutCategorias);
        // mLayoutCategories itself goes to the shared onClick, which matches none of its branches
        // and only vibrates. Each row inside it carries categoryClickListener.
        mLayoutCategories.setOnClickListener(this);

        mLayoutPoliticaPrivacidad = (LinearLayout) findViewById(R.id.politicaPrivacidad);
        mLayoutPoliticaPrivacidad.setOnClickListener(this);

        mLayoutPoliticaEnvio = (LinearLayout) findViewById(R.id.politicaEnvio);
        mLayoutPoliticaEnvio.setOnClickListener(this);

        mLayoutPoliticaVentas = (LinearLayout) findViewById(R.id.politicaVentas);
        mLayoutPoliticaVentas.setOnClickListener(this);

        mTitle = (TextView)findViewById(R.id.titleScreen);
        mTitle.setText(R.string.shop);

        mHeadBar = (RelativeLayout) findViewById(R.id.shop_home_bar);
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX));

        mMenuCountChart = (TextView) findViewById(R.id.shop_home_bar_chart_count);
        // ObtenerProductosCarrito also writes the badge itself, so the setText that follows writes
        // the same total again.
        numProductosCarrito = ObtenerProductosCarrito();
        mMenuCountChart.setText(String.valueOf(numProductosCarrito));

       // The font is applied to the whole root tree first; the icon TextViews then get their own
       // typefaces, so those later calls win.
       FontUtils.applyTypeface(mContext, mLayoutRootNode, FontUtils.FontFace.ROBOTO_MEDIUM, true, false);

        mRefreshIcon = (TextView) findViewById(R.id.refresh);
        mRefreshIcon.setTypeface(AppConfigUtils.getToolsFont(mContext));
        mRefreshIcon.setOnClickListener(this);
        mMenuSearch = (TextView) findViewById(R.id.shop_home_bar_search);
        mMenuSearch.setTypeface(AppConfigUtils.getToolsFont(mContext));
        mMenuChart = (TextView) findViewById(R.id.shop_home_bar_chart);
        mMenuChart.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        mMenuChart.setOnClickListener(this);
        // The cart icon starts unclickable. The runnable below turns it on after three seconds and
        // then reposts itself every three seconds until onDestroy clears the handler. onResume
        // also reattaches the click listener.
        mMenuChart.setClickable(false);

        final Handler handler = mHandler;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMenuChart.setClickable(true);
                handler.postDelayed(this,3000);
            }
        }, 3000);

        // ColorStateList uses the first entry that matches, so the pressed entry must come before
        // the empty state set, which matches every state.
        mainColorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX),
                        Color.parseColor("#000000")
                }
        );

        childColorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX),
                        Color.parseColor("#666666")
                }
        );

        textLogin = (TextView) findViewById(R.id.textLogin);
        // One label serves two actions. When its text equals MENU_LOGOUT, set by checkLogin for a
        // logged-in user, it asks to log out; otherwise it opens RegisterTabletDialogActivity with
        // LOGIN_CODE.
        textLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TextView textTitle = (TextView) v;

                if (textTitle.getText().toString().equals(getResources().getString(R.string.MENU_LOGOUT))) {
                    logOut();

                } else {
                    Intent intent = new Intent();
                    intent.setClass(ShopTabletActivity.this, RegisterTabletDialogActivity.class);
                    startActivityForResult(intent, LOGIN_CODE);
                }
            }

        });

        textRegistro = (TextView) findViewById(R.id.textRegistro);
        textRegistro.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ShopTabletActivity.this, RegisterTabletDialogActivity.class);
                startActivityForResult(intent, REGISTER_CODE);
            }

        });
    }

    /**
     * Deletes purchased-products rows from the content provider by _id. The IN clause has a single
     * placeholder, so each call matches one id. Each matching row is loaded into a
     * ProductoComprado and removed through its own delete(), and updateCarrito is set so the
     * calling task can report removals. Errors are logged, and the cursor is closed in finally.
     */
    public void ObtenerCarritoBorrar(String idProductoBorrar) {

        ProductoFilter filter = new ProductoFilter();
        filter.setSelection("_id IN (?)");

        String[] columns = new String[]{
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

        Cursor c = null;

        try {
            c = null;
            filter.setSelectionArgs(new String[]{idProductoBorrar});
            c = getApplication().getContentResolver().query(ProductosCompradosContract.Productos.CONTENT_URI,
                    columns, filter.getSelection(), filter.getSelectionArgs(),
                    null);

            ProductoComprado producto;

            // An id that is no longer in the cart gives an empty cursor. Nothing is deleted and
            // updateCarrito keeps its value.
            while (c.moveToNext()) {

                producto = new ProductoComprado();

                producto.setmId(c.getString(c.getColumnIndex("_id")));
                producto.setmIdPrestashop(c.getString(c.getColumnIndex("id_producto")));
                producto.setQuantity(c.getInt(c.getColumnIndex("quantity")));
                producto.setmNombre(c.getString(c.getColumnIndex("title")));
                producto.setmSku(c.getString(c.getColumnIndex("sku")));
                producto.setmDescripcion(c.getString(c.getColumnIndex("description")));
                producto.setmPrecio(c.getFloat(c.getColumnIndex("price")));
                producto.setmPrecioOferta(c.getFloat(c.getColumnIndex("saleprice")));
                producto.setmStock(c.getInt(c.getColumnIndex("stock")));
                producto.setLink_img(c.getString(c.getColumnIndex("link")));
                producto.setThumbnail(c.getString(c.getColumnIndex("thumbnail")));
                producto.setContext(mContext);

                producto.delete();

                updateCarrito = true;
            }

        } catch (Exception e) {
            Debug.LogError(e);
        } finally {
            if (c != null) c.close();
        }

    }

    /**
     * Sums the quantity column over the queried cart rows; for example, rows with quantities 2 and
     * 3 give 5. It writes the total to the header badge and returns it. If the query fails
     * partway, the sum reached so far is used.
     */
    public int ObtenerProductosCarrito() {

        ProductoFilter filter = new ProductoFilter();
        filter.setSelection("_id");

        int unidadesProductosCarrito = 0;

        String[] columns = new String[]{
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

        Cursor c = null;

        try {
            c = getApplication().getContentResolver().query(ProductosCompradosContract.Productos.CONTENT_URI,
                    columns, filter.getSelection(), filter.getSelectionArgs(),
                    null);

            ProductoComprado producto;

            while (c.moveToNext()) {

                // A full ProductoComprado is built for each row, but only its quantity feeds the
                // total.
                producto = new ProductoComprado();
                producto.setmId(c.getString(c.getColumnIndex("_id")));
                producto.setQuantity(c.getInt(c.getColumnIndex("quantity")));
                producto.setmNombre(c.getString(c.getColumnIndex("title")));
                producto.setmSku(c.getString(c.getColumnIndex("sku")));
                producto.setmDescripcion(c.getString(c.getColumnIndex("description")));
                producto.setmPrecio(c.getFloat(c.getColumnIndex("price")));
                producto.setmPrecioOferta(c.getFloat(c.getColumnIndex("saleprice")));
                producto.setmStock(c.getInt(c.getColumnIndex("stock")));
                producto.setLink_img(c.getString(c.getColumnIndex("link")));
                producto.setThumbnail(c.getString(c.getColumnIndex("thumbnail")));
                producto.setContext(mContext);

                unidadesProductosCarrito = unidadesProductosCarrito + producto.getQuantity();

            }

        } catch (Exception e) {
            Debug.LogError(e);
        } finally {
            if (c != null) c.close();
        }

        mMenuCountChart.setText(String.valueOf(unidadesProductosCarrito));

        return unidadesProductosCarrito;

    }

    /**
     * Shows the non-cancelable dialog that confirms registration. Its button closes the dialog and
     * restarts this activity in a fresh task with force_sync, so the new instance rereads the
     * registration data saved just before.
     */
    public void alertarAlUsuario() {

        final Dialog dialog;

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.registered_dialog);

        dialog.setCancelable(false);
        dialog.setOwnerActivity(this);

        // now that the dialog is set up, it's time to show it
        dialog.show();
        // Layout parameters are copied from the window after show(), and only width and height are
        // changed, so every other window attribute stays as the dialog set it.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        // Normal and pressed button backgrounds are bordered shapes in the main and hover config
        // colours, combined into a state list for the OK button.
        Drawable mainBackground = AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX, AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX);
        Drawable mainHover = AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).hoverColorHEX, AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX);

        StateListDrawable stateListDrawable = AppConfigUtils.createStateDrawable(mainBackground, mainHover);

        Button b = (Button) dialog.findViewById(R.id.btnOK);
        b.setBackgroundDrawable(stateListDrawable);
        b.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));

        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                Intent i = new Intent(getApplicationContext(), ShopTabletActivity.class);
                i.putExtra("com.bridario.puublix2.extra.force_sync", true);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

    }

    /**
     * Closes the shop through closeActivity. The View argument is ignored.
     */
    public void backToApp(View v) {
        closeActivity();
    }

    /**
     * Lee la API KEY guardada y el id del dispositivo.
     *
     * @return true si existe la API KEY
     */
    public boolean checkApiKey() {

        // Also refreshes x_api_key and idUserDevice from preferences. An empty stored key returns
        // false.
        x_api_key = mPreferences.getString("X-API-KEY", "");
        idUserDevice = mPreferences.getString("id_device", "");

        return !(x_api_key.equals(""));
    }

    /**
     * Reloads is_user_logged. Only when registration fields exist and the config enables
     * registerWizard does it set the label to MENU_LOGOUT or the login prompt; otherwise the label
     * keeps its layout text. The click handler on textLogin tests this text.
     */
    public void checkLogin() {

        isUserLogged = mPreferences.getBoolean("is_user_logged", false);

        if (!emptyRegistrationFields && AppConfigUtils.getConfiguration(getApplicationContext()).registerWizard) {

            if (isUserLogged) {
                textLogin.setText(getResources().getString(R.string.MENU_LOGOUT));

            } else {
                textLogin.setText(getResources().getString(R.string.info_inicio_sesion));
            }
        }
    }

    public void closeMenu() {

        if (drawer.isDrawerVisible(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }
    }

    public DrawerLayout getDrawer() {
        return drawer;
    }

    public void hideSearchBar() {
        mMenuSearch.setVisibility(View.GONE);
    }

    /**
     * Asks for confirmation. On accept, it clears every stored identity key (flags, password, API
     * key, device id, names, e-mail, xid, ids, udid), closes any Facebook session and reruns the
     * registration and login checks. Those checks refresh the label and request a new API key.
     */
    public void logOut() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_logout);
        builder.setMessage(R.string.menu_logout_message);

        builder.setPositiveButton(com.google.android.gms.gcm.R.string.accept, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                SharedPreferences.Editor e = mPreferences.edit();

                e.putBoolean("is_user_logged", false);
                e.putBoolean("is_user_registered", false);
                e.putString("password", "");
                e.putString("X-API-KEY", "");
                e.putString("id_device", "");
                e.putString("usuarioRegistro", "");
                e.putString("apellidoRegistro", "");
                e.putString("emailRegistro", "");
                e.putString("xid", "");
                e.putString("idRegistro", "");
                e.putString("udid", "");

                e.putBoolean("user_logged_fb", false);

                SharedPreferencesCompat.apply(e);

                // Session errors are swallowed, so the local logout written above stands even if
                // the Facebook call fails.
                try {
                    Session session = Session.getActiveSession();
                    if (session != null) {
                        session.closeAndClearTokenInformation();
                    }

                } catch (Exception e1) {
                }

                // Order matters here. checkRegistrationFields sets emptyRegistrationFields, which
                // checkRegister and checkLogin both read, and checkRegister then finds no API key
                // and starts GetApiKey.
                checkRegistrationFields();
                checkRegister();
                checkLogin();


            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    //Método para cuando se volvemos a la actividad principal tras haber iniciado sección o registro
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook helper receives every result first, so its session can complete
        // authorization before the branches below run.
        super.onActivityResult(requestCode, resultCode, data);

        uiHelper.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK, the "result" extra chooses the flow. "normal" opens the register form.
        // "facebook" clears isLogginFacebook so the later Graph callback registers rather than
        // logs in. Other values are ignored.
        if (requestCode == REGISTER_CODE) // Codigo resultado registrar
        {
            // After Ok code.
            if (resultCode == RESULT_OK) {
                //Y miro que ha devuelto para ir a un tipo registro u otro (normal, facebook...etc)
                String tipoRegistro = data.getStringExtra("result");
                switch (tipoRegistro) {
                    case "normal":
                        setAndGoToRegisterFragment();
                        break;
                    case "facebook":
                        isLogginFacebook = false;
                        goToFacebookDialog();
                        break;
                }
            }
        } else if (requestCode == LOGIN_CODE) // Codigo resultado login
        {
            // After Ok code.
            if (resultCode == RESULT_OK) {
                //Y miro que ha devuelto para ir a un tipo de "loggin" u otro (normal, facebook...etc)
                String tipoLogin = data.getStringExtra("result");
                // "normal" opens the login form and "facebook" opens a Facebook session flagged as
                // a login. Other values are ignored.
                switch (tipoLogin) {
                    case "normal":
                        setAndGoToLoginFragment();
                        break;
                    case "facebook":
                        goToFacebookLogin();
                        break;
                }
            }

            // Runs for every LOGIN_CODE result, including a cancelled dialog, so the label always
            // matches the stored login flag.
            checkLogin();

        } else if (requestCode == 2) {

            // Request code 2 is the points dialog started by UserRegisterFidelizacionTask.
            // Whatever its result code, the details that task kept are saved as a registered,
            // logged-in Facebook user, and the completion dialog follows.
            SharedPreferences.Editor e = mPreferences.edit();
            e.putString("password", passwordConst);
            e.putString("id_device", idUserDevice);
            e.putBoolean("is_user_registered", true);
            e.putBoolean("is_user_logged", true);
            e.putBoolean("user_logged_fb", true);
            e.putString("usuarioRegistro", nombreConst);
            e.putString("apellidoRegistro", apellidosConst);
            e.putString("emailRegistro", emailConst);
            e.putString("xid", RalnevanSDK.getXidKey(mContext));
            e.putString("idRegistro", advertiser);
            e.putString("udid", Utils.getUDID(mContext));
            SharedPreferencesCompat.apply(e);

            alertarAlUsuario();

        } else if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {

            // After Facebook authorization, one asynchronous "me" request fetches the profile, and
            // its callback runs the login or registration branch. Any exception inside the
            // callback is swallowed.
            final Session openSession = Session.getActiveSession();

            Request.executeBatchAsync(
                    Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null) {
                                try {
                                    userFacebookRegister = user;

                                    if (isLogginFacebook) {
                                        isLogginFacebook = false;

                                        // Only profiles whose verified property reads "true"
                                        // continue; others get a toast. For login, the Facebook
                                        // e-mail is the user and the Facebook id is the password
                                        // sent to UserLoginTask.
                                        if (userFacebookRegister.getProperty("verified").toString().equals("true")) {
                                            UserLoginTask loginTask = new UserLoginTask();
                                            loginTask.setUser(userFacebookRegister.getProperty("email").toString());
                                            loginTask.setPassword(userFacebookRegister.getId());
                                            loginTask.execute("https://www.shopbackend.example/login/logindevice/format/json");


                                        } else {
                                            Toast.makeText(mContext, mContext.getResources().getString(R.string.facebook_verified), Toast.LENGTH_SHORT).show();
                                        }

                                    } else {

                                        // For registration, a standard form (four fields or fewer)
                                        // registers immediately through
                                        // UserRegisterFidelizacionTask with the Facebook id as
                                        // password. A longer form opens the register fragment
                                        // prefilled from the profile so the user fills in the
                                        // rest.
                                        if (checkStandardRegister()) {

                                            if (userFacebookRegister.getProperty("verified").toString().equals("true")) {

                                                UserRegisterFidelizacionTask registerTask = new UserRegisterFidelizacionTask();
                                                registerTask.setShowProgressDialog(true);
                                                registerTask.setNombre(userFacebookRegister.getFirstName());
                                                registerTask.setApellidos(userFacebookRegister.getLastName());
                                                registerTask.setEmail(userFacebookRegister.getProperty("email").toString());
                                                registerTask.setPassword(userFacebookRegister.getId());
                                                registerTask.execute("https://www.shopbackend.example/login/regdevice");


                                            } else {
                                                Toast.makeText(mContext, mContext.getResources().getString(R.string.facebook_verified), Toast.LENGTH_SHORT).show();
                                            }

                                        } else {

                                            if (userFacebookRegister.getProperty("verified").toString().equals("true")) {

                                                setAndGoToRegisterFragmentFromFacebook(userFacebookRegister);

                                            } else {
                                                Toast.makeText(mContext, mContext.getResources().getString(R.string.facebook_verified), Toast.LENGTH_SHORT).show();
                                            }

                                        }
                                    }
                                } catch (Exception e) {
                                }

                            }
                        }
                    })
            );
        }
    }

    /**
     * super pops the top back-stack entry, or finishes when the stack is empty. onCreate puts even
     * the first fragment on the back stack, so popping it leaves a count of zero, and
     * closeActivity then returns to MainActivityTablet.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        int fragmentCount = fManager.getBackStackEntryCount();

        if (fragmentCount == 0)
            closeActivity();

    }

    /**
     * Dispatches by view identity. Each policy row closes the drawer through the indicator, hides
     * search and opens WebShopTabletFragment with an empty link and the policy title. The cart
     * icon opens CarritoTabletFragment, and refresh reloads shop data.
     */
    @Override
    public void onClick(View v) {

        if (v == mLayoutPoliticaPrivacidad)
        {
            // performClick toggles the drawer, so this closes it only if it is currently open.
            imageView.performClick();
            mMenuSearch.setVisibility(View.GONE);

            Bundle args = new Bundle();
            args.putString("link", "");
            args.putString("titulo", getApplicationContext().getResources().getString(R.string.privacy_policy));
            currentFragment = new WebShopTabletFragment();
            currentFragment.setArguments(args);

            switchContent(currentFragment);

        } else if (v == mLayoutPoliticaEnvio) {
            imageView.performClick();
            mMenuSearch.setVisibility(View.GONE);

            Bundle args = new Bundle();
            args.putString("link", "");
            args.putString("titulo", getApplicationContext().getResources().getString(R.string.send_policy));
            currentFragment = new WebShopTabletFragment();
            currentFragment.setArguments(args);

            switchContent(currentFragment);

        } else if (v == mLayoutPoliticaVentas) {
            imageView.performClick();
            mMenuSearch.setVisibility(View.GONE);

            Bundle args = new Bundle();
            args.putString("link", "");
            args.putString("titulo", getApplicationContext().getResources().getString(R.string.sales_policy));
            currentFragment = new WebShopTabletFragment();
            currentFragment.setArguments(args);

            switchContent(currentFragment);

        } else if (v == mMenuChart) {
            // The cart is opened with a "titulo" argument, so switchContent can take the header
            // title from it.
            if (drawer.isDrawerVisible(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            }

            mMenuSearch.setVisibility(View.GONE);
            Bundle args = new Bundle();
            args.putString("titulo", getString(R.string.carrito));
            currentFragment = new CarritoTabletFragment();
            currentFragment.setArguments(args);

            switchContent(currentFragment);

        } else if (v == mLayoutSalir)// Cierra la tienda y vuelve a la APP.
        {
            closeActivity();

        } else if (v == mRefreshIcon)// Refresca categorías y carrito.
        {
            refreshCategoriesAndCart();
        }

        // Every click that reaches this method vibrates, including ones that match no branch.
        Utils.vibrate(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_tablet);

        // From Lollipop on, the status bar takes the main config colour darkened by scaling its
        // HSV value by 0.8. For example, a value of 1.0 becomes 0.8 while hue and saturation stay
        // the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            float[] hsv = new float[3];
            Color.colorToHSV(Color.parseColor(AppConfigUtils.getConfiguration(
                    getApplicationContext()).mainColorHEX), hsv);
            hsv[2] *= 0.8f; // value component
            int color = Color.HSVToColor(hsv);
            window.setStatusBarColor(color);
        }

        // UiLifecycleHelper must receive every lifecycle call, and the onResume, onPause,
        // onDestroy and onActivityResult overrides forward them.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        // Must come before setupWidgets, which reads the config colours and fonts through
        // mContext.
        mContext = this;

        setupWidgets();

        // Preferences are loaded after the widgets. Everything below that reads them, such as the
        // API key and the registration checks, runs after this line.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        try {
            vengo_de = getIntent().getStringExtra("Vengo");
        } catch (Exception e) {

        }
        x_api_key = mPreferences.getString("X-API-KEY", "");

        // A non-null "Vengo" extra starts on the cart; otherwise the shop home fragment is shown.
        if (vengo_de != null)
            fragmentAReiniciar = new CarritoTabletFragment();
        else
            fragmentAReiniciar = new MainShopTabletFragment();

        // Only a fresh start adds the first fragment and fetches data. After recreation, the
        // FragmentManager restores the container and back stack itself.
        if (savedInstanceState == null) {
            // The first fragment also goes on the back stack, so onBackPressed sees a count of
            // zero only after it is popped.
            fManager.beginTransaction().replace(R.id.frame_container, fragmentAReiniciar).addToBackStack(String.valueOf(fragmentAReiniciar.getId())).commit();

            mMenuSearch.setVisibility(View.GONE);//Ocultamos el buscador.

            refreshCategoriesAndCart();
        }

        // Same order as after logout: the field check first, because checkRegister and checkLogin
        // read its result.
        checkRegistrationFields();

        checkRegister();
        checkLogin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every callback stops the self-reposting cart runnable, which would otherwise
        // keep running after this activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        uiHelper.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Replays the current Facebook session state when the session is open or closed, then lets
        // the helper resume. The cart listener and the login label are refreshed too.
        Session session = Session.getActiveSession();

        if (session != null &&
                (session.isOpened() || session.isClosed())) {
            onSessionStateChange(session, session.getState(), null);
        }

        uiHelper.onResume();
        mMenuChart.setOnClickListener(this);

        checkLogin();
    }

    /**
     * Opens the standard registration fragment with the force_sync flag and records its id in
     * ConstsTablet.ID_LAST_FRAGMENT. The title is set after switchContent for the same reason as
     * in setAndGoToLoginFragment.
     */
    public void setAndGoToRegisterFragment() {

        //Ir a la pestaña De Registro / Iniciar Sección
    /* Se va al fragmento de registro pasandole de valor (id "registro_normal_fragment")*/

        RegisterNormalShopTabletFragment fragment = new RegisterNormalShopTabletFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.bridario.puublix2.extra.force_sync", true);
        bundle.putString("id_fragment", "registro_normal_fragment");
        fragment.setArguments(bundle);

        ConstsTablet.ID_LAST_FRAGMENT = "registro_normal_fragment";


        switchContent(fragment);
        mTitle.setText(getString(R.string.register_login_normal));
    }

    public void setTitleScreen(String title) {
        mTitle.setText(title);
    }

    public void showSearchBar() {
        mMenuSearch.setVisibility(View.VISIBLE);
    }

    public void showToast(int id) {
        Toast.makeText(mContext, id, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the container content and pushes the transaction under the fragment's id, which is
     * 0 for a fragment not yet added. commitAllowingStateLoss lets calls from task callbacks go
     * ahead after state is saved. The title comes from the "titulo" argument; a fragment without
     * arguments throws inside the try and the title shows "Oops!".
     */
    public void switchContent(Fragment newFragment) {

        fManager.beginTransaction().replace(R.id.frame_container, newFragment).addToBackStack(String.valueOf(newFragment.getId())).commitAllowingStateLoss();

        fragmentAReiniciar = newFragment;

        try{
            mTitle.setText(newFragment.getArguments().getString("titulo"));

        }catch(Exception e){
            mTitle.setText("Oops!");
        }
    }

    /**
     * Detaching and reattaching the same fragment rebuilds its view in place without adding a
     * back-stack entry. The title is then taken from its "titulo" argument.
     */
    public void switchContentAndRestart(Fragment newFragment) {

        fManager.beginTransaction().detach(newFragment).attach(newFragment).commit();

        fragmentAReiniciar = newFragment;

        Bundle args = new Bundle();
        args.putString("titulo", mTitle.getText().toString());

        args.putString("filtro", "1");

        mTitle.setText(newFragment.getArguments().getString("titulo"));
    }

    /**
     * Replaces the content without adding to the back stack, so Back does not return to the
     * previous fragment. The fragment must carry arguments for the title line.
     */
    public void switchContentToListNots(Fragment newFragment) {
        fManager.beginTransaction().replace(R.id.frame_container, newFragment).commit();
        mTitle.setText(newFragment.getArguments().getString("titulo"));
    }

    /**
     * Fetches a user API key after a successful login by POSTing e-mail, password and advertiser
     * id. On HTTP 200 it stores the key, device id and registered flag and welcomes the user by
     * name. Any other status shows an error toast. An IOException leaves opcionDEVuelta at 0, so
     * nothing happens.
     */
    public class GetApiKey2 extends AsyncTask<String, String, String> {
        int opcionDEVuelta = 0;
        String nombre;

        public String getNombre() {
            return nombre;
        }

        public void setNombre(String nombre) {
            this.nombre = nombre;
        }

        String user;
        String password;

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);

            String responseString = "";

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                nameValuePairs.add(new BasicNameValuePair("email", getUser()));
                nameValuePairs.add(new BasicNameValuePair("password", getPassword()));
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                HttpResponse response = null;

                response = httpclient.execute(httppost);

                responseString = EntityUtils.toString(response.getEntity());

                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == 200) {
                    opcionDEVuelta = 1;
                } else {
                    opcionDEVuelta = 2;
                }

            } catch (IOException e) {

            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            switch (opcionDEVuelta) {

                // If the body is not the expected JSON, x_api_key and idUserDevice keep their
                // previous values, which are still saved along with is_user_registered.
                case 1:
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                        x_api_key = jsonObject.getString("key");
                        idUserDevice = jsonObject.getString("idUserDevice");
                    } catch (JSONException e) {
                    }
                    SharedPreferences.Editor e = mPreferences.edit();
                    e.putString("X-API-KEY", x_api_key);
                    e.putString("id_device", idUserDevice);
                    e.putBoolean("is_user_registered", true);
                    SharedPreferencesCompat.apply(e);
                    Toast.makeText(
                            mContext,
                            "Bienvenido " + getNombre(),
                            Toast.LENGTH_SHORT).show();

                    break;

                case 2:
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.error_getting_api_key), Toast.LENGTH_SHORT)
                            .show();

                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Posts login credentials with the X-API-KEY header, the advertiser id, XID and platform. It
     * maps the outcome to opcionDEVuelta: 200 gives 1, 400 gives 2, 401 gives 3, any other status
     * 4, offline 5, and an I/O failure stays 0. On success it saves the profile and chains
     * GetApiKey2 with the same credentials.
     */
    class UserLoginTask extends AsyncTask<String, String, String> {
        private String user;
        private int opcionDEVuelta = 0;
        private String password;

        private UserLoginTask() {
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);

            // X-API-KEY, Authorization:
            httppost.addHeader("X-API-KEY", x_api_key);

            String responseString = "";
            String respuesta = "";

            try {
                // The network check runs on the background thread. Offline, the request is skipped
                // and a fixed message is returned, which the default branch shows.
                if (Utils.networkAvailable(mContext)) {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                            2);

                    nameValuePairs.add(new BasicNameValuePair("email", getUser()));
                    nameValuePairs.add(new BasicNameValuePair("password",
                            getPassword()));
                    nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));
                    nameValuePairs.add(new BasicNameValuePair("XID", RalnevanSDK.getXidKey(mContext)));
                    nameValuePairs.add(new BasicNameValuePair("platform", "Android"));

                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                    HttpResponse response = null;

                    response = httpclient.execute(httppost);

                    responseString = EntityUtils.toString(response.getEntity());

                    StatusLine statusLine = response.getStatusLine();
                    if (statusLine.getStatusCode() == RESPONSE_OK) {
                        opcionDEVuelta = 1;
                    } else if (statusLine.getStatusCode() == RESPONSE_MISSING_PARAMS) {
                        opcionDEVuelta = 2;
                    } else if (statusLine.getStatusCode() == RESPONSE_ERROR) {
                        opcionDEVuelta = 3;
                    } else {
                        opcionDEVuelta = 4;
                    }

                    respuesta = responseString;

                } else {
                    opcionDEVuelta = 5;
                    respuesta = "No dispone de conexión a internet";
                }

            } catch (IOException e) {

            }
            return respuesta;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            SharedPreferences.Editor e = mPreferences.edit();

            switch (opcionDEVuelta) {

                // The profile must contain every key read here, including those whose values are
                // dropped. getString throws on a missing key, and the catch then skips both saving
                // and the GetApiKey2 call.
                case 1:

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String nombre = jsonObject.getString("name");
                        String apellido = jsonObject.getString("surname");
                        String email = jsonObject.getString("email");
                        jsonObject.getString("phone_number");
                        jsonObject.getString("cp");
                        jsonObject.getString("locality");
                        String idRegistro = jsonObject.getString("idAdvertiser");
                        jsonObject.getString("address");
                        jsonObject.getString("city");
                        jsonObject.getString("country");
                        jsonObject.getString("dni");

                        e.putString("emailRegistro", email);
                        e.putString("password", password);
                        e.putString("usuarioRegistro", nombre);
                        e.putString("apellidoRegistro", apellido);
                        e.putString("idRegistro", idRegistro);
                        e.putBoolean("is_user_logged", true);
                        e.putBoolean("user_logged_fb", true);

                        SharedPreferencesCompat.apply(e);

                        GetApiKey2 getApiKeyTask = new GetApiKey2();
                        getApiKeyTask.setNombre(nombre);
                        getApiKeyTask.setUser(getUser());
                        getApiKeyTask.setPassword(getPassword());
                        getApiKeyTask.execute("https://www.shopbackend.example/login/getapikey");

                    } catch (Exception ex) {

                    }
                    break;

                // Other statuses clear the stored e-mail, password and logged-in flag, then show
                // the body with quotes removed and Java escapes resolved. For example, a body of
                // "\"Error\"" shows Error.
                case 4:

                    e = mPreferences.edit();

                    e.putString("emailRegistro", "");
                    e.putString("password", "");
                    e.putBoolean("is_user_logged", false);
                    SharedPreferencesCompat.apply(e);

                    Toast.makeText(mContext,
                            StringEscapeUtils.unescapeJava(result.replace("\"", "").trim()),
                            Toast.LENGTH_SHORT).show();

                    break;

                // Statuses 400 and 401, the offline case and I/O failures end up here. Stored
                // credentials are cleared and the message is decoded as HTML twice before Java
                // unescaping, so &amp;amp; becomes &amp; and then &.
                default:

                    e = mPreferences.edit();

                    e.putString("emailRegistro", "");
                    e.putString("password", "");
                    e.putBoolean("is_user_logged", false);
                    SharedPreferencesCompat.apply(e);

                    Toast.makeText(
                            mContext,
                            StringEscapeUtils.unescapeJava(Html.fromHtml(Html
                                    .fromHtml(result.replace("\"", "").trim())
                                    .toString()).toString()),
                            Toast.LENGTH_SHORT).show();

                    break;
            }
        }
    }
    /**
     * Loads the category tree from the PS endpoint by POSTing the advertiser id, rebuilds the
     * drawer rows in sequence order and opens the first leaf. Status 200 parses the body; 404 and
     * other statuses show a toast. An I/O failure leaves opcionDevuelta at 0 and only hides the
     * spinner.
     */
    class GetCategoriasPS extends AsyncTask<String, String, String> {
        private int opcionDevuelta = 0;

        private boolean showProgressDialog = false;

        public GetCategoriasPS() {

        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);

            // X-API-KEY, Authorization:
            httppost.addHeader("X-API-KEY", x_api_key);

            String responseString = "";

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                        2);

                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getApplicationContext()).idAdvertiser)));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                HttpResponse response = null;

                response = httpclient.execute(httppost);

                responseString = EntityUtils.toString(response.getEntity());

                StatusLine statusLine = response.getStatusLine();
                // 200 leads to parsing, 404 to a toast saying no categories exist yet, and
                // anything else to a generic failure toast.
                if (statusLine.getStatusCode() == 200) {
                    opcionDevuelta = 1;
                } else if (statusLine.getStatusCode() == 404) {
                    opcionDevuelta = 2;
                } else {
                    opcionDevuelta = 3;
                }

            } catch (IOException e) {

            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            switch (opcionDevuelta) {

                case 1:

                    // Old rows are removed before parsing, so a JSON error leaves the drawer
                    // empty.
                    mLayoutCategories.removeAllViews();


                    List<Categoria> listaCateg = new ArrayList<>();

                    //Obtenemos todos los datos del json (Subcategorías etc..) y se cargan en una lista, anvalizando primero que no tenga padre para crearlo.
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        // The body is an object keyed by category id, each value holding name,
                        // sequence and children. Every top-level entry becomes a parent with an
                        // empty parent id, which is how categoryClickListener tells parents from
                        // children.
                        Iterator<String> it2 = jsonObject.keys();
                        while (it2.hasNext()) {
                            String id = it2.next();

                            JSONObject jo2 = jsonObject.getJSONObject(id);
                            String name = jo2.getString("name");


                            Categoria cLayout = new Categoria();//Crear layout categoria padre
                            cLayout.setmId(id);
                            cLayout.setmNombre(name);
                            cLayout.setIdParent("");

                            cLayout.setmSequence(jo2.getString("sequence"));

                            //Lista para meter las subCategorías dentro de la Categoría padre
                            ArrayList<Categoria> listaSubCateg = new ArrayList<>();

                            // children is read as text and parsed again, so it can be a nested
                            // object keyed by subcategory id. An empty string means no
                            // subcategories. A failure inside the children block loses only that
                            // category's children.
                            String cc = jo2.getString("children");

                            if (!cc.equals("")) {

                                try {

                                    JSONObject jl = new JSONObject(cc);

                                    Iterator<String> it = jl.keys();
                                    while (it.hasNext()) {
                                        String idSub = it.next();

                                        JSONObject jsubo2 = jl.getJSONObject(idSub);
                                        String nameSub = jsubo2.getString("name");


                                        Categoria cLayout2 = new Categoria();
                                        cLayout2.setmId(idSub);
                                        cLayout2.setmNombre(nameSub);
                                        cLayout2.setIdParent(id);
                                        cLayout2.setmSequence(jsubo2.getString("sequence"));
                                        cLayout2.setmHijos(new ArrayList<Categoria>());

                                        // Rows are kept only while the stored SHIP_COIN is not
                                        // "undefined". That value is whatever
                                        // GetShipmentPosibilitiesPS last saved in preferences.
                                        if(!mPreferences.getString("SHIP_COIN", "").equals("undefined"))
                                            listaSubCateg.add(cLayout2);

                                    }

                                    // Sequences are compared as integers, so "9" sorts before
                                    // "10", which plain string order would reverse.
                                    Collections.sort(listaSubCateg, new Comparator<Object>() {
                                        public int compare(Object lhs, Object rhs) {
                                            String a = ((Categoria) lhs).getmSequence();
                                            String b = ((Categoria) rhs).getmSequence();
                                            return Integer.valueOf(Integer.parseInt(a)).compareTo(Integer.parseInt(b));
                                        }
                                    });

                                } catch (Exception e) {

                                }
                            }

                            /*
                            ** Las subCategorías las añado a la categoría padre
                            */
                            cLayout.setmHijos(listaSubCateg);

                            /*
                            ** Todas las categorías se añaden a la lista de categorías padre
                             */
                            if(!mPreferences.getString("SHIP_COIN", "").equals("undefined"))
                                 listaCateg.add(cLayout);


                        }

                        // Parents are sorted the same numeric way, after all their children are
                        // attached.
                        Collections.sort(listaCateg, new Comparator<Object>() {
                            public int compare(Object lhs, Object rhs) {
                                String a = ((Categoria) lhs).getmSequence();
                                String b = ((Categoria) rhs).getmSequence();
                                return Integer.valueOf(Integer.parseInt(a)).compareTo(Integer.parseInt(b));
                            }
                        });

                        //Se recorre la lista general de todas las categorías
                        for (int i = 0; i < listaCateg.size(); i++) {

                            Categoria categoria = listaCateg.get(i);

                            // A parent without children gets a single row. A parent with children
                            // gets its row followed immediately by its hidden child rows, so
                            // children sit right after their parent in mLayoutCategories.
                            if (categoria.getmHijos().size() == 0) {//La categoría no tiene hijos

                                LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.list_row_category, null);
                                layout.setClickable(true);
                                TextView textoCate = (TextView) layout.findViewById(android.support.v4.R.id.title);
                                textoCate.setText(listaCateg.get(i).getmNombre());
                                textoCate.setTextColor(mainColorStateList);
                                layout.setTag(categoria);
                                layout.setOnClickListener(categoryClickListener);
                                if(!mPreferences.getString("SHIP_COIN", "").equals("undefined"))
                                    mLayoutCategories.addView(layout);

                                // Clicking the first category when it is a leaf opens its product
                                // list at once.
                                if (i == 0)
                                    layout.performClick();

                            } else {//La categoría SÍ tiene hijos. por tanto, se añade el padre y luego se recorren los hijos

                                LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.list_row_category, null);
                                layout.setClickable(true);
                                TextView textoCate = (TextView) layout.findViewById(android.support.v4.R.id.title);
                                textoCate.setText(listaCateg.get(i).getmNombre());
                                textoCate.setTextColor(mainColorStateList);
                                layout.setTag(categoria);
                                layout.setOnClickListener(categoryClickListener);
                                if(!mPreferences.getString("SHIP_COIN", "").equals("undefined"))
                                    mLayoutCategories.addView(layout);

                                //Ahora hay que recorrer los hijos de la categoria para ponerlos en la vista
                                List<Categoria> lista = categoria.getmHijos();

                                for (int j = 0; j < lista.size(); j++) {

                                    LinearLayout layout2 = (LinearLayout) getLayoutInflater().inflate(R.layout.list_row_category, null);
                                    layout2.setClickable(true);
                                    TextView textoCateH = (TextView) layout2.findViewById(android.support.v4.R.id.title);
                                    textoCateH.setText("  •  " + lista.get(j).getmNombre());
                                    textoCateH.setTextColor(childColorStateList);
                                    layout2.setTag(lista.get(j));
                                    layout2.setOnClickListener(categoryClickListener);
                                    layout2.setVisibility(View.GONE);
                                    if(!mPreferences.getString("SHIP_COIN", "").equals("undefined"))
                                        mLayoutCategories.addView(layout2);

                                    // When the first category has children, its first child is
                                    // clicked instead. This opens that subcategory's products
                                    // while the child rows stay hidden.
                                    if (i == 0 && j == 0)
                                        layout2.performClick();

                                }


                            }
                        }

                        // The drawer closes once every row exists, revealing the product list
                        // opened above.
                        drawer.closeDrawer(Gravity.START);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                case 2:
                    Toast.makeText(mContext,
                            "¡Lo sentimos! Aún no existen categorías",
                            Toast.LENGTH_SHORT).show();

                    break;

                case 3:

                    Toast.makeText(mContext,
                            "Imposible obtener las categorías",
                            Toast.LENGTH_SHORT).show();

                    break;
            }

            // Hides the spinner shown in onPreExecute, whatever the outcome.
            progressWheel.setVisibility(View.GONE);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressWheel.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds the same tree as GetCategoriasPS, but with a GET that has the advertiser id in the
     * URL, the tablet row layout, and no SHIP_COIN filter. Only status 200 reads the body. For 404
     * and other statuses, the stream is closed and an exception is thrown into the empty catch,
     * leaving the result null but opcionDevuelta set for the toast.
     */
    class GetCategorias extends AsyncTask<String, String, String> {
        private int opcionDevuelta = 0;

        private boolean showProgressDialog = false;

        public GetCategorias() {

        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(uri[0]);

            httpGet.setHeader("X-API-KEY", x_api_key);

            HttpResponse response;
            String responseString = null;

            try {
                response = httpclient.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                    opcionDevuelta = 1;

                    // The body is copied through a byte stream and decoded by toString() with the
                    // platform's default charset.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                } else if (statusLine.getStatusCode() == 404) {
                    opcionDevuelta = 2;
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                } else {
                    opcionDevuelta = 3;
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }

            } catch (IOException e) {

            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            switch (opcionDevuelta) {

                case 1:

                    mLayoutCategories.removeAllViews();


                    List<Categoria> listaCateg = new ArrayList<>();

                    //Obtenemos todos los datos del json (Subcategorías etc..) y se cargan en una lista, anvalizando primero que no tenga padre para crearlo.
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        Iterator<String> it2 = jsonObject.keys();
                        while (it2.hasNext()) {
                            String id = it2.next();

                            JSONObject jo2 = jsonObject.getJSONObject(id);
                            String name = jo2.getString("name");


                            Categoria cLayout = new Categoria();//Crear layout categoria padre
                            cLayout.setmId(id);
                            cLayout.setmNombre(name);
                            cLayout.setIdParent("");
                            cLayout.setmSequence(jo2.getString("sequence"));

                            //Lista para meter las subCategorías dentro de la Categoría padre
                            ArrayList<Categoria> listaSubCateg = new ArrayList<>();

                            String cc = jo2.getString("children");

                            if (!cc.equals("")) {

                                try {

                                    JSONObject jl = new JSONObject(cc);

                                    Iterator<String> it = jl.keys();
                                    while (it.hasNext()) {
                                        String idSub = it.next();

                                        JSONObject jsubo2 = jl.getJSONObject(idSub);
                                        String nameSub = jsubo2.getString("name");


                                        Categoria cLayout2 = new Categoria();
                                        cLayout2.setmId(idSub);
                                        cLayout2.setmNombre(nameSub);
                                        cLayout2.setIdParent(id);
                                        cLayout2.setmSequence(jsubo2.getString("sequence"));
                                        cLayout2.setmHijos(new ArrayList<Categoria>());

                                        listaSubCateg.add(cLayout2);

                                    }

                                    Collections.sort(listaSubCateg, new Comparator<Object>() {
                                        public int compare(Object lhs, Object rhs) {
                                            String a = ((Categoria) lhs).getmSequence();
                                            String b = ((Categoria) rhs).getmSequence();
                                            return Integer.valueOf(Integer.parseInt(a)).compareTo(Integer.parseInt(b));
                                        }
                                    });

                                } catch (Exception e) {

                                }
                            }

                            /*
                            ** Las subCategorías las añado a la categoría padre
                            */
                            cLayout.setmHijos(listaSubCateg);

                            /*
                            ** Todas las categorías se añaden a la lista de categorías padre
                             */
                            listaCateg.add(cLayout);


                        }

                        Collections.sort(listaCateg, new Comparator<Object>() {
                            public int compare(Object lhs, Object rhs) {
                                String a = ((Categoria) lhs).getmSequence();
                                String b = ((Categoria) rhs).getmSequence();
                                return Integer.valueOf(Integer.parseInt(a)).compareTo(Integer.parseInt(b));
                            }
                        });

                        //Se recorre la lista general de todas las categorías
                        for (int i = 0; i < listaCateg.size(); i++) {

                            Categoria categoria = listaCateg.get(i);


                            if (categoria.getmHijos().size() == 0) {//La categoría no tiene hijos

                                LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.list_row_category_tablet_shop, null);
                                layout.setClickable(true);
                                TextView textoCate = (TextView) layout.findViewById(android.support.v4.R.id.title);
                                textoCate.setText(listaCateg.get(i).getmNombre());
                                textoCate.setTextColor(mainColorStateList);
                                layout.setTag(categoria);
                                layout.setOnClickListener(categoryClickListener);
                                mLayoutCategories.addView(layout);

                                if (i == 0)
                                    layout.performClick();

                                // Here closeDrawer runs after each leaf row and each child row
                                // rather than once at the end. Once any row exists, the drawer
                                // ends up closed.
                                drawer.closeDrawer(Gravity.START);

                            } else {//La categoría SÍ tiene hijos. por tanto, se añade el padre y luego se recorren los hijos

                                LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.list_row_category_tablet_shop, null);
                                layout.setClickable(true);
                                TextView textoCate = (TextView) layout.findViewById(android.support.v4.R.id.title);
                                textoCate.setText(listaCateg.get(i).getmNombre());
                                textoCate.setTextColor(mainColorStateList);
                                layout.setTag(categoria);
                                layout.setOnClickListener(categoryClickListener);
                                mLayoutCategories.addView(layout);

                                //Ahora hay que recorrer los hijos de la categoria para ponerlos en la vista
                                List<Categoria> lista = categoria.getmHijos();

                                for (int j = 0; j < lista.size(); j++) {

                                    LinearLayout layout2 = (LinearLayout) getLayoutInflater().inflate(R.layout.list_row_category_tablet_shop, null);
                                    layout2.setClickable(true);
                                    TextView textoCateH = (TextView) layout2.findViewById(android.support.v4.R.id.title);
                                    textoCateH.setText("  •  " + lista.get(j).getmNombre());
                                    textoCateH.setTextColor(childColorStateList);
                                    layout2.setTag(lista.get(j));
                                    layout2.setOnClickListener(categoryClickListener);
                                    layout2.setVisibility(View.GONE);
                                    mLayoutCategories.addView(layout2);

                                    if (i == 0 && j == 0)
                                        layout2.performClick();

                                    drawer.closeDrawer(Gravity.START);
                                }


                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                case 2:
                    Toast.makeText(mContext,
                            "¡Lo sentimos! Aún no existen categorías",
                            Toast.LENGTH_SHORT).show();

                    break;

                case 3:

                    Toast.makeText(mContext,
                            "Imposible obtener las categorías",
                            Toast.LENGTH_SHORT).show();

                    break;
            }

            progressWheel.setVisibility(View.GONE);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressWheel.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Fetches the conversion entry for a currency ISO code. GetShipmentPosibilities starts it for
     * currencies other than USD, EUR and GBP. A true status stores the first currency element's
     * ratio as SHIP_RATIO; a false status shows the server's message in a toast.
     */
    public class GetCoinConversionTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(uri[0]);
            String responseString = "";

            try {
                HttpResponse response = httpclient.execute(httpGet);
                responseString = EntityUtils.toString(response.getEntity());

            } catch (IOException e) {
            }
            // An I/O failure returns an empty string, which fails JSON parsing in onPostExecute
            // and only prints a stack trace.
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject object = new JSONObject(result);
                if (object.getBoolean("status")) {
                    JSONArray array = object.getJSONArray("currency");
                    // Only the first element of the currency array is read; any further entries
                    // are ignored.
                    JSONObject ob = array.getJSONObject(0);
                    ratio = ob.getDouble("ratio");
                    SharedPreferences.Editor e = mPreferences.edit();
                    // The double ratio is narrowed to a float for the preference, keeping about
                    // seven significant digits.
                    e.putFloat("SHIP_RATIO", new Float(ratio));
                    SharedPreferencesCompat.apply(e);
                } else {
                    Toast.makeText(getApplicationContext(), object.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    //////////////////////PETICIÓN PARA SABER LOS MODOS DE ENVIO- Y OTRAS COSILLAS////////////////////////////
    class GetShipmentPosibilitiesPS extends AsyncTask<String, String, String> {
        private int opcionDevuelta = 0;
        private boolean showProgressDialog = false;
        private ProductoComprado producto;

        public GetShipmentPosibilitiesPS() {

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
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);
            // X-API-KEY, Authorization:
            httppost.addHeader("X-API-KEY", x_api_key);
            String responseString = "";
            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getApplicationContext()).idAdvertiser)));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                HttpResponse response = null;
                response = httpclient.execute(httppost);
                responseString = EntityUtils.toString(response.getEntity());
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    opcionDevuelta = 1;
                } else {
                    opcionDevuelta = 2;
                }

            } catch (IOException e) {

            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            switch (opcionDevuelta) {

                case 1:
                    SharedPreferences.Editor h = mPreferences.edit();
                    // Every value starts as an empty string. If parsing stops at a missing key,
                    // the values read before it are saved and the rest are stored as empty
                    // strings.
                    String requiredSinging = "", shipMethod = "", shipPrice = "", paypalId = "", salesPolicy = "", shippingPolicy = "", privacyPolicy = "", currency = "", currencyIso = "";
                    try {
                        JSONObject jason = new JSONObject(result);
                        requiredSinging = jason.getString("requiredShopSinging");
                        shipMethod = jason.getString("shippingMethod");
                        shipPrice = jason.getString("shippingPrice");
                        paypalId = jason.getString("paypalID");
                        salesPolicy = jason.getString("salesPolicy");
                        shippingPolicy = jason.getString("shippingPolicy");
                        privacyPolicy = jason.getString("privacyPolicy");
                        currency = jason.getString("currency");
                        // The ISO code is upper-cased before comparison and storage, so "usd" and
                        // "USD" are treated the same.
                        currencyIso = jason.getString("currencyISO").toUpperCase();

                        // USD, EUR and GBP need no ratio. Any other code reads currencyInfo.ratio;
                        // for example, currencyISO "mxn" becomes "MXN" and takes the ratio from
                        // currencyInfo.
                        if(currencyIso.equals("USD") || currencyIso.equals("EUR") || currencyIso.equals("GBP")) {

                        }else{

                            JSONObject jSCurrencyConfig = jason.getJSONObject("currencyInfo");
                            ratio = jSCurrencyConfig.getDouble("ratio");
                            h.putFloat("SHIP_RATIO", new Float(ratio));
                            SharedPreferencesCompat.apply(h);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    h.putString("SHIP_METHOD", shipMethod);
                    h.putString("SHIP_PRICE", shipPrice);
                    h.putString("NEED_REGISTER", requiredSinging);
                    h.putString("SHIP_PAYPAL", paypalId);
                    h.putString("SHIP_SALES", salesPolicy);
                    h.putString("SHIP_POLICY", shippingPolicy);
                    h.putString("SHIP_PRIVACY", privacyPolicy);
                    h.putString("SHIP_COIN", currency);
                    h.putString("SHIP_ISO", currencyIso);
                    // The ratio field is written again for every success. For USD, EUR or GBP it
                    // holds the value from an earlier response, or the field's initial 0.
                    h.putFloat("SHIP_RATIO", new Float(ratio));
                    SharedPreferencesCompat.apply(h);

                    break;

                case 2:

                    break;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Non-PS counterpart that GETs the configuration with the advertiser id in the URL. It saves
     * the same keys except SHIP_RATIO. For currencies other than USD, EUR and GBP it starts
     * GetCoinConversionTask, which writes SHIP_RATIO when its own response arrives.
     */
    class GetShipmentPosibilities extends AsyncTask<String, String, String> {
        private int opcionDevuelta = 0;
        private boolean showProgressDialog = false;
        private ProductoComprado producto;

        public GetShipmentPosibilities() {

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
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(uri[0]);

            httpGet.setHeader("X-API-KEY", x_api_key);

            HttpResponse response;
            String responseString = null;

            try {
                response = httpclient.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                // Only status 200 reads the body. Any other status closes the stream and throws
                // into the empty catch, and case 2 then does nothing.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                    opcionDevuelta = 1;

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                } else {
                    opcionDevuelta = 2;
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }

            } catch (IOException e) {

            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            switch (opcionDevuelta) {

                case 1:
                    SharedPreferences.Editor h = mPreferences.edit();
                    String requiredSinging = "", shipMethod = "", shipPrice = "", paypalId = "", salesPolicy = "", shippingPolicy = "", privacyPolicy = "", currency = "", currencyIso = "";
                    try {
                        JSONObject jason = new JSONObject(result);
                        requiredSinging = jason.getString("requiredShopSinging");
                        shipMethod = jason.getString("shippingMethod");
                        shipPrice = jason.getString("shippingPrice");
                        paypalId = jason.getString("paypalID");
                        salesPolicy = jason.getString("salesPolicy");
                        shippingPolicy = jason.getString("shippingPolicy");
                        privacyPolicy = jason.getString("privacyPolicy");
                        currency = jason.getString("currency");
                        currencyIso = jason.getString("currencyISO").toUpperCase();


                        // Example: currencyISO "cop" becomes "COP", fails all three comparisons
                        // and starts a conversion request for that code.
                        if (!currencyIso.equals("USD") && !currencyIso.equals("EUR") && !currencyIso.equals("GBP")) {
                            GetCoinConversionTask ctask = new GetCoinConversionTask();
                            ctask.execute("https://www.shopbackend.example/api/utils/currency/iso/" + currencyIso);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    h.putString("SHIP_METHOD", shipMethod);
                    h.putString("SHIP_PRICE", shipPrice);
                    h.putString("NEED_REGISTER", requiredSinging);
                    h.putString("SHIP_PAYPAL", paypalId);
                    h.putString("SHIP_SALES", salesPolicy);
                    h.putString("SHIP_POLICY", shippingPolicy);
                    h.putString("SHIP_PRIVACY", privacyPolicy);
                    h.putString("SHIP_COIN", currency);
                    h.putString("SHIP_ISO", currencyIso);
                    SharedPreferencesCompat.apply(h);

                    break;

                case 2:

                    break;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Requests an app-level API key by POSTing the advertiser id stored under the "id" preference.
     * On 200 the key is saved as X-API-KEY, and LocationService starts when the config enables
     * geoAlerts. Non-200 responses and I/O failures do nothing visible.
     */
    public class GetApiKey extends AsyncTask<String, String, String> {
        int opciondeVuelta = 0;
        private boolean showProgressDialog = false;

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected String doInBackground(String... uri) {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);
            httppost.addHeader("X-API-KEY", "YOUR_APP_API_KEY");

            String responseString = "";

            try {

                // An empty or missing "id" preference sends an empty idAdvertiser field.
                String idAdvertiser = mPreferences.getString("id", "");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", idAdvertiser));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                HttpResponse response = null;

                response = httpclient.execute(httppost);

                responseString = EntityUtils.toString(response.getEntity());

                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    opciondeVuelta = 1;
                } else {
                    opciondeVuelta = 2;
                }

            } catch (IOException e) {

            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (opciondeVuelta == 1) {

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result);
                    // If the body lacks "key" or is not JSON, x_api_key keeps its previous value,
                    // which is saved again below.
                    x_api_key = jsonObject.getString("key");
                } catch (JSONException e) {
                }
                SharedPreferences.Editor e = mPreferences.edit();
                e.putString("X-API-KEY", x_api_key);
                SharedPreferencesCompat.apply(e);

                if (AppConfigUtils.getConfiguration(getApplicationContext()).geoAlerts) {
                    Intent intent = new Intent(ShopTabletActivity.this.getApplicationContext(), LocationService.class);
                    startService(intent);
                }

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Registers a user built from a Facebook profile. It can show a blocking progress dialog, then
     * POSTs advertiser id, XID, platform, facebook=1, udid, names, e-mail and password. It maps
     * 200, 400, 401 and 500 to outcomes 1 to 4; any other status or an I/O failure leaves 0 and
     * shows nothing.
     */
    public class UserRegisterFidelizacionTask extends AsyncTask<String, String, String> {
        private String nombre;
        private String apellidos;
        private String email;

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        private String password;
        private int opcionDEVuelta = 0;

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        private boolean showProgressDialog = false;

        ProgressDialog progress = null;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // setShowProgressDialog must be called before execute for the dialog to appear. The
            // Facebook registration path sets it to true.
            if (showProgressDialog) {
                progress = new ProgressDialog(mContext);
                progress.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher_app));
                progress.setTitle(mContext.getResources().getString(R.string.procesando));
                progress.setMessage(mContext.getResources().getString(R.string.enviando_));
                progress.setCancelable(false);
                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);

            String responseString = "";

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));
                nameValuePairs.add(new BasicNameValuePair("XID", RalnevanSDK.getXidKey(mContext)));
                nameValuePairs.add(new BasicNameValuePair("platform", "Android"));

                nameValuePairs.add(new BasicNameValuePair("facebook", "1"));

                nameValuePairs.add(new BasicNameValuePair("udid", Utils.getUDID(mContext)));
                nameValuePairs.add(new BasicNameValuePair("name", getNombre()));
                nameValuePairs.add(new BasicNameValuePair("surname", getApellidos()));
                nameValuePairs.add(new BasicNameValuePair("email", getEmail()));
                nameValuePairs.add(new BasicNameValuePair("password", getPassword()));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                HttpResponse response = null;

                response = httpclient.execute(httppost);

                responseString = EntityUtils.toString(response.getEntity());

                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == RESPONSE_REG_OK) {
                    opcionDEVuelta = 1;
                } else if (statusLine.getStatusCode() == RESPONSE_REG_MISSING_PARAMS) {
                    opcionDEVuelta = 2;
                } else if (statusLine.getStatusCode() == RESPONSE_USER_EXIST) {
                    opcionDEVuelta = 3;
                } else if (statusLine.getStatusCode() == RESPONSE_REG_ERROR) {
                    opcionDEVuelta = 4;
                }

            } catch (IOException e) {

            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissing expects the dialog created in onPreExecute, which exists only when
            // showProgressDialog was true before execute.
            progress.dismiss();

            Toast mToast;
            JSONObject jsonObject = null;

            switch (opcionDEVuelta) {

                case 1:

                    String dayPoints = "";
                    boolean pointsAdded = false;
                    try {
                        jsonObject = new JSONObject(result);
                        // The useful data is nested under a "result" object holding idUserDevice,
                        // points and pointsAdded.
                        jsonObject = jsonObject.getJSONObject("result");
                        idUserDevice = jsonObject.getString("idUserDevice");
                        dayPoints = jsonObject.getString("points");
                        pointsAdded = jsonObject.getBoolean("pointsAdded");

                        // The details are copied to activity fields so onActivityResult can save
                        // them when the points dialog returns.
                        nombreConst = getNombre();
                        apellidosConst = getApellidos();
                        emailConst = getEmail();
                        passwordConst = getPassword();

                        // When points were granted and a device id came back, SharedDialog shows
                        // them, and registration finishes in onActivityResult with request code 2,
                        // which also marks the user as logged in. Otherwise the same details are
                        // saved here without the logged-in flags, and the completion dialog
                        // appears at once.
                        if (pointsAdded && !idUserDevice.equals("")) {
                            Intent webInt = new Intent(mContext, SharedDialog.class);
                            webInt.putExtra("Points", dayPoints);
                            ShopTabletActivity.this.startActivityForResult(webInt, 2);
                        } else {

                            SharedPreferences.Editor e = mPreferences.edit();
                            e.putString("password", getPassword());
                            e.putString("id_device", idUserDevice);
                            e.putBoolean("is_user_registered", true);
                            e.putString("usuarioRegistro", getNombre());
                            e.putString("apellidoRegistro", getApellidos());
                            e.putString("emailRegistro", getEmail());
                            e.putString("xid", RalnevanSDK.getXidKey(mContext));
                            e.putString("idRegistro", advertiser);
                            e.putString("udid", Utils.getUDID(mContext));
                            SharedPreferencesCompat.apply(e);

                            alertarAlUsuario();
                        }
                    } catch (JSONException e) {
                    }
                    break;
                case 2:
                    mToast = Toast.makeText(
                            mContext,
                            mContext.getResources().getString(R.string.parametros),
                            Toast.LENGTH_SHORT);
                    mToast.show();

                    break;
                case 3:
                    mToast = Toast.makeText(
                            mContext,
                            mContext.getResources().getString(R.string.user_exist),
                            Toast.LENGTH_SHORT);
                    mToast.show();

                    break;
                case 4:
                    mToast = Toast.makeText(mContext, R.string.error_interno,
                            Toast.LENGTH_SHORT);
                    mToast.show();

                    break;
            }
        }

        public String getApellidos() {
            return apellidos;
        }

        public void setApellidos(String apellidos) {
            this.apellidos = apellidos;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getNombre() {
            return nombre;
        }

        public void setNombre(String nombre) {
            this.nombre = nombre;
        }

    }

    /**
     * POSTs the advertiser id to the PS deleted-products endpoint. On 200 the body is a JSON array
     * of cart ids, each passed to ObtenerCarritoBorrar. Other statuses fall through the switch
     * with no effect.
     */
    class GetDeletedProductsPS extends AsyncTask<String, String, String> {
        private int opcionDevuelta = 0;
        private boolean showProgressDialog = false;

        public GetDeletedProductsPS() {

        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected String doInBackground(String... uri) {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);

            // X-API-KEY, Authorization:
            httppost.addHeader("X-API-KEY", x_api_key);

            String responseString = "";

            try {


                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                        2);

                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getApplicationContext()).idAdvertiser)));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                HttpResponse response = null;

                response = httpclient.execute(httppost);

                responseString = EntityUtils.toString(response.getEntity());

                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == 200) {
                    opcionDevuelta = 1;
                } else {
                    opcionDevuelta = 2;
                }


            } catch (IOException e) {

            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            switch (opcionDevuelta) {


                case 1:

                    try {

                        JSONArray jArray = new JSONArray(s);

                        for (int i = 0; i < jArray.length(); i++) {
                            String value = jArray.getString(i);//Obtengo el valor del JSON

                            ObtenerCarritoBorrar(value);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block runs even when parsing fails. It shows
                        // DeletedProductsDialog if any cart row was removed, resets updateCarrito
                        // for the next run and recounts the badge.
                        if (updateCarrito) {
                            Intent i = new Intent(mContext, DeletedProductsDialog.class);
                            startActivity(i);
                        }
                        updateCarrito = false;
                        ObtenerProductosCarrito();
                    }
                    break;

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * GET counterpart with the advertiser id in the URL. Only status 200 reads the body; anything
     * else ends in the empty catch with opcionDevuelta 2, which the switch ignores.
     */
    class GetDeletedProducts extends AsyncTask<String, String, String> {
        private int opcionDevuelta = 0;
        private boolean showProgressDialog = false;

        public GetDeletedProducts() {

        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected String doInBackground(String... uri) {

            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(uri[0]);

            httpGet.setHeader("X-API-KEY", x_api_key);

            HttpResponse response;
            String responseString = null;

            try {
                response = httpclient.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                    opcionDevuelta = 1;

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                } else {
                    opcionDevuelta = 2;
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }

            } catch (IOException e) {

            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            switch (opcionDevuelta) {


                case 1:

                    try {

                        JSONArray jArray = new JSONArray(s);

                        for (int i = 0; i < jArray.length(); i++) {
                            String value = jArray.getString(i);//Obtengo el valor del JSON

                            ObtenerCarritoBorrar(value);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Example: for an array ["4","9"] where only id 9 is in the cart, one row
                        // is deleted, updateCarrito becomes true, the dialog shows once, and the
                        // badge is recounted.
                        if (updateCarrito) {
                            Intent i = new Intent(mContext, DeletedProductsDialog.class);
                            startActivity(i);
                        }
                        updateCarrito = false;
                        ObtenerProductosCarrito();
                    }
                    break;

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
