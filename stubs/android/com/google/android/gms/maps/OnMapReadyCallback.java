// Stand-in for the Google Maps Android API (not served here): callback handed the GoogleMap once
// it is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
