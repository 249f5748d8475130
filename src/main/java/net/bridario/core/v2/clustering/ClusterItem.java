package net.bridario.core.v2.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * Something placed on the map that the ClusterManager may group with its neighbours.
 */
public interface ClusterItem {

    /** Where the item is. */
    LatLng getPosition();
}
