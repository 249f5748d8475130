/*
 * Application subclass that keeps itself as a static context, loads the default shared preferences
 * and registers a Foreground listener. Each time the app comes to the foreground, the listener
 * opens an analytics session (OpenAppTask plus a StorageAnalitycSecondsPerSession thread) if an
 * "X-API-KEY" preference is stored. Without one it runs GetApiKey, whose onPostExecute stores the
 * returned key and opens the same session. Going to the background runs CloseAppTask and stops the
 * session thread if one exists. onCreate must set mContext and mPreferences before initForeground,
 * because the listener and GetApiKey read both.
 */
package net.bridario.core.v1.commons.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v2.analytics.CloseAppTask;
import net.bridario.core.v2.analytics.OpenAppTask;
import net.bridario.core.v2.analytics.StorageAnalitycSecondsPerSession;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppGlobals extends MultiDexApplication {

    /**
     * Static so that context() can return the application instance to code that has no Context of
     * its own; it is null until onCreate runs.
     */
    public static Context mContext;
    public SharedPreferences mPreferences;
    /**
     * Stays null until a session is opened, either in onBecameForeground or in
     * GetApiKey.onPostExecute; each later open replaces it with a new instance.
     */
    private StorageAnalitycSecondsPerSession analitycSessionStorage = null;
    public Foreground appForeground;
    public Foreground.Listener foregroundListener;

    public static Context context() {
        return mContext;
    }

    private void initForeground() {

        appForeground = Foreground.get(this);
        foregroundListener = new Foreground.Listener() {

            @Override
            public void onBecameForeground() {

                // A missing key reads as the default "", so it takes the web-service branch; any
                // stored non-empty key opens the session immediately.
                if(!mPreferences.getString("X-API-KEY","").isEmpty() ){

                    // Instanciar un control de Session para el App
                    OpenAppTask openApp = new OpenAppTask();
                    openApp.setmContext(getApplicationContext());
                    openApp.execute();

                    analitycSessionStorage = new StorageAnalitycSecondsPerSession(mContext);
                    analitycSessionStorage.start();

                }else{
                    // Get API KEY By Webservice ASYNCTASK
                    GetApiKey mGetApiKey = new GetApiKey();
                    // No session is opened here; it is opened later in onPostExecute, and only if
                    // the request returns HTTP 200 with a "key" field.
                    mGetApiKey.execute("https://www.backend.example/api/login/getapikey");
                }

            }

            @Override
            public void onBecameBackground() {

                // Registrar fin de sesion
                CloseAppTask closeApp = new CloseAppTask();
                closeApp.setmContext(getApplicationContext());
                closeApp.execute();

                // La sesion puede no haberse iniciado si aun no se obtuvo la API KEY
                if (analitycSessionStorage != null) {
                    analitycSessionStorage.killThread();
                }

            }
        };

        appForeground.addListener(foregroundListener);
    }

    public StorageAnalitycSecondsPerSession getAnalitycSessionStorage() {
        return analitycSessionStorage;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Set before the preference lookup and initForeground, because the listener and GetApiKey
        // both read mContext and mPreferences.
        this.mContext = this; // context of Application
        this.mPreferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);

        initForeground();
    }

    /**
     * Non-static inner class, so it reads the enclosing mPreferences and assigns
     * analitycSessionStorage. doInBackground records the outcome in opciondeVuelta: 1 for status
     * 200, 2 for any other status, 0 if an IOException was caught. onPostExecute acts only on 1.
     */
    public class GetApiKey extends AsyncTask<String, String, String> {
        private boolean showProgressDialog = false;
        int opciondeVuelta = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost mHttpPost = new HttpPost(urls[0]);
            mHttpPost.addHeader("X-API-KEY", "YOUR_API_KEY");
            String jsonResult ="";

            try {

                // Sent as idAdvertiser; if "id" was never stored, an empty value is posted.
                String IdContrato = mPreferences.getString("id", "");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", IdContrato));

                mHttpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));

                HttpResponse response = httpClient.execute(mHttpPost);
                // The body is read before the status check, so it is returned whether or not the
                // status is 200.
                jsonResult = EntityUtils.toString(response.getEntity());
                int status = response.getStatusLine().getStatusCode();
                if(status == HttpURLConnection.HTTP_OK){
                    opciondeVuelta = 1;
                    return jsonResult;
                }else{
                    opciondeVuelta = 2;
                    return jsonResult;
                }

            } catch (IOException e) {

            } finally {
                // Runs on every exit from the try, including both returns, and shuts down the
                // client's connections.
                httpClient.getConnectionManager().shutdown();
            }

            // Reached only after a caught IOException; opciondeVuelta is still 0, so onPostExecute
            // ignores this value.
            return jsonResult;
        }

        @Override
        protected void onPostExecute(String apiKey) {
            super.onPostExecute(apiKey);

            String finalKey = "";
            switch(opciondeVuelta){
                case 1:

                    JSONObject jsonmainObject = null;
                    try {
                        jsonmainObject = new JSONObject(apiKey);
                        // If the body is not JSON or has no "key", nothing is stored and no
                        // session is opened. The next foreground then requests a key again.
                        finalKey = jsonmainObject.getString("key");
                    } catch (JSONException e) {
                        break;
                    }

                    SharedPreferences.Editor editor = mPreferences.edit();
                    // Once stored, the key sends the next onBecameForeground straight to the
                    // session path without calling the web service.
                    editor.putString("X-API-KEY", finalKey);
                    SharedPreferencesCompat.apply(editor);

                    // Instanciar un control de Session para el App
                    OpenAppTask openApp = new OpenAppTask();
                    openApp.setmContext(getApplicationContext());
                    openApp.execute();

                    analitycSessionStorage = new StorageAnalitycSecondsPerSession(mContext);
                    analitycSessionStorage.start();

                    break;
                default:

                    break;
            }
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }
    }
}
