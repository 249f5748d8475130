package net.bridario.core.v2.booking.asynctask;

import android.app.Activity;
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

import net.bridario.core.v2.ui.AdminBookingActivity;
import net.bridario.core.v2.ui.UserBookingActivity;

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
 * clase que gestiona el proceso para recibir información acerca de las reservas del usuario, sean o no administradores
 *
 */
public class GetBookingUserInfoTask extends AsyncTask<String, String, String> {
    //integers que se utilizan para personalizar mensajes de error y estados.
    private int RESPONSE_IM_ADMIN = 200,RESPONSE_BAD_REQUEST=404,RESPONSE_IM_NOT_ADMIN =403,RESPONSE_NO_CONFIG_AVALIABLE=402;
    private int opcionDevuelta=0;
    ProgressDialog progress;
    Context mContext;
    private int dataId;
    private SharedPreferences preferences;
    private String x_api_key;
    private String id_user_device;
    /**
     * url de la web a la que se mandan las peticiones
     */
    private String url = "https://www.booking-api.example/api/booking/getReservations";
    public  GetBookingUserInfoTask(Context context,int dataId){
        this.mContext = context;
        this.dataId=dataId;
    }

    @Override
    //Inicializar las variables que vamos a usar.
    protected void onPreExecute() {
        super.onPreExecute();
        preferences = PreferenceManager
                .getDefaultSharedPreferences(getmContext());
        x_api_key = preferences.getString("X-API-KEY", "");
        id_user_device = preferences.getString("id_device", "");
    }
//hacer esto siempre tiene que estar en doInBackground--->Es escuchar la respuesta del servidor
    @Override
    protected String doInBackground(String... params) {

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost(params[0]);
        String result = null;

        //POST necesario para que el servidor sepa quien eres
        //Se envía tu X-API-KEY para que el servidor te reconozca
        post.addHeader("X-API-KEY", x_api_key);

        try {
            List<NameValuePair> namevaluepair = new ArrayList<NameValuePair>(2);
            namevaluepair.add(new BasicNameValuePair("idAdvertiser",
                    String.valueOf(AppConfigUtils.getConfiguration(mContext).idAdvertiser)));
            namevaluepair.add(new BasicNameValuePair("idUser", id_user_device));
            post.setEntity(new UrlEncodedFormEntity(namevaluepair, HTTP.UTF_8));
            HttpResponse response = httpClient.execute(post);
            result = EntityUtils.toString(response.getEntity());
            StatusLine statusLine = response.getStatusLine();

            if (statusLine.getStatusCode() == RESPONSE_IM_ADMIN) {
                opcionDevuelta=1;
                return result;
            }
            if (statusLine.getStatusCode()== RESPONSE_BAD_REQUEST){
                opcionDevuelta=2;

                return result;
            }
            if (statusLine.getStatusCode()== RESPONSE_IM_NOT_ADMIN){
                opcionDevuelta =3;

                return result;
            }

            if(statusLine.getStatusCode()== RESPONSE_NO_CONFIG_AVALIABLE){

                opcionDevuelta= 4;
                return result;
            }
            return result;

        } catch (IOException e) {
            opcionDevuelta = 2;
            result = e.toString();
        }

        return result;

    }
    //no me complico usando dos listener, si no necesito obtener informacion para solo revisar, utilizo el onPostExecute
    //-----> allí, trabajo con la respuesta del servidor, tanto para solo verificar como para desarrollar
    //algún tipo de información en pantalla
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        //con esto movemos las activitys según queramos
        Intent intent =new Intent();
        SharedPreferences.Editor editor = preferences.edit();

       //Se guarda en las preferencias si es administrador o no
        switch (opcionDevuelta) {
            case 1:
                editor.putBoolean("isAdmin",true);
                editor.commit();
                intent.setClass(mContext, AdminBookingActivity.class);
                intent.putExtra("json_info_reservations", result);
                break;
            case 3:
                editor.putBoolean("isAdmin",false);
                editor.commit();
                intent.setClass(mContext, UserBookingActivity.class);
                break;
            case 2: case 4:
                String resultado=result.replace("\"","");
                Toast.makeText(mContext,resultado, Toast.LENGTH_LONG).show();
                return;
        default:
            return;
         }
        intent.putExtra("com.bridario.puublix2.extra.category_id", dataId);
        ((Activity) mContext).startActivity(intent);
    }

   //sesion de los get and set
    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }
}
