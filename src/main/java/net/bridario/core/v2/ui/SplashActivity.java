/*
 * Shows the splash screen at launch, refreshes the stored app configuration and images, and then
 * opens the next screen. onCreate reads flags from the default SharedPreferences and loads the
 * bundled json.json asset. On an unconfigured install it opens SyncDialog and saves the asset
 * configuration. Otherwise it restores the cached background and company logo from Base64 strings
 * in preferences. With a network connection, ReadJSONUpdated fetches configuration changes,
 * refreshes the background and logos, and after a 4.5 s timer routes to MainActivity,
 * MainActivityTablet or PreRegisterActivity; offline, a local timer does the routing. GetLanguages
 * and GetApiKey run as side tasks that write their results into the same preferences.
 */
package net.bridario.core.v2.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.ralnevan.sdk.api.RalnevanSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.bridario.core.v1.commons.components.ContentSyncService;
import net.bridario.core.v1.commons.components.LocationService;
import net.bridario.core.v1.commons.ui.SyncDialog;
import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.analytics.FirstInstallTask;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * Most fields are filled in onCreate and read later by the AsyncTask result handlers and
 * CountDownTimer callbacks on the main thread, so those callbacks see whatever onCreate and
 * earlier handlers left behind.
 */
public class SplashActivity extends Activity {

   /* Miembros */

    private Context mContext;
    private Animation animation;
    private RelativeLayout mLayoutRootNode;
    private ImageView mLogoAdvertiserView;
    private ImageView mImageBackground;
    private ImageView mImageLogoEmpresa;
    private boolean isUserRegistered;
    /**
     * Read once from "is_first_app_run" (default true) and never reset in memory. The timers write
     * false to preferences, but this field keeps its launch value for routing and for the changeBg
     * download decision.
     */
    private boolean isFirstAppRun;
    /**
     * False selects the first-launch branch in onCreate. ReadJSONUpdated also uses it to decide
     * whether to repaint the root layout with the freshly downloaded main color.
     */
    private boolean isAppConfigured;
    private GoogleCloudMessaging gcm;

    /**
     * Stays empty until the offline branch or the ReadJSONUpdated timer copies the "ralnevan"
     * preference into it. GetApiKey registers for push through AppConfigUtils only while it is
     * still empty.
     */
    private String ralnevanConst = "";
    private String parentId = "";
    private String update = "";
    private String colorMain = "";
    /**
     * Together with versionJSON, this forms the path of the app-changes URL. A missing preference
     * leaves an empty path segment.
     */
    private String idAdvertiser = "";
    private String versionJSON = "";
    /**
     * Only the value "1" sends a first run towards the registration-related routes.
     */
    private String register_needed = "";

    /**
     * Copy of "fullNewJsonConfig". ReadJSONUpdated parses it to inspect the "registrationField"
     * array.
     */
    private String jsonForRegister = "";

    private boolean hasParent;


    private boolean isTablet = false;
    /**
     * Defaults to false and is only changed by ReadJSONUpdated.onPostExecute. On the offline path
     * it therefore stays false, and need_register alone decides the registration route.
     */
    private boolean emptyRegistrationFields;

    /* Metodos de la clase */

