/*
 * Tests the geomarketing alert flow end to end under Robolectric, against backend.BackendServer.
 * The single test first runs GetAlertsGeoMarketingTask to fill the alerts provider. It then starts
 * LocationService and feeds fixes built by at straight into its listener, checking the
 * NotificationManager shadow after each fix. The posted notification's saved intent is opened as
 * DetailAlertActivity, and AlertasActivity is built twice, the second time after the server's
 * alert list has been emptied. The order matters because the notifications can only match alerts
 * already stored, and count reads the provider at each step.
 */
package net.bridario.core.v1.commons.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import net.bridario.core.v1.commons.components.provider.AlertContract;
import net.bridario.core.v2.asynctask.GetAlertsGeoMarketingTask;
import net.bridario.core.v2.geomarketing.Alert;
import net.bridario.core.v2.ui.AlertasActivity;
import net.bridario.core.v2.ui.DetailAlertActivity;
import net.bridario.core.v2.ui.MapSurveyTestSupport;
import net.bridario.demoja5291id4767.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * The backend runs once for the whole class, and nothing here resets its state, which is why
     * the test restores the alerts array it changes.
     */
    @BeforeClass
    public static void startBackend() {
        backend.BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.BackendServer.stop();
    }

    /**
     * Counts the rows of the alerts provider that match selection, where a null selection counts
     * every row. try-with-resources closes the cursor even when getCount throws.
     */
    private static int count(Context context, String selection) {
        try (Cursor c = context.getContentResolver().query(AlertContract.Alerts.CONTENT_URI, null, selection, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Builds a GPS fix at the given coordinates with 10 m accuracy. Both its wall-clock time and
     * its elapsed-realtime nanos are taken from now, so the fix is current in either time base.
     */
    private static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * The stand-in's alerts are stored through AlertProvider; a location inside an alert's range
     * notifies once (its DetailAlertActivity shows the alert), one outside every range does
     * not; AlertasActivity then lists the alerts found.
     */
    @Test
    public void storesAlertsAndNotifiesInsideTheirRange() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        MapSurveyTestSupport.configure(app);
        GetAlertsGeoMarketingTask task = new GetAlertsGeoMarketingTask();
        task.setmContext(app);
        task.execute();
        // The task runs in the background, so waitFor polls until both alerts served by the
        // backend are in the provider. The stored alert version preference is then expected to
        // read 2.
        MapSurveyTestSupport.waitFor(() -> count(app, null) == 2);
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("last_version_code_alert", ""));

        // The permissions are granted on the application shadow before LocationService is built,
        // so they already hold when onCreate and onStartCommand run.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationService service = Robolectric.buildService(LocationService.class, new Intent(app, LocationService.class))
                .create().startCommand(0, 1).get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // This fix lies outside every alert's range, so no notification may be posted.
        service.listener.onLocationChanged(at(40.0, -3.0));
        assertEquals(0, shadowOf(nm).size());

        // This fix lies inside alert 21's range: exactly one notification is posted, under id 21,
        // the alert's own id. Its content intent opens DetailAlertActivity with idalerta 21.
        service.listener.onLocationChanged(at(40.4170, -3.7040));
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getNotification(21);
        assertEquals("Oferta en Sol", shadowOf(n).getContentTitle().toString());
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DetailAlertActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("21", opened.getStringExtra("idalerta"));
        DetailAlertActivity detail = Robolectric.buildActivity(DetailAlertActivity.class, opened).setup().get();
        assertEquals("Oferta en Sol", ((TextView) detail.findViewById(R.id.txtTitle)).getText().toString());
        // After the detail screen has been built, exactly one stored alert has is_new = 0.
        assertEquals(1, count(app, "is_new = 0"));

        // The notifications are cleared, then a fix 0.0001 degree away on each axis posts nothing
        // under id 21, so the same alert notifies only once.
        nm.cancelAll();
        service.listener.onLocationChanged(at(40.4169, -3.7039));
        assertNull(shadowOf(nm).getNotification(21));

        // The list loads asynchronously, so waitFor polls for its adapter. The adapter then holds
        // a single row, the Sol offer, although two alerts were stored.
        AlertasActivity list = Robolectric.buildActivity(AlertasActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.alertasList);
        MapSurveyTestSupport.waitFor(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Oferta en Sol", ((Alert) rows.getAdapter().getItem(0)).getTitle());

        // Once the server has withdrawn every alert, opening the list removes the stored ones.
        JsonArray alerts = backend.State.get().positions.getAsJsonArray("alerts");
        // The shared backend state is changed in place, so the original array is put back in
        // finally even when the assertion fails.
        backend.State.get().positions.add("alerts", new JsonArray());
        try {
            AlertasActivity none = Robolectric.buildActivity(AlertasActivity.class).setup().get();
            MapSurveyTestSupport.waitFor(() -> ((ListView) none.findViewById(R.id.alertasList)).getAdapter() != null);
            assertEquals(0, count(app, null));
        } finally {
            backend.State.get().positions.add("alerts", alerts);
        }
    }
}
