/*
 * Wraps one forum endpoint in an Apache XML-RPC client and turns its struct answers into the app's
 * forum objects. The constructor installs a transport that adds the stored cookie to each request
 * and takes a new one from each response's Set-Cookie header, so login must go through this same
 * instance for later calls to run in its session. call casts an answer to a map, and action and
 * topics read result flags and fields from it. getForums and getSubscribedForums walk the forum
 * tree with flatten.
 */
package app.service;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.sax2.Driver;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.data.forum.ForumData;
import app.data.forum.ForumEntry;
import app.data.forum.ForumTopic;

/**
 * The app's client of the forum's mobile API: XML-RPC calls to the forum's endpoint. The server
 * keeps the session by cookie, which this client sends back with every later call.
 */
public class ForumService {

    /** A list answer: its items, or success false and the server's message. */
    public static class ForumPage {
        /**
         * Starts empty and successful, so a page stays usable when topics finds no list.
         */
        public List<?> items = new ArrayList<>();
        public boolean success = true;
        public String message;
    }

    public static class ActionResult {
        public boolean success;
        public String message;
    }

    private final XmlRpcClient client = new XmlRpcClient();
    /**
     * Volatile because the transport writes it from a response while later requests read it,
     * possibly on other threads.
     */
    private volatile String cookie;
    /**
     * Set only by a successful login; hasSession tests it.
     */
    private volatile String userName;

