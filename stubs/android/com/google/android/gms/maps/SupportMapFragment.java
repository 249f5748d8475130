// Stand-in for the Google Maps Android API (not served here): SupportMapFragment, a support-library
// Fragment showing an empty view and holding one GoogleMap, handed out by getMapAsync as soon as the
// main thread is free (ahead of what is queued there), never within the getMapAsync call itself.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            // The fragment's view is looked up lazily so the projection sees its current size.
            map = new GoogleMap(new GoogleMap.ViewSource() {
                @Override
                public View getView() {
                    return SupportMapFragment.this.getView();
                }
            });
        }
        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