    private void changeBg() {
        int oldVersionBg = Integer.valueOf(preferences.getString("bgOldVersion", "1"));
        int actualVersionBg = Integer.valueOf(preferences.getString("versionBg", "1")); //valor por defecto es 1
        String path = "https://www.assets-host.example/resources/android/";
        String bundle = preferences.getString("bundle", "");
        // The density bucket chooses which image size the server path points at, so each device
        // downloads only the variant for its own screen density.
        String filename = "/bg_" + AppConfigUtils.getDensityBucket(mContext) + ".png";   // al descargar ya se establece automaticamente el tipo de bg en base a la densidad/
        // Example: bundle "abc" gives the base path followed by "ABC/bg_<bucket>.png". The bundle
        // is upper-cased before it goes into the URL.
        path = path + bundle.toUpperCase() + filename;     // ruta base + NOMBRE DEL PAQUETE + /bg_DENSIDAD.png
        Bitmap bitmapDrawableBG = null;

        if (oldVersionBg == actualVersionBg) {
            // The cache is treated as missing on the first run even if a Base64 string exists, so
            // a first launch always downloads a fresh image.
            if (isFirstAppRun || preferences.getString("bgBase64", "").equals("")) {  // si sigue existiendo la bandera de primera vez no tenemos bg decodificada en sharedpref
                bitmapDrawableBG = getBitmapFromURL(path);
                // This branch only stores the image for later launches; the cached copy is what
                // later calls decode and display.
                encodeBitmapToBase64(bitmapDrawableBG);    // Guardamos el bg en base64 para no tener que bajarlo mas
            } else {                //  lo ha establecido encodeToBase64 anteriormente aqui recogemos el bg decodificado de memoria   , en caso de que no exista ya habra sido descargado con la primera inicializacion
                byte[] decodedString = Base64.decode(preferences.getString("bgBase64", ""), Base64.DEFAULT);       //recogemos de preferencias los bytes que componen nuestro bg
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);  // decodificamos el bitmap
                mImageBackground.setImageBitmap(decodedByte);      //seteamos el bg en su etiqueta
            }
        }

        // When bgOldVersion is greater than versionBg, neither branch runs and only the version
        // rewrite below takes effect.
        if (oldVersionBg < actualVersionBg) {    //Como aca hay una nueva version del bg hay que cargar el nuevo bg y cambiarlo  en el view

            // The encoder returns the same string it stored, so the decode here reads back exactly
            // what the next launch will find under "bgBase64".
            String imageBG = encodeBitmapToBase64(getBitmapFromURL(path)); // tenemos en string la imagen en particular del bg.
            byte[] decodedString = Base64.decode(imageBG, Base64.DEFAULT); // lo decodificamos
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            mImageBackground.setImageBitmap(decodedByte);

        }


