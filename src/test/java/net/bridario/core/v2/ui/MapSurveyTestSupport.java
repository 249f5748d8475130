package net.bridario.core.v2.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.Callable;

import unnamed.AppConfigUtils;

/** Test helpers: the app configured from its bundled json.json, the advertiser's key, waiting for tasks. */
public final class MapSurveyTestSupport {

    private MapSurveyTestSupport() {
    }

    /** Saves assets/json.json as SplashActivity does and stores the advertiser's API key. */
    public static void configure(Context context) throws Exception {
        try (InputStream in = context.getAssets().open("json.json"); Scanner s = new Scanner(in, "UTF-8")) {
            AppConfigUtils.saveConfig(context, s.useDelimiter("\\A").next());
        }
        AppConfigUtils.reloadConfiguration(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("X-API-KEY", backend.State.get().keyFor("adv:4767")).commit();
    }

    /** Runs the main looper until the condition holds (background tasks reach the stand-in). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached; requests: " + backend.State.get().requests);
    }
}
