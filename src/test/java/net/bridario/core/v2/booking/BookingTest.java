/*
 * Tests table booking against backend.BackendServer, whose state is reset and whose app is
 * configured before each test. openBookingCategory runs GetBookingUserInfoTask as the menu would
 * and returns the screen it starts. That is UserBookingActivity or AdminBookingActivity, depending
 * on the user that logIn has put in the preferences. Reservations are either booked through the
 * form with book or placed straight into the backend with reservation, and statuses then reads the
 * user's rows back as status texts. Requests run in the background, so each check waits for its
 * result through NotificationsTestSupport.waitFor.
 */
package net.bridario.core.v2.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import backend.BackendServer;
import backend.State;
import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v2.booking.asynctask.GetBookingUserInfoTask;
import net.bridario.core.v2.ui.AdminBookingActivity;
import net.bridario.core.v2.ui.UserBookingActivity;
import net.bridario.demoja5291id4767.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Booking against the backend stand-in: the user's form and list, the administrator's groups, status and date rules. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    /**
     * The booking category id passed to GetBookingUserInfoTask.
     */
    private static final int CATEGORY = 16;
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
    }

    /**
     * Acts as a login: the device id and the backend's API key for the user with that e-mail go
     * into the default preferences, replacing any earlier user's values.
     */
    private void logIn(String idUserDevice, String email) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("id_device", idUserDevice)
                .putString("X-API-KEY", State.get().keyFor("user:" + email)).commit();
    }

    /** Runs the category's task as the menu does; answers the screen it opens. */
    private Intent openBookingCategory() throws Exception {
        // A bare Activity plays the menu, so its shadow records whichever screen the task starts.
        final Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        new GetBookingUserInfoTask(menu, CATEGORY).execute("https://www.booking-host.example/api/booking/getReservations");
        NotificationsTestSupport.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
        return shadowOf(menu).getNextStartedActivity();
    }

    private UserBookingActivity userScreen() throws Exception {
        Intent intent = openBookingCategory();
        assertEquals(UserBookingActivity.class.getName(), intent.getComponent().getClassName());
        final UserBookingActivity screen = Robolectric.buildActivity(UserBookingActivity.class, intent).setup().get();
        // The title comes from the server, so waiting for it makes sure the screen has finished
        // loading.
        NotificationsTestSupport.waitFor(() -> text(screen, R.id.titleBooking).equals("Reserva de mesa"));
        return screen;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String statuses(Activity a) {
        return statuses(a.getWindow().getDecorView());
    }

    /** The status texts of the user's reservation rows, in order (phone and tablet screens). */
    public static String statuses(View screen) {
        // Reads one status text per child of layoutBookings, joined by single spaces and trimmed.
        // Two rows give their two texts with one space between them, and no rows give an empty
        // string.
        LinearLayout rows = (LinearLayout) screen.findViewById(R.id.layoutBookings);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.append(((TextView) rows.getChildAt(i).findViewById(R.id.status)).getText()).append(' ');
        }
        return out.toString().trim();
    }

    private static Dialog book(Activity screen, String... values) {
        return book(screen.getWindow().getDecorView(), values);
    }

    /** Opens the form from the screen (phone or tablet), fills its inputs (date and time, people, phone, note) in order and sends it. */
    public static Dialog book(View screen, String... values) {
        // btnReservar shows the form as a dialog, which is then taken as the latest dialog shown.
        screen.findViewById(R.id.btnReservar).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        LinearLayout fields = (LinearLayout) form.findViewById(R.id.layoutFields);
        // Only EditText children receive values, in order, and other children are skipped. The
        // loop stops at whichever runs out first, so with three values and four inputs the fourth
        // input, the note, stays empty.
        for (int i = 0, input = 0; i < fields.getChildCount() && input < values.length; i++) {
            if (fields.getChildAt(i) instanceof EditText) {
                ((EditText) fields.getChildAt(i)).setText(values[input++]);
            }
        }
        form.findViewById(R.id.btnSolicitar).performClick();
        return form;
    }

    public static String inDays(int days) {
        // Formats now plus days × 86400000 ms as dd/MM/yyyy HH:mm; a negative count gives a past
        // date. The long literal makes the product long, so large day counts do not overflow int.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    /** A reservation of the demo user, stored as the server keeps them. */
    private static void reservation(int status, int days) {
        // The id follows the number of stored reservations, so the first one gets 1. idUser 1
        // matches the demo user's logIn("1", …). date is in seconds and date_txt is the same
        // moment formatted, oldStatus repeats status, and the fields array is empty.
        Date when = new Date(System.currentTimeMillis() + days * 86400000L);
        JsonObject res = new JsonObject();
        res.addProperty("id", String.valueOf(State.get().reservations.size() + 1));
        res.addProperty("idConfig", "1");
        res.addProperty("idUser", "1");
        res.addProperty("username", "Demo Bridario");
        res.addProperty("status", status);
        res.addProperty("oldStatus", status);
        res.addProperty("date", when.getTime() / 1000L);
        res.addProperty("date_txt", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(when));
        res.add("fields", new JsonArray());
        State.get().reservations.add(res);
    }

    @Test
    public void aUserBooksTwiceAndEachReservationIsStoredWithItsOwnValuesAndListedAsPending() throws Exception {
        logIn("1", "demo@platform.example");
        final UserBookingActivity screen = userScreen();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isAdmin", true));

        String when = inDays(2);
        Dialog form = book(screen, when, "4", "611222333", "Mesa junto a la ventana");
        // The form's send button is expected to read reservas_solicitar.
        assertEquals(app.getString(R.string.reservas_solicitar), ((TextView) form.findViewById(R.id.btnSolicitar)).getText().toString());
        // The new reservation is listed with the upper-cased pending text.
        NotificationsTestSupport.waitFor(() -> statuses(screen).equals(app.getString(R.string.pendiente).toUpperCase()));

        JsonObject stored = State.get().reservations.get(0);
        assertEquals("1", stored.get("idUser").getAsString());
        assertEquals(when, stored.get("date_txt").getAsString());
        // Field 1 holds the second input typed, the people count of 4.
        assertEquals("4", stored.getAsJsonArray("fields").get(1).getAsJsonObject().get("value").getAsString());
        LinearLayout rows = (LinearLayout) screen.findViewById(R.id.layoutBookings);
        // The row's time shows only the HH:mm part of the booked value.
        assertEquals(when.split(" ")[1], ((TextView) rows.getChildAt(0).findViewById(R.id.time)).getText().toString());

        // The second booking has no note, so it is stored with three fields while the first keeps
        // its four: each reservation keeps its own values.
        book(screen, inDays(3), "2", "622333444");
        NotificationsTestSupport.waitFor(() -> State.get().reservations.size() == 2);
        assertEquals(4, stored.getAsJsonArray("fields").size());
        JsonArray second = State.get().reservations.get(1).getAsJsonArray("fields");
        assertEquals(3, second.size());
        assertEquals("2", second.get(1).getAsJsonObject().get("value").getAsString());
    }

    /** A booking update that reaches a screen paused and resumed once reloads it once: each booking is listed once. */
    @Test
    public void anUpdateAfterAPauseListsEachBookingOnce() throws Exception {
        reservation(0, 3);
        logIn("1", "demo@platform.example");
        // The screen is paused and resumed once before the update broadcast is sent.
        final UserBookingActivity screen = Robolectric.buildActivity(UserBookingActivity.class, openBookingCategory()).setup().pause().resume().get();
        NotificationsTestSupport.waitFor(() -> text(screen, R.id.titleBooking).equals("Reserva de mesa"));
        app.sendBroadcast(new Intent("com.bridario.puublix2.action.remote_update_booking"));
        NotificationsTestSupport.waitFor(() -> !statuses(screen).isEmpty());
        // After the rows appear, one second of real time and a looper idle let any further reload
        // run; the list must still hold only the one pending booking.
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.pendiente).toUpperCase(), statuses(screen));
    }

    @Test
    public void theAdministratorAcceptsOneAndRejectsTheOtherAndTheUserSeesBothAndCancels() throws Exception {
        // Two pending reservations for the demo user, three and four days ahead.
        reservation(0, 3);
        reservation(0, 4);
        logIn("800", "reservas@platform.example");
        Intent intent = openBookingCategory();
        assertEquals(AdminBookingActivity.class.getName(), intent.getComponent().getClassName());
        final AdminBookingActivity admin = Robolectric.buildActivity(AdminBookingActivity.class, intent).setup().get();
        // The pending group is expected to count both reservations.
        assertEquals("2", text(admin, R.id.pendientesCount));

        // Opening the pending group and then child 0's action shows a dialog. The first one is
        // accepted; after that, the remaining pending row is child 0 again, and it is rejected.
        admin.findViewById(R.id.layoutPendientes).performClick();
        ((LinearLayout) admin.findViewById(R.id.poblarPendientes)).getChildAt(0).findViewById(R.id.action).performClick();
        TextView accept = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btnAceptar);
        assertEquals(app.getString(R.string.reservas_aceptar), accept.getText().toString());
        accept.performClick();
        NotificationsTestSupport.waitFor(() -> text(admin, R.id.aceptadasCount).equals("1"));
        ((LinearLayout) admin.findViewById(R.id.poblarPendientes)).getChildAt(0).findViewById(R.id.action).performClick();
        TextView reject = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btnRechazar);
        assertEquals(app.getString(R.string.reservas_rechazar), reject.getText().toString());
        reject.performClick();
        NotificationsTestSupport.waitFor(() -> text(admin, R.id.rechazadasCount).equals("1"));
        assertEquals("0", text(admin, R.id.pendientesCount));

        logIn("1", "demo@platform.example");
        final UserBookingActivity screen = userScreen();
        // The user's rows are expected in the order accepted, then rejected.
        assertEquals(app.getString(R.string.aceptada).toUpperCase() + " " + app.getString(R.string.rechazada).toUpperCase(), statuses(screen));
        // The accepted row's action is visible. Cancelling it is expected to list a cancelled
        // status last and to store status 3 for that reservation.
        View cancel = ((LinearLayout) screen.findViewById(R.id.layoutBookings)).getChildAt(0).findViewById(R.id.action);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        NotificationsTestSupport.waitFor(() -> statuses(screen).endsWith(" " + app.getString(R.string.anulada).toUpperCase()));
        assertEquals(3, State.get().reservations.get(0).get("status").getAsInt());
    }

    @Test
    public void pastReservationsExpireAndTheFormRefusesMissingFieldsAndPastDates() throws Exception {
        // A reservation with status 1 dated one day ago. The user's list shows it as expired with
        // its action hidden, and the administrator counts it under expired rather than accepted.
        reservation(1, -1);
        logIn("1", "demo@platform.example");
        final UserBookingActivity screen = userScreen();
        assertEquals(app.getString(R.string.caducada).toUpperCase(), statuses(screen));
        View action = ((LinearLayout) screen.findViewById(R.id.layoutBookings)).getChildAt(0).findViewById(R.id.action);
        assertTrue(action.getVisibility() != View.VISIBLE);

        // An empty phone is refused by the form with parametros2, and no reservation is added.
        book(screen, inDays(2), "2", "");
        assertEquals(app.getString(R.string.parametros2), ShadowToast.getTextOfLatestToast());
        assertEquals(1, State.get().reservations.size());

        // A date two days back gets past the form, but the request fails: the Error! toast shows,
        // the form stays open and the reservation count stays at 1.
        Dialog form = book(screen, inDays(-2), "2", "611222333");
        NotificationsTestSupport.waitFor(() -> "Error!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(form.isShowing());
        assertEquals(1, State.get().reservations.size());

        logIn("800", "reservas@platform.example");
        Intent intent = openBookingCategory();
        AdminBookingActivity admin = Robolectric.buildActivity(AdminBookingActivity.class, intent).setup().get();
        assertEquals("1", text(admin, R.id.caducadasCount));
        assertEquals("0", text(admin, R.id.aceptadasCount));
    }
}
