/*
 * Runs MapsActivity against the backend server, which is started once for the class and shared by
 * its test. The test checks that positions arrive as clustered markers, that an info window click
 * starts MapInfoMarkDialog with the marker's extras, and that picking a group redraws the markers.
 * The app is configured before the activity is built. The test then waits on the map's marker
 * count, because the positions arrive later, and every check reads the one map reference captured
 * from getMapAsync.
 */
package net.bridario.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import net.bridario.demoja5291id4767.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @BeforeClass
    public static void startBackend() {
        // Started once before the class runs and stopped in stopBackend, so the server outlives
        // each activity the test builds.
        backend.BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.BackendServer.stop();
    }

    /**
     * The map category shows the stand-in's positions as clustered markers (the two Madrid shops
     * as one cluster at zoom 5), and a marker's info window opens MapInfoMarkDialog with its data.
     */
    @Test
    public void showsPositionsClusteredAndOpensAMarkersInfo() throws Exception {
        // Done before buildActivity, so setup() runs the activity's lifecycle with the
        // configuration and the advertiser's API key already stored.
        MapSurveyTestSupport.configure(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class)
                .putExtra("com.bridario.puublix2.extra.map_activity_titulo", "Mapa");
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        // A one-element array lets the callback assign the map, because a lambda can only capture
        // effectively final locals.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        // Three markers are the cluster, Barcelona and A Coruña, as the checks below show; waitFor
        // fails after 15 seconds and lists the requests made.
        MapSurveyTestSupport.waitFor(() -> map[0].getMarkers().size() == 3);

        List<String> titles = new ArrayList<String>();
        Marker barcelona = null;
        for (Marker m : map[0].getMarkers()) {
            titles.add(m.getTitle());
            if ("Tienda Barcelona".equals(m.getTitle())) {
                barcelona = m;
            }
        }
        // The cluster's title is the count followed by the string resource, so two grouped
        // positions give "2" and then that text.
        String cluster = "2" + activity.getString(R.string._lugares_encontrados);
        assertTrue(titles.toString(), titles.contains(cluster) && titles.contains("Recogida A Coruña"));
        assertEquals(5f, map[0].getCameraPosition().zoom, 0f);

        // The marker is clicked first, as a user would click it, before its info window is
        // clicked.
        map[0].performMarkerClick(barcelona);
        map[0].performInfoWindowClick(barcelona);
        // getNextStartedActivity returns and removes the oldest intent the shadow recorded, which
        // here is the one the info window click started.
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapInfoMarkDialog.class.getName(), info.getComponent().getClassName());
        assertEquals("Tienda Barcelona", info.getStringExtra("title"));
        assertEquals("930000003", info.getStringExtra("telefono"));

        // Choosing the shops' group shows each of its positions once.
        activity.findViewById(R.id.btnSeleccionar).performClick();
        // The latest alert dialog is the group chooser that the button just opened. Item 0 is
        // checked, and the positive button applies it.
        AlertDialog groups = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(groups).clickOnItem(0);
        groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted redraw before the marker count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Two markers remain, and the first carries the same cluster title computed above.
        assertEquals(2, map[0].getMarkers().size());
        assertEquals(cluster, map[0].getMarkers().get(0).getTitle());
    }
}
