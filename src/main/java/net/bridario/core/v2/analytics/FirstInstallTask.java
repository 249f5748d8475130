/*
 * Registers the app's first install with the analytics endpoint, posting the application id,
 * device id and coordinates as a URL-encoded form with action firstInstall. The caller sets the
 * context, udid, latitude and longitude through the setters before calling execute. onPreExecute
 * loads the preferences and API key, doInBackground posts and records the outcome in
 * opcionDevuelta, and onPostExecute handles a 200 by flagging the install as reported and starting
 * an OpenAppTask. The first session's open event is therefore only sent after the install has been
 * accepted.
 */
package net.bridario.core.v2.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.bridario.core.v1.commons.util.SharedPreferencesCompat;

import org.apache.commons.lang3.StringEscapeUtils;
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

/**
 * Clase que registra el primer uso de la aplicacion.
 */
public class FirstInstallTask extends AsyncTask<String, String, String> {

    private String latitud;
    private String longitud;
    private SharedPreferences mPreferences;
    private int RESPONSE_OK = 200;
    private int RESPONSE_PARAMETERS_ERROR = 400;
    private int RESPONSE_ERROR = 401;

    private String x_api_key;
    /**
     * Set in doInBackground and read in onPostExecute: 0 for 200, 1 for 400, 2 for 401. Other
     * status codes and network failures leave the starting value of -1.
     */
    private int opcionDevuelta = -1;

    Context mContext;
    /**
     * Can be replaced through setUrl before execute; doInBackground reads this field when it
     * builds the request.
     */
    private String url = "https://www.analytics-api.example/api/analytics/appLog/format/json";
    /**
     * Unlike the other tasks, which call Utils.getUDID in onPreExecute, this one sends whatever
     * the caller passed to setUdid.
     */
    private String udid;


    @Override
    protected String doInBackground(String... args) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("X-API-KEY", x_api_key);
        String respStr = "";

        try {


            // Read from the "idApplication" preference and sent as an empty string when it is
            // absent.
            String idApplication = mPreferences.getString("idApplication","");
            //pass arguments
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("idApplication", idApplication));
            nameValuePairs.add(new BasicNameValuePair("udid", getUdid()));
            nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
            nameValuePairs.add(new BasicNameValuePair("action", "firstInstall"));
            // Latitude and longitude are sent exactly as the caller set them, with no formatting
            // or range check here.
            nameValuePairs.add(new BasicNameValuePair("lat", getLatitud()));
            nameValuePairs.add(new BasicNameValuePair("lon", getLongitud()));


            // Execute HTTP Post Request
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
            HttpResponse response = httpClient.execute(httpPost);
            // Read before the status check, so the body is returned for any status; an IOException
            // leaves the empty initial value.
            respStr = EntityUtils.toString(response.getEntity());
            StatusLine statusLine = response.getStatusLine();
            if(statusLine.getStatusCode() == RESPONSE_OK){

                opcionDevuelta = 0;
            } else if(statusLine.getStatusCode() == RESPONSE_PARAMETERS_ERROR){

                opcionDevuelta = 1;
            } else if(statusLine.getStatusCode() == RESPONSE_ERROR){

                opcionDevuelta = 2;
            }

        } catch (IOException e) {
        }

        return respStr;
    }

    public String getLatitud() {
        return latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public String getUdid() {
        return udid;
    }

    public String getUrl() {
        return url;
    }

    public Context getmContext() {
        return mContext;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        switch (opcionDevuelta){
            case 0:
                SharedPreferences.Editor edit = mPreferences.edit();
                // The flag is stored through SharedPreferencesCompat.apply rather than a blocking
                // commit. Nothing in this task reads it back.
                edit.putBoolean("is_first_install_analytics", true);
                SharedPreferencesCompat.apply(edit);
                //notificamos la apertura de la aplicacion
                OpenAppTask task = new OpenAppTask();
                task.setmContext(mContext);
                task.execute();
                break;
            case 1:
                String rta2 = StringEscapeUtils.unescapeJava(s);
                break;
            case 2:
                String rta3 = StringEscapeUtils.unescapeJava(s);
                break;

        }
    }

    protected void onPreExecute() {
        super.onPreExecute();

        // The context from setmContext must be set before execute, because it is first used here
        // to open the preferences.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getmContext());
        x_api_key = mPreferences.getString("X-API-KEY", "");
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }
}
