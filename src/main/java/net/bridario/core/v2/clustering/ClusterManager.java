package net.bridario.core.v2.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.bridario.core.v2.clustering.view.DefaultClusterRenderer;

/**
 * Keeps the items of a map and groups those that lie close together on the screen at the
 * camera's zoom; the renderer draws each group as one marker. Set it as the map's camera, marker
 * and info window listener: it groups again when the zoom changes and hands taps on its markers
 * to the cluster and item listeners.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    /** Items whose markers would be closer than this many pixels on the screen are grouped. */
    public static final int CLUSTER_DISTANCE_PX = 100;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final GoogleMap mMap;
    private final List<T> mItems = new ArrayList<T>();
    private DefaultClusterRenderer<T> mRenderer;
    private float mClusteredZoom = Float.NaN;
    private OnClusterClickListener<T> mOnClusterClickListener;
    private OnClusterInfoWindowClickListener<T> mOnClusterInfoWindowClickListener;
    private OnClusterItemClickListener<T> mOnClusterItemClickListener;
    private OnClusterItemInfoWindowClickListener<T> mOnClusterItemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        mMap = map;
        mRenderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        mRenderer.onClustersChanged(Collections.<Cluster<T>>emptySet());
        mRenderer = renderer;
    }

    public void addItem(T item) {
        mItems.add(item);
    }

    public void clearItems() {
        mItems.clear();
    }

    /** Groups the items for the camera's current zoom and has the renderer show the groups. */
    public void cluster() {
        mClusteredZoom = mMap.getCameraPosition().zoom;
        mRenderer.onClustersChanged(clusters(mItems, mClusteredZoom));
    }

    /**
     * Groups items at a zoom level: taken in the order they were added, each item not yet grouped
     * starts a group that takes every other ungrouped item within CLUSTER_DISTANCE_PX of it
     * (both ways, in Web Mercator pixels at that zoom).
     */
    public static <T extends ClusterItem> Set<Cluster<T>> clusters(Collection<T> items, float zoom) {
        double worldSize = 256.0 * Math.pow(2.0, zoom);
        List<T> left = new ArrayList<T>(items);
        Set<Cluster<T>> result = new LinkedHashSet<Cluster<T>>();
        while (!left.isEmpty()) {
            T seed = left.remove(0);
            double[] p = toPixels(seed.getPosition(), worldSize);
            StaticCluster<T> cluster = new StaticCluster<T>();
            cluster.items.add(seed);
            for (int i = 0; i < left.size(); ) {
                double[] q = toPixels(left.get(i).getPosition(), worldSize);
                double dx = Math.abs(p[0] - q[0]);
                dx = Math.min(dx, worldSize - dx);
                if (dx <= CLUSTER_DISTANCE_PX && Math.abs(p[1] - q[1]) <= CLUSTER_DISTANCE_PX) {
                    cluster.items.add(left.remove(i));
                } else {
                    i++;
                }
            }
            result.add(cluster);
        }
        return result;
    }

    private static double[] toPixels(LatLng latLng, double worldSize) {
        double x = (latLng.longitude + 180.0) / 360.0 * worldSize;
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latLng.latitude))));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
        return new double[]{x, y};
    }

    /** The zoom changed: group again. A pan alone keeps the groups. */
    @Override
    public void onCameraChange(CameraPosition position) {
        if (position.zoom != mClusteredZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = mRenderer.getCluster(marker);
        if (cluster != null) {
            return mOnClusterClickListener != null && mOnClusterClickListener.onClusterClick(cluster);
        }
        T item = mRenderer.getClusterItem(marker);
        return item != null && mOnClusterItemClickListener != null
                && mOnClusterItemClickListener.onClusterItemClick(item);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Cluster<T> cluster = mRenderer.getCluster(marker);
        if (cluster != null) {
            if (mOnClusterInfoWindowClickListener != null) {
                mOnClusterInfoWindowClickListener.onClusterInfoWindowClick(cluster);
            }
            return;
        }
        T item = mRenderer.getClusterItem(marker);
        if (item != null && mOnClusterItemInfoWindowClickListener != null) {
            mOnClusterItemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mOnClusterClickListener = listener;
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
        mOnClusterInfoWindowClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mOnClusterItemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        mOnClusterItemInfoWindowClickListener = listener;
    }

    /** A group of items, placed at the mean of their positions. */
    static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        final List<T> items = new ArrayList<T>();

        @Override
        public LatLng getPosition() {
            double lat = 0;
            double lng = 0;
            double ref = items.get(0).getPosition().longitude;
            for (T item : items) {
                lat += item.getPosition().latitude;
                double d = item.getPosition().longitude - ref;
                if (d > 180) {
                    d -= 360;
                } else if (d < -180) {
                    d += 360;
                }
                lng += d;
            }
            return new LatLng(lat / items.size(), ref + lng / items.size());
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
