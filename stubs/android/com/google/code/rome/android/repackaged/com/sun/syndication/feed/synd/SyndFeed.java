// Stand-in for Android ROME (not served here): SyndFeed, a parsed feed; wraps a feed of the real
// ROME library (rome:rome:1.0).
package com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd;

import java.util.ArrayList;
import java.util.List;

public class SyndFeed {
    private final com.sun.syndication.feed.synd.SyndFeed delegate;

    public SyndFeed(com.sun.syndication.feed.synd.SyndFeed delegate) {
        this.delegate = delegate;
    }

    public List<SyndEntry> getEntries() {
        List<SyndEntry> entries = new ArrayList<SyndEntry>();
        for (Object entry : delegate.getEntries()) {
            entries.add(new SyndEntry((com.sun.syndication.feed.synd.SyndEntry) entry));
        }
        return entries;
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
