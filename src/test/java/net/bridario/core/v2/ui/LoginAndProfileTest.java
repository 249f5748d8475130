/*
 * Robolectric tests of login, forgotten password, change of password and account deletion, all
 * against the local backend server. Each test resets the backend State and reconfigures the app,
 * so users and mails start fresh. The screens and the tests share the default preferences, where
 * the user, device id and API key are stored. The helpers logIn and profileOfDemo bring a screen
 * to the point where it has talked to the backend before the test acts. An after-hook checks that
 * no service call used plain HTTP.
 */
package net.bridario.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;

import backend.BackendServer;
import backend.State;
import net.bridario.core.v1.commons.components.NotificationsTestSupport;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, change of password and deleting the account against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndProfileTest {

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
        // Resetting gives each test the demo user with its original password and an empty mail
        // list, so mails.get(0) below is this test's mail.
        State.reset();
        NotificationsTestSupport.configure(app, 1);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Opens LoginActivity and fills the form only after the screen's key request has reached the
     * backend. It presses login and returns at once, so callers wait for the outcome themselves.
     */
    private LoginActivity logIn(String email, String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        NotificationsTestSupport.waitFor(() -> State.get().requests.toString().contains("/api/login/getapikey"));
        ((EditText) login.findViewById(R.id.editTextNombreUsuario)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** The registration screen gets the advertiser's key on opening; its login button opens the login form. */
    @Test
    public void theRegistrationScreenGetsAKeyAndOpensTheLoginForm() throws Exception {
        // With the key removed, the wait below can only succeed once the screen has fetched a new
        // one.
        prefs.edit().remove("X-API-KEY").commit();
        PreRegisterActivity screen = Robolectric.buildActivity(PreRegisterActivity.class).setup().get();
        NotificationsTestSupport.waitFor(() -> !prefs.getString("X-API-KEY", "").isEmpty());
        screen.findViewById(R.id.btnLoginNormal).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRightPasswordGetsInAndAWrongOneIsRefused() throws Exception {
        // A wrong password shows the backend's error toast and leaves the user logged out.
        logIn("demo@platform.example", "otra");
        NotificationsTestSupport.waitFor(() -> "Email o contraseña incorrectos".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.getBoolean("is_user_logged", false));

        // The right password starts MainActivity and marks the user logged in. It also stores
        // device id 1 and an API key that the backend assigns to that user.
        final LoginActivity login = logIn("demo@platform.example", "demo1234");
        NotificationsTestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.getBoolean("is_user_logged", false));
        assertEquals("1", prefs.getString("id_device", ""));
        assertEquals("user:demo@platform.example", State.get().ownerOfKey(prefs.getString("X-API-KEY", "")));
    }

    @Test
    public void aForgottenPasswordIsReplacedAndMailedToTheUser() throws Exception {
        // The form is left with an empty password; only the forgotten-password link matters here.
        LoginActivity login = logIn("demo@platform.example", "");
        login.findViewById(R.id.textOlvidada).performClick();
        android.app.Dialog forget = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) forget.findViewById(R.id.editEmail)).setText("demo@platform.example");
        forget.findViewById(R.id.btnOK).performClick();
        NotificationsTestSupport.waitFor(() -> app.getString(R.string.success_retrieving).equals(ShadowToast.getTextOfLatestToast()));
        // The backend replaced the password, and the new one is the one sent in the first mail.
        String password = State.get().user("demo@platform.example").get("password").getAsString();
        assertFalse(password.equals("demo1234"));
        assertTrue(State.get().mails.get(0).get("content").getAsString().contains(password));
    }

    /**
     * Stores the demo user's credentials, device id and the user's backend key, then opens the
     * profile. It waits until the profile shows the user's email, which means the profile has
     * loaded.
     */
    private PerfilActivity profileOfDemo() throws Exception {
        prefs.edit().putString("emailRegistro", "demo@platform.example").putString("password", "demo1234")
                .putString("id_device", "1").putString("X-API-KEY", State.get().keyFor("user:demo@platform.example")).commit();
        final PerfilActivity profile = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        NotificationsTestSupport.waitFor(() ->
                ((TextView) profile.findViewById(R.id.textEmail)).getText().toString().equals("demo@platform.example"));
        return profile;
    }

    /** Types the current password and the new one twice, and confirms. */
    private void changePassword(PerfilActivity profile, String current, String next) {
        ((EditText) profile.findViewById(R.id.editActualPassword)).setText(current);
        // The new password and its repetition are the first and third children of the first child
        // of layoutPassword.
        LinearLayout inputs = (LinearLayout) ((LinearLayout) profile.findViewById(R.id.layoutPassword)).getChildAt(0);
        ((EditText) inputs.getChildAt(0)).setText(next);
        ((EditText) inputs.getChildAt(2)).setText(next);
        profile.findViewById(R.id.btnConfirmar).performClick();
    }

    @Test
    public void aChangeOfPasswordNeedsTheCurrentOneAndIsReadBackAtTheNextLogin() throws Exception {
        PerfilActivity profile = profileOfDemo();
        // A wrong current password is refused with the backend's message, and the stored password
        // stays demo1234.
        changePassword(profile, "equivocada", "nueva5678");
        NotificationsTestSupport.waitFor(() -> "Faltan datos necesarios para poder actualizar".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("demo1234", State.get().user("demo@platform.example").get("password").getAsString());

        // With the right current password the update succeeds, and the new password is also saved
        // in preferences.
        changePassword(profile, "demo1234", "nueva5678");
        NotificationsTestSupport.waitFor(() -> app.getString(R.string.update_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("nueva5678", prefs.getString("password", ""));

        // Logging in with the new password succeeds, which proves the change reached the backend.
        final LoginActivity login = logIn("demo@platform.example", "nueva5678");
        NotificationsTestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(prefs.getBoolean("is_user_logged", false));
    }

    @Test
    public void deletingTheAccountRemovesTheUserAndForgetsItOnTheDevice() throws Exception {
        PerfilActivity profile = profileOfDemo();
        // Opting out asks for confirmation; its positive button deletes the account.
        profile.findViewById(R.id.btnOptOut).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NotificationsTestSupport.waitFor(() -> app.getString(R.string.gracias_optout).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(State.get().user("demo@platform.example"));
        // The "x" default tells a cleared id_device, which is an empty string, apart from a
        // missing key.
        assertEquals("", prefs.getString("id_device", "x"));
        assertTrue(profile.isFinishing());
    }

    /** No web service call of these jobs goes over plain HTTP, where its API key, credentials and data could be read. */
    @After
    public void noServiceCallGoesOverPlainHttp() {
        assertEquals(Collections.emptyList(), NotificationsTestSupport.plainServiceCalls());
    }
}
