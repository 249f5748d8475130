// Stand-in for the YouTube Android Player API (not served here): YouTubeInitializationResult, why a
// player could not be set up.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING,
    DEVELOPER_KEY_INVALID;

    /** Whether the user can fix it (for example by installing the YouTube app). */
    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }

    /** A dialog telling the user what went wrong; requestCode is kept for the caller's result. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("YouTube player unavailable: " + name())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
