/*
 * Passes logging straight to android.util.Log: each method forwards the tag, the message and, in
 * the three-argument e, the throwable at the matching level.
 */
package com.ralnevan.sdk.util;

import android.util.Log;

/**
 * The SDK's log: android.util.Log under the caller's tag.
 */
public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
