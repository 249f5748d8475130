// Stand-in for Android ROME (not served here): SyndFeedInput; the real ROME library (rome:rome:1.0,
// com.sun.syndication) parses the feed and the result is wrapped.
package com.google.code.rome.android.repackaged.com.sun.syndication.io;

import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndFeed;

import java.io.Reader;

public class SyndFeedInput {
    private final com.sun.syndication.io.SyndFeedInput delegate = new com.sun.syndication.io.SyndFeedInput();

    public SyndFeedInput() {
    }

    public SyndFeed build(Reader reader) throws IllegalArgumentException, FeedException {
        try {
            return new SyndFeed(delegate.build(reader));
        } catch (com.sun.syndication.io.FeedException e) {
            throw new FeedException(e.getMessage(), e);
        }
    }
}
