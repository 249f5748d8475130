package net.bridario.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.Collections;

import net.bridario.core.v1.commons.components.LocationService;
import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v1.commons.ui.SyncDialog;
import net.bridario.core.v2.analytics.CloseAppTask;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.demoja5291id4767.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @BeforeClass
    public static void startBackend() {
        BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    /**
     * Lets the background requests that a case started end before the next case or the class
     * stops the backend, so that none is left waiting on a connection that the stop cut off and
     * holds up the later tasks (AsyncTask runs them one after another).
     */
    @After
    public void backgroundRequestsEnd() throws Exception {
        final AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        NotificationsTestSupport.waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static SplashActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        return (SplashActivity) Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    /** Runs the splash's tasks and timers until it asks for a screen other than SyncDialog. */
    private static Intent nextScreen() throws InterruptedException {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 600; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            while ((next = app.getNextStartedActivity()) != null) {
                if (!SyncDialog.class.getName().equals(next.getComponent().getClassName())) {
                    return next;
                }
            }
        }
        fail("SplashActivity started no screen");
        return null;
    }

    /** A first run downloads the configuration once, so no second screen follows the first (10 s of timers). */
    private static void assertNoOtherScreen() throws InterruptedException {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = app.getNextStartedActivity();
            if (next != null && !SyncDialog.class.getName().equals(next.getComponent().getClassName())) {
                fail("a second screen was started: " + next.getComponent().getClassName());
            }
        }
    }

    /** The launcher shows its layout and the sync dialog, and saves json.json's configuration. */
    @Test
    public void launcherShowsItsLayoutAndSavesTheBundledConfiguration() {
        SplashActivity splash = launch();

        assertNotNull(splash.findViewById(R.id.rootNode));
        assertNotNull(splash.findViewById(R.id.logo_bridario));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(splash);
        assertTrue(prefs.getBoolean("is_app_configured", false));
        assertEquals("4767", prefs.getString("id", ""));
        assertTrue(prefs.getString("colorMain", "").startsWith("#"));
        assertEquals(SyncDialog.class.getName(),
                Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phoneStartsTheMainScreen() throws Exception {
        launch();
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertNoOtherScreen();
    }

    /** Once the first run's API key is stored, the configuration's geo-alerts start LocationService. */
    @Test
    public void firstRunWithGeoAlertsStartsLocationService() throws Exception {
        launch();
        nextScreen();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 300; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            while ((service = app.getNextStartedService()) != null) {
                if (LocationService.class.getName().equals(service.getComponent().getClassName())) {
                    return;
                }
            }
        }
        fail("LocationService was not started");
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletStartsTheTabletMainScreen() throws Exception {
        launch();
        assertEquals(MainActivityTablet.class.getName(), nextScreen().getComponent().getClassName());
        assertNoOtherScreen();
    }

    /** The configuration asks for registration with fields; with a language chosen, the phone registers first. */
    @Test
    public void registrationNeededStartsPreRegister() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("language_selected", true).commit();
        launch();
        assertEquals(PreRegisterActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    /** With a connection but no configuration server to answer, the splash still goes on to the main screen. */
    @Test
    public void anUnansweredConfigurationRequestStillLeadsToTheMainScreen() throws Exception {
        BackendServer.stop();
        try {
            launch();
            assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        } finally {
            BackendServer.start();
        }
    }

    /** A session's closeApp that cannot reach the analytics service keeps its seconds for the next close. */
    @Test
    public void sessionSecondsStayStoredWhenTheCloseCannotBeSent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("saved_seconds", 42).commit();
        BackendServer.stop();
        try {
            final CloseAppTask close = new CloseAppTask();
            close.setmContext(context);
            close.execute();
            NotificationsTestSupport.waitFor(() -> close.getStatus() == AsyncTask.Status.FINISHED);
        } finally {
            BackendServer.start();
        }
        assertEquals(42, prefs.getInt("saved_seconds", 0));
    }

    /** No web service call of these jobs goes over plain HTTP, where its API key, credentials and data could be read. */
    @After
    public void noServiceCallGoesOverPlainHttp() {
        assertEquals(Collections.emptyList(), NotificationsTestSupport.plainServiceCalls());
    }
}
