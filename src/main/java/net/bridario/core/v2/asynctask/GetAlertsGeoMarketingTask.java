/*
 * Downloads the configured advertiser's geomarketing alerts from the backend and keeps the local
 * alert store current. onPreExecute reads the API key and the last recorded alert version code
 * from the default preferences. doInBackground builds the GET request from the advertiser id and
 * that version code. It returns the body only on status 200. onPostExecute parses each alert,
 * saves it if it is absent or updates it if the server's version is higher, and writes that
 * version back to the preferences. setmContext must be called before execute, because all three
 * steps use the context.
 */
package net.bridario.core.v2.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.bridario.core.v1.commons.components.provider.AlertContract;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v2.geomarketing.Alert;
import net.bridario.core.v2.geomarketing.AlertLocation;
import net.bridario.core.v2.geomarketing.Posicion;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger2;
import unnamed.AppConfigUtils;

public class GetAlertsGeoMarketingTask extends AsyncTask<String, String, String> {

    /**
     * Loaded in onPreExecute and reused in onPostExecute to record the version code of each alert
     * that is saved or updated.
     */
    private SharedPreferences preferences;

    /**
     * RESPONSE_OK
     */
    private int RESPONSE_OK = 200;

    /**
     * RESPONSE_ERROR
     */
    private int RESPONSE_ERROR = 500;


    /**
     * Opción de entrada al comprobar estado de respuesta
     */
    private int opcionDevuelta = 0;

    /**
     * Objeto para la conexion
     */
    Context mContext;

    /**
     * Version code sent in the request path; it is "0" when nothing has been stored yet, and it is
     * rewritten in onPostExecute after each save or update.
     */
    private String last_version_code_alert;

    public Posicion getmPosicion() {
        return mPosicion;
    }

    public void setmPosicion(Posicion mPosicion) {
        this.mPosicion = mPosicion;
    }

    private Posicion mPosicion;
    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Posible dialog
     */
    ProgressDialog progress;

    /**
     * Base path only; doInBackground appends the advertiser id, then "/versioncode/" and the
     * stored code.
     */
    private String url = "https://www.backend.example/api/positions/getallalerts/format/json/idadvertiser/";

    /**
     * Sent as the X-API-KEY header; it is an empty string if the preference is missing.
     */
    private String x_api_key;

    public String getIdPosition() {
        return idPosition;
    }

    public void setIdPosition(String idPosition) {
        this.idPosition = idPosition;
    }

    private String idPosition;

    /**
     * Inicializacion de variables
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Both preference values are read here on the UI thread, so doInBackground only uses the
        // cached fields.
        preferences = PreferenceManager.getDefaultSharedPreferences(getmContext());
        x_api_key = preferences.getString("X-API-KEY", "");
        last_version_code_alert = preferences.getString("last_version_code_alert", "0");
    }

    /**
     * Descarga de las alertas del anunciante
     * @return JSON
     */

    @Override
    protected String doInBackground(String... params) {
        HttpClient httpClient = new DefaultHttpClient();
        // For example, advertiser id 42 and stored code "7" give the base path followed by
        // "42/versioncode/7".
        HttpGet httpGet = new HttpGet( url + AppConfigUtils.getConfiguration(mContext).idAdvertiser + "/versioncode/" + last_version_code_alert);
        httpGet.setHeader("X-API-KEY", x_api_key);
        // Stays null on a non-200 status or an IOException, and onPostExecute then does nothing.
        String response = null;
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);

            StatusLine statusLine = httpResponse.getStatusLine();

            int statusCode = statusLine.getStatusCode();

