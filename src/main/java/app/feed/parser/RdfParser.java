/*
 * Reads RSS 1.0 items for FeedParser: the root must be RDF in the RDF namespace. Only elements
 * inside an item reach readItemTag, so the channel's own title and link are not applied to any
 * item.
 */
package app.feed.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** RSS 1.0 (RDF): an rdf:RDF root, item elements (rdf:about as guid) with title, link, description and dc:date. */
public class RdfParser extends FeedParser {

    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String RSS1 = "http://purl.org/rss/1.0/";
    private static final String DC = "http://purl.org/dc/elements/1.1/";

    public RdfParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean isFormat(XmlPullParser xml) {
        return "RDF".equals(xml.getName()) && RDF.equals(xml.getNamespace());
    }

    @Override
    protected String itemTag() {
        return "item";
    }

    @Override
    protected void readItemTag(XmlPullParser xml, FeedItem item) throws Exception {
        String name = xml.getName();
        // dc:date is tested before the RSS 1.0 namespace gate below, since it lives in the Dublin
        // Core namespace and would otherwise be dropped.
        if (DC.equals(xml.getNamespace()) && "date".equals(name)) {
            item.setPubDate(date(text(xml)));
        } else if (!RSS1.equals(xml.getNamespace())) {
            return;
        } else if ("item".equals(name)) {
            // FeedParser also calls this at the item's own start tag, which is the only moment its
            // rdf:about attribute can be read.
            item.setGuid(xml.getAttributeValue(RDF, "about"));
        } else if ("title".equals(name)) {
            item.setTitle(text(xml));
        } else if ("link".equals(name)) {
            item.setLink(text(xml));
        } else if ("description".equals(name)) {
            item.setDescription(text(xml));
        }
    }
}
