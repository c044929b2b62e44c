package app.feed.parser;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.EOFException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.core.util.ErrorLogger;

/**
 * Fetches a feed's link over HTTP and reads its items with the format's rules. The result is
 * Failed when the fetch fails or the document is not of this format.
 */
public abstract class FeedParser {

    private static final String[] DATE_FORMATS = {"EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss zzz",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd"};

    protected final ApplicationContext appContext;

    protected FeedParser(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public ParseResult parse(Feed feed) {
        return parse(feed, null);
    }

    /** With the ETag of the last stored fetch, an unchanged feed gives NoChange. */
    public ParseResult parse(Feed feed, String eTag) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (eTag != null) {
                connection.setRequestProperty("If-None-Match", eTag);
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new ParseResult(ParseResult.Status.NoChange, feed, eTag);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return new ParseResult(ParseResult.Status.Failed, feed, null);
            }
            XmlPullParser xml = Xml.newPullParser();
            xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            xml.setInput(connection.getInputStream(), null);
            xml.nextTag();
            if (!isFormat(xml)) {
                return new ParseResult(ParseResult.Status.Failed, feed, null);
            }
            List<FeedItem> items = new ArrayList<>();
            FeedItem item = null;
            for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && itemTag().equals(xml.getName())) {
                    item = new FeedItem();
                    readItemTag(xml, item);
                } else if (event == XmlPullParser.END_TAG && itemTag().equals(xml.getName())) {
                    items.add(item);
                    item = null;
                } else if (event == XmlPullParser.START_TAG && item != null) {
                    readItemTag(xml, item);
                }
            }
            feed.setFeedItems(items);
            return new ParseResult(ParseResult.Status.Success, feed, connection.getHeaderField("ETag"));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return new ParseResult(ParseResult.Status.Failed, feed, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Whether the root element, where the parser stands, is this format's. */
    protected abstract boolean isFormat(XmlPullParser xml);

    /** The element each item is written in. */
    protected abstract String itemTag();

    /** Reads the item's element (or an element inside it) where the parser stands. */
    protected abstract void readItemTag(XmlPullParser xml, FeedItem item) throws Exception;

    /** The text of the element where the parser stands, nested tags left out; the parser ends on its end tag. */
    protected static String text(XmlPullParser xml) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int depth = 1; depth > 0; ) {
            int event = xml.next();
            if (event == XmlPullParser.TEXT) {
                text.append(xml.getText());
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new EOFException("the feed ends inside an element");
            }
        }
        return text.toString().trim();
    }

    /** An RFC 822 or ISO 8601 date, or null. */
    protected static Date date(String value) {
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(value);
            } catch (ParseException ignored) {
                // try the next format
            }
        }
        return null;
    }

    protected static Long number(String value) {
        try {
            return value == null ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
