/*
 * Bans or unbans one contact through the chat backend on a background thread and reports the
 * outcome. The constructor picks the endpoint: an isUserBanned value of "0" selects ban, and any
 * other value selects unban. onPreExecute shows a progress dialog the user cannot cancel and reads
 * the API key and device id from the default shared preferences. doInBackground builds the request
 * from those values and records the outcome in opcionDevuelta. onPostExecute runs on the UI
 * thread: it dismisses the dialog, shows a toast and, on success, starts GetChatUsersTaskForTablet
 * with flagBanScreen true to reload the contacts.
 */
package net.bridario.core.v2.tablet.chat.asynktask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;

import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BanOrUnbanUserTaskTablet extends AsyncTask<String, String, String> {

    Context mContext;
    private SharedPreferences preferences;
    private String x_api_key;
    private String id_user_device;
    private String contactIdUserDevice;
    private String isUserBanned;

    /**
     * Only 200 counts as success. 400 and 403 get their own codes, and any other status leaves
     * opcionDevuelta at 0.
     */
    private int RESPONSE_IM_ADMIN = 200;
    private int RESPONSE_BAD_REQUEST = 400;
    private int RESPONSE_IM_NOT_ADMIN = 403;

    // 1 = success, 2 = bad request, 3 = not admin
    private int opcionDevuelta = 0;

    ProgressDialog progress;

    private String url = "";


    public BanOrUnbanUserTaskTablet(Context pContext, String pContactIdUserDevice,
                                    String pIsUserBanned) {
        this.mContext = pContext;
        this.contactIdUserDevice = pContactIdUserDevice;
        this.isUserBanned = pIsUserBanned;

        url = (isUserBanned.equals("0")) ? "https://www.chat-backend.example/api/chat/ban/user/"
                : "https://www.chat-backend.example/api/chat/unban/user/";
    }


    @Override
    protected String doInBackground(String... params) {

        HttpClient client = new DefaultHttpClient();

        // The path is the chosen base, then the caller's device id, "/friend/" and the contact's
        // id. id_user_device is read in onPreExecute, which AsyncTask runs before this method.
        HttpGet get = new HttpGet(url + id_user_device + "/friend/"
                + contactIdUserDevice);

        get.addHeader("X-API-KEY", x_api_key);

        try {
            HttpResponse response = client.execute(get);

            StatusLine status = response.getStatusLine();


            // On 200 the body is returned for the success branch. Every other status falls through
            // and returns the body, or the reason phrase if there is no entity. With a status
            // other than 400 or 403, opcionDevuelta stays 0 and onPostExecute shows nothing.
            if (status.getStatusCode() == RESPONSE_IM_ADMIN) {
                opcionDevuelta = 1;
                HttpEntity entityRES = response.getEntity();
                return EntityUtils.toString(entityRES);
            } else if (status.getStatusCode() == RESPONSE_BAD_REQUEST) {
                opcionDevuelta = 2;
            } else if (status.getStatusCode() == RESPONSE_IM_NOT_ADMIN) {
                opcionDevuelta = 3;
            }
            HttpEntity entityERR = response.getEntity();
            return (entityERR != null) ? EntityUtils.toString(entityERR) : status.getReasonPhrase();


        } catch (IOException ex) {
            // A network failure is treated like a bad request, so the exception text is shown to
            // the user.
            opcionDevuelta = 2;
            return ex.toString();
        }
    }

    public Context getmContext() {
        return mContext;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // The dialog is dismissed before the switch, so it closes on every outcome, including code
        // 0.
        progress.dismiss();

        switch (opcionDevuelta) {
            case 1:
                // Comparing against the ban endpoint tells which action the constructor chose, and
                // so which confirmation message to show.
                if (url.equals("https://www.chat-backend.example/api/chat/ban/user/")) {
                    Toast.makeText(mContext,
                            R.string.usuario_bloqueado_correctamente, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext,
                            R.string.usuario_desbloqueado_correctamente, Toast.LENGTH_SHORT).show();
                }
                // The true flag makes the reload show the contact list and remove the old profile
                // fragment instead of rebuilding the main chat screen.
                new GetChatUsersTaskForTablet(mContext, true).execute();

                break;
            case 2:
            case 3:
                Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progress = new ProgressDialog(getmContext());
        progress.setTitle(mContext.getResources().getString(R.string.procesando_informacion_));
        progress.setMessage(mContext.getResources().getString(R.string.cargando_));
        progress.setCancelable(false);
        progress.show();

        preferences = PreferenceManager.getDefaultSharedPreferences(this
                .getmContext());
        x_api_key = preferences.getString("X-API-KEY", "");
        id_user_device = preferences.getString("id_device", "");
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

}
