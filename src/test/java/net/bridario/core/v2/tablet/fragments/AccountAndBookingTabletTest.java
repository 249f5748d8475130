package net.bridario.core.v2.tablet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;
import backend.State;
import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v1.commons.streaming.MediaPlayerService;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.demoja5291id4767.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The tablet's login, profile and booking screens inside MainActivityTablet, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class AccountAndBookingTabletTest {

    private Application app;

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
        State.reset();
        NotificationsTestSupport.configure(app, 1);
        // The home's audio category binds to the streaming service.
        MediaPlayerService service = Robolectric.setupService(MediaPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.onBind(null));
    }

    private MainActivityTablet start() {
        Intent intent = new Intent(app, MainActivityTablet.class).putExtra("com.bridario.puublix2.extra.force_sync", true);
        MainActivityTablet activity = Robolectric.buildActivity(MainActivityTablet.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The drawer row whose name reads the given text. */
    private static View row(View root, String name) {
        if (root instanceof TextView && root.getId() == R.id.nombreCategoria && ((TextView) root).getText().toString().equals(name)) {
            return (View) root.getParent();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Fragment content(MainActivityTablet activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void theUserLogsInFromTheDrawerAndItsProfileReadsTheUserBack() throws Exception {
        final MainActivityTablet activity = start();
        row(activity.getWindow().getDecorView(), app.getString(R.string.REGISTER_LOGIN_NORMAL)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View login = content(activity).getView();
        assertTrue(content(activity) instanceof LoginTabletFragment);
        NotificationsTestSupport.waitFor(() -> State.get().requests.toString().contains("/api/login/getapikey"));
        ((EditText) login.findViewById(R.id.editTextNombreUsuario)).setText("demo@platform.example");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("demo1234");
        login.findViewById(R.id.btnLogin).performClick();
        NotificationsTestSupport.waitFor(() -> !(content(activity) instanceof LoginTabletFragment));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("is_user_logged", false));

        row(activity.getWindow().getDecorView(), app.getString(R.string.mi_perfil)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(activity) instanceof PerfilTabletFragment);
        NotificationsTestSupport.waitFor(() -> ((TextView) content(activity).getView().findViewById(R.id.textEmail))
                .getText().toString().equals("demo@platform.example"));
    }

    @Test
    public void theBookingCategoryOpensTheUsersBookingsOrTheAdministrators() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_user_logged", true).putString("id_device", "1")
                .putString("X-API-KEY", State.get().keyFor("user:demo@platform.example")).commit();
        final MainActivityTablet activity = start();
        row(activity.getWindow().getDecorView(), "Bookings").performClick();
        NotificationsTestSupport.waitFor(() -> content(activity) instanceof UserBookingTabletFragment
                && ((TextView) content(activity).getView().findViewById(R.id.titleBooking)).getText().toString().equals("Reserva de mesa"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("id_device", "800")
                .putString("X-API-KEY", State.get().keyFor("user:reservas@platform.example")).commit();
        row(activity.getWindow().getDecorView(), "Bookings").performClick();
        NotificationsTestSupport.waitFor(() -> content(activity) instanceof AdminBookingTabletFragment);
        assertEquals("0", ((TextView) content(activity).getView().findViewById(R.id.pendientesCount)).getText().toString());
    }
}
