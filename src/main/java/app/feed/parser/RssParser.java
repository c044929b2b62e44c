/*
 * Reads RSS 2.0 items for FeedParser; the root check looks only at the name rss, not at a version
 * attribute or a namespace.
 */
package app.feed.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** RSS 2.0: an rss root, item elements with title, link, guid, description, pubDate and enclosure. */
public class RssParser extends FeedParser {

    public RssParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean isFormat(XmlPullParser xml) {
        return "rss".equals(xml.getName());
    }

    @Override
    protected String itemTag() {
        return "item";
    }

    @Override
    protected void readItemTag(XmlPullParser xml, FeedItem item) throws Exception {
        // With namespace processing on, an unprefixed element has an empty namespace, so prefixed
        // extensions such as dc:creator or content:encoded are skipped. The item's own start tag
        // also reaches here and falls to default.
        if (!xml.getNamespace().isEmpty()) {
            return;
        }
        switch (xml.getName()) {
            case "title":
                item.setTitle(text(xml));
                break;
            case "link":
                item.setLink(text(xml));
                break;
            case "guid":
                item.setGuid(text(xml));
                break;
            case "description":
                item.setDescription(text(xml));
                break;
            case "pubDate":
                item.setPubDate(date(text(xml)));
                break;
            case "enclosure":
                // Enclosure is empty, so its data comes from attributes. A missing or non-numeric
                // length becomes null, and a later enclosure in the same item replaces an earlier
                // one.
                item.setEnclosureLink(xml.getAttributeValue(null, "url"));
                item.setEnclosureType(xml.getAttributeValue(null, "type"));
                item.setEnclosureLength(number(xml.getAttributeValue(null, "length")));
                break;
            default:
                break;
        }
    }
}
