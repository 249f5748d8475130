package net.bridario.core.v2.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.bridario.core.v2.clustering.Cluster;
import net.bridario.core.v2.clustering.ClusterItem;
import net.bridario.core.v2.clustering.ClusterManager;

/**
 * Draws the ClusterManager's groups on the map: a group that shouldRenderAsCluster accepts as one
 * marker, any other group as one marker per item. Subclasses dress the markers in the onBefore*
 * hooks and hear of each marker added in the on*Rendered hooks.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {

    /** The smallest group drawn as one marker unless a subclass decides otherwise. */
    protected static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap mMap;
    private final Map<Marker, T> mItemMarkers = new HashMap<Marker, T>();
    private final Map<Marker, Cluster<T>> mClusterMarkers = new HashMap<Marker, Cluster<T>>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMap = map;
    }

    /** Replaces the markers drawn before with those of these groups. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker m : mItemMarkers.keySet()) {
            m.remove();
        }
        for (Marker m : mClusterMarkers.keySet()) {
            m.remove();
        }
        mItemMarkers.clear();
        mClusterMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                Marker marker = mMap.addMarker(options);
                mClusterMarkers.put(marker, cluster);
                onClusterRendered(cluster, marker);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = mMap.addMarker(options);
                    mItemMarkers.put(marker, item);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    /** The group that this marker stands for, or null. */
    public Cluster<T> getCluster(Marker marker) {
        return mClusterMarkers.get(marker);
    }

    /** The single item that this marker stands for, or null. */
    public T getClusterItem(Marker marker) {
        return mItemMarkers.get(marker);
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }
}
