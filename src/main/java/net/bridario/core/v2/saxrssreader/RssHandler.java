package net.bridario.core.v2.saxrssreader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for an RSS 2.0 document: the channel's title and, for each item, its title, link,
 * description, pubDate (RFC 822) and picture (media:thumbnail, media:content or an enclosure url).
 */
public class RssHandler extends DefaultHandler {

	private final RssFeed rssFeed = new RssFeed();
	private RssItem rssItem;
	private StringBuilder text = new StringBuilder();

	public RssFeed getResult() {
		return rssFeed;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = name(localName, qName);
		text.setLength(0);
		if ("item".equals(name)) {
			rssItem = new RssItem();
		} else if (rssItem != null && rssItem.getContent() == null
				&& ("thumbnail".equals(name) || "content".equals(name) || "enclosure".equals(name))) {
			rssItem.setContent(attributes.getValue("url"));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = name(localName, qName);
		String value = text.toString().trim();
		if ("item".equals(name)) {
			rssFeed.addRssItem(rssItem);
			rssItem = null;
		} else if (qName != null && qName.indexOf(':') >= 0) {
			// Los elementos con prefijo (media:title, ...) no son campos propios del item
		} else if (rssItem == null) {
			if ("title".equals(name) && rssFeed.getTitle() == null) {
				rssFeed.setTitle(value);
			}
		} else if ("title".equals(name)) {
			rssItem.setTitle(value);
		} else if ("link".equals(name)) {
			rssItem.setLink(value);
		} else if ("description".equals(name)) {
			rssItem.setDescription(value);
		} else if ("pubDate".equals(name)) {
			try {
				rssItem.setPubDate(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(value));
			} catch (ParseException e) {
				// Una fecha ilegible deja el item sin fecha
			}
		}
		text.setLength(0);
	}

	private static String name(String localName, String qName) {
		String name = localName == null || localName.isEmpty() ? qName : localName;
		return name.substring(name.indexOf(':') + 1);
	}
}