    public ForumService(String endpoint) throws MalformedURLException {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(endpoint));
        // Fifteen seconds to connect, thirty for the reply.
        config.setConnectionTimeout(15000);
        config.setReplyTimeout(30000);
        client.setConfig(config);
        client.setTransportFactory(() -> new XmlRpcSunHttpTransport(client) {
            @Override
            protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
                super.initHttpHeaders(request);
                // Sent on every request once any response has set a cookie; before that, requests
                // go without one.
                if (cookie != null) setRequestHeader("Cookie", cookie);
            }

            /** The answer is read with the platform's pull parser (through its SAX driver), which needs no native code. */
            @Override
            protected XMLReader newXMLReader() throws XmlRpcException {
                try {
                    return new Driver();
                } catch (XmlPullParserException ex) {
                    throw new XmlRpcException("No XML parser", ex);
                }
            }

            @Override
            protected InputStream getInputStream() throws XmlRpcException {
                InputStream in = super.getInputStream();
                String setCookie = getURLConnection().getHeaderField("Set-Cookie");
                // Attributes after the first semicolon are dropped: a header of sid=abc; Path=/
                // stores sid=abc, which replaces any earlier cookie.
                if (setCookie != null) cookie = setCookie.split(";", 2)[0];
                return in;
            }
        });
    }

    /** The topic's page on the forum's web site. */
    public static String buildTopicUrl(ForumData forum, String topicId, String title, String forumId, boolean isAnnouncement) {
        // The slug lowercases the title, turns each run of characters other than a-z and 0-9 into
        // one hyphen, and trims hyphens at the ends. So Hello, World! gives -hello-world, and
        // topic 42 in forum 7 becomes siteUrl/topic/42-hello-world?f=7.
        String slug = title == null ? "" : "-" + title.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return forum.siteUrl + (isAnnouncement ? "/announcement/" : "/topic/") + topicId + slug + "?f=" + forumId;
    }

    public boolean hasSession() {
        return userName != null;
    }

    public String getUserName() {
        return userName;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> call(String method, Object... params) throws XmlRpcException {
        // Only for methods whose answer is a struct; an array answer fails this cast, which is why
        // getForums calls execute itself.
        return (Map<String, Object>) client.execute(method, params);
    }

    public ActionResult login(String user, String password) throws XmlRpcException {
        ActionResult result = action("login", user, password);
        // The name is kept only when the server reports success.
        if (result.success) userName = user;
        return result;
    }

    public ActionResult action(String method, Object... params) throws XmlRpcException {
        Map<String, Object> answer = call(method, params);
        ActionResult result = new ActionResult();
        // Success needs result to be exactly true; a missing result counts as failure, unlike in
        // topics.
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = str(answer.get("result_text"));
        return result;
    }

    public List<ForumEntry> getForums() throws XmlRpcException {
        // get_forum answers with an array of forum structs rather than a struct.
        return flatten((Object[]) client.execute("get_forum", new Object[0]), new ArrayList<>());
    }

    public List<ForumEntry> getSubscribedForums() throws XmlRpcException {
        Object[] forums = (Object[]) call("get_subscribed_forum").get("forums");
        // A missing forums entry gives an empty list.
        return flatten(forums == null ? new Object[0] : forums, new ArrayList<>());
    }

    /** The forum tree, flattened in order; each forum's sub-forums come in its "child" list. */
    private List<ForumEntry> flatten(Object[] tree, List<ForumEntry> into) {
        // Depth first, parent before its children: A with children B and C, followed by D, yields
        // A, B, C, D.
        for (Object o : tree) {
            Map<?, ?> m = (Map<?, ?>) o;
            ForumEntry e = new ForumEntry();
            e.id = str(m.get("forum_id"));
            e.parentId = str(m.get("parent_id"));
            e.name = str(m.get("forum_name"));
            e.url = str(m.get("url"));
            e.isCategory = Boolean.TRUE.equals(m.get("sub_only"));
            // can_view defaults to true; only an explicit false clears it.
            e.canView = !Boolean.FALSE.equals(m.get("can_view"));
            e.isUnread = Boolean.TRUE.equals(m.get("new_post"));
            Object[] children = (Object[]) m.get("child");
            e.hasSubforums = children != null && children.length > 0;
            into.add(e);
            if (e.hasSubforums) flatten(children, into);
        }
        return into;
    }

    /** A topic list call; its answer holds "topics" (or "forums"), or result false and result_text. */
    public ForumPage topics(String method, Object... params) throws XmlRpcException {
        Map<String, Object> answer = call(method, params);
        ForumPage page = new ForumPage();
        // Any result other than false, including none, counts as success, so a plain topic list
        // without a result field is a success.
        page.success = !Boolean.FALSE.equals(answer.get("result"));
        page.message = str(answer.get("result_text"));
        List<ForumTopic> items = new ArrayList<>();
        Object[] topics = (Object[]) answer.get("topics");
        // Without a topics entry the page holds no items.
        for (Object o : topics == null ? new Object[0] : topics) {
            Map<?, ?> m = (Map<?, ?>) o;
            ForumTopic t = new ForumTopic();
            t.forumId = str(m.get("forum_id"));
            t.topicId = str(m.get("topic_id"));
            t.title = str(m.get("topic_title"));
            t.authorName = str(m.get("topic_author_name"));
            t.authorId = str(m.get("topic_author_id"));
            t.shortContent = str(m.get("short_content"));
            t.avatarUrl = str(m.get("icon_url"));
            // Counts that arrive as anything but an Integer read as 0.
            t.replyCount = num(m.get("reply_number"));
            t.viewCount = num(m.get("view_number"));
            t.isUnread = Boolean.TRUE.equals(m.get("new_post"));
            t.isSubscribed = Boolean.TRUE.equals(m.get("is_subscribed"));
            t.isClosed = Boolean.TRUE.equals(m.get("is_closed"));
            t.isDeleted = Boolean.TRUE.equals(m.get("is_deleted"));
            // XML-RPC dateTime values arrive as Date; a missing time stays null.
            t.postDate = (Date) m.get("post_time");
            t.lastPostDate = (Date) m.get("last_reply_time");
            items.add(t);
        }
        page.items = items;
        return page;
    }

    private static String str(Object o) {
        // XML-RPC base64 values arrive as byte arrays and are read as UTF-8 text; other values use
        // toString.
        return o == null ? null : o instanceof byte[] ? new String((byte[]) o, java.nio.charset.StandardCharsets.UTF_8) : o.toString();
    }

    private static int num(Object o) {
        return o instanceof Integer ? (Integer) o : 0;
    }
}