        // Runs after every branch, so after a successful call the next launch sees equal versions.
        // Example: old "2", new "3" downloads now, and then "bgOldVersion" becomes "3".
        SharedPreferences.Editor edit = preferences.edit();   // cambiando en las shared preferences el valor de la vieja version.
        edit.putString("bgOldVersion", String.valueOf(actualVersionBg));
        SharedPreferencesCompat.apply(edit);
    }

    /**
     * Unlike the logo variant, this method has no null check, so a null bitmap throws before
     * anything is stored.
     */
    private String encodeBitmapToBase64(Bitmap bitmap) {      //codificando el bitmap a base 64 para guardarlo en las sharedpref
        ByteArrayOutputStream byteArrayOutputStream;
        byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);   //comprime la imagen a PNG y se la pasa al flujo de salida, es decir en el outputstream quedan los datos del bitmap, podemos obtener un arreglo de bytes
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String imageEncoded = Base64.encodeToString(byteArray, Base64.DEFAULT); // codigicamos los bytes en 64 bits y obtenemos un string que los representa,
        /*
        * Guardamos imageEncoded (el bg) en base64 para evitar una descarga
        * innecesaria cada vez que se entre al splash
        * */
        SharedPreferences.Editor edit = preferences.edit();
        // Fixed key read by changeBg; each call replaces the previous background.
        edit.putString("bgBase64", imageEncoded);
        SharedPreferencesCompat.apply(edit);
        return imageEncoded;
    }

    /**
     * A null bitmap returns "" without touching preferences. The caller in saveBase64IconsToPref
     * still writes that "" under the same key afterwards.
     */
    private String encodeLogosBitmapToBase64(Bitmap bitmap, String key) {      //codificando el bitmap a base 64 para guardarlo en las sharedpref
        if (bitmap == null) {
            return "";
        }

        ByteArrayOutputStream byteArrayOutputStream;
        byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);   //comprime la imagen a PNG y se la pasa al flujo de salida, es decir en el outputstream quedan los datos del bitmap, podemos obtener un arreglo de bytes
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String imageEncoded = Base64.encodeToString(byteArray, Base64.DEFAULT); // codigicamos los bytes en 64 bits y obtenemos un string que los representa,
        /*
        * Guardamos imageEncoded (el logo) en base64 bajo la clave indicada
        * para evitar una descarga innecesaria cada vez que se entre al splash
        * */
        SharedPreferences.Editor edit = preferences.edit();
        // The key is chosen by the caller, so the same method stores "ic_header", "ic_launcher"
        // and "logo_aux".
        edit.putString(key, imageEncoded);
        SharedPreferencesCompat.apply(edit);
        return imageEncoded;
    }

    /**
     * Opens the URL, decodes the response body into a Bitmap, and returns null on any IOException.
     * BitmapFactory.decodeStream also returns null when the body is not a decodable image. The
     * finally block closes the stream and disconnects whether or not decoding succeeded.
     */
    private Bitmap getBitmapFromURL(String src) {

        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            // This runs on the UI thread: a host that stops answering costs the splash seconds, not its life
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoInput(true);
            connection.connect();
            // getInputStream throws an IOException for HTTP error statuses, so error pages never
            // reach the decoder.
            input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

    /**
     * Delegates device registration to AppConfigUtils. It is called from GetApiKey when no
     * ralnevan key is stored, and from the ReadJSONUpdated timer when an X-API-KEY is stored but
     * no ralnevan key.
     */
    private void requestTokenPushIfNeeded() {
        AppConfigUtils.registerDevice(mContext);
    }


    /**
     * Initialises the shared ImageLoader singleton with default settings and builds display
     * options. These options fall back to R.drawable.bg for empty URIs and failed loads, cache in
     * memory and on disk, and decode as RGB_565, which uses 2 bytes per pixel instead of 4 for
     * ARGB_8888. It runs after mContext is set because both calls need a Context.
     */
    private void setupImageWorker() {
        imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));

        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.bg)
                .showImageOnFail(R.drawable.bg).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer()).build();
    }

    /**
     * Assigned in onCreate before any task or timer is started. The async tasks, timers and
     * changeBg all read and write through it.
     */
    public SharedPreferences preferences;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    DisplayImageOptions options;

    /**
     * Only created when the background versions differ; otherwise it stays null and the dismiss
     * check below skips it.
     */
    ProgressDialog progress;

    /**
     * The order matters: views and preferences are bound first, then the branch on isAppConfigured
     * restores or initialises the configuration, then the tablet override, then the online or
     * offline routing, and finally the language fetch and saved locale.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets keep rotation.
        isTablet = AppConfigUtils.isTablet(this);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_splash);


        // Allowing everything on the main thread lets changeBg and saveBase64IconsToPref download
        // synchronously from onCreate and onPostExecute, which otherwise throw
        // NetworkOnMainThreadException on Android 3.0 and later.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Must precede setupImageWorker and the AnimationUtils call, which both use mContext.
        mContext = this;

        setupImageWorker();

        mLayoutRootNode = (RelativeLayout) findViewById(R.id.rootNode);
        mLogoAdvertiserView = (ImageView) findViewById(R.id.logo_bridario);
        mImageLogoEmpresa = (ImageView) findViewById(R.id.logo_empresa);
        mImageBackground = (ImageView) findViewById(R.id.background);

        animation = AnimationUtils.loadAnimation(mContext, R.anim.fadein);

        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Shows the auxiliary logo cached under "logo_aux" by saveBase64IconsToPref on an earlier
        // online launch.
        isUserRegistered = preferences.getBoolean("is_user_registered", false);

        /* Recuperamos la imagen del logo auxiliar */
        byte[] decodedByteAux = Base64.decode(preferences.getString("logo_aux", ""), Base64.DEFAULT); // recogemos los bytes de la imagen;
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedByteAux, 0, decodedByteAux.length); // Creamos el bitmap con los bytes

        mLogoAdvertiserView.setImageBitmap(bitmap);
        mLogoAdvertiserView.startAnimation(animation);


        // Both flags are read before the branch below because they choose the first-launch or
        // returning-launch path.
        isFirstAppRun = preferences.getBoolean("is_first_app_run", true);
        isAppConfigured = preferences.getBoolean("is_app_configured", false);

        // Read once and reused by updateAdvertiserId and saveConfig. It is null if the asset
        // cannot be opened.
        String json = loadJSONFromAsset();

        // Only for package names containing this substring is the advertiser id updated from the
        // bundled JSON before anything else uses it.
        if (mContext.getPackageName().contains("bluumi")){
            AppConfigUtils.updateAdvertiserId(mContext, json);
        }

        // First launch with no stored configuration: SyncDialog is opened over the splash and the
        // bundled JSON is saved. The preference reads below happen after saveConfig so that they
        // see whatever it stored.
        if (!isAppConfigured) {

            mLogoAdvertiserView.setVisibility(View.GONE);

            Intent syncDialog = new Intent(mContext, SyncDialog.class);
            startActivity(syncDialog);

            AppConfigUtils.saveConfig(mContext,json);

            /* Recuperamos colorMain */
            colorMain = preferences.getString("colorMain", "");
            // Color.parseColor needs a value such as "#RRGGBB" or "#AARRGGBB". An empty or
            // malformed colorMain throws IllegalArgumentException here, which this method does not
            // catch.
            mLayoutRootNode.setBackgroundColor(Color.parseColor(colorMain));
            // The image is hidden so the solid main color shows through.
            mImageBackground.setVisibility(View.INVISIBLE);

            /* Recuperamos idAdvertiser Y versionJSON*/
            idAdvertiser = preferences.getString("id", "");
            AppConfigUtils.applyShopType(getApplicationContext());
            versionJSON = preferences.getString("version", "");

            hasParent = preferences.getBoolean("has_parent", false);
            jsonForRegister = preferences.getString("fullNewJsonConfig", "");



        } else {
            if (mLogoAdvertiserView != null) {
                mLogoAdvertiserView.startAnimation(animation);
            }

            /* Recuperamos idAdvertiser Y versionJSON*/
            versionJSON = preferences.getString("version", "");
            idAdvertiser = preferences.getString("id", "");
            AppConfigUtils.applyShopType(getApplicationContext());
            /* Recuperamos bg */


            int oldVersionBg = Integer.valueOf(preferences.getString("bgOldVersion", "1"));
            int actualVersionBg = Integer.valueOf(preferences.getString("versionBg", "1")); //valor por defecto es 1

            // Example: bgOldVersion "1" and versionBg "2" show a blocking, non-cancelable dialog
            // while changeBg downloads the new background on this thread.
            if (oldVersionBg != actualVersionBg) {
               progress = new ProgressDialog(mContext);
               progress.setTitle(mContext.getResources().getString(R.string.app_name));
                progress.setMessage(mContext.getResources().getString(R.string.changing_bg));
                progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                progress.show();

            }

            // changeBg can throw on bad version strings or failed downloads. Catching here keeps
            // the splash running with whatever background the view already has.
            try {
                changeBg();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (progress != null) {
                progress.dismiss();
            }

           /* Recuperamos el logo de la empresa */
            String logoEmpresa = preferences.getString("logoB", "");
            mImageLogoEmpresa.setVisibility(View.VISIBLE);

            if (!logoEmpresa.equals("")) {
                byte[] decodedByteA = Base64.decode(logoEmpresa, Base64.DEFAULT); // recogemos los bytes de la imagen;
                Bitmap bitmapA = BitmapFactory.decodeByteArray(decodedByteA, 0, decodedByteA.length); // Creamos el bitmap con los bytes
                mImageLogoEmpresa.setImageBitmap(bitmapA);
            }
        }//end else

        // Runs after both branches, so on tablets the main color always replaces any background
        // changeBg set.
        if (isTablet) {
            mImageBackground.setVisibility(View.GONE);
            /* Recuperamos colorMain */
            colorMain = preferences.getString("colorMain", "");
            mLayoutRootNode.setBackgroundColor(Color.parseColor(colorMain));
        }

        // Online, routing happens in ReadJSONUpdated.onPostExecute, which starts its timer even
        // when the fetch fails. Offline, the timer below routes using only stored preferences.
        if (Utils.networkAvailable(mContext)) {
            try {
                // Example: id "42" and version "7" request ".../adv/42/vson/7".
                new ReadJSONUpdated().execute("https://www.api-host.example/api/appchanges/adv/" + idAdvertiser + "/vson/" + versionJSON);
            } catch (Exception e) {
                /* NO se pudo realizar la llamada ha hubo un problemilla*/
            }
        } else {
            // The SDK is started right away with a cached key, and again when the timer finishes.
            ralnevanConst = preferences.getString("ralnevan", "");

            String ralnevan = preferences.getString("ralnevan", "");

            if (!ralnevan.equals("")) {
                RalnevanSDK.start(mContext, ralnevan, "YOUR_GCM_SENDER_ID");
            }

            // Waits 4.5 s with no tick work and then routes once in onFinish.
            new CountDownTimer(4500, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {


                    Intent activityIntent = new Intent();

                    String ralnevan = preferences.getString("ralnevan", "");

                    if (!ralnevan.equals("")) {
                        RalnevanSDK.start(mContext, ralnevan, "YOUR_GCM_SENDER_ID");
                    }

                    // Clearing the stored flag makes the next launch take the non-first-run route,
                    // while the in-memory isFirstAppRun still routes this launch as a first run.
                    if (isFirstAppRun) {
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putBoolean("is_first_app_run", false);
                        SharedPreferencesCompat.apply(edit);

                        register_needed = preferences.getString("need_register", "");

                        // The registration route is chosen only when need_register is "1" and the
                        // fields were not found empty.
                        if (register_needed.equals("1") && !emptyRegistrationFields) {
                            /* tenemos que mostrar un registro */
                            if (isTablet) {
                                activityIntent = new Intent(mContext, MainActivityTablet.class);
                            } else {
                                // Until a language is chosen, phones go to MainActivity; after
                                // that, to PreRegisterActivity. The registration routes carry no
                                // force_sync extra or clear flags.
                                if (!Boolean.valueOf(preferences.getBoolean("language_selected", false))) {
                                    activityIntent = new Intent(mContext, MainActivity.class);
                                } else {
                                    activityIntent = new Intent(mContext, PreRegisterActivity.class);
                                }
                            }
                        } else {
                            if (isTablet) {
                                activityIntent.setClass(mContext, MainActivityTablet.class);
                            } else {
                                activityIntent.setClass(mContext, MainActivity.class);
                            }

                            /* Para forzar dashboard la 1ra vez que arranca la app */
                            activityIntent.putExtra("com.bridario.puublix2.extra.force_sync", true);
                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                    } else {
                        if (isTablet) {
                            activityIntent.setClass(mContext, MainActivityTablet.class);
                        } else {
                            activityIntent.setClass(mContext, MainActivity.class);
                        }

                        activityIntent.putExtra("com.bridario.puublix2.extra.force_sync", true);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }

                    startActivity(activityIntent);
                    // Finishing removes the splash so Back does not return to it.
                    finish();

                }

            }.start();
        }

        // Runs on every launch, independently of routing; its result only updates "language_list"
        // in preferences.
        new GetLanguages().execute("https://www.api-host.example/api/language");

        // Re-applies a previously saved language on each launch.
        if (!preferences.getString("app_lang","").equals("")){
            setLocale(preferences.getString("app_lang",""));
        }

    }


    /**
     * Saves the language code, swaps the Resources locale, and calls onConfigurationChanged
     * directly so the activity reacts without being recreated.
     */
    public void setLocale(String lang) {

        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("app_lang", lang);
        SharedPreferencesCompat.apply(edit);
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        onConfigurationChanged(conf);

    }

    /**
     * POSTs the stored advertiser id and caches the response body as "language_list". A 200 status
     * stores the body, and any other status stores "". An exception leaves opcionDevuelta at 0, so
     * onPostExecute writes nothing and the previous list survives.
     */
    public class GetLanguages extends AsyncTask<String, String, String> {

        private String x_api_key = "";
        int opcionDevuelta = 0;

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();

            String url = params[0];

            HttpPost post = new HttpPost(url);
            // Sends a fixed header value, not the key that GetApiKey stores in preferences.
            post.addHeader("X-API-KEY", "YOUR_API_KEY");

            String result = "";

            try {
                String idAdvertiser = preferences.getString("id", "");

                List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(2);
                parameters.add(new BasicNameValuePair("idAdvertiser", idAdvertiser));
                post.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));

                HttpResponse httpResponse = client.execute(post);
                // The body is read before the status is checked, so result also holds error
                // bodies. onPostExecute discards them through opcionDevuelta.
                result = EntityUtils.toString(httpResponse.getEntity());

                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    opcionDevuelta = 1;
                } else {
                    opcionDevuelta = 2;
                }

            } catch (ClientProtocolException e) {

            } catch (IOException e) {

                // writing exception to log
                e.printStackTrace();

            }

            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            switch (opcionDevuelta) {
                case 1:
                    final SharedPreferences.Editor edit2 = preferences.edit();
                    // A 200 body containing an HTML table is treated as an error page and cached
                    // as empty.
                    if (!result.contains("<table")) {
                        edit2.putString("language_list", result);
                    } else {
                        edit2.putString("language_list", "");
                    }
                    // commit writes synchronously, unlike the apply used elsewhere in this class.
                    edit2.commit();
                    break;
                case 2:
                    final SharedPreferences.Editor edit = preferences.edit();
                    edit.putString("language_list", "");
                    edit.commit();
                    break;
            }
        }//Fin onPostExecute
    }

    /**
     * Started only from the ReadJSONUpdated timer on a first run. A 200 response stores the "key"
     * field as X-API-KEY and then starts push registration, the location service and the one-time
     * install analytics. Non-200 responses and exceptions do nothing.
     */
    public class GetApiKey extends AsyncTask<String, String, String> {

        private String x_api_key = "";
        int opcionDevuelta = 0;
        private boolean showProgressDialog = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();

            String url = params[0];

            HttpPost post = new HttpPost(url);
            post.addHeader("X-API-KEY", "YOUR_API_KEY");

            String result = "";

            try {

                String idAdvertiser = preferences.getString("id", "");

                List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(2);
                parameters.add(new BasicNameValuePair("idAdvertiser", idAdvertiser));
                post.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));


                HttpResponse httpResponse = client.execute(post);
                result = EntityUtils.toString(httpResponse.getEntity());

                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    opcionDevuelta = 1;
                } else {
                    opcionDevuelta = 2;
                }

            } catch (IOException e) {


            }

            return result;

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
            if (result != null) {
                switch (opcionDevuelta) {

                    case 1:
                        try {
                            // A body that is not JSON, or that has no "key", leaves x_api_key as
                            // "", so the stored key is not overwritten.
                            JSONObject json = new JSONObject(result);
                            x_api_key = json.getString("key");
                        } catch (JSONException e) {
                            /* Objeto mal formado */
                            e.printStackTrace();
                        }

                        final SharedPreferences.Editor edit2 = preferences.edit();
                        if (!x_api_key.equals("")) {
                            edit2.putString("X-API-KEY", x_api_key);
                        }
                        SharedPreferencesCompat.apply(edit2);

                        // Push registration through AppConfigUtils is used only when no ralnevan
                        // key was loaded.
                        if (ralnevanConst.equals("")) {
                            requestTokenPushIfNeeded();
                        }

                        // LocationService is started only when the saved configuration enables
                        // geoAlerts.
                        if (AppConfigUtils.getConfiguration(getApplicationContext()).geoAlerts) {
                            startService(new Intent(getApplicationContext(), LocationService.class));
                        }

                        try {
                            LatLng location = trySetLocation();

                            /* Realizar este request una vez por instalacion */
                            if (!preferences.getBoolean("is_first_install_analytics", false)) {
                                FirstInstallTask task = new FirstInstallTask();
                                task.setmContext(mContext);
                                task.setUdid(Utils.getUDID(mContext));
                                if (location == null) {
                                    task.setLatitud("");
                                    task.setLongitud("");
                                } else {
                                    task.setLatitud(String.valueOf(location.latitude));
                                    task.setLongitud(String.valueOf(location.longitude));
                                }
                                task.execute();
                            }
                        } catch (Exception e) {
                            /* Error al solicitar ubicación, posiblemente no se ha autorizado */
                        }

                        break;
                }
            }

        }
    }

    /**
     * Returns the last known network-provider fix when either the fine or coarse location
     * permission is granted; otherwise it returns null. It never requests a fresh fix, so it also
     * returns null when the provider has no cached location.
     */
    private LatLng trySetLocation() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            /* El usuario no ha autorizado la ubicación */
        } else {
            Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                return new LatLng(latitude, longitude);
            }
        }
        return null;
    }

    /**
     * GETs configuration changes for the advertiser and version. Status 200 and 202 return the
     * body as a string; any other status or IOException returns null. onPostExecute then applies
     * the result and always starts the routing timer.
     */
    public class ReadJSONUpdated extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(params[0]);

            try {
                HttpResponse execute = client.execute(get);
                StatusLine status = execute.getStatusLine();

                ByteArrayOutputStream out;

                if (status.getStatusCode() == 200) {

                    out = new ByteArrayOutputStream();
                    execute.getEntity().writeTo(out);

                } else if (status.getStatusCode() == 202) {

                    out = new ByteArrayOutputStream();
                    execute.getEntity().writeTo(out);

                } else {
                    // The entity is consumed before throwing so the connection is released. The
                    // throw lands in the catch below and ends in null.
                    execute.getEntity().getContent().close();
                    throw new IOException(status.getReasonPhrase());
                }

                out.close();
                // ByteArrayOutputStream.toString decodes with the platform default charset.
                return out.toString();

            } catch (IOException e) {


            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            // A null result skips all configuration updates, but routing still happens through the
            // timer below.
            if (result != null) {
                // Overwrites the stored configuration with the server response. Everything below
                // reads the updated values.
                AppConfigUtils.saveConfig(mContext, result);
                // Only unconfigured launches repaint the root, because configured launches already
                // show their background or color.
                if (!isAppConfigured){
                    mLayoutRootNode.setBackgroundColor(
                            Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
                }

                try {
                    // Runs after saveConfig so that a versionBg stored with the new configuration
                    // is compared against the cached one.
                    changeBg();
                } catch (Exception e) {
                    /* No hay BG Disponible? */
                }

                saveBase64IconsToPref();

                jsonForRegister = preferences.getString("fullNewJsonConfig", "");
                try {
                    JSONObject newJson = new JSONObject(jsonForRegister);

                    // registrationField is checked only when "categoriesNew" is present; otherwise
                    // emptyRegistrationFields keeps its previous value. Example:
                    // "registrationField": [] sets it to true and skips the registration route.
                    if (newJson.has("categoriesNew")) {
                        /* Si el arreglo de registration fiedls esta vacio */
                        if (newJson.getJSONArray("registrationField").length() == 0) {
                            emptyRegistrationFields = true;
                            SharedPreferences.Editor edit = preferences.edit();
                            edit.putBoolean("registration_fields_set", false);
                            SharedPreferencesCompat.apply(edit);
                        } else {
                            emptyRegistrationFields = false;
                            SharedPreferences.Editor edit = preferences.edit();
                            edit.putBoolean("registration_fields_set", true);
                            SharedPreferencesCompat.apply(edit);
                        }
                    }

                } catch (Exception e) {
                    // Any parse failure, including an empty stored config or a missing
                    // registrationField array, is treated as having no registration fields.
                    emptyRegistrationFields = true;
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean("registration_fields_set", false);
                    SharedPreferencesCompat.apply(edit);
                }
            }

            new CountDownTimer(4500, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {


                    // This runs before GetApiKey is started below, so on a first run without a
                    // stored key, push registration is left to GetApiKey.onPostExecute.
                    ralnevanConst = preferences.getString("ralnevan", "");
                    if (!ralnevanConst.equals("")) {
                        RalnevanSDK.start(mContext, ralnevanConst, "YOUR_GCM_SENDER_ID");
                    } else if (!preferences.getString("X-API-KEY", "").equals("")) {
                        requestTokenPushIfNeeded();
                    }

                    // The extra tells ContentSyncService that an activity made the request.
                    Intent serviceIntent = new Intent(getApplicationContext(), ContentSyncService.class);
                    serviceIntent.putExtra("intent.extra.activity_request", true);
                    startService(serviceIntent);

                    // Reloads the configuration after saveConfig so that applyShopType and the
                    // next screen use the new values.
                    AppConfigUtils.reloadConfiguration(mContext);
                    AppConfigUtils.applyShopType(getApplicationContext());
                    Intent activityIntent = new Intent();

                    if (isFirstAppRun) {
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putBoolean("is_first_app_run", false);
                        SharedPreferencesCompat.apply(edit);

                        // Started just before this activity finishes; its onPostExecute runs later
                        // on the main thread using this activity's preferences and context.
                        new GetApiKey().execute("https://www.api-host.example/api/login/getapikey");

                        register_needed = preferences.getString("need_register", "");

                        // The registration routes start the activity and return early, so they
                        // skip the force_sync extra and clear flags added below.
                        if (register_needed.equals("1") && !emptyRegistrationFields) {
                            /* tenemos que mostrar un registro */
                            if (isTablet) {
                                activityIntent = new Intent(mContext, MainActivityTablet.class);
                                startActivity(activityIntent);
                                finish();
                                return;
                            } else {
                                if (!Boolean.valueOf(preferences.getBoolean("language_selected", false))) {
                                    activityIntent = new Intent(mContext, MainActivity.class);
                                    startActivity(activityIntent);
                                    finish();
                                    return;
                                } else {
                                    activityIntent = new Intent(mContext, PreRegisterActivity.class);
                                    startActivity(activityIntent);
                                    finish();
                                    return;
                                }
                            }
                        } else if (isTablet) {
                            activityIntent.setClass(mContext, MainActivityTablet.class);
                        } else {
                            activityIntent.setClass(mContext, MainActivity.class);
                        }
                    } else if (isTablet) {
                        activityIntent.setClass(mContext, MainActivityTablet.class);
                    } else {
                        activityIntent.setClass(mContext, MainActivity.class);
                    }

                    activityIntent.putExtra("com.bridario.puublix2.extra.force_sync", true);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(activityIntent);
                    finish();
                }

            }.start();
        }

        /**
         * Downloads the header, launcher and auxiliary logos when "logoOldVersion" (default "0")
         * is below "logoVersion" (default "1"), so the first online launch always downloads them.
         * A failed download is stored as "". The old version is set to the new one whether or not
         * a download ran, so the next call with unchanged versions does nothing.
         */
        private void saveBase64IconsToPref() {
            int oldVersionLogo = Integer.valueOf(preferences.getString("logoOldVersion", "0"));
            int newVersionLogo = Integer.valueOf(preferences.getString("logoVersion", "1"));

            SharedPreferences.Editor edit = preferences.edit();

            if (oldVersionLogo < newVersionLogo) {
                String bundle = preferences.getString("bundle", "");
                String urlIcHeader = "https://www.assets-host.example/resources/android/" + bundle.toUpperCase() + "/ic_header.png";
                String urlIcLauncher = "https://www.assets-host.example/resources/android/" + bundle.toUpperCase() + "/ic_launcher.png";
                String urlLogoAux = "https://www.assets-host.example/resources/android/" + bundle.toUpperCase() + "/logo_aux.png";

                Bitmap headerLogo = getBitmapFromURL(urlIcHeader);
                Bitmap launcherLogo = getBitmapFromURL(urlIcLauncher);
                Bitmap logoAux = getBitmapFromURL(urlLogoAux);

                String headerLogoBase64 = encodeLogosBitmapToBase64(headerLogo, "ic_header");
                String launcherLogoBase64 = encodeLogosBitmapToBase64(launcherLogo, "ic_launcher");
                String logoAuxBase64 = encodeLogosBitmapToBase64(logoAux, "logo_aux");
                edit.putString("ic_header", headerLogoBase64);
                edit.putString("ic_launcher", launcherLogoBase64);
                edit.putString("logo_aux", logoAuxBase64);
                // Also stores the upper-cased bundle and the auxiliary logo URL under the ticket
                // keys for use elsewhere.
                edit.putString("ticket_cheking", bundle.toUpperCase());
                edit.putString("ticket_logo", "https://www.assets-host.example/resources/android/" + bundle.toUpperCase() + "/logo_aux.png");
                edit.apply();
            }
            edit.putString("logoOldVersion", String.valueOf(newVersionLogo));
            SharedPreferencesCompat.apply(edit);
        }

    }

    /**
     * Reads the whole asset into a buffer sized by available() in a single read call and decodes
     * it as UTF-8. It returns null if the asset cannot be opened or read.
     */
    public String loadJSONFromAsset() {
        String json;
        try {
            InputStream input = getAssets().open("json.json");
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();
            json = new String(buffer, "UTF-8");
            // Encoding back to UTF-8 and decoding again yields the same string.
            byte[] utf8EncodedString = json.getBytes("UTF-8");
            json = new String(utf8EncodedString, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

}
