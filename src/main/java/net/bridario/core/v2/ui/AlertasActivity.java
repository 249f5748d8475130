/*
 * Shows the geo alerts already marked as read (is_new = 0) from the alerts content provider, after
 * first syncing with a backend when the network is up. onCreate builds the themed header, then
 * either runs GetGeoAlerts or, when offline, binds the stored read alerts at once. The task
 * downloads the advertiser's alerts as JSON, sending the X-API-KEY value stored in preferences. It
 * parses them into mAlerts, deletes every local row whose _id the server no longer lists, then
 * reloads the read alerts and binds them to a new AlertasAdapter. The query methods, the task and
 * the adapter all share the mAlerts list.
 */
package net.bridario.core.v2.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.bridario.core.v1.commons.components.provider.AlertContract;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.adapters.AlertasAdapter;
import net.bridario.core.v2.geomarketing.Alert;
import net.bridario.core.v2.geomarketing.AlertLocation;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger2;
import unnamed.AppConfigUtils;

public class AlertasActivity extends FragmentActivity implements View.OnClickListener {

    // View
    private ViewGroup mLayoutParent;
    private ListView mListViewAlertas;
    private ImageView mImagenLogo;
    private TextView mTitleView;
    private TextView mNoAlerts;
    private View mHeadBarView;
    private RelativeLayout mHeadBar;

    // Preferences
    private SharedPreferences preferences;

    // Object
    private Context mContext = this;
    /**
     * Shared working list. ObtenerAlertasLeidas clears and refills this same instance, and
     * GetGeoAlerts appends parsed server alerts to it before they are compared with the stored
     * ones.
     */
    private ArrayList<Alert> mAlerts = new ArrayList<Alert>();

    private AlertasAdapter adapter;

    /**
     * Read from preferences in onCreate and sent as the X-API-KEY header of the download, so it
     * must be set before GetGeoAlerts runs.
     */
    private String x_api_key;

    /**
     * Base endpoint. onCreate appends the advertiser id and a version-code segment of 0, so id 42
     * gives ".../idadvertiser/42/versioncode/0".
     */
    private String url = "https://www.backend.example/api/positions/getallalerts/format/json/idadvertiser/";

    // -------------------------------------------------------------------------
    // Métodos propios
    // -------------------------------------------------------------------------

    private void checkAlertsDeleted(ArrayList<Alert> arrayAlertsDB) {

        // Deletes each stored alert whose _id does not appear in the given list, which holds the
        // server's alerts. The flag holds the decision for alert i, which is carried out at the
        // start of iteration i+1; the last alert is handled after the loop. Trace: stored [A, B,
        // C] against given [B] marks A, keeps B and marks C, so A is deleted during the B pass and
        // C after the loop. An empty given list deletes every stored alert; with no stored alerts
        // the flag stays false and nothing is deleted.
        ArrayList<Alert> arrayAlertsLocal = ObtenerTodasAlertas();
        Alert mAlertDB = null;
        Alert mAlert = null;
        boolean delete = false;

        for (int i = 0; i < arrayAlertsLocal.size(); i++) {
            // A true flag here always refers to the alert from the previous iteration, which
            // mAlert still holds.
            if (delete) {
                mAlert.setContext(mContext);
                mAlert.delete();
                delete = false;
            }
            mAlert = arrayAlertsLocal.get(i);
            // Starts as "not found", so an empty given list leaves it true; only an _id match
            // clears it.
            delete = true;
            for (int j = 0; j < arrayAlertsDB.size(); j++) {
                mAlertDB = arrayAlertsDB.get(j);
                if (mAlert.get_id().equals(mAlertDB.get_id())) {
                    delete = false; // not delete
                    break;
                }
                delete = true; // delete
            }
        }
        // The last local alert is only checked after the loop
        if (delete) {
            mAlert.setContext(mContext);
            mAlert.delete();
        }
    }

