package net.bridario.core.v2.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.Callable;

import net.bridario.core.v1.commons.streaming.MediaPlayerService;
import net.bridario.core.v2.tablet.MainActivityTablet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /** Configures a tablet app and shows the fragment, with these arguments, in MainActivityTablet's content frame. */
    public static MainActivityTablet showOnTablet(Fragment fragment, Bundle args) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        configure(app);
        // The drawer's audio rows bind the player service.
        MediaPlayerService player = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                player.onBind(new Intent(app, MediaPlayerService.class)));
        // Started as SplashActivity starts it once past the first run's registration.
        MainActivityTablet tablet = Robolectric.buildActivity(MainActivityTablet.class,
                new Intent(app, MainActivityTablet.class).putExtra("com.bridario.puublix2.extra.force_sync", true)).setup().get();
        fragment.setArguments(args);
        tablet.switchContent(fragment);
        waitFor(fragment::isResumed);
        return tablet;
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
