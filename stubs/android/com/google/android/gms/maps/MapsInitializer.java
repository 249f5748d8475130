// Stand-in for the Google Maps Android API (not served here): MapsInitializer; the stand-in maps
// need no setup, so initialize only records that it ran and reports success.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    /** ConnectionResult.SUCCESS. */
    private static final int SUCCESS = 0;
    private static boolean initialized;

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        initialized = true;
        return SUCCESS;
    }

    /** Stand-in accessor: whether initialize has been called. */
    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
