/*
 * Asks the booking service whether the current device user is an admin for the advertiser, then
 * opens the matching booking list screen. onPreExecute reads the API key and device id from
 * default shared preferences on the UI thread. doInBackground posts them to the URL given as the
 * first argument, turns the HTTP status into a choice code in opcionDevuelta and returns the
 * response body. onPostExecute then stores isAdmin and swaps in the admin or user fragment, or
 * shows the body as a toast. The context must be a MainActivityTablet, because both navigation
 * helpers cast it.
 */
package net.bridario.core.v2.tablet.booking.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.fragments.AdminBookingTabletFragment;
import net.bridario.core.v2.tablet.fragments.UserBookingTabletFragment;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;

import org.apache.http.HttpEntity;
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

public class GetBookingUserInfoTabletTask extends AsyncTask<String, String, String> {

    private int RESPONSE_IM_ADMIN = 200;
    private int RESPONSE_BAD_REQUEST = 400;
    private int RESPONSE_IM_NOT_ADMIN = 403;
    private int RESPONSE_NO_CONFIG_AVALIABLE = 404;

    /**
     * Filled from preferences in onPreExecute and read in doInBackground; a missing preference
     * leaves an empty string.
     */
    private String id_user_device,x_api_key;

    private SharedPreferences preferences;

    /**
     * Choice code, written on the background thread and read in onPostExecute: 1 admin, 2 bad
     * request or I/O failure, 3 not admin, 4 no configuration. It stays 0 for any other status,
     * and 0 matches no case in onPostExecute, so nothing is shown.
     */
    private int opcionDevuelta = 0;
    Context mContext;
    /**
     * Category id; it is appended to the fragment id string and passed as the category extra to
     * both booking fragments.
     */
    private int dataId;


    ProgressDialog progress;
    private String url = "https://www.booking-api.example/api/booking/getReservations";

    public GetBookingUserInfoTabletTask(Context context, int dataId) {
        this.mContext = context;
        this.dataId = dataId;
    }

    /**
     * The admin screen gets the raw body of the 200 response as its reservations JSON.
     */
    private void setAndGoToBookingAdminListFragment(String jsonBookings) {

        AdminBookingTabletFragment adminBookingFragment = new AdminBookingTabletFragment();
        Bundle args = new Bundle();
        // With dataId 7 this gives "booking_admin_fragment,7", and the same string goes into
        // ConstsTablet.ID_LAST_FRAGMENT.
        args.putString("id_fragment", "booking_admin_fragment," + dataId);
        args.putString("json_info_reservations", jsonBookings);
        args.putInt("com.bridario.puublix2.extra.category_id", dataId);
        adminBookingFragment.setArguments(args);
        ConstsTablet.ID_LAST_FRAGMENT = "booking_admin_fragment," + dataId;
        ((MainActivityTablet) mContext).switchContent(adminBookingFragment);

        // The side menu is closed only in portrait orientation; in landscape it is left as it is.
        if (UtilTablet.getOrientacionPantalla(getmContext()) == Configuration.ORIENTATION_PORTRAIT) {
            ((MainActivityTablet) getmContext()).closeMenu();
        }

    }

    /**
     * The user screen gets only the fragment id and the category, with no reservation JSON.
     */
    private void setAndGoToBookingUserListFragment() {
        UserBookingTabletFragment userBookingTabletFragment = new UserBookingTabletFragment();
        Bundle args = new Bundle();
        args.putString("id_fragment", "booking_user_fragment," + dataId);
        args.putInt("com.bridario.puublix2.extra.category_id", dataId);
        userBookingTabletFragment.setArguments(args);
        ConstsTablet.ID_LAST_FRAGMENT = "booking_user_fragment," + dataId;
        ((MainActivityTablet) mContext).switchContent(userBookingTabletFragment);
        if (UtilTablet.getOrientacionPantalla(getmContext()) == Configuration.ORIENTATION_PORTRAIT) {
            ((MainActivityTablet) getmContext()).closeMenu();
        }

    }

