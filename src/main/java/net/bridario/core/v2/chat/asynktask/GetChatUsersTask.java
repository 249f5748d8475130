/*
 * Runs one authorized users request and routes the answer into the chat screen. onPreExecute shows
 * a dialog the user cannot dismiss and loads the preferences, doInBackground sends the request and
 * records the HTTP status in a field, and onPostExecute closes the dialog and branches on that
 * status. The status and preferences fields are written by the earlier steps and read by the later
 * ones, so the task is single-use like any AsyncTask.
 */
package net.bridario.core.v2.chat.asynktask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import net.bridario.core.v2.chat.ChatActivity;
import net.bridario.core.v2.chat.modal.Contact;
import net.bridario.core.v2.chat.util.JsonParser;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import unnamed.AppConfigUtils;

/**
 * Opens the support chat from the menu: asks the chat service for the user's contacts. 200: the
 * user administers the chat; the list is kept ("jsonChatContactList") and ChatActivity opens on the
 * conversations (or on the only contact's room). 403: a plain user, whose chat opens on the room
 * with the administrator. 400 / 404: the service's reason is shown.
 */
public class GetChatUsersTask extends AsyncTask<Void, Void, String> {

    private static final String URL = "https://www.chatservice.example/api/chat/users/user/";

    private final Activity mContext;
    private SharedPreferences preferences;
    private ProgressDialog progress;
    /**
     * Stays 0 when the request throws, which sends onPostExecute to its error branch.
     */
    private int status;

    public GetChatUsersTask(Activity context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        progress = new ProgressDialog(mContext);
        progress.setTitle(mContext.getString(R.string.procesando_informacion_));
        progress.setMessage(mContext.getString(R.string.cargando_));
        // Not cancelable, so the screen stays blocked until onPostExecute dismisses it, on every
        // outcome.
        progress.setCancelable(false);
        progress.show();
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpClient client = new DefaultHttpClient();
        // The path ends in the stored device id, or in nothing when none is stored.
        HttpGet get = new HttpGet(URL + preferences.getString("id_device", ""));
        get.addHeader("X-API-KEY", preferences.getString("X-API-KEY", ""));
        try {
            HttpResponse response = client.execute(get);
            status = response.getStatusLine().getStatusCode();
            return EntityUtils.toString(response.getEntity());
        } catch (IOException e) {
            // The exception text becomes the result and is shown as a toast, since status is still
            // 0.
            return e.toString();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        progress.dismiss();
        Intent chat = new Intent(mContext, ChatActivity.class);
        if (status == 200) {
            // isAdmin and the cached list are read later by the conversations list and by the push
            // notification code.
            preferences.edit().putString("jsonChatContactList", result).putBoolean("isAdmin", true).commit();
            ArrayList<Contact> contacts = JsonParser.jsonToListContactos(result);
            chat.putExtra("numRooms", contacts.size());
            // With one contact the extras carry its id and name; with, say, 3 contacts only
            // numRooms = 3 is sent.
            if (contacts.size() == 1) {
                chat.putExtra("id_user_device", contacts.get(0).getIdUserDevice());
                chat.putExtra("userName", contacts.get(0).getName());
            }
        } else if (status == 403) {
            // Falls through to start ChatActivity with no extras.
            preferences.edit().putBoolean("isAdmin", false).commit();
        } else {
            if (result != null) {
                Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
            }
            // Returning here skips starting the chat for every status other than 200 and 403.
            return;
        }
        AppConfigUtils.startActivityWithTransition(mContext, chat);
    }
}
