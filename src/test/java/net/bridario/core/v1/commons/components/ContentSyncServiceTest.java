/*
 * Tests ContentSyncService against BackendServer by driving syncs through NotificationsTestSupport
 * and reading back the result intent, the notification tables, the default shared preferences and
 * the posted status-bar notifications. The server is started once for the class, and each test
 * starts from an application configured in setUp. One test stops the server to get a failed sync
 * and restarts it afterwards. The personal-sync and status-bar tests start the service directly
 * with an intent and wait for its effects before asserting.
 */
package net.bridario.core.v1.commons.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.util.Arrays;

import backend.BackendServer;
import net.bridario.core.v1.commons.components.provider.NotificationsContract;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ContentSyncService against the backend stand-in: what it stores, deletes and reports. */
@RunWith(RobolectricTestRunner.class)
public class ContentSyncServiceTest {

    /**
     * Key of the SyncResult extra in the intent that NotificationsTestSupport.sync returns; the
     * notification count is read from a key with the same prefix.
     */
    private static final String RESULT = "com.bridario.puublix2.extra.sync_service_result";
    private Application app;

    /**
     * One server serves the whole class, so a test that stops it must start it again before it
     * returns.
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
        // Runs before each test, on the application that Robolectric gives that test.
        NotificationsTestSupport.configure(app, 1);
    }

    @Test
    public void syncStoresTheAdvertisersNotificationsWithImagesAndPlaces() throws Exception {
        Intent result = NotificationsTestSupport.sync(app);

        // The server's answer gives six notifications, two of them in category 11 in the order
        // checked below, and the version code is stored as the text "6".
        assertEquals(ContentSyncService.SyncResult.NEW_NOTIFICATIONS, result.getSerializableExtra(RESULT));
        assertEquals(6, result.getIntExtra("com.bridario.puublix2.extra.num_notifications", 0));
        assertEquals(Arrays.asList("Nueva tienda en el centro", "Ofertas de temporada"),
                NotificationsTestSupport.titles(app, "id_category = ?", new String[]{"11"}));
        assertEquals("6", PreferenceManager.getDefaultSharedPreferences(app).getString("last_version_code", ""));
        // Notification 103 has three image rows; 101 has one place whose latitude reads back as
        // the text "40.4168".
        Cursor images = app.getContentResolver().query(NotificationsContract.Images.CONTENT_URI,
                new String[]{"image_url"}, "id_notification = ?", new String[]{"103"}, null);
        assertEquals(3, images.getCount());
        images.close();
        Cursor places = app.getContentResolver().query(NotificationsContract.Locations.CONTENT_URI,
                new String[]{"alias", "latitude"}, "id_notification = ?", new String[]{"101"}, null);
        assertTrue(places.moveToFirst());
        assertEquals("Tienda centro", places.getString(0));
        assertEquals("40.4168", places.getString(1));
        places.close();
    }

    @Test
    public void syncWithNothingNewDeletesExpiredNotificationsAndReportsNoUpdates() throws Exception {
        NotificationsTestSupport.sync(app);
        // Row 900 ended a second ago, so the next sync finds it expired; it raises the count from
        // 6 to 7.
        ContentValues expired = new ContentValues();
        expired.put("_id", 900);
        expired.put("id_category", 11);
        expired.put("title", "Caducada");
        expired.put("start_date", 1000L);
        expired.put("end_date", System.currentTimeMillis() - 1000);
        app.getContentResolver().insert(NotificationsContract.Notifications.CONTENT_URI, expired);
        assertEquals(7, NotificationsTestSupport.titles(app, null, null).size());

        // The server has nothing new this time, so the result is NO_UPDATES, yet the expired row
        // is deleted, bringing the count back to 6.
        Intent result = NotificationsTestSupport.sync(app);

        assertEquals(ContentSyncService.SyncResult.NO_UPDATES, result.getSerializableExtra(RESULT));
        assertEquals(6, NotificationsTestSupport.titles(app, null, null).size());
        assertTrue(NotificationsTestSupport.titles(app, "title = ?", new String[]{"Caducada"}).isEmpty());
    }

    @Test
    public void syncWithoutAnswerReportsInfoNotAvailable() throws Exception {
        // With no server answering, the sync reports INFO_NOT_AVAILABLE and stores nothing; the
        // finally block restarts the server so that the later tests and the class teardown still
        // find it running.
        BackendServer.stop();
        try {
            Intent result = NotificationsTestSupport.sync(app);
            assertEquals(ContentSyncService.SyncResult.INFO_NOT_AVAILABLE, result.getSerializableExtra(RESULT));
            assertTrue(NotificationsTestSupport.titles(app, null, null).isEmpty());
        } finally {
            BackendServer.start();
        }
    }

    @Test
    public void personalSyncStoresThePushedNotificationButKeepsTheGeneralVersion() throws Exception {
        NotificationsTestSupport.sync(app);
        Intent push = new Intent(app, ContentSyncService.class)
                .putExtra(ContentSyncService.EXTRA_ACTIVITY_REQUEST, true)
                .putExtra("com.bridario.puublix2.extra.sync_personal_content", true)
                .putExtra("com.bridario.puublix2.extra.id_personal_content", "7");
        // The broadcast count is taken before the start, so the wait below holds only after at
        // least two new broadcasts.
        final int before = org.robolectric.Shadows.shadowOf(app).getBroadcastIntents().size();
        org.robolectric.Robolectric.buildService(ContentSyncService.class, push).create().startCommand(0, 2);

        // Assertions run only once waitFor's condition holds, so they do not depend on when the
        // service finishes.
        NotificationsTestSupport.waitFor(() -> NotificationsTestSupport.titles(app, "_id = ?", new String[]{"201"}).size() == 1);
        assertEquals("Tu pedido está listo", NotificationsTestSupport.titles(app, "_id = ?", new String[]{"201"}).get(0));
        NotificationsTestSupport.waitFor(() -> org.robolectric.Shadows.shadowOf(app).getBroadcastIntents().size() > before + 1);
        // The personal sync leaves the version code of the general sync unchanged.
        assertEquals("6", PreferenceManager.getDefaultSharedPreferences(app).getString("last_version_code", ""));
    }

    /** The screen that the status-bar notification of a notification opens. */
    private String opens(int idNotification) {
        // Reads the notification posted under that id and returns the class of the component in
        // the intent saved in its content PendingIntent.
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = org.robolectric.Shadows.shadowOf(nm).getNotification(idNotification);
        return org.robolectric.Shadows.shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void aScheduledSyncPutsEachNewNotificationInTheStatusBarOpeningItsScreen() throws Exception {
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // An intent with no extras starts the scheduled sync, with start id 1.
        org.robolectric.Robolectric.buildService(ContentSyncService.class, new Intent(app, ContentSyncService.class)).create().startCommand(0, 1);

        // Notifications 101, 103 and 105 each open a different screen; the checks begin once 105
        // has been posted.
        NotificationsTestSupport.waitFor(() -> org.robolectric.Shadows.shadowOf(nm).getNotification(105) != null);
        assertEquals(net.bridario.core.v1.m1.ui.DetailNotificationActivity.class.getName(), opens(101));
        assertEquals(net.bridario.core.v1.commons.ui.ImageGalleryActivity.class.getName(), opens(103));
        assertEquals(net.bridario.core.v2.ui.PasswordActivity.class.getName(), opens(105));
    }
}
