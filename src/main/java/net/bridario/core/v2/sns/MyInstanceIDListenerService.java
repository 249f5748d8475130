package net.bridario.core.v2.sns;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is also called
     * when the InstanceID token is initially generated, so this is where you
     * retrieve the token.
     */
    @SuppressLint("WrongThread")
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d("TOKEN_FIREBASE", "Refreshed token: " + token);

        // Persistencia del token en las SharedPrefs

        final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this)
                .edit();
        // Stored under "token_firebase" in the default preferences, overwriting any earlier token.
        prefs.putString("token_firebase", token);

        // apply updates memory at once and writes to disk in the background, so the callback does
        // not block.
        prefs.apply();
    }
}
