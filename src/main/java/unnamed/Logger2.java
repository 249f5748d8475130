package unnamed;

import android.util.Log;

/**
 * Small helpers that the screens call on what the web services answer: image paths are made
 * relative to the host that the caller puts in front (leading slashes dropped; an absolute URL
 * stays as it is), and answers are written to the log.
 */
public final class Logger2 {

    private static final String TAG = "Logger2";

    private Logger2() {
    }

    /** An image path as the server gives it, ready to follow "http://host/". */
    public static String normalizeImageUrl(String url) {
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        int i = 0;
        while (i < url.length() && url.charAt(i) == '/') {
            i++;
        }
        return url.substring(i);
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
