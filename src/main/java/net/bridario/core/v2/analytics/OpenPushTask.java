/*
 * Reports that a push notification was opened by posting a URL-encoded form with action openPush
 * and the notification id as idPush to the analytics endpoint. Callers set the context and the
 * notification id before calling execute. onPreExecute loads the API key, device id and
 * user-device id from the default preferences, doInBackground performs the POST and records the
 * status in opcionDevuelta, and onPostExecute receives the response body. No stored state changes
 * on any outcome.
 */
package net.bridario.core.v2.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.bridario.core.v1.commons.util.Utils;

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

import unnamed.AppConfigUtils;

/**
 * Clase asyncrona qe realiza una peticion al servicio web notificando la apertura de notificaciones
 *
 *
 * Como utilizarlo:
 *  OpenPushTask m = new OpenPushTask();
 *  m.setmContext([Context]);
 *  m.execute();
 */
public class OpenPushTask  extends AsyncTask<String, String, String> {

    private SharedPreferences mPreferences;
    private int RESPONSE_OK = 200;
    private int RESPONSE_PARAMETERS_ERROR = 400;
    private int RESPONSE_ERROR = 401;

    private String x_api_key;
    /**
     * Begins at 0 and changes only on 400 or 401; 200 sets 0 again. A 500 or an IOException
     * therefore reaches onPostExecute as the success branch, which does nothing.
     */
    private int opcionDevuelta = 0;

    Context mContext;
    private String url = "https://www.analytics-api.example/api/analytics/appLog/format/json";
    private String udid;
    private String idUserDevice;
    /**
     * Supplied through setIdNotification before execute and sent exactly as set in the idPush
     * field.
     */
    private String idNotification;


    @Override
    protected String doInBackground(String... args) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("X-API-KEY", x_api_key);
        String respStr = "";

        try {



                //pass arguments
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            // The id is taken from the AppConfigUtils configuration for the context rather than
            // from preferences, and the call runs on the background thread.
            nameValuePairs.add(new BasicNameValuePair("idApplication", String.valueOf(AppConfigUtils.getConfiguration(mContext).idApplication)));
            nameValuePairs.add(new BasicNameValuePair("udid", udid));
            nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
            nameValuePairs.add(new BasicNameValuePair("action", "openPush"));
            // The field is named idPush, the same name SharePushTask uses for the notification it
            // reports.
            nameValuePairs.add(new BasicNameValuePair("idPush", getIdNotification()));

            // The "id_device" preference defaults to empty, and in that case no idUserDevice field
            // is sent.
            if(!idUserDevice.equals("")){
                nameValuePairs.add(new BasicNameValuePair("idUserDevice", idUserDevice));
            }


            // Execute HTTP Post Request
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
            HttpResponse response = httpClient.execute(httpPost);
            // Read before the status check, so any status returns the body; an IOException earlier
            // leaves the empty string.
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
        } finally {
            // Shuts down the client's connections whether or not the request failed.
            httpClient.getConnectionManager().shutdown();
        }

        return respStr;
    }

    public String getIdNotification() {
        return idNotification;
    }

    public Context getmContext() {
        return mContext;
    }
    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        switch (opcionDevuelta){
            case 0:
                break;
            case 1:
            case 2:
                String rta = StringEscapeUtils.unescapeJava(s);
                break;

        }
    }

    protected void onPreExecute() {
        super.onPreExecute();

        // setmContext must be called before execute, because the context is first used here to
        // open the preferences.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getmContext());
        x_api_key = mPreferences.getString("X-API-KEY", "");

        udid = Utils.getUDID(mContext);
        idUserDevice = mPreferences.getString("id_device", "");


    }

    public void setIdNotification(String idNotification) {
        this.idNotification = idNotification;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

}
