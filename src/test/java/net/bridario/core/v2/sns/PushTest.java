/*
 * Tests push registration and the handling of each kind of push under Robolectric, against a
 * backend started once for the class. A push goes in as a FcmListenerService intent, a C2DM
 * broadcast or a broadcast to the SDK's receiver. Robolectric records started services without
 * running them, so the test takes each intent the app started from the application's queue and
 * runs that service itself, one step at a time. Results are checked as posted notifications,
 * stored content, preferences or the backend's logged requests. The @After check then fails any
 * test whose service calls used plain HTTP.
 */
package net.bridario.core.v2.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;
import com.ralnevan.sdk.api.RalnevanBroadcastReceiver;
import com.ralnevan.sdk.api.RalnevanSDK;

import backend.BackendServer;
import backend.State;
import net.bridario.core.v1.commons.components.ChatNotificationService;
import net.bridario.core.v1.commons.components.ContentSyncService;
import net.bridario.core.v1.commons.components.DeleteNotificationService;
import net.bridario.core.v1.commons.components.GcmIntentService;
import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v2.tablet.UpdateDialogTablet;
import net.bridario.core.v2.ui.BookingLoginActivity;
import net.bridario.core.v2.ui.UpdateDialog;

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

    /** The next service the app started with that class (waiting for background work to start it). */
    private Intent nextStarted(final Class<?> service) throws Exception {
        // The array lets the lambda hand back the intent it found.
        final Intent[] found = new Intent[1];
        NotificationsTestSupport.waitFor(() -> {
            Intent intent;
            // Each call removes the intent from the queue, and intents of other classes are thrown
            // away, so a later lookup cannot find a service started before this one.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Intents without a component cannot name the class and are skipped.
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void theStartsTokenIsKeptAndRegisteredWithTheService() throws Exception {
        // The app's start on a device creates the manifest's providers (Robolectric does so on first use).
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        Intent refresh = nextStarted(MyInstanceIDListenerService.class);
        Robolectric.buildService(MyInstanceIDListenerService.class, refresh).create().startCommand(0, 1);
        final String token = prefs.getString("token_firebase", "");
        // The stored token must equal Firebase's current one.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);

        AppConfigUtils.registerDevice(app);
        // Registration finishes in the background; the stored ARN shows it is done.
        NotificationsTestSupport.waitFor(() -> !prefs.getString("pref_registration_arn", "").isEmpty());
        assertNotNull(State.get().endpoint(token));
        // The ARN kept on the device must be the one the backend recorded for that token.
        assertEquals(State.get().endpoint(token).get("arn").getAsString(), prefs.getString("pref_registration_arn", ""));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the service as the system would and lets its tasks finish. */
    private static void run(Class<? extends Service> service, Intent intent) {
        // Always start flags 0 and start id 1; a new service instance is built on each call.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    @Test
    public void aContentPushSyncsAndPostsANotificationThatOpensItsCategory() throws Exception {
        run(FcmListenerService.class, new Intent(app, FcmListenerService.class)
                .putExtra("from", "sender").putExtra("newNotification", "1"));
        // The push only asks for a content sync; running that service is what fetches the content
        // and posts notification 101.
        run(ContentSyncService.class, nextStarted(ContentSyncService.class));
        NotificationsTestSupport.waitFor(() -> shadowOf(notifications()).getNotification(101) != null);
        Intent open = shadowOf(shadowOf(notifications()).getNotification(101).contentIntent).getSavedIntent();
        assertEquals(AppConfigUtils.getNotificationDetailClass(app).getName(), open.getComponent().getClassName());
        // The extra must be set so the detail screen knows it was opened from the status bar.
        assertTrue(open.getBooleanExtra("com.bridario.puublix2.extra.from_status_bar", false));
        assertFalse(NotificationsTestSupport.titles(app, null, null).isEmpty());
    }

    @Test
    public void aDeletePushDeletesTheNotification() throws Exception {
        // Syncs first so stored content includes item 101, and records the count before the push.
        NotificationsTestSupport.sync(app);
        int before = NotificationsTestSupport.titles(app, null, null).size();
        // An ordered broadcast goes to the app's receiver as the system would send it; idling the
        // looper lets it run.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("deleteNotification", "101"), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Two hops: the receiver starts GcmIntentService, which in turn starts
        // DeleteNotificationService.
        run(GcmIntentService.class, nextStarted(GcmIntentService.class));
        run(DeleteNotificationService.class, nextStarted(DeleteNotificationService.class));
        // Exactly one item must go, and it must be 101.
        NotificationsTestSupport.waitFor(() -> NotificationsTestSupport.titles(app, null, null).size() == before - 1);
        assertTrue(NotificationsTestSupport.titles(app, "_id = ?", new String[]{"101"}).isEmpty());
    }

    /** A push as the Ralnevan SDK hands it to the app's receiver. */
    private void ralnevanPush(String key, String value) {
        // Title and content are the same for every push; only the extra's key selects what the app
        // does with it.
        app.sendBroadcast(new Intent(RalnevanBroadcastReceiver.ACTION_MESSAGE).setPackage(app.getPackageName())
                .putExtra("com.ralnevan.sdk.NOTIFICATION_TITLE", "Reserva")
                .putExtra("com.ralnevan.sdk.NOTIFICATION_CONTENT", "Su reserva ha sido aceptada")
                .putExtra(key, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachKindOfPushGoesWhereItsKeySays() throws Exception {
        ralnevanPush("data.newPersonalNotification", "7");
        Intent personal = nextStarted(ContentSyncService.class);
        // A personal push syncs only the one item whose id the push carried.
        assertTrue(personal.getBooleanExtra("com.bridario.puublix2.extra.sync_personal_content", false));
        assertEquals("7", personal.getStringExtra("com.bridario.puublix2.extra.id_personal_content"));

        ralnevanPush("data.chatMessage", "hola");
        assertEquals("hola", nextStarted(ChatNotificationService.class).getStringExtra("Chat"));

        ralnevanPush("data.geoUpdate", "1");
        // Its only visible effect is a request to the backend, so the request log is checked.
        NotificationsTestSupport.waitFor(() -> State.get().requests.toString().contains("/api/positions/getallalerts/"));

        ralnevanPush("data.appUpdate", "1");
        // The default qualifiers give a phone screen, so the phone dialog opens; the tablet case
        // is tested below.
        assertEquals(UpdateDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A booking push notifies a logged-in user only.
        ralnevanPush("data.booking", "1");
        // Not logged in: no notification at all.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        prefs.edit().putBoolean("is_user_logged", true).putString("id_device", "1").commit();
        ralnevanPush("data.booking", "1");
        // Once logged in, the same push posts notification 1, which opens the booking login
        // screen.
        Intent booking = shadowOf(shadowOf(notifications()).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(BookingLoginActivity.class.getName(), booking.getComponent().getClassName());
    }

    @Test
    public void aBookingPushThroughFirebaseShowsItsSubjectAndMessage() {
        prefs.edit().putBoolean("is_user_logged", true).putString("id_device", "1").commit();
        run(FcmListenerService.class, new Intent(app, FcmListenerService.class).putExtra("booking", "1")
                .putExtra("subject", "Reserva").putExtra("message", "Su reserva ha sido aceptada"));
        // Checked right away, without waiting: the notification is already posted when run
        // returns.
        android.app.Notification shown = shadowOf(notifications()).getNotification(1);
        assertEquals("Reserva", shadowOf(shown).getContentTitle());
        assertEquals("Su reserva ha sido aceptada", shadowOf(shown).getContentText());
    }

    @Test
    @Config(qualifiers = "large")
    public void anUpdatePushOnATabletOpensTheTabletDialog() {
        run(FcmListenerService.class, new Intent(app, FcmListenerService.class).putExtra("appUpdate", "1"));
        assertEquals(UpdateDialogTablet.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSdksRegistrationReachesTheAppsReceiver() throws Exception {
        RalnevanSDK.start(app, "app-key", "sender");
        // The SDK's registration reaches the app's receiver, which stores the app key under "xid".
        NotificationsTestSupport.waitFor(() -> "app-key".equals(prefs.getString("xid", "")));
        assertFalse(RalnevanSDK.getRegistrationId(app).isEmpty());
    }

    @Test
    public void anUpdatePushOpensTheDialogWhichAppliesTheNewConfiguration() throws Exception {
        // Republishing a copy of the advertiser's config gives the backend a newer version, which
        // the dialog should then store.
        com.google.gson.JsonObject newer = State.get().config("4767").deepCopy();
        State.get().publishConfig("4767", newer);
        String newVersion = String.valueOf(State.version(State.get().config("4767")));
        run(FcmListenerService.class, new Intent(app, FcmListenerService.class).putExtra("appUpdate", "1"));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        final UpdateDialog update = Robolectric.buildActivity(UpdateDialog.class, dialog).setup().get();
        // Its timer presses the button after three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        // Applying the config finishes in the background, so the test waits until the dialog is
        // closing.
        NotificationsTestSupport.waitFor(update::isFinishing);
        assertEquals(newVersion, prefs.getString("version", ""));
    }

    /** Without a connection the update dialog's timer closes it, so the user is not held on it. */
    @Test
    public void withoutAConnectionTheUpdateDialogClosesItself() {
        // No active network, so the app sees itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        UpdateDialog update = Robolectric.buildActivity(UpdateDialog.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertTrue(update.isFinishing());
    }

    /** No web service call of these jobs goes over plain HTTP, where its API key, credentials and data could be read. */
    @After
    public void noServiceCallGoesOverPlainHttp() {
        // Compared to an empty list so a failure prints the plain-HTTP calls themselves.
        assertEquals(Collections.emptyList(), NotificationsTestSupport.plainServiceCalls());
    }
}
