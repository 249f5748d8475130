/*
 * Tells the backend that the user shared a notification on a social network, and shows any points
 * awarded. The caller sets the context, idVersionCode and redSocial before execute; onPreExecute
 * adds the device id and API key from the preferences. doInBackground POSTs those values with a
 * TW_shared or FB_shared flag and maps the outcome into opcionDevuelta: 0 for status 200, 1 for
 * 405, and 2 for an IOException. onPostExecute reads that value to open SharedDialog with the
 * points, or to show one of two toast messages.
 */
package net.bridario.core.v2.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.bridario.core.v2.ui.SharedDialog;
import net.bridario.demoja5291id4767.R;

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
import org.json.JSONObject;

public class ShareNotificationTask extends AsyncTask<String, String, String> {

    private SharedPreferences preferences;

    /**
     * RESPONSE_OK
     */
    private int RESPONSE_OK = 200;

    /**
     * RESPONSE_ERROR
     */
    private int RESPONSE_ERROR = 405;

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

    private String url = "https://www.backend.example/api/points/sharenotification/format/json";

    /**
     * Read from the "id_device" preference; when it is empty, points are not shown even if the
     * server added them.
     */
    private String idUserDevice;

    private String x_api_key;

    public String getIdVersionCode() {
        return idVersionCode;
    }

    public void setIdVersionCode(String idVersionCode) {
        this.idVersionCode = idVersionCode;
    }

    private String idVersionCode;

    public String getRedSocial() {
        return redSocial;
    }

    public void setRedSocial(String redSocial) {
        this.redSocial = redSocial;
    }

    /**
     * Expected to be "TW" or "FB"; any other non-null value sends neither share flag. It must be
     * set before execute, because equals is called on it.
     */
    private String redSocial;

    /**
     * Inicializacion de variables
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        preferences = PreferenceManager.getDefaultSharedPreferences(getmContext());
        idUserDevice = preferences.getString("id_device", "");
        x_api_key = preferences.getString("X-API-KEY", "");
        idVersionCode = getIdVersionCode();
        redSocial = getRedSocial();
    }

    /**
     * Aviso al servidor de la notificacion compartida
     * @return JSON
     */
    @Override
    protected String doInBackground(String... params) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);

        httpPost.addHeader("X-API-KEY", x_api_key);

        String response = "";
        HttpResponse httpResponse;
        try {
            List<NameValuePair> params1 = new ArrayList<NameValuePair>(2);
            params1.add(new BasicNameValuePair("idUserDevice", idUserDevice));
            params1.add(new BasicNameValuePair("idVersionCode", idVersionCode));

            // Only one flag is added, so a single request reports a share on one network.
            if(redSocial.equals("TW")){
                params1.add(new BasicNameValuePair("TW_shared", "1"));
            }else if (redSocial.equals("FB")){
                params1.add(new BasicNameValuePair("FB_shared", "1"));
            }

            httpPost.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));
            httpResponse = httpClient.execute(httpPost);

            // The body is read before the status check, so it is returned for every status code.
            response = EntityUtils.toString(httpResponse.getEntity());

            StatusLine statusLine = httpResponse.getStatusLine();

            int statusCode = statusLine.getStatusCode();

            // Any status other than 200 or 405 leaves opcionDevuelta at 0, so its body is parsed
            // as if it were a success.
            if(statusCode == RESPONSE_OK){
                opcionDevuelta = 0;
            }else if (statusCode == RESPONSE_ERROR ){
                opcionDevuelta = 1;
            }

        } catch (IOException e1) {
            // The toast branch for this value ignores the response text.
            opcionDevuelta = 2;
        }
        return response;
    }

    /**
     * Muestra los puntos obtenidos o aviso del error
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

                        String points = jsonRootObject.getString("points");
                        // Both "points" and "pointsAdded" must be present; a missing key or
                        // invalid JSON is swallowed by the catch, and nothing is shown.
                        boolean pointsAdded = jsonRootObject.getBoolean("pointsAdded");

                        if(pointsAdded){
                            if(!idUserDevice.equals("") ){
                                // The points string is passed to SharedDialog under the extra key
                                // "Points".
                                Intent i = new Intent(mContext, SharedDialog.class);
                                i.putExtra("Points" , points );
                                mContext.startActivity(i);
                            }
                        }
                    } catch (Exception e) {

                    }
                    break;

                case 1:
                    String error = StringEscapeUtils.unescapeJava(result);

                    // Status 405 always shows this fixed string resource; the unescaped server
                    // text above is not displayed.
                    Toast toast = Toast.makeText(mContext, R.string.no_se_puede_compartir_mas_de_una_vez_la_misma_red_social, Toast.LENGTH_SHORT);
                    toast.show();
                    break;

                case 2:
                    Toast.makeText(mContext, R.string.error_interno, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
