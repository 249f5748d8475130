/*
 * Drives the tablet's drawer, login, profile and booking screens inside MainActivityTablet,
 * against a backend that is started once for the class and reset before each test. Drawer entries
 * are found by their visible label through row, and the current screen is read from content_frame
 * through content. The login test goes through the real login form. The booking test sets the
 * login state directly in the default shared preferences, switches between a user and the bookings
 * administrator on one activity, and checks the statuses each side sees. After every test the run
 * fails if any service call went over plain HTTP.
 */
package net.bridario.core.v2.tablet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import backend.BackendServer;
import backend.State;
import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v1.commons.streaming.MediaPlayerService;
import net.bridario.core.v2.booking.BookingTest;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.demoja5291id4767.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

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
        // The backend state is reset in every setUp so requests and reservations from an earlier
        // test do not show up in the next.
        app = RuntimeEnvironment.getApplication();
        State.reset();
        NotificationsTestSupport.configure(app, 1);
        // The home's audio category binds to the streaming service.
        MediaPlayerService service = Robolectric.setupService(MediaPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.onBind(null));
    }

    /**
     * Kept as a field so a test can pause and resume the same activity after start.
     */
    private ActivityController<MainActivityTablet> controller;

    private MainActivityTablet start() {
        Intent intent = new Intent(app, MainActivityTablet.class).putExtra("com.bridario.puublix2.extra.force_sync", true);
        // The force_sync extra matches the intent the tests elsewhere use to open the main screen;
        // idling the main looper afterwards runs the work that setup posted.
        controller = Robolectric.buildActivity(MainActivityTablet.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The drawer row whose name reads the given text. */
    private static View row(View root, String name) {
        if (root instanceof TextView && root.getId() == R.id.nombreCategoria && ((TextView) root).getText().toString().equals(name)) {
            // The match is the name label, so its parent, the row, is returned, and a click
            // reaches the row's own listener.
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
        // Null when no row carries the label; callers click the result directly, so a missing
        // label fails the test there.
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
        // The form is filled only after the screen has requested its API key from the backend.
        NotificationsTestSupport.waitFor(() -> State.get().requests.toString().contains("/api/login/getapikey"));
        ((EditText) login.findViewById(R.id.editTextNombreUsuario)).setText("demo@platform.example");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("demo1234");
        login.findViewById(R.id.btnLogin).performClick();
        // The login fragment being replaced marks the end of the login; the preference check then
        // confirms it was recorded.
        NotificationsTestSupport.waitFor(() -> !(content(activity) instanceof LoginTabletFragment));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("is_user_logged", false));

        row(activity.getWindow().getDecorView(), app.getString(R.string.mi_perfil)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(activity) instanceof PerfilTabletFragment);
        // Polled because the profile fills in its email only after loading the user from the
        // backend.
        NotificationsTestSupport.waitFor(() -> ((TextView) content(activity).getView().findViewById(R.id.textEmail))
                .getText().toString().equals("demo@platform.example"));
    }

    /**
     * Skips the login screen: it marks the user as logged in and stores the device id and the
     * backend's key for the account, so later screens act as that user.
     */
    private void logIn(String idUserDevice, String email) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_user_logged", true).putString("id_device", idUserDevice)
                .putString("X-API-KEY", State.get().keyFor("user:" + email)).commit();
    }

    /** Opens the booking category from the drawer and waits for the user's screen with its form's title. */
    private View userBookings(MainActivityTablet activity) throws Exception {
        row(activity.getWindow().getDecorView(), "Bookings").performClick();
        NotificationsTestSupport.waitFor(() -> content(activity) instanceof UserBookingTabletFragment
                && ((TextView) content(activity).getView().findViewById(R.id.titleBooking)).getText().toString().equals("Reserva de mesa"));
        return content(activity).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first pending row's details dialog, its given button pressed; waits for the group it moves to. */
    private static void decideFirstPending(View admin, int button, int group) throws Exception {
        // The count is captured before the click so the wait can tell when the decision has
        // reached the group's counter.
        String before = text(admin, group);
        ((ViewGroup) admin.findViewById(R.id.poblarPendientes)).getChildAt(0).findViewById(R.id.action).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        NotificationsTestSupport.waitFor(() -> !text(admin, group).equals(before));
    }

    @Test
    public void aUserBooksTwiceAndTheAdministratorAcceptsOneAndRejectsTheOther() throws Exception {
        logIn("1", "demo@platform.example");
        final MainActivityTablet activity = start();
        final View user = userBookings(activity);
        BookingTest.book(user, BookingTest.inDays(2), "4", "611222333", "Mesa junto a la ventana");
        NotificationsTestSupport.waitFor(() -> BookingTest.statuses(user).equals(app.getString(R.string.pendiente).toUpperCase()));
        // This second booking omits the last text argument; the returned dialog still labels its
        // button as a request.
        Dialog form = BookingTest.book(user, BookingTest.inDays(3), "2", "622333444");
        assertEquals(app.getString(R.string.reservas_solicitar), ((TextView) form.findViewById(R.id.btnSolicitar)).getText().toString());
        // Statuses are space separated, so two words mean both bookings are listed.
        NotificationsTestSupport.waitFor(() -> BookingTest.statuses(user).split(" ").length == 2);
        // Index 1 is the second reservation the backend stored, and its fields array is checked
        // for three entries.
        assertEquals(3, State.get().reservations.get(1).getAsJsonArray("fields").size());

        // Rewriting the preferences switches identity on the same activity; reopening the drawer
        // row then loads the administrator's screen.
        logIn("800", "reservas@platform.example");
        row(activity.getWindow().getDecorView(), "Bookings").performClick();
        NotificationsTestSupport.waitFor(() -> content(activity) instanceof AdminBookingTabletFragment);
        View admin = content(activity).getView();
        assertEquals("2", text(admin, R.id.pendientesCount));
        // The pending group is expanded so its rows exist before decideFirstPending reaches for
        // the first one.
        admin.findViewById(R.id.layoutPendientes).performClick();
        decideFirstPending(admin, R.id.btnAceptar, R.id.aceptadasCount);
        // After the first acceptance the remaining booking is again the first pending row, and
        // this one is rejected.
        decideFirstPending(admin, R.id.btnRechazar, R.id.rechazadasCount);
        assertEquals("0", text(admin, R.id.pendientesCount));
        // Leaving and coming back to the screen keeps the decisions.
        controller.pause().resume();
        assertEquals("0", text(admin, R.id.pendientesCount));
        assertEquals("1", text(admin, R.id.aceptadasCount));

        logIn("1", "demo@platform.example");
        View again = userBookings(activity);
        // The expected text joins the uppercased statuses in booking order, so the first booking
        // reads accepted and the second rejected.
        NotificationsTestSupport.waitFor(() -> BookingTest.statuses(again).equals(
                app.getString(R.string.aceptada).toUpperCase() + " " + app.getString(R.string.rechazada).toUpperCase()));
    }

    /** No web service call of these jobs goes over plain HTTP, where its API key, credentials and data could be read. */
    @After
    public void noServiceCallGoesOverPlainHttp() {
        assertEquals(Collections.emptyList(), NotificationsTestSupport.plainServiceCalls());
    }
}
