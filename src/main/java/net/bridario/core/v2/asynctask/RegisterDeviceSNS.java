/*
 * Registers the device for push notifications. It POSTs the stored Firebase token, the fixed
 * platform "GCM" and the advertiser id as a UTF-8 form, with the API key in a header. onPreExecute
 * loads the default preferences, which the later steps read and write; setmContext must be called
 * before execute. doInBackground returns the body for any status and records in opcionDevuelta
 * whether the status was 200. onPostExecute then stores the returned "arn" and "subscription"
 * values, or shows the unescaped body in a toast.
 */
package net.bridario.core.v2.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

public class RegisterDeviceSNS extends AsyncTask<String, String, String> {

    /**
     * Set in onPreExecute; doInBackground reads the key and token from it, and onPostExecute
     * writes the returned values to it.
     */
    private SharedPreferences preferences;

    /**
     * RESPONSE_OK
     */
    private int RESPONSE_OK = 200;

    /**
     * RESPONSE_ERROR
     */
    private int RESPONSE_ERROR = 400;

    /**
     * Opción de entrada al comprobar estado de respuesta
     */
    private int opcionDevuelta = 0;

    /**
     * Objeto para la conexion
     */
    Context mContext;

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

    private String url = "https://www.backend.example/api/sns/createEndPoint";

    /**
     * Inicializacion de variables
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        preferences = PreferenceManager.getDefaultSharedPreferences(getmContext());
    }

    /**
     * Registro del dispositivo para las notificaciones
     * @return JSON
     */
    @Override
    protected String doInBackground(String... params) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);

        // The header is sent even when the key preference is absent, in which case its value is an
        // empty string.
        httpPost.addHeader("X-API-KEY", preferences.getString("X-API-KEY", ""));

        // Starts empty, so an IOException returns "" with opcionDevuelta still 0; onPostExecute
        // then fails to parse it and prints the JSONException.
        String response = "";
        HttpResponse httpResponse;
        try {
            // The 2 is only an initial capacity; the list grows to hold all three parameters.
            List<NameValuePair> params1 = new ArrayList<NameValuePair>(2);

            params1.add(new BasicNameValuePair("token", preferences.getString("token_firebase", "")));
            params1.add(new BasicNameValuePair("platform", "GCM"));
            params1.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getmContext()).idAdvertiser)));

            httpPost.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));
            httpResponse = httpClient.execute(httpPost);

            // The body is read before the status is checked, so an error body is still available
            // for the toast.
            response = EntityUtils.toString(httpResponse.getEntity());

            StatusLine statusLine = httpResponse.getStatusLine();

            int statusCode = statusLine.getStatusCode();

            // Only status 200 counts as success; any other status goes to the toast branch.
            if(statusCode == RESPONSE_OK){
                opcionDevuelta = 0;
            }else {
                opcionDevuelta = 1;
            }

        } catch (IOException e1) {

        }
        return response;
    }

    /**
     * Guardado de los ARN recibidos o aviso del error
     * @param result JSON
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(result != null){
            switch (opcionDevuelta){
                case 0:
                    try {
                        JSONObject jsonRootObject = new JSONObject(result);

                        // Both keys are required; if either one is missing, the exception skips
                        // the editor and neither value is stored.
                        String pref_registration_arn = jsonRootObject.getString("arn");
                        String topic_arn = jsonRootObject.getString("subscription");

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("pref_registration_arn", pref_registration_arn);
                        editor.putString("topic_arn" , topic_arn);

                        SharedPreferencesCompat.apply(editor);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 1:
                    String error = StringEscapeUtils.unescapeJava(result);

                    Toast toast = Toast.makeText(mContext, error, Toast.LENGTH_SHORT);
                    toast.show();
                    break;
            }
        }
    }
}
