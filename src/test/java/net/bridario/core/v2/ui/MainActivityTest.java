/*
 * Robolectric tests of MainActivity driven by the app's own asset configuration. setUp saves and
 * reloads that configuration before every test, so one test's edits do not reach the next. start
 * builds the activity and lets its background tasks finish, and row searches the menu tree for a
 * category by its shown title. The tests click rows, buttons, dialogs and banners, then check the
 * next started intent, toasts and the backend's logs. The backend server runs for the whole class,
 * and some tests first give the device the advertiser's key, which unlocks categories that need
 * registration.
 */
package net.bridario.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.State;
import net.bridario.core.v1.commons.model.NotificationFilter;
import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.streaming.StreamingTestSupport;
import net.bridario.core.v1.commons.ui.PhoneOptionsDialog;
import net.bridario.core.v1.commons.ui.ExpiredActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppConfigUtils;

/** The phone's main screen with the app's own configuration (assets/json.json, its English titles). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
        // The configuration is rewritten before each test because
        // menuType4ListsOneLevelAndGoesBack saves an altered copy.
        saveConfig(readAsset("json.json"));
        // The audio category's PlayerFragment binds to the streaming service.
        StreamingTestSupport.bindMediaPlayerService(app);
    }

    /**
     * The \A delimiter matches only the start of input, so next() returns the whole asset as one
     * token; an empty asset would make next() throw.
     */
    private String readAsset(String name) throws Exception {
        InputStream in = app.getAssets().open(name);
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.next();
    }

    /**
     * Saving alone is not enough; the reload makes the app read the new configuration before the
     * next activity starts.
     */
    private void saveConfig(String json) {
        AppConfigUtils.saveConfig(app, json);
        AppConfigUtils.reloadConfiguration(app);
    }

    /**
     * Stores the backend key owned by "adv:4767", which identifies the device to the backend
     * without a logged-in user.
     */
    private void giveAdvertiserKey() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("X-API-KEY", State.get().keyFor("adv:4767")).commit();
    }

    /**
     * Builds the activity through its full lifecycle, then waits for its background work, so menus
     * and started intents are in place when the test looks.
     */
    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runTasks();
        return controller.get();
    }

    /** Lets the AsyncTasks (background threads) finish and runs what they post. */
    private static void runTasks() {
        // Twenty rounds of idling the main looper and sleeping 50 ms give background threads about
        // a second to post results. The last idle runs whatever they posted during the final
        // sleep, and an interrupt ends the wait early.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The clickable part (datosCategoria) of the menu row with this title. */
    private static View row(View root, String title) {
        // A datosCategoria view is either the answer or a dead end; its subtree is not searched
        // further.
        if (root.getId() == R.id.datosCategoria) {
            TextView name = (TextView) root.findViewById(R.id.nombreCategoria);
            return name.getText().toString().equals(title) ? root : null;
        }
        // Searches children depth-first and returns the first matching row, so with duplicate
        // titles the one earliest in view order wins.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = row(group.getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View menu(MainActivity activity) {
        return activity.findViewById(R.id.categoriesContainer);
    }

    private static Intent nextStarted(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void categoryOpensItsScreenWithTheExtrasAndIsLogged() {
        giveAdvertiserKey();
        MainActivity activity = start();

        View news = row(menu(activity), "News");
        assertNotNull(news);
        // "What's new" is a plain node: its children start collapsed and a tap toggles them.
        View childrenOfNovedades = (View) news.getParent().getParent().getParent();
        assertEquals(View.GONE, childrenOfNovedades.getVisibility());
        row(menu(activity), "What's new").performClick();
        assertEquals(View.VISIBLE, childrenOfNovedades.getVisibility());
        runTasks();
        // Toggling a plain node starts no screen.
        assertNull(nextStarted(activity));

        news.performClick();
        Intent intent = nextStarted(activity);
        assertEquals(NotificationsListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("News", intent.getStringExtra("Categoria"));
        // The screen gets category id 2, while the notification filter selects id_category 11.
        assertEquals(2, intent.getIntExtra("com.bridario.puublix2.extra.category_id", 0));
        NotificationFilter filter = (NotificationFilter) intent.getSerializableExtra("com.bridario.puublix2.extra.notification_filter");
        assertEquals("id_category = ?", filter.getSelection());
        assertEquals("11", filter.getSelectionArgs()[0]);

        // Logging is asynchronous. After the tasks run, any openCategory line with idCat 2 passes
        // the check, since the loop ORs over all lines.
        runTasks();
        List<JsonObject> opens = State.get().appLogs("openCategory");
        boolean logged = false;
        for (JsonObject line : opens) {
            logged |= "2".equals(line.get("idCat").getAsString());
        }
        assertTrue("the open of category 2 reaches the analytics log", logged);
    }

    @Test
    public void menuType4ListsOneLevelAndGoesBack() throws Exception {
        // Switches the asset text from menu type 1 to 4. The replace depends on the exact spacing
        // of that key in json.json; without a match the configuration stays at type 1.
        saveConfig(readAsset("json.json").replace("\"projectType\": \"1\"", "\"projectType\": \"4\""));
        MainActivity activity = start();
        TextView title = (TextView) activity.findViewById(R.id.titleScreen);

        // Type 4 shows one level at a time. Children are absent until their parent is opened, and
        // then the parent row is gone and its title heads the screen.
        assertNull(row(menu(activity), "News"));
        row(menu(activity), "What's new").performClick();
        assertNotNull(row(menu(activity), "News"));
        assertNull(row(menu(activity), "What's new"));
        assertEquals("What's new", title.getText().toString());

        // Back returns to the top level instead of finishing the activity.
        activity.onBackPressed();
        assertNotNull(row(menu(activity), "What's new"));
        assertNull(row(menu(activity), "News"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void protectedCategoryAsksForItsPin() {
        MainActivity activity = start();

        // A protected category opens a PIN dialog instead of its screen.
        row(menu(activity), "Members area").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNull(nextStarted(activity));

        EditText pin = (EditText) dialog.findViewById(R.id.txtPassword);
        pin.setText("4321");
        dialog.findViewById(R.id.btnOK).performClick();
        // A wrong PIN shows pin_failed and keeps the dialog open. The right PIN dismisses it and
        // opens the list filtered by id_category 14.
        assertEquals(app.getString(R.string.pin_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(nextStarted(activity));

        pin.setText("1234");
        dialog.findViewById(R.id.btnOK).performClick();
        assertFalse(dialog.isShowing());
        Intent intent = nextStarted(activity);
        assertEquals(NotificationsListActivity.class.getName(), intent.getComponent().getClassName());
        NotificationFilter filter = (NotificationFilter) intent.getSerializableExtra("com.bridario.puublix2.extra.notification_filter");
        assertEquals("14", filter.getSelectionArgs()[0]);
    }

    @Test
    public void registeredOnlyCategoriesAskToRegister() {
        // No key is given here, so the category and user buttons react as for an unregistered
        // device.
        MainActivity activity = start();

        // Quality, map and loyalty need the device's API key.
        row(menu(activity), "Your opinion").performClick();
        assertEquals(app.getString(R.string.must_register), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));
        // The main screen leads to the registration.
        TextView user = (TextView) activity.findViewById(R.id.btnUser);
        assertEquals(app.getString(R.string.main_register), user.getText().toString());
        user.performClick();
        assertEquals(PreRegisterActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // Support and booking need a logged-in user, the key is not enough.
        giveAdvertiserKey();
        row(menu(activity), "Support chat").performClick();
        // Two toasts in total prove this press showed a new must_register toast, rather than the
        // earlier one still being the latest.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.must_register), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));

        // With the key, the quality screen opens with its category id 10.
        row(menu(activity), "Your opinion").performClick();
        Intent intent = nextStarted(activity);
        assertEquals(CalidadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(10, intent.getIntExtra("com.bridario.puublix2.extra.category_id", 0));
    }

    @Test
    public void bannerShowsTheBannerCategorysImages() throws Exception {
        // Configures and syncs notifications so the banner category has content before the screen
        // starts.
        NotificationsTestSupport.configure(app, 1);
        NotificationsTestSupport.sync(app);
        MainActivity activity = start();
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.banner_flipper);
        // The banner area stays hidden until the banners load.
        assertEquals(View.GONE, ((View) flipper.getParent()).getVisibility());

        // BannerActivity loads the banners after 5 seconds.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, ((View) flipper.getParent()).getVisibility());
        // There is one banner, and it has no link, so a tap only shows the no-link toast.
        assertEquals(1, flipper.getChildCount());
        flipper.getChildAt(0).performClick();
        assertEquals(app.getString(R.string.este_banner_no_contiene_enlace_asociado), ShadowToast.getTextOfLatestToast());
    }

    /** A banner category's notification with a video but no picture gives no banner and lends its video to none. */
    @Test
    public void aBannerOpensOnlyItsOwnNotificationsVideo() throws Exception {
        NotificationsTestSupport.configure(app, 1);
        NotificationsTestSupport.sync(app);
        // Inserted straight into the content provider: notification 100 of category 15, with only
        // a video row linked by id_notification.
        ContentValues values = new ContentValues();
        values.put("_id", "100");
        values.put("id_category", 15);
        app.getContentResolver().insert(NotificationsContract.Notifications.CONTENT_URI, values);
        values = new ContentValues();
        values.put("id_notification", "100");
        values.put("url_video", "https://www.youtube.com/watch?v=banner100");
        app.getContentResolver().insert(NotificationsContract.Videos.CONTENT_URI, values);
        MainActivity activity = start();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.banner_flipper);
        // Still a single banner, and tapping it shows the no-link toast rather than opening
        // notification 100's video.
        assertEquals(1, flipper.getChildCount());
        flipper.getChildAt(0).performClick();
        assertEquals(app.getString(R.string.este_banner_no_contiene_enlace_asociado), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneLineOffersToCallTheCompany() {
        MainActivity activity = start();
        activity.findViewById(R.id.textInfoLeftPhone).performClick();
        Intent options = nextStarted(activity);
        assertEquals(PhoneOptionsDialog.class.getName(), options.getComponent().getClassName());

        // The options dialog is built from the started intent, so it receives the same extras
        // MainActivity sent.
        PhoneOptionsDialog dialog = Robolectric.buildActivity(PhoneOptionsDialog.class, options).setup().get();
        dialog.findViewById(R.id.txtPhone1).performClick();
        Intent dial = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The first phone line opens the dialer with the configured number without placing a call.
        assertEquals("tel:+34910000000", dial.getDataString());
    }

    @Test
    public void expiredAppShowsTheExpiredScreen() {
        // exp_date is in seconds and set one hour in the past; for a clock at 10,000,000 ms it
        // stores 10,000 - 3600 = 6,400.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("exp_date", String.valueOf(System.currentTimeMillis() / 1000L - 3600)).commit();
        MainActivity activity = start();

        // An expired app starts ExpiredActivity and finishes the main screen.
        Intent intent = nextStarted(activity);
        assertEquals(ExpiredActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** No web service call of these jobs goes over plain HTTP, where its API key, credentials and data could be read. */
    @After
    public void noServiceCallGoesOverPlainHttp() {
        assertEquals(Collections.emptyList(), NotificationsTestSupport.plainServiceCalls());
    }
}
