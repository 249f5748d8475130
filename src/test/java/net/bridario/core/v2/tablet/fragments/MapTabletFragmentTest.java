/*
 * Robolectric tests of the tablet map screen and the geo-alert screens, run on a "large"
 * configuration against a backend server started once for the class. The first test shows the map
 * fragment through MapSurveyTestSupport and waits for its GoogleMap, which arrives asynchronously,
 * to hold its markers. It then drives the group list and a marker tap. The second test loads the
 * alerts, feeds a simulated GPS location to LocationService, and waits for the resulting
 * notification. It then walks from the alerts list to the detail fragment and that fragment's own
 * map. After each test, the support class's record of plain-HTTP service calls must be empty.
 */
package net.bridario.core.v2.tablet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.bridario.core.v1.commons.components.LocationService;
import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v2.asynctask.GetAlertsGeoMarketingTask;
import net.bridario.core.v2.geomarketing.Alert;
import net.bridario.core.v2.model.Grupo;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.ui.MapSurveyTestSupport;
import net.bridario.demoja5291id4767.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class MapTabletFragmentTest {

    @BeforeClass
    public static void startBackend() {
        backend.BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.BackendServer.stop();
    }

    /**
     * Collects the title of every marker now on the map, in the map's order. It is used both for
     * assertions and as a failure message; a map with one marker titled "X" gives [X].
     */
    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker m : map.getMarkers()) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    /**
     * On a tablet the map loads each group's positions into the clustered map and lists the
     * groups; tapping a group hides its positions, and tapping a marker shows its details.
     */
    @Test
    public void showsGroupsAndFiltersThePositionsByGroup() throws Exception {
        Bundle args = new Bundle();
        args.putString("com.bridario.puublix2.extra.map_activity_titulo", "Dónde estamos");
        args.putString("id_fragment", "map_fragmentDónde estamos,11");
        MapTabletFragment fragment = new MapTabletFragment();
        MapSurveyTestSupport.showOnTablet(fragment, args);
        // getMapAsync hands the map to a callback, so a one-element array carries it out of the
        // lambda, which may only capture effectively final locals.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The && short-circuits, so the marker count is only read once the callback has stored the
        // map; the poll passes when all three positions are placed.
        MapSurveyTestSupport.waitFor(() -> map[0] != null && map[0].getMarkers().size() == 3);
        // The title list is the assertion message, so a failure shows which markers were placed.
        assertTrue(titles(map[0]).toString(), titles(map[0]).contains("Tienda Barcelona"));

        ListView groups = (ListView) fragment.getView().findViewById(R.id.listMapGrupos);
        assertEquals(2, groups.getAdapter().getCount());
        // Every group starts shown; a tap on the shops hides them.
        int shops = "Tiendas".equals(((Grupo) groups.getAdapter().getItem(0)).getmTitle()) ? 0 : 1;
        // The row view comes from the adapter rather than from the ListView's laid-out children.
        // The assertions follow with no wait, so hiding must happen during the click. Three
        // markers drop to one, so the shops group held two.
        groups.performItemClick(groups.getAdapter().getView(shops, null, groups), shops, shops);
        assertEquals(1, map[0].getMarkers().size());
        // The single remaining marker belongs to the other group.
        Marker coruna = map[0].getMarkers().get(0);
        assertEquals("Recogida A Coruña", coruna.getTitle());

        // Tapping the marker must fill the info panel with its name and make the panel visible.
        map[0].performMarkerClick(coruna);
        TextView name = (TextView) fragment.getView().findViewById(R.id.textNombrePosicion);
        assertEquals("Recogida A Coruña", name.getText().toString());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.layMarkInfo).getVisibility());
    }

    /**
     * A location near an alert raises it; the geo alerts section lists it, and a tap on its row
     * opens its detail with its title, text and its pin on the map.
     */
    @Test
    public void listsTheAlertsFoundAndOpensTheirDetail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The alerts task runs directly with the application as its context, so alert data is
        // loaded before any location arrives.
        MapSurveyTestSupport.configure(app);
        GetAlertsGeoMarketingTask task = new GetAlertsGeoMarketingTask();
        task.setmContext(app);
        task.execute();
        // Polls until the task can return alert "22" with a title.
        MapSurveyTestSupport.waitFor(() -> task.ObtenerAlerta("22").getTitle() != null);
        // Permissions are granted before the service is created on the next line.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // startCommand is given flags 0 and start id 1.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        Location near = new Location(LocationManager.GPS_PROVIDER);
        near.setLatitude(41.3880);
        near.setLongitude(2.1690);
        // Stamps the location with the current time before it is delivered.
        near.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(near);
        // The service handles the fix on its own thread; its alert is raised before the list opens.
        MapSurveyTestSupport.waitFor(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 1);

        Bundle args = new Bundle();
        args.putString("id_fragment", "alerts_fragment,1");
        AlertasTabletFragment alerts = new AlertasTabletFragment();
        // showOnTablet returns the hosting activity, which is needed later to see which fragment
        // the content frame holds after the tap.
        MainActivityTablet tablet = MapSurveyTestSupport.showOnTablet(alerts, args);
        ListView rows = (ListView) alerts.getView().findViewById(R.id.alertasList);
        // Waits for laid-out child rows, not just an adapter count, because the click below goes
        // to the first child view.
        MapSurveyTestSupport.waitFor(() -> rows.getChildCount() > 0);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Abrimos en Barcelona", ((Alert) rows.getAdapter().getItem(0)).getTitle());

        rows.getChildAt(0).performClick();
        // The tap replaces the content frame's fragment, which does not happen during the click,
        // so the frame is polled.
        MapSurveyTestSupport.waitFor(() -> tablet.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AlertasDetailTabletFragment);
        Fragment detail = tablet.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The detail's views are read only once it is resumed.
        MapSurveyTestSupport.waitFor(detail::isResumed);
        assertEquals("Abrimos en Barcelona", ((TextView) detail.getView().findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Visita nuestra nueva tienda", ((TextView) detail.getView().findViewById(R.id.txtDescription)).getText().toString());
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) detail.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        MapSurveyTestSupport.waitFor(() -> map[0] != null);
        // The detail's map must hold exactly one marker, titled with the alert's title.
        assertEquals("[Abrimos en Barcelona]", titles(map[0]).toString());
    }

    /** No web service call of these jobs goes over plain HTTP, where its API key, credentials and data could be read. */
    @After
    public void noServiceCallGoesOverPlainHttp() {
        // Comparing with an empty list through assertEquals prints any recorded calls when the
        // check fails.
        assertEquals(Collections.emptyList(), NotificationsTestSupport.plainServiceCalls());
    }
}
