/*
 * Counts the application's started activities through lifecycle callbacks. It tells listeners when
 * the count rises from 0 to 1 (foreground) and when it falls back to 0 (background). One shared
 * instance holds the count and the listeners; get creates it lazily and attaches it to the
 * application.
 */
package net.bridario.core.v1.commons.components;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the application as a whole comes to the foreground (its first activity
 * starts) and when it goes to the background (its last started activity stops).
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static Foreground instance;

    /**
     * A copy-on-write list lets a listener add or remove listeners during a notification without
     * breaking the loop.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private int started;

    public static Foreground get(Application application) {
        if (instance == null) {
            instance = new Foreground();
        }
        // Unregistering first keeps repeated get calls from attaching the callbacks twice, which
        // would count every start twice.
        application.unregisterActivityLifecycleCallbacks(instance);
        application.registerActivityLifecycleCallbacks(instance);
        return instance;
    }

    public boolean isForeground() {
        return started > 0;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment: only the start that finds the count at 0 notifies. For example 0 to 1
        // notifies, while 1 to 2 does not.
        if (started++ == 0) {
            for (Listener l : listeners) {
                l.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below 0 when a stop has no counted start, such as
        // an activity started before get attached the callbacks.
        if (started > 0 && --started == 0) {
            for (Listener l : listeners) {
                l.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
