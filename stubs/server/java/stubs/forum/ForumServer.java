/*
 * Stand-in for the forum's mobile API server (stubs/): the XML-RPC endpoint the app's ForumService
 * calls. It answers exactly those calls, computing each answer from its data file
 * (stubs/server/forum-data.json: config, accounts, forums, topics) and the caller's session (a
 * cookie set by login). Read and subscribed state per user, and new topics, are kept in memory while
 * it runs. Start (port 8082, the settings data's ForumServer): mvn -q test-compile dependency:build-classpath
 * -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test; java -cp target/test-classes:$(cat
 * target/test-cp.txt) stubs.forum.ForumServer [port]
 */
package stubs.forum;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.XmlRpcRequestConfig;
import org.apache.xmlrpc.client.XmlRpcClientRequestImpl;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.common.XmlRpcStreamRequestConfig;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ForumServer {

    public static class Data {
        public Map<String, String> config;
        public List<Account> accounts;
        public List<Forum> forums;
        public List<Topic> topics;
    }

    public static class Account {
        public String id, name, password;
        public List<String> groups = new ArrayList<>(), read = new ArrayList<>();
        public List<String> subscribedTopics = new ArrayList<>(), subscribedForums = new ArrayList<>();
    }

    public static class Forum {
        public String id, parent, name, url;
        public boolean category;
        /** Only members of one of these groups may view the forum; empty: everyone. */
        public List<String> groups = new ArrayList<>();
    }

    public static class Topic {
        public String id, forum, title, author, content, time;
        /** "" for a normal topic, "TOP" for a sticky, "ANN" for an announcement. */
        public String type = "";
        public int views;
        public boolean closed, deleted;
        /** The users who replied. */
        public List<String> posters = new ArrayList<>();
    }

    public static Data data;
    private static HttpServer server;
    private static final Map<String, Account> sessions = new HashMap<>();
    /** The account of the call being answered (calls are answered one at a time), or null for a guest. */
    private static Account user;
    private static String newCookie;

    public static void main(String[] args) throws IOException {
        System.out.println("Forum stand-in on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8082));
    }

    /** Starts the server once (port 0: a free port) and returns its port; every call reloads the data file. */
    public static synchronized int start(int port) throws IOException {
        try (Reader reader = new FileReader("stubs/server/forum-data.json")) {
            data = new Gson().fromJson(reader, Data.class);
        }
        sessions.clear();
        if (server == null) {
            XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
                // Apache XML-RPC's stream server reads the call with an XML parser and gives each
                // value its type. This override uses parse instead, which makes only int and i4
                // into Integer and passes every other value, including booleans, doubles, structs
                // and arrays, as the unescaped text inside its type tag.
                @Override
                protected XmlRpcRequest getRequest(XmlRpcStreamRequestConfig config, InputStream in) throws XmlRpcException {
                    return parse(config, in);
                }
            };
            rpc.setHandlerMapping(name -> request -> answer(name, request));
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", exchange -> serve(rpc, exchange));
            server.start();
        }
        return server.getAddress().getPort();
    }

    private static synchronized void serve(XmlRpcStreamServer rpc, HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        user = cookie == null ? null : sessions.get(cookie.trim());
        newCookie = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // A fresh default config is used for each call, so nothing is taken from the HTTP
            // headers the way Apache's servlet server does, such as the declared encoding; parse
            // always decodes the body as UTF-8.
            rpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return exchange.getRequestBody();
                }

                public OutputStream newOutputStream() {
                    return out;
                }

                public void close() {
                }
            });
        } catch (XmlRpcException ex) {
            throw new IOException(ex);
        }
        if (newCookie != null) exchange.getResponseHeaders().add("Set-Cookie", newCookie + "; Path=/; HttpOnly");
        exchange.getResponseHeaders().add("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, out.size());
        exchange.getResponseBody().write(out.toByteArray());
        exchange.close();
    }

    private static final Pattern METHOD = Pattern.compile("<methodName>(.*?)</methodName>", Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param>\\s*<value(?:\\s*/>|>(.*?)</value>)\\s*</param>", Pattern.DOTALL);
    private static final Pattern TYPED = Pattern.compile("\\s*<(\\w+)(?:\\s*/>|>(.*)</\\1>)\\s*", Pattern.DOTALL);

    /**
     * The call's name and parameters: strings and ints, which is what the app sends. Read without an
     * XML library: on some class paths (exec:java's) the Android platform's parsers, which need native
     * code, are the ones found.
     */
    private static XmlRpcRequest parse(XmlRpcRequestConfig config, InputStream in) throws XmlRpcException {
        try {
            String call = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher method = METHOD.matcher(call);
            if (!method.find()) throw new XmlRpcException("No methodName");
            List<Object> values = new ArrayList<>();
            for (Matcher param = PARAM.matcher(call); param.find(); ) {
                String value = param.group(1) == null ? "" : param.group(1);
                Matcher typed = TYPED.matcher(value);
                boolean isInt = typed.matches() && (typed.group(1).equals("int") || typed.group(1).equals("i4"));
                String text = typed.matches() ? (typed.group(2) == null ? "" : typed.group(2)) : value;
                values.add(isInt ? (Object) Integer.valueOf(text.trim()) : unescape(text));
            }
            return new XmlRpcClientRequestImpl(config, unescape(method.group(1).trim()), values);
        } catch (IOException ex) {
            throw new XmlRpcException("Bad request", ex);
        }
    }

    private static String unescape(String text) {
        StringBuffer out = new StringBuffer();
        // Only decimal character references are decoded, and named entities are replaced after
        // them. A hexadecimal reference such as &#x41; stays as written, whereas an XML parser
        // decodes it.
        Matcher entity = Pattern.compile("&#(\\d+);").matcher(text);
        while (entity.find()) entity.appendReplacement(out, Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(entity.group(1))))));
        entity.appendTail(out);
        return out.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static Object answer(String method, XmlRpcRequest request) throws XmlRpcException {
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) p[i] = request.getParameter(i);
        switch (method) {
            case "get_config":
                return new HashMap<>(data.config);
            case "login":
                return login((String) p[0], (String) p[1]);
            case "get_forum":
                return forumTree(f -> forum(f.parent) == null);
            case "get_user_info": {
                Account account = account((String) p[0], "");
                if (account == null) return result(false, "No such user");
                Map<String, Object> info = result(true, null);
                info.put("user_id", account.id);
                info.put("username", account.name);
                info.put("post_count", (int) data.topics.stream().filter(t -> account.id.equals(t.author) || t.posters.contains(account.id)).count());
                return info;
            }
            case "get_topic": {
                Forum forum = forum((String) p[0]);
                if (forum == null || !canView(forum)) return result(false, "You may not view this forum");
                Map<String, Object> answer = topics(t -> t.forum.equals(forum.id) && t.type.equals(p[3]), p[1], p[2]);
                answer.put("forum_name", forum.name);
                return answer;
            }
            case "get_latest_topic":
                return topics(t -> true, p[0], p[1]);
            case "search_topic": {
                if (user == null && !"1".equals(data.config.get("guest_search"))) return result(false, "Please sign in to search");
                String query = ((String) p[0]).toLowerCase();
                return topics(t -> (t.title + " " + t.content).toLowerCase().contains(query), p[1], p[2]);
            }
            case "get_user_topic":
            case "get_user_reply_post":
            case "get_participated_topic": {
                Account account = account((String) p[0], (String) p[p.length - 1]);
                if (account == null) return result(false, "No such user");
                boolean started = !method.equals("get_user_reply_post"), replied = !method.equals("get_user_topic");
                Predicate<Topic> match = t -> started && account.id.equals(t.author) || replied && t.posters.contains(account.id);
                return method.equals("get_participated_topic") ? topics(match, p[1], p[2]) : topics(match, 0, 49);
            }
        }
        if (user == null) return result(false, "Please sign in first");
        switch (method) {
            case "get_unread_topic":
                return topics(t -> !user.read.contains(t.id), p[0], p[1]);
            case "get_subscribed_topic":
                return topics(t -> user.subscribedTopics.contains(t.id), p[0], p[1]);
            case "get_subscribed_forum": {
                Map<String, Object> answer = result(true, null);
                answer.put("forums", data.forums.stream().filter(f -> user.subscribedForums.contains(f.id) && canView(f))
                        .map(ForumServer::forumStruct).toArray());
                return answer;
            }
            case "subscribe_topic":
            case "unsubscribe_topic": {
                Topic topic = topic((String) p[0]);
                if (topic == null || !canView(forum(topic.forum))) return result(false, "No such topic");
                user.subscribedTopics.remove(topic.id);
                if (method.equals("subscribe_topic")) user.subscribedTopics.add(topic.id);
                return result(true, null);
            }
            case "new_topic": {
                Forum forum = forum((String) p[0]);
                if (forum == null || !canView(forum) || forum.category || forum.url != null) return result(false, "You may not post in this forum");
                Topic topic = new Topic();
                topic.id = String.valueOf(1 + data.topics.stream().mapToInt(t -> Integer.parseInt(t.id)).max().orElse(0));
                topic.forum = forum.id;
                topic.title = (String) p[1];
                topic.content = (String) p[2];
                topic.author = user.id;
                topic.time = Instant.now().toString();
                data.topics.add(topic);
                user.read.add(topic.id);
                Map<String, Object> answer = result(true, null);
                answer.put("topic_id", topic.id);
                return answer;
            }
        }
        throw new XmlRpcException("Unknown method " + method);
    }

    private static Map<String, Object> login(String name, String password) {
        Account account = account(name, "");
        if (account == null || !account.password.equals(password)) return result(false, "Wrong user name or password");
        newCookie = "session=" + UUID.randomUUID();
        sessions.put(newCookie, account);
        user = account;
        Map<String, Object> answer = result(true, null);
        answer.put("user_id", account.id);
        answer.put("username", account.name);
        return answer;
    }

    private static Map<String, Object> result(boolean ok, String text) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("result", ok);
        if (text != null) answer.put("result_text", text);
        return answer;
    }

    /** The forums that match (at first those whose parent is no forum), each with its sub-forums in "child". */
    private static Object[] forumTree(Predicate<Forum> match) {
        return data.forums.stream().filter(match).map(f -> {
            Map<String, Object> s = forumStruct(f);
            Object[] children = forumTree(c -> c.parent.equals(f.id));
            if (children.length > 0) s.put("child", children);
            return s;
        }).toArray();
    }

    private static Map<String, Object> forumStruct(Forum f) {
        Map<String, Object> s = new HashMap<>();
        s.put("forum_id", f.id);
        s.put("parent_id", f.parent);
        s.put("forum_name", f.name);
        s.put("sub_only", f.category);
        s.put("can_view", canView(f));
        s.put("new_post", user != null && data.topics.stream().anyMatch(t -> t.forum.equals(f.id) && !user.read.contains(t.id)));
        if (f.url != null) s.put("url", f.url);
        return s;
    }

    /** The viewable topics that match, newest first, from start to last. */
    private static Map<String, Object> topics(Predicate<Topic> match, Object start, Object last) {
        List<Topic> list = data.topics.stream().filter(t -> canView(forum(t.forum)) && match.test(t))
                .sorted(Comparator.comparing((Topic t) -> t.time).reversed()).collect(Collectors.toList());
        Map<String, Object> answer = result(true, null);
        answer.put("total_topic_num", list.size());
        answer.put("topics", list.subList(Math.min((Integer) start, list.size()), Math.min((Integer) last + 1, list.size()))
                .stream().map(ForumServer::topicStruct).toArray());
        return answer;
    }

    private static Map<String, Object> topicStruct(Topic t) {
        Map<String, Object> s = new HashMap<>();
        Account author = account("", t.author);
        s.put("forum_id", t.forum);
        s.put("topic_id", t.id);
        s.put("topic_title", t.title);
        s.put("topic_author_id", t.author);
        s.put("topic_author_name", author == null ? "" : author.name);
        s.put("short_content", t.content);
        s.put("reply_number", t.posters.size());
        s.put("view_number", t.views);
        s.put("last_reply_time", Date.from(Instant.parse(t.time)));
        s.put("new_post", user != null && !user.read.contains(t.id));
        s.put("is_subscribed", user != null && user.subscribedTopics.contains(t.id));
        s.put("is_closed", t.closed);
        s.put("is_deleted", t.deleted);
        return s;
    }

    private static boolean canView(Forum f) {
        return f.groups.isEmpty() || user != null && user.groups.stream().anyMatch(f.groups::contains);
    }

    private static Account account(String name, String id) {
        return data.accounts.stream().filter(a -> a.name.equals(name) || a.id.equals(id)).findFirst().orElse(null);
    }

    private static Forum forum(String id) {
        return data.forums.stream().filter(f -> f.id.equals(id)).findFirst().orElse(null);
    }

    private static Topic topic(String id) {
        return data.topics.stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
    }
}
