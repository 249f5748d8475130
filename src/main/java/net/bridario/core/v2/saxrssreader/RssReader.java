/*
 * Downloads an RSS document from a URL and parses it with a SAX XMLReader, sending events to an
 * RssHandler whose getResult supplies the returned RssFeed. Before parsing, external general and
 * parameter entities are switched off where the parser supports it, and the input stream is closed
 * whether or not parsing succeeds.
 */
package net.bridario.core.v2.saxrssreader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssReader {

	public static RssFeed read(URL url) throws IOException, SAXException {
		SAXParserFactory spf;
		SAXParser sp;

		try {
			spf = SAXParserFactory.newInstance();
			sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();
			// Un feed no necesita entidades externas
			disableFeature(xr, "http://xml.org/sax/features/external-general-entities");
			disableFeature(xr, "http://xml.org/sax/features/external-parameter-entities");
			RssHandler handler = new RssHandler();
			InputStream in = url.openStream();
			try {
				InputSource inputSource = new InputSource(in);

				xr.setContentHandler(handler);
				xr.parse(inputSource);
			} finally {
				// Closing here releases the connection even when parse throws.
				in.close();
			}

			return handler.getResult();
		} catch (ParserConfigurationException e) {
			// A parser setup failure reaches callers as a plain SAXException with no message or
			// cause.
			throw new SAXException();
		}
	}

	private static void disableFeature(XMLReader reader, String feature) {
		try {
			// An unsupported feature is ignored, so parsing goes on with the parser's default.
			reader.setFeature(feature, false);
		} catch (SAXException e) {
			// El parser no soporta esta caracteristica
		}
	}

}
