/*
 * Reads Atom 1.0 entries for FeedParser's fetch loop. isFormat accepts only a feed root in the
 * Atom namespace, and each entry element starts an item. readItemTag then fills that item one
 * child start tag at a time, passing over elements of other namespaces.
 */
package app.feed.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** Atom 1.0: a feed root, entry elements with title, link (rel enclosure for the media), id, summary or content, published or updated. */
public class AtomParser extends FeedParser {

    private static final String ATOM = "http://www.w3.org/2005/Atom";

    public AtomParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean isFormat(XmlPullParser xml) {
        return "feed".equals(xml.getName()) && ATOM.equals(xml.getNamespace());
    }

    @Override
    protected String itemTag() {
        return "entry";
    }

    @Override
    protected void readItemTag(XmlPullParser xml, FeedItem item) throws Exception {
        // A child from another namespace leaves the item unchanged, even when its local name is
        // title or link.
        if (!ATOM.equals(xml.getNamespace())) {
            return;
        }
        switch (xml.getName()) {
            case "title":
                item.setTitle(text(xml));
                break;
            case "link":
                // Link is an empty element, so only its attributes are read, and the outer loop
                // then meets its end tag. A link without rel counts as alternate, and any other
                // rel, such as self, is ignored.
                String rel = xml.getAttributeValue(null, "rel");
                if ("enclosure".equals(rel)) {
                    item.setEnclosureLink(xml.getAttributeValue(null, "href"));
                    item.setEnclosureType(xml.getAttributeValue(null, "type"));
                    item.setEnclosureLength(number(xml.getAttributeValue(null, "length")));
                } else if (rel == null || "alternate".equals(rel)) {
                    item.setLink(xml.getAttributeValue(null, "href"));
                }
                break;
            case "id":
                item.setGuid(text(xml));
                break;
            case "summary":
                // content, when given, is the fuller text
                if (item.getDescription() == null) {
                    item.setDescription(text(xml));
                }
                break;
            case "content":
                item.setDescription(text(xml));
                break;
            case "published":
                item.setPubDate(date(text(xml)));
                break;
            case "updated":
                // Published wins in either order: updated fills the date only while none is set,
                // and a later published overwrites it.
                if (item.getPubDate() == null) {
                    item.setPubDate(date(text(xml)));
                }
                break;
            default:
                break;
        }
    }
}
