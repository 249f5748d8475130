// Stand-in for Android ROME (not served here): SyndContent, a text/HTML block of an entry; wraps the
// real ROME library's content (rome:rome:1.0), including its toString.
package com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd;

public class SyndContent {
    private final com.sun.syndication.feed.synd.SyndContent delegate;

    public SyndContent(com.sun.syndication.feed.synd.SyndContent delegate) {
        this.delegate = delegate;
    }

    public String getValue() {
        return delegate.getValue();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
