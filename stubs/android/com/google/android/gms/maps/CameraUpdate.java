// Stand-in for the Google Maps Android API (not served here): CameraUpdate, a change to apply to the
// camera (built by CameraUpdateFactory, applied by GoogleMap.moveCamera/animateCamera).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;     // null: keep the current target
    private final float zoom;        // NaN: keep the current zoom
    private final CameraPosition position; // non-null: replace the whole position

    CameraUpdate(LatLng target, float zoom, CameraPosition position) {
        this.target = target;
        this.zoom = zoom;
        this.position = position;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition(target != null ? target : current.target,
                Float.isNaN(zoom) ? current.zoom : zoom, current.tilt, current.bearing);
    }
}
