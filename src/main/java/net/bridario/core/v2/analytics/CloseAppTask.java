/*
 * Reports an app close to the analytics endpoint as a URL-encoded form POST, and clears the stored
 * session seconds once the server answers 200. The caller sets the context with setmContext and
 * then calls execute. onPreExecute loads the preferences, API key, device id and user-device id on
 * the UI thread, doInBackground sends the request and records the outcome in opcionDevuelta, and
 * onPostExecute acts on that code. The seconds value sent is the number stored under
 * "saved_seconds", the same key StorageAnalitycSecondsPerSession adds to.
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

/**
 * Clase asyncrona qe realiza una peticion al servicio web notificando el cierre de la aplicacion
 *
 *
 * Como utilizarlo:
 *  CloseAppTask m = new CloseAppTask();
 *  m.setmContext([Context]);
 *  m.execute();
 */
public class CloseAppTask extends AsyncTask<String, String, String> {

    /**
     * Assigned in onPreExecute, which AsyncTask runs before doInBackground, so the background read
     * of "saved_seconds" always finds it set.
     */
    private SharedPreferences mPreferences;
    private int RESPONSE_OK = 200;
    private int RESPONSE_PARAMETERS_ERROR = 400;
    private int RESPONSE_ERROR = 401;

    /**
     * Read from the "X-API-KEY" preference and sent as the request header of the same name; it is
     * an empty string when nothing is stored.
     */
    private String x_api_key;
    /**
     * Written by doInBackground on the background thread and read by onPostExecute on the UI
     * thread. 200 maps to 0, 400 to 1 and 401 to 2. Any other status code, or a failed request,
     * leaves it at its starting value of -1.
     */
    private int opcionDevuelta = -1;

    Context mContext;
    private String url = "https://www.analytics-api.example/api/analytics/appLog/format/json";
    private String udid;
    /**
     * Read from the "id_device" preference; it is empty by default, and an empty value leaves the
     * idUserDevice field out of the form.
     */
    private String idUserDevice;


    @Override
    protected String doInBackground(String... args) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("X-API-KEY", x_api_key);
        String respStr = "";

        try {



            String idApplication = mPreferences.getString("idApplication", "");
            // The accumulated session time, 0 if none was ever stored; a stored 35, for example,
            // is sent as seconds=35.
            int seconds = mPreferences.getInt("saved_seconds", 0);
            //pass arguments
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("idApplication", idApplication));
            nameValuePairs.add(new BasicNameValuePair("udid", udid));
            nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
            nameValuePairs.add(new BasicNameValuePair("action", "closeApp"));
            nameValuePairs.add(new BasicNameValuePair("seconds", String.valueOf(seconds)));

            if(!idUserDevice.equals("")){
                nameValuePairs.add(new BasicNameValuePair("idUserDevice", idUserDevice));
            }


            // Execute HTTP Post Request
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
            HttpResponse response = httpClient.execute(httpPost);
            // The body is read before the status is checked, so it is returned for every status
            // code; an IOException before this point returns the empty initial value instead.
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
            // Runs whether or not the request failed, and releases the connections of the client
            // created for this call.
            httpClient.getConnectionManager().shutdown();
        }

        return respStr;
    }
    public Context getmContext() {
        return mContext;
    }
    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        switch (opcionDevuelta){
            case 0:
                // Only a 200 clears the counter, so the next session counts from 0. commit writes
                // synchronously on the UI thread.
                mPreferences.edit().putInt("saved_seconds", 0).commit();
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

        // setmContext must have been called before execute, since the context is first needed
        // here.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getmContext());
        x_api_key = mPreferences.getString("X-API-KEY", "");

        udid = Utils.getUDID(mContext);
        idUserDevice = mPreferences.getString("id_device", "");



    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }


}
