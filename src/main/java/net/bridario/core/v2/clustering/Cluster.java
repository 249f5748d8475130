package net.bridario.core.v2.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/**
 * Items shown as one marker: the items near each other at the current zoom.
 */
public interface Cluster<T extends ClusterItem> {

    /** Where the cluster's marker goes: the mean of its items' positions. */
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
