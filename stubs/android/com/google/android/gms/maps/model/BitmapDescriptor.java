// Stand-in for the Google Maps Android API (not served here): BitmapDescriptor, a marker image
// (either a default pin of a given hue or a bitmap).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final float hue;
    private final Bitmap bitmap;

    BitmapDescriptor(float hue, Bitmap bitmap) {
        this.hue = hue;
        this.bitmap = bitmap;
    }

    /** Stand-in accessor: the pin hue, or NaN for a bitmap icon. */
    public float getHue() {
        return hue;
    }

    /** Stand-in accessor: the bitmap, or null for a default pin. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public String toString() {
        return bitmap != null ? "BitmapDescriptor{bitmap=" + bitmap + "}" : "BitmapDescriptor{hue=" + hue + "}";
    }
}
