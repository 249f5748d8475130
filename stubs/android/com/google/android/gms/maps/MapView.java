// Stand-in for the Google Maps Android API (not served here): MapView, a plain FrameLayout holding
// one GoogleMap, handed out by getMapAsync at once.
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(new GoogleMap.ViewSource() {
                @Override
                public android.view.View getView() {
                    return MapView.this;
                }
            });
        }
        callback.onMapReady(map);
    }
}