    @Override
    /**
     * Posts the advertiser and user ids and records which answer the server gave
     * */
    protected String doInBackground(String... args) {

        String result = null;

        HttpClient defaultHttpClient = new DefaultHttpClient();

        // The caller must pass the endpoint URL as the first execute argument; calling execute
        // with no arguments throws ArrayIndexOutOfBoundsException here.
        HttpPost httpPost = new HttpPost(args[0]);
        httpPost.addHeader("X-API-KEY", x_api_key);

        List<NameValuePair> nameValuePairs;

        /*
        * CODE
        * 200 -> YOU ARE ADMIN
        * 400 -> BAD REQUEST
        * 403 -> YOU ARE NOT ADMIN
        * 404 -> NO HAY CONFIGURACION DISPONIBLE
        * */

        try {

            // The form body carries two fields, the configured advertiser id and the stored device
            // id, encoded as UTF-8.
            nameValuePairs = new ArrayList<NameValuePair>(2);

            nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getmContext()).idAdvertiser)));
            nameValuePairs.add(new BasicNameValuePair("idUser", id_user_device));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

            // Making HTTP Request
            HttpResponse response = defaultHttpClient.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();
            HttpEntity entity;
            // Status 200 keeps the body and gives choice 1. 400 and 404 also keep the body, giving
            // 2 and 4. 403 gives 3 and leaves result null, which is fine because the user branch
            // does not read it.
            if (statusLine.getStatusCode() == RESPONSE_IM_ADMIN) {
                opcionDevuelta = 1;
                entity = response.getEntity();
                result = EntityUtils.toString(entity);
            } else if (statusLine.getStatusCode() == RESPONSE_BAD_REQUEST) {
                opcionDevuelta = 2;
                result = EntityUtils.toString(response.getEntity());
            } else if (statusLine.getStatusCode() == RESPONSE_IM_NOT_ADMIN) {
                opcionDevuelta = 3;
            } else if (statusLine.getStatusCode() == RESPONSE_NO_CONFIG_AVALIABLE) {
                opcionDevuelta = 4;
                result = EntityUtils.toString(response.getEntity());
            } else {

            }
        } catch (IOException e) {
            // A network failure is handled like a bad request, so onPostExecute shows the
            // exception text as a toast.
            opcionDevuelta = 2;
            result = e.toString();
        } finally {
            // Shutting down in finally releases the client's connections on the success path and
            // on the IOException path.
            defaultHttpClient.getConnectionManager().shutdown();
        }

        return result;
    }

    public Context getmContext() {
        return mContext;
    }

    /**
     * Stores whether the user is admin and opens the matching booking screen
     * **/
    @Override
    protected void onPostExecute(String file_url) {

        super.onPostExecute(file_url);

        Intent resultado = new Intent();

        // An editor is opened on every run but is committed only in the two cases that know the
        // admin state.
        SharedPreferences.Editor editPreferences = preferences.edit();

        switch (opcionDevuelta) {
            case 1:
                editPreferences.putBoolean("isAdmin", true);
                editPreferences.commit();
                setAndGoToBookingAdminListFragment(file_url);
                break;
            case 2:
                // For 400 this toast shows the server body; after an IOException it shows the
                // exception text.
                Toast.makeText(mContext, file_url, Toast.LENGTH_LONG).show();
                break;
            case 3:
                editPreferences.putBoolean("isAdmin", false);
                editPreferences.commit();
                setAndGoToBookingUserListFragment();
                break;
            case 4:
                Toast.makeText(mContext, file_url, Toast.LENGTH_LONG).show();
                break;
        }


    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground, so preferences is set before onPostExecute
        // uses it.
        preferences = PreferenceManager.getDefaultSharedPreferences(getmContext());

        x_api_key = preferences.getString("X-API-KEY", "");
        id_user_device = preferences.getString("id_device", "");
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }
}
