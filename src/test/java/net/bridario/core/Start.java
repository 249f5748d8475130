package net.bridario.core;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNumberPicker;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import backend.BackendServer;

/**
 * The start: runs the app as a new user would, from the manifest's launcher, against the backend
 * stand-in. Prints each screen that opens (class and visible texts) and each intent that can't be
 * opened. Not a test (its name doesn't end in Test); run it with
 * {@code mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false} (add -Dstart.tablet=true
 * for a tablet, Robolectric qualifier "large").
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.DeviceNumberPicker.class)
public class Start {

    /** Fake time that passes without a new screen before the run ends. */
    private static final long QUIET_MS = 15000;
    private static final long MAX_MS = 120000;
    private static final long STEP_MS = 100;
    /** Android's normal permissions, granted at install; the others are asked for at run time. */
    private static final List<String> INSTALL_TIME = Arrays.asList(Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED);

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<String> lastTexts = new ArrayList<>();
    private static final Map<Class<?>, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    /** The intent of each open activity started for a result, and the activity that started it. */
    private final Map<Activity, Intent> requests = new HashMap<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    private int startId;
    private CharSequence lastToast;

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.tablet")) {
            RuntimeEnvironment.setQualifiers("large");
        }
        BackendServer.start();
        try {
            deviceClock();
            Application app = RuntimeEnvironment.getApplication();
            installPermissions(app);
            contentProviders(app);
            bindableServices(app);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("== start (" + (Boolean.getBoolean("start.tablet") ? "tablet" : "phone") + ")");
            open(launch);
            run(app);
            Activity top = top();
            if (top != null && !texts(top).equals(lastTexts)) {
                print("now", top);
            }
        } finally {
            BackendServer.stop();
        }
    }

    /** Lets timers, tasks and handlers run; opens each activity and service that is started. */
    private void run(Application app) throws InterruptedException {
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        long quiet = 0;
        for (long t = 0; t < MAX_MS && quiet < QUIET_MS; t += STEP_MS, quiet += STEP_MS) {
            Thread.sleep(20);
            main.idleFor(Duration.ofMillis(STEP_MS));
            Intent service;
            while ((service = shadowApp.getNextStartedService()) != null) {
                startService(service);
            }
            Intent next;
            while ((next = shadowApp.getNextStartedActivity()) != null) {
                Activity caller = top();
                ShadowActivity.IntentForResult forResult = caller == null ? null : Shadows.shadowOf(caller).getNextStartedActivityForResult();
                open(next);
                if (forResult != null && forResult.intent == next && forResult.requestCode >= 0 && top() != caller) {
                    requests.put(top(), next);
                    callers.put(top(), caller);
                }
                quiet = 0;
            }
            closeFinished();
        }
    }

    private void open(Intent intent) {
        Class<?> cls = null;
        try {
            if (intent.getComponent() != null) {
                cls = Class.forName(intent.getComponent().getClassName());
            }
        } catch (ClassNotFoundException e) {
            // not in the build
        }
        if (cls == null || !Activity.class.isAssignableFrom(cls)) {
            System.out.println("-- could not open " + intent);
            return;
        }
        Activity below = top();
        try {
            if (below != null) {
                stack.get(stack.size() - 1).pause().stop();
            }
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> c =
                    Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup();
            stack.add(c);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            print("screen", c.get());
        } catch (Throwable e) {
            System.out.println("-- could not open " + intent + ": " + e);
            e.printStackTrace(System.out);
        }
    }

    /** A device's clock reads today's date; Robolectric's starts in 1970 and only moves forward. */
    public static void deviceClock() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    }

    /**
     * On a device a NumberPicker's text field shows its displayed values (a date picker's month
     * names); Robolectric's shadow keeps them to itself, so they are handed to Android's picker too.
     */
    @Implements(NumberPicker.class)
    public static class DeviceNumberPicker extends ShadowNumberPicker {
        @RealObject private NumberPicker real;

        @Implementation
        @Override
        protected void setDisplayedValues(String[] values) {
            super.setDisplayedValues(values);
            reflector(Real.class, real).setDisplayedValues(values);
        }

        @ForType(NumberPicker.class)
        interface Real {
            @Direct
            void setDisplayedValues(String[] values);
        }
    }

    /** Android grants the manifest's install-time (normal) permissions when the app is installed; Robolectric none. */
    private static void installPermissions(Application app) throws Exception {
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        for (String name : requested == null ? new String[0] : requested) {
            if (INSTALL_TIME.contains(name)) {
                Shadows.shadowOf(app).grantPermissions(name);
            }
        }
    }

    /** Android creates the manifest's content providers when the app starts; Robolectric only on first use. */
    @SuppressWarnings("unchecked")
    private static void contentProviders(Application app) throws Exception {
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
            try {
                Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(info.name), info.authority);
            } catch (ClassNotFoundException e) {
                System.out.println("-- no provider " + info.name);
            }
        }
    }

    /**
     * Robolectric hands bindService no binder of its own: for each service in the manifest that has
     * a Binder of its own (a local bound service), the service is created and its binder given, as
     * Android does when the app binds it.
     */
    private static void bindableServices(Application app) throws Exception {
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
            Class<?> cls;
            try {
                cls = Class.forName(info.name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Class<?> inner : cls.getDeclaredClasses()) {
                if (Binder.class.isAssignableFrom(inner)) {
                    Service service = service(cls).get();
                    Intent bind = new Intent(app, cls);
                    Shadows.shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
                    break;
                }
            }
        }
    }

    private void startService(Intent intent) {
        try {
            System.out.println("-- service " + intent.getComponent().getClassName());
            // Android hands the intent given to startService to onStartCommand of the one running instance
            service(Class.forName(intent.getComponent().getClassName())).get().onStartCommand(intent, 0, ++startId);
        } catch (Throwable e) {
            System.out.println("-- could not start service " + intent + ": " + e);
        }
    }

    /** The running instance of a service (Android keeps one per class), created when there is none. */
    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> service(Class<?> cls) {
        ServiceController<? extends Service> c = SERVICES.get(cls);
        if (c == null || Shadows.shadowOf(c.get()).isStoppedBySelf()) {
            c = Robolectric.buildService((Class<? extends Service>) cls).create();
            SERVICES.put(cls, c);
        }
        return c;
    }

    /** Destroys the activities that called finish(); the one below comes back to the front. */
    private void closeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                if (wasTop) {
                    c.pause();
                }
                c.stop().destroy();
                stack.remove(i);
                ActivityController<? extends Activity> below = wasTop && !stack.isEmpty() ? stack.get(stack.size() - 1).restart() : null;
                // Android hands the result of an activity started for a result to the one that started it
                Intent request = requests.remove(c.get());
                Activity caller = callers.remove(c.get());
                if (request != null && !caller.isDestroyed()) {
                    Shadows.shadowOf(caller).receiveResult(request, Shadows.shadowOf(c.get()).getResultCode(), Shadows.shadowOf(c.get()).getResultIntent());
                }
                if (below != null) {
                    below.resume();
                }
            }
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void print(String what, Activity a) {
        List<String> texts = texts(a);
        lastTexts.clear();
        lastTexts.addAll(texts);
        System.out.println("== " + what + ": " + a.getClass().getName());
        for (String s : texts) {
            System.out.println("   " + s);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("   (toast) " + toast);
        }
    }

    private static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        if (a.getWindow() != null) {
            collect(a.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) {
            CharSequence s = ((TextView) v).getText();
            if (s != null && s.toString().trim().length() > 0) {
                out.add(s.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
