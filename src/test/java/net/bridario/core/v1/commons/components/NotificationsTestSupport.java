package net.bridario.core.v1.commons.components;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import net.bridario.core.v1.commons.components.provider.NotificationsContract;

import org.robolectric.Robolectric;

import unnamed.AppConfigUtils;

/** Test helpers for the notification jobs: the app configured as after its start, a sync, waiting for tasks. */
public final class NotificationsTestSupport {

    private NotificationsTestSupport() {
    }

    /** The bundled assets/json.json as the app's configuration, with projectType given (1-4), the advertiser and its API key. */
    public static void configure(Context context, int projectType) throws Exception {
        configure(context, projectType, null);
    }

    /** As configure; the top-level menu category of id renumbered takes id 41, so a push category's idCategory of that number is no menu id. */
    public static void configure(Context context, int projectType, String renumbered) throws Exception {
        String json;
        try (InputStream in = context.getAssets().open("json.json"); Scanner s = new Scanner(in, "UTF-8")) {
            json = s.useDelimiter("\\A").next();
        }
        org.json.JSONObject root = new org.json.JSONObject(json);
        root.getJSONObject("config").put("projectType", projectType);
        org.json.JSONArray categories = root.getJSONArray("categoriesNew");
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getString("id").equals(renumbered)) {
                categories.getJSONObject(i).put("id", "41");
            }
        }
        AppConfigUtils.saveConfig(context, root.toString());
        AppConfigUtils.reloadConfiguration(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("id", "4767")
                .putString("X-API-KEY", backend.State.get().keyFor("adv:4767")).commit();
    }

    /** Starts ContentSyncService as the lists do (an activity's request) and waits for its result broadcast. */
    public static Intent sync(Context context) throws Exception {
        final int before = shadowOf((android.app.Application) context.getApplicationContext()).getBroadcastIntents().size();
        Intent request = new Intent(context, ContentSyncService.class).putExtra(ContentSyncService.EXTRA_ACTIVITY_REQUEST, true);
        Robolectric.buildService(ContentSyncService.class, request).create().startCommand(0, 1);
        final List<Intent> result = new ArrayList<Intent>();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A copy: the service's background task may send while this reads
                List<Intent> sent = new ArrayList<Intent>(shadowOf((android.app.Application) context.getApplicationContext()).getBroadcastIntents());
                for (Intent i : sent.subList(before, sent.size())) {
                    if ("com.bridario.puublix2.action.ACTION_SYNC_RESULT".equals(i.getAction())) {
                        result.add(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return result.get(0);
    }

    /** Runs the ContentSyncService that a screen started (Robolectric only records the start). */
    public static void runStartedSync(Context context) {
        Intent started;
        while ((started = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedService()) != null) {
            if (ContentSyncService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(ContentSyncService.class, started).create().startCommand(0, 1);
            }
        }
    }

    /** The titles stored in the notifications provider for the selection, by id. */
    public static List<String> titles(Context context, String selection, String[] args) {
        List<String> out = new ArrayList<String>();
        Cursor c = context.getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI,
                new String[]{"title"}, selection, args, "_id");
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        return out;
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

    /** The requests so far that called a web service (an api/ or login/ path) over plain HTTP, readable on the network. */
    public static List<String> plainServiceCalls() {
        List<String> out = new ArrayList<>();
        for (String r : backend.State.get().requests.toArray(new String[0])) {
            if (r.contains(" http://") && (r.contains("/api/") || r.contains("/login/"))) {
                out.add(r);
            }
        }
        return out;
    }
}
