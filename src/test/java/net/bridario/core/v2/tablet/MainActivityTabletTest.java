/*
 * Robolectric tests drive the tablet main activity on a large-screen configuration against a local
 * backend server that runs for the whole class. Before each test the default preferences are
 * cleared and the bundled json.json is saved and reloaded as the app configuration, and the
 * streaming service's binder is registered. Most tests build the activity through start(), then
 * find drawer rows with row() and read the shown fragment with content(). After each test, a check
 * asserts that no service call went over plain HTTP.
 */
package net.bridario.core.v2.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Collections;
import java.util.Scanner;

import net.bridario.core.Start;
import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v1.commons.streaming.MediaPlayerService;
import net.bridario.core.v1.commons.model.Notification;
import net.bridario.core.v1.commons.ui.PhoneOptionsDialog;
import net.bridario.core.v1.commons.ui.RegisterSinglePush;
import net.bridario.core.v1.commons.ui.RegisterSinglePushTest;
import net.bridario.core.v1.commons.ui.SetBirthSettingsDialog;
import net.bridario.core.v2.tablet.fragments.DetailNotificationActivityTabletFragment;
import net.bridario.core.v2.tablet.fragments.MainTabletFragment;
import net.bridario.core.v2.tablet.fragments.NotificationsListTabletFragment;
import net.bridario.core.v2.tablet.fragments.WebFragmentTablet;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppConfigUtils;

import backend.BackendServer;
import backend.State;

