// Stand-in for Android ROME (not served here): FeedException, thrown when a feed cannot be parsed;
// wraps the error of the real ROME library (rome:rome:1.0).
package com.google.code.rome.android.repackaged.com.sun.syndication.io;

public class FeedException extends Exception {
    private static final long serialVersionUID = 1L;

    public FeedException(String message) {
        super(message);
    }

    public FeedException(String message, Throwable cause) {
        super(message, cause);
    }
}
