// Stand-in for Android ROME (not served here): SyndEnclosure, a file attached to an entry; wraps the
// real ROME library's enclosure (rome:rome:1.0).
package com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd;

public class SyndEnclosure {
    private final com.sun.syndication.feed.synd.SyndEnclosure delegate;

    public SyndEnclosure(com.sun.syndication.feed.synd.SyndEnclosure delegate) {
        this.delegate = delegate;
    }

    public String getUrl() {
        return delegate.getUrl();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