    /**
     * Finishes with the close animations; both the back key and the header tap use it.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    }

    /**
     * Requires preferences to be loaded and the content view to be set, because it reads the logo
     * from preferences and looks up views in the current layout. Colors come from the app
     * configuration as hex strings, and Color.parseColor throws IllegalArgumentException on a
     * malformed one.
     */
    private void setupWidgets() {

        // Layout
        mLayoutParent = (ViewGroup) findViewById(R.id.rootNode);

        mImagenLogo = (ImageView) findViewById(R.id.logoHeader);
        // The header logo is kept in preferences as a Base64 string and decoded to a bitmap here.
        byte[] decodedBytes = Base64.decode(preferences.getString("ic_header", ""), Base64.DEFAULT);
        Bitmap logoBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        mImagenLogo.setImageBitmap(logoBitmap);

        mTitleView = (TextView) findViewById(R.id.titleScreen);
        mTitleView.setText(mContext.getResources().getString(R.string.menu_geopromo));
        mTitleView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));

        mNoAlerts = (TextView) findViewById(R.id.txtAlerts);

        // HeadBar (back event)
        mHeadBarView = findViewById(R.id.logoEmpresa);
        mHeadBarView.setOnClickListener(this);

        // HeadBar (color background)
        mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        // List Alerts
        mListViewAlertas = (ListView) findViewById(R.id.alertasList);
    }

    /**
     * Looks up one stored alert by _id. A new Alert is returned even when no row matches, with its
     * default fields. If several rows match, the last one wins because each pass overwrites the
     * same object. Query errors are logged and whatever was filled so far is returned.
     */
    public Alert ObtenerAlerta(String id) {
        Alert mAlert = new Alert();
        String[] select = new String[] { "_id", "version", "title",
                "description", "range", "insert_date_db", "is_new" };

        try {
            Cursor cur = mContext.getContentResolver().query(AlertContract.Alerts.CONTENT_URI, select, "_id = ?",
                    new String[] { id }, null);
            while (cur.moveToNext()) {
                mAlert.set_id(cur.getString(cur.getColumnIndex("_id")));
                mAlert.setTitle(cur.getString(cur.getColumnIndex("title")));
                mAlert.setDescription(cur.getString(cur.getColumnIndex("description")));
                mAlert.setRange(cur.getString(cur.getColumnIndex("range")));
                mAlert.setDate_insert_bd(cur.getString(cur.getColumnIndex("insert_date_db")));
                mAlert.setVersionCode(cur.getInt(cur.getColumnIndex("version")));
                int ints = cur.getInt(cur.getColumnIndex("is_new"));
                // The column holds an integer; any positive value counts as new.
                boolean isNew = ints > 0;
                mAlert.isNew(isNew);
            }
            cur.close();
        } catch (Exception e) {
            Debug.LogError(e);
        }
        return mAlert;

    }

    // -------------------------------------------------------------------------
    // Alertas
    // -------------------------------------------------------------------------
    public ArrayList<Alert> ObtenerAlertasLeidas() {
        // Clears and refills the shared mAlerts field and returns that same instance, so callers
        // that assign the result back to mAlerts keep one list. Only rows with is_new = 0 are
        // kept, newest insert_date_db first. On a query error the list may be empty or partly
        // filled.
        mAlerts.clear();
        String[] select = new String[] { "_id", "version", "title",
                "description", "range", "insert_date_db", "is_new" };

        try {
            Cursor cur = mContext.getContentResolver().query(AlertContract.Alerts.CONTENT_URI, select, "is_new = ?",
                    new String[] { "0" }, "insert_date_db desc");
            while (cur.moveToNext()) {
                Alert mAlert = new Alert();
                mAlert.set_id(cur.getString(cur.getColumnIndex("_id")));
                mAlert.setTitle(cur.getString(cur.getColumnIndex("title")));
                mAlert.setDescription(cur.getString(cur.getColumnIndex("description")));
                mAlert.setRange(cur.getString(cur.getColumnIndex("range")));
                mAlert.setDate_insert_bd(cur.getString(cur.getColumnIndex("insert_date_db")));
                mAlert.setVersionCode(cur.getInt(cur.getColumnIndex("version")));
                int ints = cur.getInt(cur.getColumnIndex("is_new"));
                boolean isNew = ints > 0;
                mAlert.isNew(isNew);
                mAlerts.add(mAlert);
            }
            cur.close();
        } catch (Exception e) {
            Debug.LogError(e);
        }
        return mAlerts;
    }

    /**
     * Unlike ObtenerAlertasLeidas, builds a fresh list of every stored row with no filter or sort
     * order, so checkAlertsDeleted can compare against it without disturbing mAlerts.
     */
    public ArrayList<Alert> ObtenerTodasAlertas() {
        ArrayList<Alert> arrAlertas = new ArrayList<Alert>();
        String[] select = new String[] { "_id", "version", "title",
                "description", "range", "insert_date_db", "is_new" };
        try {
            Cursor cur = mContext.getContentResolver().query(AlertContract.Alerts.CONTENT_URI, select, null, null, null);
            while (cur.moveToNext()) {
                Alert mAlert = new Alert();
                mAlert.set_id(cur.getString(cur.getColumnIndex("_id")));
                mAlert.setTitle(cur.getString(cur.getColumnIndex("title")));
                mAlert.setDescription(cur.getString(cur.getColumnIndex("description")));
                mAlert.setRange(cur.getString(cur.getColumnIndex("range")));
                mAlert.setDate_insert_bd(cur.getString(cur.getColumnIndex("insert_date_db")));
                mAlert.setVersionCode(cur.getInt(cur.getColumnIndex("version")));
                int ints = cur.getInt(cur.getColumnIndex("is_new"));
                boolean isNew = ints > 0;
                mAlert.isNew(isNew);
                arrAlertas.add(mAlert);
            }
            cur.close();
        } catch (Exception e) {
            Debug.LogError(e);
        }
        return arrAlertas;
    }

    // -------------------------------------------------------------------------
    // Overrides
    // -------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * setupWidgets registers only the header logo view with this listener, so it acts as a back
     * button.
     */
    @Override
    public void onClick(View v) {
        if (v == mHeadBarView) {
                closeActivity();
        }
    }

    /**
     * Order matters: the layout is set before setupWidgets looks up views, and preferences are
     * loaded before setupWidgets reads the logo and before the API key is captured for the task.
     * Fonts are applied at the end, after the header and list are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppConfigUtils.getAlertsLayout(AlertasActivity.this));

        // setStatusBarColor needs API 21. The color is the main color darkened by scaling its HSV
        // value by 0.8, so a value of 1.0 becomes 0.8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            float[] hsv = new float[3];
            Color.colorToHSV(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX), hsv);
            hsv[2] *= 0.8f; // value component
            int color = Color.HSVToColor(hsv);
            getWindow().setStatusBarColor((color));
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        x_api_key = preferences.getString("X-API-KEY", "");

        // 1. UI
        setupWidgets();

        // 2. Obtener alertas últimas
        if (Utils.networkAvailable(mContext)) {
            try {
                // The fetch always asks for version code 0. Exceptions thrown while starting the
                // task are ignored, which leaves the list views as the layout defined them.
                new GetGeoAlerts().execute(url + AppConfigUtils.getConfiguration(mContext).idAdvertiser + "/versioncode/" + "0");
            } catch (Exception e) {
            }
        } else {

            // Offline path: shows only the stored read alerts and switches between the empty
            // message and the list.
            mAlerts = ObtenerAlertasLeidas();
            if (mAlerts.size() == 0) {
                mNoAlerts.setVisibility(View.VISIBLE);
                mListViewAlertas.setVisibility(View.GONE);
            } else {
                mNoAlerts.setVisibility(View.GONE);
                mListViewAlertas.setVisibility(View.VISIBLE);
            }

            adapter = new AlertasAdapter(AlertasActivity.this, mAlerts, getSupportFragmentManager());
            mListViewAlertas.setAdapter(adapter);

        }

        // Fuentes
        int tipoInterfaz = AppConfigUtils.getConfiguration(mContext).tipoInterfaz;
        // Interface types 1, 2, 4, 7 and 9 get Roboto Regular and type 3 gets Roboto Light. Any
        // other type keeps the layout's fonts.
        switch (tipoInterfaz) {
            case 1:
            case 2:
            case 4:
                FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 3:
                FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_LIGHT, true, false);
                break;
            case 7:
                FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 9:
                FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
        }

    }

    // -------------------------------------------------------------------------
    // Async tasks
    // -------------------------------------------------------------------------

    // Get las Geoalertas de internet
    public class GetGeoAlerts extends AsyncTask<String, String, String> {
        /**
         * 
         * 0: Sin conexión 1: OK, 2: Error en el servidor
         */
        int opcionDevuelta = 0;
        /**
         * Created and shown in onPreExecute and dismissed first thing in onPostExecute. It stays
         * up, and cannot be cancelled, for the whole request.
         */
        ProgressDialog progress;

        private boolean showProgressDialog = false;

        /**
         * Runs the GET off the main thread and records the outcome in opcionDevuelta. A 200
         * returns the body as a string, using the default charset of
         * ByteArrayOutputStream.toString. Any other status sets 2, closes the body and returns
         * null through the thrown IOException. A network failure before any response also returns
         * null but leaves the state at 0.
         */
        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(params[0]);
            request.setHeader("X-API-KEY", x_api_key);
            HttpResponse response;
            try {
                response = client.execute(request);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    opcionDevuelta = 1;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    return out.toString();
                } else {
                    opcionDevuelta = 2;
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (IOException iOException) {
                return null;
            }
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        /**
         * Acts only when there is a body or the server answered with an error status. A null
         * result with state 0 or 1 leaves the screen unchanged apart from dismissing the dialog.
         * State 1 parses and syncs; state 2 falls back to the stored read alerts.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progress.dismiss();
            if (result != null || opcionDevuelta == 2) {
                switch (opcionDevuelta) {
                    case 0:
                        break;
                    case 1:
                        // Parsear alertas
                        try {
                            JSONObject json = new JSONObject(result);
                            JSONArray array = json.getJSONArray("alerts");

                            // Each element of "alerts" becomes one Alert with a single location
                            // built from its lat and lon. A JSONException inside one element skips
                            // only that alert.
                            for (int i = 0; i < array.length(); i++) {
                                Alert mAlert = new Alert();
                                ArrayList<String> arrImages = new ArrayList<String>();
                                List<AlertLocation> arrLocations = new ArrayList<AlertLocation>();

                                try {
                                    JSONObject alertObj = array.getJSONObject(i);

                                    mAlert.set_id(alertObj.getString("id"));
                                    mAlert.setTitle(alertObj.getString("title"));
                                    mAlert.setRange(alertObj.getString("range"));
                                    mAlert.setDescription(alertObj.getString("description"));
                                    mAlert.setVersionCode(Integer.parseInt(alertObj.getString("versioncode")));

                                    // Locations
                                    AlertLocation mLocation = new AlertLocation();
                                    mLocation.setLatitude(alertObj.getString("lat"));
                                    mLocation.setLongitude(alertObj.getString("lon"));

                                    arrLocations.add(mLocation);
                                    mAlert.setLocations(arrLocations);

                                    // Imagenes
                                    JSONArray arrayImg = alertObj.getJSONArray("images");
                                    for (int h = 0; h < arrayImg.length(); h++) {
                                        try {
                                            JSONObject iconJSON = arrayImg.getJSONObject(h);
                                            // The value is discarded, but a missing "id" throws
                                            // and skips this image.
                                            iconJSON.getString("id");

                                            String icono = iconJSON.getString("url");
                                            icono = Logger2.normalizeImageUrl(icono);

                                            // Inserts "_thumb" before the last dot and prefixes
                                            // the backend host, so "img/a.png" becomes
                                            // "img/a_thumb.png". A URL with no dot makes substring
                                            // throw, and the catch below drops that image.
                                            String imageExt = icono.substring(icono.lastIndexOf("."), icono.length());
                                            String imageName = icono.substring(0, icono.lastIndexOf("."));
                                            imageName += "_thumb";

                                            imageName += imageExt;

                                            String image = "https://www.backend.example/" + imageName;
                                            arrImages.add(image);

                                        } catch (Exception e) {
                                        }
                                    }
                                    mAlert.setImages(arrImages);
                                    mAlert.setContext(mContext);

                                    mAlerts.add(mAlert);

                                } catch (JSONException e1) {
                                }
                            }
                        } catch (JSONException e) {
                            // A body without a parsable "alerts" array skips all parsing. The
                            // deletion pass below still runs against whatever mAlerts holds.
                            e.printStackTrace();
                        }

                        // Comprobar si hay alertas eliminadas
                        checkAlertsDeleted(mAlerts);

                        // ObtenerAlertasLeidas clears this same list, which drops the parsed
                        // alerts, and refills it from storage. So only stored read alerts are
                        // shown.
                        mAlerts = ObtenerAlertasLeidas();

                        if (mAlerts.size() == 0) {
                            mNoAlerts.setVisibility(View.VISIBLE);
                            mListViewAlertas.setVisibility(View.GONE);
                        } else {
                            mNoAlerts.setVisibility(View.GONE);
                            mListViewAlertas.setVisibility(View.VISIBLE);
                        }

                        adapter = new AlertasAdapter(AlertasActivity.this, mAlerts, getSupportFragmentManager());
                        mListViewAlertas.setAdapter(adapter);

                        break;
                    case 2:
                        // On a server error, shows what is stored, as in the offline path.
                        mAlerts = ObtenerAlertasLeidas();
                        if (mAlerts.size() == 0) {
                            mNoAlerts.setVisibility(View.VISIBLE);
                            mListViewAlertas.setVisibility(View.GONE);
                        } else {
                            mNoAlerts.setVisibility(View.GONE);
                            mListViewAlertas.setVisibility(View.VISIBLE);
                        }
                        adapter = new AlertasAdapter(AlertasActivity.this, mAlerts, getSupportFragmentManager());
                        mListViewAlertas.setAdapter(adapter);
                        break;
                }
            }

        }

        /**
         * Runs on the main thread before doInBackground. The dialog uses the activity as its
         * context, and the user cannot dismiss it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show Progress dialog
            progress = new ProgressDialog(mContext);
            progress.setTitle(mContext.getResources().getString(R.string.get_geoalerts));
            progress.setMessage(mContext.getResources().getString(R.string.procesando));
            progress.setCancelable(false);
            progress.show();
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }
}
