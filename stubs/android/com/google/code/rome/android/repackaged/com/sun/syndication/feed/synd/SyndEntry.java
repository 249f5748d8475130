// Stand-in for Android ROME (not served here): SyndEntry, one feed item; wraps an entry of the real
// ROME library (rome:rome:1.0). Foreign markup is the real org.jdom Elements (copied when ROME's
// org.jdom is another class loader's, as under Robolectric).
package com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd;

import org.jdom.Element;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyndEntry {
    private final com.sun.syndication.feed.synd.SyndEntry delegate;

    public SyndEntry(com.sun.syndication.feed.synd.SyndEntry delegate) {
        this.delegate = delegate;
    }

    public String getTitle() {
        return delegate.getTitle();
    }

    public String getLink() {
        return delegate.getLink();
    }

    /** @return the description, or null when the entry has none */
    public SyndContent getDescription() {
        com.sun.syndication.feed.synd.SyndContent description = delegate.getDescription();
        return description != null ? new SyndContent(description) : null;
    }

    public Date getPublishedDate() {
        return delegate.getPublishedDate();
    }

    /** Elements of the entry that no ROME module understood (e.g. media:thumbnail). */
    public List<Element> getForeignMarkup() {
        List<Element> elements = new ArrayList<Element>();
        Object markup = delegate.getForeignMarkup();
        if (markup instanceof List) {
            for (Object item : (List<?>) markup) {
                if (item instanceof Element) {
                    elements.add((Element) item);
                } else if (item != null && Element.class.getName().equals(item.getClass().getName())) {
                    elements.add(copy(item));
                }
            }
        }
        return elements;
    }

    /**
     * An Element of another class loader's org.jdom (under Robolectric, rome:rome and the JDOM
     * it builds stay outside the test sandbox): its name, namespace, attributes and text.
     */
    private static Element copy(Object foreign) {
        try {
            Element e = new Element((String) call(foreign, "getName"), (String) call(foreign, "getNamespacePrefix"),
                    (String) call(foreign, "getNamespaceURI"));
            for (Object a : (List<?>) call(foreign, "getAttributes")) {
                e.setAttribute((String) call(a, "getName"), (String) call(a, "getValue"));
            }
            return e.setText((String) call(foreign, "getText"));
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Object call(Object target, String method) throws ReflectiveOperationException {
        return target.getClass().getMethod(method).invoke(target);
    }

    public List<SyndContent> getContents() {
        List<SyndContent> contents = new ArrayList<SyndContent>();
        for (Object content : delegate.getContents()) {
            contents.add(new SyndContent((com.sun.syndication.feed.synd.SyndContent) content));
        }
        return contents;
    }

    public List<SyndEnclosure> getEnclosures() {
        List<SyndEnclosure> enclosures = new ArrayList<SyndEnclosure>();
        for (Object enclosure : delegate.getEnclosures()) {
            enclosures.add(new SyndEnclosure((com.sun.syndication.feed.synd.SyndEnclosure) enclosure));
        }
        return enclosures;
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
