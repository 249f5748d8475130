/*
 * Checks the grouping of ClusterItems two ways. First as a pure call, ClusterManager.clusters over
 * a list at a given zoom, which tests grouping by distance, the cluster's centre and wrapping at
 * the antimeridian. Then through a ClusterManager set as the camera, marker-click and
 * info-window-click listener of a map obtained under Robolectric. That part checks the markers
 * drawn after zoom changes and pans, where taps are delivered, and a swapped renderer.
 */
package net.bridario.core.v2.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.bridario.core.v2.clustering.view.DefaultClusterRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClusterManagerTest {

    /**
     * The smallest ClusterItem: a fixed position and nothing else.
     */
    static final class Place implements ClusterItem {
        final LatLng position;

        Place(double lat, double lng) {
            position = new LatLng(lat, lng);
        }

        @Override
        public LatLng getPosition() {
            return position;
        }
    }

    /**
     * getMapAsync hands the map to a callback; idling the main looper runs it, and the one-element
     * array lets the lambda store the result.
     */
    private static GoogleMap map() {
        final GoogleMap[] map = new GoogleMap[1];
        new SupportMapFragment().getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Places 400 m apart share a cluster when zoomed out and part when zoomed in; the world wraps at 180°. */
    @Test
    public void groupsByScreenDistanceAtTheZoom() {
        Place sol = new Place(40.4168, -3.7038);
        Place granVia = new Place(40.4203, -3.7058);
        Place barcelona = new Place(41.3874, 2.1686);
        List<Place> places = Arrays.asList(sol, granVia, barcelona);

        Set<Cluster<Place>> far = ClusterManager.clusters(places, 5f);
        assertEquals(2, far.size());
        // The test relies on the set yielding the Madrid cluster first.
        Cluster<Place> madrid = far.iterator().next();
        assertEquals(Arrays.asList(sol, granVia), madrid.getItems());
        // A cluster sits at the mean of its items: (40.4168 + 40.4203) / 2 = 40.41855.
        assertEquals(40.41855, madrid.getPosition().latitude, 1e-9);

        assertEquals(3, ClusterManager.clusters(places, 17f).size());
        // 179.9 and -179.9 are only 0.2° apart across the antimeridian, so they form one cluster;
        // its centre is at ±180, where a plain average of the longitudes would give 0.
        Set<Cluster<Place>> pacific = ClusterManager.clusters(Arrays.asList(new Place(0, 179.9), new Place(0, -179.9)), 5f);
        assertEquals(1, pacific.size());
        assertEquals(180.0, Math.abs(pacific.iterator().next().getPosition().longitude), 1e-9);
    }

    /**
     * The renderer draws small groups as one marker per item (unless told otherwise), a zoom
     * change regroups while a pan does not, and taps reach the cluster or the item listener.
     */
    @Test
    public void rendersRegroupsOnZoomAndDispatchesTaps() {
        GoogleMap map = map();
        ClusterManager<Place> manager = new ClusterManager<Place>(RuntimeEnvironment.getApplication(), map);
        // All three listeners go to the manager, so camera moves regroup and taps reach its own
        // listeners.
        map.setOnCameraChangeListener(manager);
        map.setOnMarkerClickListener(manager);
        map.setOnInfoWindowClickListener(manager);
        // Four items 0.001° of latitude apart form one cluster at zoom 5; with the distant item
        // that gives two markers.
        for (int i = 0; i < 4; i++) {
            manager.addItem(new Place(40.0 + i * 0.001, -3.0));
        }
        final Place alone = new Place(41.3874, 2.1686);
        manager.addItem(alone);
        map.moveCamera(CameraUpdateFactory.zoomTo(5));
        assertEquals(2, map.getMarkers().size());

        final Object[] tapped = new Object[2];
        // Returning true consumes the tap, so the map shows no info window for the cluster marker.
        manager.setOnClusterClickListener(c -> { tapped[0] = c; return true; });
        manager.setOnClusterItemInfoWindowClickListener(item -> tapped[1] = item);
        Marker cluster = map.getMarkers().get(0);
        map.performMarkerClick(cluster);
        assertEquals(4, ((Cluster<?>) tapped[0]).getSize());
        assertFalse(cluster.isInfoWindowShown());

        Marker single = map.getMarkers().get(1);
        // newLatLng keeps the zoom, so the pan leaves the groups, and this very marker object, in
        // place.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(0, 0)));
        assertTrue(map.getMarkers().contains(single));
        map.performMarkerClick(single);
        map.performInfoWindowClick(single);
        assertSame(alone, tapped[1]);

        // At zoom 18 every item is drawn on its own: five markers.
        map.moveCamera(CameraUpdateFactory.zoomTo(18));
        assertEquals(5, map.getMarkers().size());

        manager.setRenderer(new DefaultClusterRenderer<Place>(RuntimeEnvironment.getApplication(), map, manager) {
            @Override
            protected boolean shouldRenderAsCluster(Cluster<Place> c) {
                // With this rule any group of two or more is drawn as a cluster, so the two nearby
                // items give one marker.
                return c.getSize() > 1;
            }
        });
        manager.clearItems();
        manager.addItem(alone);
        manager.addItem(new Place(41.3875, 2.1686));
        // Called explicitly because no camera change follows to trigger the regrouping.
        manager.cluster();
        assertEquals(1, map.getMarkers().size());
    }
}
