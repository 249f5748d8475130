/*
 * Tests the phone registration form, RegisterSinglePush, against backend.BackendServer, which is
 * reset before each test and configured with projectType 1. fill writes into the form's fields by
 * their child position. saveBirthDate drives the birth date dialog the form has started, and
 * sendAndOpenMain submits the form and walks through the points screen and the registered dialog
 * to the next screen. The first test calls these three in that order, then reads the stored user
 * back from the backend and checks PerfilActivity. The other tests cover the dialogs' date checks,
 * client-side refusals that must send nothing, and the server refusing an e-mail it already has.
 */
package net.bridario.core.v1.commons.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.Year;
import java.util.Arrays;
import java.util.Calendar;

import backend.BackendServer;
import backend.State;
import net.bridario.core.Start;
import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v2.tablet.DateDialogTabletActivity;
import net.bridario.core.v2.ui.MainActivity;
import net.bridario.core.v2.ui.PerfilActivity;
import net.bridario.core.v2.ui.SharedDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The phone's registration form against the backend stand-in, and the profile that reads the user back. */
@RunWith(RobolectricTestRunner.class)
public class RegisterSinglePushTest {

    /**
     * Set again in setUp before each test.
     */
    private Application app;

    /**
     * The server runs once for the class; the per-test clean start comes from State.reset in
     * setUp.
     */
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
        // Resets the backend state before every test; the checks on requests and users below rely
        // on it starting empty of earlier tests' data.
        State.reset();
        NotificationsTestSupport.configure(app, 1);
    }

    /** Fills the configured fields (name, surname, e-mail, phone, password twice). */
    public static RegisterSinglePush fill(RegisterSinglePush activity, String name, String email, String password, String confirm) {
        // The positions are fixed: children 0 to 3 are name, surname, e-mail and phone, and child
        // 4 is a nested layout holding the password and its confirmation. A layout in another
        // order would make the casts fail or fill the wrong field. The surname and phone are
        // always the same values.
        LinearLayout fields = (LinearLayout) activity.findViewById(R.id.layoutFields);
        ((EditText) fields.getChildAt(0)).setText(name);
        ((EditText) fields.getChildAt(1)).setText("López");
        ((EditText) fields.getChildAt(2)).setText(email);
        ((EditText) fields.getChildAt(3)).setText("611222333");
        LinearLayout passwords = (LinearLayout) fields.getChildAt(4);
        ((EditText) passwords.getChildAt(0)).setText(password);
        ((EditText) passwords.getChildAt(1)).setText(confirm);
        return activity;
    }

    /**
     * Each call builds a new activity, so every attempt starts from an empty form.
     */
    private RegisterSinglePush fillAndSend(String name, String email, String password, String confirm) {
        RegisterSinglePush activity = fill(Robolectric.buildActivity(RegisterSinglePush.class).setup().get(), name, email, password, confirm);
        activity.findViewById(R.id.btnEnviar).performClick();
        return activity;
    }

    /**
     * In the birth date dialog (of the given kind) that the form has just opened, with Android's clock
     * on today's date as the start sets it, the date typed into the picker's fields (month name, day,
     * year: the en-US order): 1800 and next year are refused and the dialog stays, 23 November 1987 is
     * saved and handed back to the form.
     */
    public static void saveBirthDate(Activity form, Class<? extends Activity> kind) {
        Start.deviceClock();
        // Robolectric records a start for result in both of its queues, so the plain
        // started-activity queue is drained too, leaving neither queue holding the dialog's
        // intent.
        Intent opened = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).getNextStartedActivity();
        Activity dialog = Robolectric.buildActivity(kind, opened).setup().get();
        // The pickers sit three levels below dayAlarm; in each picker, child 1 is the text field
        // typed into.
        ViewGroup pickers = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.dayAlarm)).getChildAt(0)).getChildAt(0);
        // Both refused years come before 1987 because a refused save keeps the dialog open for the
        // next try, while the accepted one finishes it. Year.now() + 1 is always in the future
        // whatever year the test runs.
        for (String year : new String[] {"1800", String.valueOf(Year.now().getValue() + 1), "1987"}) {
            String[] date = {"Nov", "23", year};
            for (int i = 0; i < 3; i++) {
                ((EditText) ((ViewGroup) pickers.getChildAt(i)).getChildAt(1)).setText(date[i]);
            }
            dialog.findViewById(R.id.btnSave).performClick();
            // A refused year shows the Fecha invalida toast and leaves the dialog open; 1987 shows
            // no toast and finishes it. The toast is reset each round so the next check cannot see
            // the previous round's toast.
            assertEquals(year.equals("1987") ? null : "Fecha invalida", ShadowToast.getTextOfLatestToast());
            assertEquals(year.equals("1987"), dialog.isFinishing());
            ShadowToast.reset();
        }
        // The dialog's result intent is delivered to the form as the answer to its request, which
        // is how the saved date reaches the form.
        shadowOf(form).receiveResult(opened, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
    }

    /** Sends the form; the registration points are shown, then the registered dialog, whose OK opens the main screen (its class). */
    public static String sendAndOpenMain(final RegisterSinglePush activity) throws Exception {
        // Starts recorded earlier, such as the birth date dialog, are cleared so that the last
        // getNextStartedActivity returns the screen that OK opens.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.btnEnviar).performClick();
        // The registration request runs in the background, and the points screen is only started
        // once the server has answered.
        NotificationsTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent points = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SharedDialog.class.getName(), points.getComponent().getClassName());
        // The registration is expected to award 50 points.
        assertEquals("50", points.getStringExtra("Points"));
        // Once the points screen's result arrives, the latest dialog shown is the registered
        // dialog, and its OK starts the next screen.
        shadowOf(activity).receiveResult(points, 1, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Counts the recorded requests whose path ends in /login/regdevice. The loop iterates over a
     * toArray copy of the request list.
     */
    private int registrations() {
        int n = 0;
        for (String r : State.get().requests.toArray(new String[0])) {
            n += r.endsWith("/login/regdevice") ? 1 : 0;
        }
        return n;
    }

    /**
     * Start.DeviceNumberPicker is installed as a shadow for this test, since saveBirthDate types
     * into the number pickers.
     */
    @Test
    @Config(shadows = Start.DeviceNumberPicker.class)
    public void aNewUserRegistersWithABirthDateWinsPointsAndTheProfileReadsTheUserBack() throws Exception {
        RegisterSinglePush activity = fill(Robolectric.buildActivity(RegisterSinglePush.class).setup().get(),
                "Ana", "ana@correo.example", "clave1", "clave1");
        ((LinearLayout) activity.findViewById(R.id.layoutFields)).getChildAt(5).performClick();
        saveBirthDate(activity, SetBirthSettingsDialog.class);
        assertEquals(MainActivity.class.getName(), sendAndOpenMain(activity));

        // The backend keeps the user by e-mail, with the phone that fill typed, the birth date as
        // 1987/11/23, and an idUserDevice that the app must also store as id_device.
        JsonObject stored = State.get().user("ana@correo.example");
        assertEquals("Ana", stored.get("name").getAsString());
        assertEquals("611222333", stored.get("phone").getAsString());
        assertEquals("1987/11/23", stored.get("birthdate").getAsString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("is_user_registered", false));
        assertEquals(stored.get("idUserDevice").getAsString(), prefs.getString("id_device", ""));

        // The profile loads the user from the server, so waitFor polls until the name and surname
        // appear joined as Ana López.
        final PerfilActivity profile = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        NotificationsTestSupport.waitFor(() ->
                ((TextView) profile.findViewById(R.id.textName)).getText().toString().equals("Ana López"));
        assertEquals("ana@correo.example", ((TextView) profile.findViewById(R.id.textEmail)).getText().toString());
    }

    /** Both birth date dialogs refuse an empty day and keep the month of an en-US "Aug" date. */
    @Test
    @Config(shadows = Start.DeviceNumberPicker.class)
    public void theBirthDateDialogsRefuseAnEmptyDayAndKeepAnEnglishMonth() {
        Start.deviceClock();
        // Both dialog kinds, SetBirthSettingsDialog and DateDialogTabletActivity, are driven
        // through the same view ids and are held to the same rules.
        for (Class<? extends Activity> kind : Arrays.asList(SetBirthSettingsDialog.class, DateDialogTabletActivity.class)) {
            Activity dialog = Robolectric.buildActivity(kind).setup().get();
            ViewGroup pickers = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.dayAlarm)).getChildAt(0)).getChildAt(0);
            // The empty day comes first because its refusal leaves the dialog open, so 23 can then
            // be saved in that same dialog.
            for (String day : new String[] {"", "23"}) {
                String[] date = {"Aug", day, "1987"};
                for (int i = 0; i < 3; i++) {
                    ((EditText) ((ViewGroup) pickers.getChildAt(i)).getChildAt(1)).setText(date[i]);
                }
                dialog.findViewById(R.id.btnSave).performClick();
                assertEquals(day.isEmpty() ? "Fecha invalida" : null, ShadowToast.getTextOfLatestToast());
                assertEquals(!day.isEmpty(), dialog.isFinishing());
                ShadowToast.reset();
            }
            // The saved date travels as a Calendar in the result intent; the month typed as Aug
            // must come back as Calendar.AUGUST.
            Calendar saved = (Calendar) shadowOf(dialog).getResultIntent().getSerializableExtra("com.bridario.puublix.extra2.calendar_date");
            assertEquals(Calendar.AUGUST, saved.get(Calendar.MONTH));
            assertEquals(23, saved.get(Calendar.DAY_OF_MONTH));
        }
    }

    @Test
    public void theFormRefusesEmptyRequiredFieldsBadEmailsAndUnequalPasswordsWithoutSending() {
        // Each call opens a new form. The four tries send a missing name, an e-mail without @, two
        // different passwords, and two empty passwords; the empty pair also gets the mismatch
        // message. None of them may reach the server.
        fillAndSend("", "ana@correo.example", "clave1", "clave1");
        assertEquals(app.getString(R.string.parametros2), ShadowToast.getTextOfLatestToast());
        fillAndSend("Ana", "ana-correo", "clave1", "clave1");
        assertEquals(app.getString(R.string.intro_set_correct_email), ShadowToast.getTextOfLatestToast());
        fillAndSend("Ana", "ana@correo.example", "clave1", "clave2");
        assertEquals(app.getString(R.string.no_password_match), ShadowToast.getTextOfLatestToast());
        fillAndSend("Ana", "ana@correo.example", "", "");
        assertEquals(app.getString(R.string.no_password_match), ShadowToast.getTextOfLatestToast());
        assertEquals(0, registrations());
        assertFalse(State.get().users.containsKey("ana@correo.example"));
    }

    @Test
    public void anEmailAlreadyRegisteredIsRefusedByTheServer() throws Exception {
        fillAndSend("Demo", "demo@platform.example", "otra", "otra");
        NotificationsTestSupport.waitFor(() -> app.getString(R.string.user_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("demo1234", State.get().user("demo@platform.example").get("password").getAsString());
    }
}
