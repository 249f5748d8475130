package net.bridario.core.v2.saxrssreader;

import java.util.ArrayList;

/**
 * A feed read by RssReader: the channel's title and its items in order.
 */
public class RssFeed {

	private String title;
	private final ArrayList<RssItem> rssItems = new ArrayList<RssItem>();

	public String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}

	public ArrayList<RssItem> getRssItems() {
		return rssItems;
	}

	void addRssItem(RssItem item) {
		rssItems.add(item);
	}
}
