package net.bridario.core.v1.commons.util;

import android.content.SharedPreferences;

/**
 * Stores the edits of a preferences editor without blocking the caller.
 */
public final class SharedPreferencesCompat {

    private SharedPreferencesCompat() {
    }

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
