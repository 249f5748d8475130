package net.bridario.core.v2.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;

import backend.BackendServer;
import backend.State;
import net.bridario.core.v1.commons.components.NotificationsTestSupport;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppConfigUtils;

/** Push: the device's registration and the pushes as the push services deliver them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    private SharedPreferences prefs;

    @BeforeClass
    public static void startBackend() {
        BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        NotificationsTestSupport.configure(app, 1);
    }

    /** The next service the app started with that class, run as the system would. */
    private Intent nextStarted(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + service.getName());
    }

    @Test
    public void theStartsTokenIsKeptAndRegisteredWithTheService() throws Exception {
        // The app's start on a device creates the manifest's providers (Robolectric does so on first use).
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        Intent refresh = nextStarted(MyInstanceIDListenerService.class);
        Robolectric.buildService(MyInstanceIDListenerService.class, refresh).create().startCommand(0, 1);
        final String token = prefs.getString("token_firebase", "");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);

        AppConfigUtils.registerDevice(app);
        NotificationsTestSupport.waitFor(() -> !prefs.getString("pref_registration_arn", "").isEmpty());
        assertNotNull(State.get().endpoint(token));
        assertEquals(State.get().endpoint(token).get("arn").getAsString(), prefs.getString("pref_registration_arn", ""));
    }
}
