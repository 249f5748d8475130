/*
 * Saves the application key and, unless a registration id is already stored, registers the device
 * with Google Cloud Messaging on a background thread. The returned id, or an empty string when
 * registration threw, goes into the default shared preferences. start therefore repeats the
 * network registration only while the stored id is empty. The outcome goes out as a broadcast to
 * the app's own package, which RalnevanBroadcastReceiver turns into onRegistered or onC2dmError.
 */
package com.ralnevan.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Entry point of the Ralnevan push SDK: keeps the application's key (its xid) and registers the
 * device with the push service under the given sender id, keeping the registration id; tells the
 * app's RalnevanBroadcastReceiver that it is registered, or why not.
 */
public final class RalnevanSDK {

    static final String PREF_XID_KEY = "com.ralnevan.sdk.XID_KEY";
    static final String PREF_REGISTRATION_ID = "com.ralnevan.sdk.REGISTRATION_ID";

    private RalnevanSDK() {
    }

    public static void start(final Context context, String key, final String senderId) {
        final Context appContext = context.getApplicationContext();
        // A null key is stored as an empty string, so it reads back as "". The key is written on
        // every call, even when registration is then skipped.
        prefs(appContext).edit().putString(PREF_XID_KEY, key == null ? "" : key).apply();
        // A non-empty stored id counts as registered, so start returns once the key is saved.
        if (!getRegistrationId(appContext).isEmpty()) {
            return;
        }
        new AsyncTask<Void, Void, String>() {
            private String error;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    return GoogleCloudMessaging.getInstance(appContext).register(senderId);
                } catch (IOException e) {
                    // The exception's message becomes the broadcast's error extra, and the empty
                    // return marks the failure for onPostExecute.
                    error = e.getMessage();
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                // A failure stores the empty id as well, which leaves the next start free to try
                // again.
                prefs(appContext).edit().putString(PREF_REGISTRATION_ID, registrationId).commit();
                Intent result = new Intent(registrationId.isEmpty()
                        ? RalnevanBroadcastReceiver.ACTION_ERROR : RalnevanBroadcastReceiver.ACTION_REGISTERED);
                // setPackage limits delivery to this app's receivers.
                result.setPackage(appContext.getPackageName());
                // On success error is still null, so the extra is put with a null value.
                result.putExtra(RalnevanBroadcastReceiver.EXTRA_ERROR, error);
                appContext.sendBroadcast(result);
            }
        }.execute();
    }

    public static String getXidKey(Context context) {
        return prefs(context).getString(PREF_XID_KEY, "");
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PREF_REGISTRATION_ID, "");
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
