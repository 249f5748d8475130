/*
 * Loads the chat contact list for this device, records from the HTTP status whether the user is an
 * admin, and routes the tablet to the matching screen. With the int constructor, success opens the
 * main chat fragment tagged with dataId. With the boolean constructor and a true flag, used after
 * a ban or unban, success shows the contact list and removes the profile fragment instead.
 * onPreExecute shows a progress dialog and reads the API key and device id from the default shared
 * preferences. onPostExecute writes the results to those same preferences before switching
 * fragments through MainActivityTablet.
 */
package net.bridario.core.v2.tablet.chat.asynktask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import java.io.IOException;

import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.chat.ChatMainTabletFragment;
import net.bridario.core.v2.tablet.chat.fragments.ChatContactListFragmentTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GetChatUsersTaskForTablet extends
        AsyncTask<String, String, String> {

    Context mContext;

    private SharedPreferences preferences;
    private String x_api_key;
    private String id_user_device;
    private int dataId;
    private boolean flagBanScreen = false;

    private int RESPONSE_IM_ADMIN = 200;
    private int RESPONSE_BAD_REQUEST = 400;
    private int RESPONSE_IM_NOT_ADMIN = 403;
    private int RESPONSE_NO_USERS_AVALIABLE = 404;

    // 1 = admin, 2 = bad request, 3 = plain user, 4 = no users
    private int opcionDevuelta = 0;

    ProgressDialog progress;

    private String url = "https://www.chat-backend.example/api/chat/users/user/";

    /**
     * dataId only becomes part of the main chat fragment id. With the boolean constructor it stays
     * 0.
     */
    public GetChatUsersTaskForTablet(Context pContext, int n) {
        this.mContext = pContext;
        this.dataId = n;
    }


    /**
     * flagBanScreen only matters on a 200 response. With the int constructor it stays false.
     */
    public GetChatUsersTaskForTablet(Context pContext, boolean flagBanScreen) {
        this.mContext = pContext;
        this.flagBanScreen = flagBanScreen;
    }

    /**
     * Finds the fragment tagged with the profile id, then detaches and removes it in one
     * transaction. It then pops the back stack up to and including the entry with that name.
     * mContext must be a MainActivityTablet.
     */
    private void removeOldFragmentProfile(){
        Fragment oldProfileFragment = ((MainActivityTablet) mContext).getSupportFragmentManager()
                .findFragmentByTag("chat_main_fragment,profileFragment");
        ((MainActivityTablet) mContext).getSupportFragmentManager().beginTransaction()
                .detach(oldProfileFragment).remove(oldProfileFragment).commit();
        ((MainActivityTablet) mContext).getSupportFragmentManager().popBackStack("chat_main_fragment,profileFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * The contact list is shown first, and then the profile fragment is cleared from the manager
     * and the back stack.
     */
    private void setAndGoToContactListFragment() {

        ChatContactListFragmentTablet oContactListFragmentTablet = new ChatContactListFragmentTablet();
        Bundle oBundle = new Bundle();
        oBundle.putString("id_fragment", "chat_main_fragment,contactListFragment");
        oContactListFragmentTablet.setArguments(oBundle);


        ConstsTablet.ID_LAST_FRAGMENT = "chat_main_fragment,contactListFragment";

        ((MainActivityTablet)mContext).switchContent(oContactListFragmentTablet);
        removeOldFragmentProfile();

    }


    /**
     * The fragment id joins "chat_main_fragment," and dataId; for example, dataId 7 gives
     * "chat_main_fragment,7". ConstsTablet.ID_LAST_FRAGMENT gets the same id. tipoUsuario is
     * "admin" or "user" depending on the status code.
     */
    private void setAndGoToMainChatFragment(String tipoUsuario) {
        ChatMainTabletFragment oChatMainFragment = new ChatMainTabletFragment();
        Bundle oBundle = new Bundle();

        oBundle.putString("tipoUsuario", tipoUsuario);
        oBundle.putString("id_fragment", "chat_main_fragment," + dataId);
        oChatMainFragment.setArguments(oBundle);

        ConstsTablet.ID_LAST_FRAGMENT = "chat_main_fragment," + dataId;

        ((MainActivityTablet)mContext).switchContent(oChatMainFragment);


    }


    @Override
    protected String doInBackground(String... params) {

        HttpClient client = new DefaultHttpClient();

        HttpGet get = new HttpGet(url + id_user_device);

        get.addHeader("X-API-KEY", x_api_key);

        try {
            HttpResponse response = client.execute(get);

            StatusLine status = response.getStatusLine();

            // 200 marks an admin and returns the list. 400 and 404 return their bodies for the
            // toast. 403 returns null, because the plain-user screen needs no body. Any other
            // status leaves 0 and returns null, so nothing happens.
            if (status.getStatusCode() == RESPONSE_IM_ADMIN) {

                opcionDevuelta = 1;
                HttpEntity entityRES = response.getEntity();

                return EntityUtils.toString(entityRES);

            } else if (status.getStatusCode() == RESPONSE_BAD_REQUEST) {
                opcionDevuelta = 2;
                return EntityUtils.toString(response.getEntity());

            } else if (status.getStatusCode() == RESPONSE_IM_NOT_ADMIN) {
                opcionDevuelta = 3;

            } else if (status.getStatusCode() == RESPONSE_NO_USERS_AVALIABLE) {
                opcionDevuelta = 4;
                return EntityUtils.toString(response.getEntity());

            }

        } catch (IOException ex) {
            // Connection failures reuse code 2, so the user sees a fixed message instead of the
            // exception text.
            opcionDevuelta = 2;
            return "No se pudo conectar con el servidor";
        } finally {
            // finally runs after the return value has been read into a String, so closing the
            // connection manager here never cuts off a body being read, on any path.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    public Context getmContext() {
        return mContext;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        progress.dismiss();

        Intent resultadoIntent = new Intent();

        SharedPreferences.Editor oEditor = preferences.edit();

        switch (opcionDevuelta) {
            case 1:

                // The list JSON and the admin flag are written with commit, so they are stored
                // before the next fragment reads preferences.
                oEditor.putString("jsonChatContactList", result);
                oEditor.putBoolean("isAdmin", true);
                oEditor.commit();


                // After a ban or unban, the user returns to the refreshed contact list instead of
                // the main chat screen.
                if (flagBanScreen) {

                    removeOldFragmentProfile();
                    setAndGoToContactListFragment();

                } else {

                    setAndGoToMainChatFragment("admin");
                }


                break;
            case 2:

            // Codes 2 and 4 share the toast, which shows either the server body or the fixed
            // connection message.
            case 4:
                Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();

                break;

            case 3:
                // A plain user gets isAdmin false and no stored list. The case then falls into
                // default, which only breaks.
                oEditor.putBoolean("isAdmin", false);
                oEditor.commit();

                setAndGoToMainChatFragment("user");

            default:
                break;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The title and message are literal strings here, unlike the other tasks, which use string
        // resources.
        progress = new ProgressDialog(getmContext());
        progress.setTitle("Actualizando lista de contactos");
        progress.setMessage("Cargando..");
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