/**
 * The large qualifier makes Robolectric resolve resources as a large screen, which is what puts
 * the activity in its tablet layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class MainActivityTabletTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started once for all tests, so backend state such as recorded requests and users can
        // carry over between tests.
        BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    @Before
    public void configure() throws Exception {
        // Clearing first keeps a previous test's language list, id or registration from changing
        // this test; commit writes synchronously, so the clear is done before the configuration is
        // saved.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        InputStream in = context.getAssets().open("json.json");
        // The \A delimiter matches only at the start of input, so the single token is the whole
        // asset.
        String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        AppConfigUtils.saveConfig(context, json);
        // The saved text is reloaded so activities built later read this configuration.
        AppConfigUtils.reloadConfiguration(context);
        // The audio category's player binds to the streaming service.
        MediaPlayerService service = Robolectric.setupService(MediaPlayerService.class);
        // Without this, binding to MediaPlayerService in Robolectric would get no binder; now
        // every bind to that component receives the real service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MediaPlayerService.class), service.onBind(null));
    }

    private MainActivityTablet start() {
        Intent intent = new Intent(context, MainActivityTablet.class);
        // Unlike the first-run test, which builds with a bare intent and is sent to registration,
        // these starts carry the force_sync extra.
        intent.putExtra("com.bridario.puublix2.extra.force_sync", true);
        MainActivityTablet activity = Robolectric.buildActivity(MainActivityTablet.class, intent).setup().get();
        // Draining the main looper runs posted work such as fragment transactions, so content()
        // sees the fragment they add.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The drawer row whose name reads the given text. */
    private static View row(View root, String name) {
        // A row is recognised by its name TextView: the nombreCategoria id and an exact text
        // match, with case and spacing counted.
        if (root instanceof TextView && root.getId() == R.id.nombreCategoria
                && ((TextView) root).getText().toString().equals(name)) {
            // The parent is returned because the click handler belongs to the row, not to its
            // label.
            return (View) root.getParent();
        }
        // Depth-first search, so the first matching row in view order wins; the result is null
        // when none matches, and the callers' performClick would then throw.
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
        // Null until a transaction has put a fragment in content_frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void aNotificationTappedInTheStatusBarOpensItsDetail() {
        Notification notification = new Notification();
        notification.set_id("7");
        notification.setTitle("Oferta de hoy");
        notification.setCategory(11);
        // As ContentSyncService builds it for a new notification.
        Intent intent = new Intent(context, AppConfigUtils.getNotificationDetailClass(context));
        intent.putExtra("com.bridario.puublix2.extra.notification", notification);
        intent.putExtra("com.bridario.puublix2.extra.from_status_bar", true);
        intent.putExtra("loyalty_notification", false);

        MainActivityTablet activity = Robolectric.buildActivity(MainActivityTablet.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment detail = content(activity);
        assertTrue(detail instanceof DetailNotificationActivityTabletFragment);
        // The tag is compared verbatim, so any change to how the detail fragment is tagged breaks
        // this test.
        assertEquals("push_notificaciones_fragment,90008", detail.getTag());
        assertEquals("Oferta de hoy", ((Notification) detail.getArguments()
                .getParcelable("com.bridario.puublix2.extra.notification")).getTitle());
    }

    @Test
    public void startShowsTheHomeWithTheCompanyInformation() {
        MainActivityTablet activity = start();

        assertTrue(content(activity) instanceof MainTabletFragment);
        assertEquals("Bridario Demo", ((TextView) activity.findViewById(R.id.titleScreen)).getText().toString());
        View home = content(activity).getView();
        assertEquals("Bridario Demo", ((TextView) home.findViewById(R.id.textAppName)).getText().toString());
        assertEquals("+34910000000", ((TextView) home.findViewById(R.id.textInfoLeftPhone)).getText().toString());

        home.findViewById(R.id.textInfoLeftPhone).performClick();
        // getNextStartedActivity removes the intent it returns, so the web click below is read on
        // its own.
        assertEquals(PhoneOptionsDialog.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.textInfoLeftWeb).performClick();
        // The web link opens as a view intent whose data is the configured address.
        assertEquals("http://www.platform.example/demo/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Another language picked at the home's flag loads that language's configuration. */
    @Test
    public void anotherLanguageChosenAtTheFlagLoadsItsConfiguration() throws Exception {
        // A single English entry gives the language dialog one view tagged "en" to tap.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("language_list",
                "[{\"id\":\"4767\",\"lang\":\"en\",\"name\":\"English\",\"flag\":\"resources/flags/en.png\"}]").commit();
        MainActivityTablet activity = start();
        content(activity).getView().findViewById(R.id.logo_flag).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutLanguages).findViewWithTag("en").performClick();
        // The request is awaited by polling the backend's recorded requests instead of being
        // asserted at once.
        NotificationsTestSupport.waitFor(() -> State.get().requests.toString().contains("/api/appchanges/adv/4767/vjson/0/"));
    }

    /** Sharing the app from the home hands the share screen the mail's subject as text. */
    @Test
    public void shareFromTheHomeGivesTheSubjectAsText() {
        MainActivityTablet activity = start();
        content(activity).getView().findViewById(R.id.textCompartir).performClick();
        // Sharing starts a chooser; the real send intent is carried inside it as EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(context.getString(R.string.subject_share_mail), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * The DeviceNumberPicker shadow is installed for this test only.
     */
    @Test
    @Config(shadows = Start.DeviceNumberPicker.class)
    public void firstRunWithRegistrationWizardGoesToTheRegistration() throws Exception {
        // As SplashActivity starts it on the first run when the configuration asks for a registration.
        MainActivityTablet activity = Robolectric.buildActivity(MainActivityTablet.class,
                new Intent(context, MainActivityTablet.class)).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreRegisterActivityTablet.class.getName(), next.getComponent().getClassName());
        // After starting the pre-registration screen, the activity finishes itself instead of
        // showing the home.
        assertTrue(activity.isFinishing());

        // Registering there with a birth date stores the user and opens the tablet's main screen, which then shows.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("id", "4767").commit();
        // The pre-registration screen is built from the very intent the main activity started.
        PreRegisterActivityTablet preRegister = Robolectric.buildActivity(PreRegisterActivityTablet.class, next).setup().get();
        preRegister.findViewById(R.id.btnRegistroNormal).performClick();
        RegisterSinglePush form = RegisterSinglePushTest.fill(Robolectric.buildActivity(RegisterSinglePush.class,
                shadowOf(preRegister).getNextStartedActivity()).setup().get(), "Eva", "eva@tableta.example", "clave1", "clave1");
        ((ViewGroup) form.findViewById(R.id.layoutFields)).getChildAt(5).performClick();
        RegisterSinglePushTest.saveBirthDate(form, SetBirthSettingsDialog.class);
        assertEquals(MainActivityTablet.class.getName(), RegisterSinglePushTest.sendAndOpenMain(form));
        // The birth date chosen in the dialog reaches the backend as year/month/day with slashes.
        assertEquals("1987/11/23", State.get().user("eva@tableta.example").get("birthdate").getAsString());
        // A new activity built after registration, with the same bare intent, stays open and shows
        // the home.
        activity = Robolectric.buildActivity(MainActivityTablet.class,
                new Intent(context, MainActivityTablet.class)).setup().get();
        assertFalse(activity.isFinishing());
        assertTrue(content(activity) instanceof MainTabletFragment);
    }

    @Test
    public void aDrawerTapPutsTheCategorysFragmentInTheContentFrameWithItsTitle() {
        MainActivityTablet activity = start();

        row(activity.findViewById(R.id.menuContainer), "Our website").performClick();
        // The category's fragment is added through a posted transaction, so the looper is drained
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment web = content(activity);
        assertTrue(web instanceof WebFragmentTablet);
        // Only the prefix, the category name and the comma are checked; whatever follows the comma
        // is left free.
        assertTrue(web.getTag().startsWith("web_fragmentOur website,"));
        assertEquals("Our website", ((TextView) activity.findViewById(R.id.titleScreen)).getText().toString());

        // Back returns to the home.
        activity.onBackPressed();
        // Back pops the category's transaction, which restores the home fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(activity) instanceof MainTabletFragment);
    }

    @Test
    public void aProtectedCategoryOpensOnlyWithItsPin() {
        MainActivityTablet activity = start();

        // A protected category first shows a PIN dialog instead of its fragment.
        row(activity.findViewById(R.id.menuContainer), "Members area").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText pin = (EditText) dialog.findViewById(R.id.txtPassword);

        // The wrong PIN leaves the same dialog usable for the second try below.
        pin.setText("4321");
        dialog.findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.pin_failed), ShadowToast.getTextOfLatestToast());
        // After the failed PIN the home fragment is still shown.
        assertTrue(content(activity) instanceof MainTabletFragment);

        pin.setText("1234");
        dialog.findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The right PIN closes the dialog and only then replaces the content.
        assertFalse(dialog.isShowing());
        assertTrue(content(activity) instanceof NotificationsListTabletFragment);
        // titleScreen is a static field of the activity, so it is read without an instance.
        assertEquals("Members area", MainActivityTablet.titleScreen);
    }

    /** No web service call of these jobs goes over plain HTTP, where its API key, credentials and data could be read. */
    @After
    public void noServiceCallGoesOverPlainHttp() {
        // Comparing against an empty list makes a failure print the plain-HTTP calls that were
        // recorded.
        assertEquals(Collections.emptyList(), NotificationsTestSupport.plainServiceCalls());
    }
}