            if(statusCode == RESPONSE_OK){
                opcionDevuelta = 1;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole body is buffered in memory; toString decodes it with the platform
                // default charset.
                httpResponse.getEntity().writeTo(out);
                out.close();

                response = out.toString();
            }else {
                opcionDevuelta = 2;
                // Closes the content stream before throwing; the IOException is caught just below,
                // so this path logs the reason phrase and returns null.
                httpResponse.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }

        } catch (IOException e1) {
            Debug.LogError(e1);
        } finally {
            // Runs on both the success and the error path, so the client's connections are
            // released either way.
            httpClient.getConnectionManager().shutdown();
        }
        return response;
    }

    /**
     * Recuperacion de la alerta guardada con el id dado
     * @param id id de la alerta
     */


    public Alert ObtenerAlerta(String id){
        Alert alert = new Alert();

        Cursor cursor = null;

        String projection[] = {"_id",
                "version",
                "title",
                "description",
                "range",
                "insert_date_db",
                "is_new"};
        // The id is bound through the placeholder instead of being concatenated into the selection
        // text.
        String selection = "_id = ?";
        String[] selectionargs = {id};

        try{
            cursor =  mContext.getContentResolver().query(AlertContract.Alerts.CONTENT_URI,
                    projection,
                    selection,
                    selectionargs,
                    null);

            while (cursor.moveToNext()) {
                alert.set_id(cursor.getString(cursor.getColumnIndex("_id")));
                alert.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                alert.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                alert.setRange(cursor.getString(cursor.getColumnIndex("range")));
                alert.setDate_insert_bd(cursor.getString(cursor.getColumnIndex("insert_date_db")));
                alert.setVersionCode(cursor.getInt(cursor.getColumnIndex("version")));
                // is_new is stored as an integer, and any positive value counts as true.
                alert.isNew((cursor.getInt(cursor.getColumnIndex("is_new")) > 0));
            }
        }catch (Exception e) {
            Debug.LogError(e);
        } finally {
            cursor.close();
        }
        return alert;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(result != null){
            switch (opcionDevuelta){
                case 1:
                    try {
                        JSONObject jsonRootObject = new JSONObject(result);
                        // The root object must contain an "alerts" array; if it does not, the
                        // outer catch prints the error and no alert is processed.
                        JSONArray alertas = jsonRootObject.getJSONArray("alerts");


                        for (int i = 0; i < alertas.length(); i++) {
                            Alert alert = new Alert();
                            List<String> images = new ArrayList<>();
                            List<AlertLocation> locations = new ArrayList<>();
                            // A JSONException in one alert skips only that alert, and the loop
                            // continues with the next one.
                            try{
                                JSONObject alerta = alertas.getJSONObject(i);

                                String id = alerta.getString("id");
                                alert.set_id(id);
                                alert.setTitle(alerta.getString("title"));
                                alert.setRange(alerta.getString("range"));
                                alert.setDescription(alerta.getString("description"));
                                String version = alerta.getString("versioncode");
                                alert.setVersionCode(Integer.parseInt(version));
                                // The insertion time is stored as epoch milliseconds in string
                                // form.
                                alert.setDate_insert_bd(String.valueOf(System.currentTimeMillis()));

                                AlertLocation location = new AlertLocation();
                                location.setLatitude(alerta.getString("lat"));
                                location.setLongitude(alerta.getString("lon"));
                                locations.add(location);
                                alert.setLocations(locations);

                                JSONArray imagenes = alerta.getJSONArray("images");

                                for (int j = 0; j < imagenes.length(); j++) {
                                    try {
                                        JSONObject imagen = imagenes.getJSONObject(j);
                                        // The returned value is discarded, but a missing "id"
                                        // still throws, so the inner catch skips that image.
                                        imagen.getString("id");
                                        String url = Logger2.normalizeImageUrl(imagen.getString("url"));
                                        // Builds the thumbnail path, e.g. "img/photo.jpg" gives
                                        // extension ".jpg", base "img/photo" and result
                                        // "img/photo_thumb.jpg". A URL without a dot makes
                                        // substring throw, and the image is skipped.
                                        String extension = url.substring(url.lastIndexOf("."), url.length());
                                        String url_substring = url.substring(0, url.lastIndexOf("."));
                                        url_substring = url_substring + "_thumb";
                                        String url_thumb = url_substring + extension;
                                        images.add("https://www.backend.example/" + url_thumb);
                                    } catch (Exception e) {

                                    }
                                }

                                alert.setImages(images);

                                alert.setContext(mContext);

                                // A new alert is saved and its version recorded; an existing one
                                // is first read back from the provider to compare versions.
                                if (!alert.alreadyExist()){
                                    alert.save();

                                    SharedPreferences.Editor editor = preferences.edit();
                                    // The preference ends up holding the version of the last alert
                                    // saved or updated in array order, which is not necessarily
                                    // the highest one.
                                    editor.putString("last_version_code_alert", version);
                                    SharedPreferencesCompat.apply(editor);
                                } else {
                                    Alert alertFromDevice = ObtenerAlerta(id);

                                    // For example, server version 5 against a stored version 3
                                    // updates the alert and records "5"; an equal or lower version
                                    // leaves both the alert and the preference unchanged.
                                    if(Long.parseLong(version) > (long)alertFromDevice.getVersionCode()){
                                        alert.update();

                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString("last_version_code_alert", version);
                                        SharedPreferencesCompat.apply(editor);
                                    }
                                }
                            }catch(JSONException e) {

                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 2:
                    break;
            }
        }
    }



}
