/*
 * Keeps one ForumData per forum module in an in-memory map and builds each one on first use, so
 * every method shares the same client and lists for a module. Methods that take no module id act
 * on the active module's forum. The forum tree is read from a JSON cache file by loadCachedForums
 * and fetched from the server by loadForums only when nothing is loaded yet, so calling the cache
 * loader first lets a saved tree win over a download. The topic-list methods turn a page number
 * into the server's inclusive start and end indexes, and a page the server refuses becomes an
 * IOException.
 */
package app.core.forum;

import com.appyet.context.ApplicationContext;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.forum.ForumData;
import app.data.forum.ForumEntry;
import app.data.forum.ForumTopic;
import app.service.ForumService;

/**
 * The forum modules' forums: their clients, the forum tree (kept on disk between runs), the
 * subscribed lists, and the session of the active module's forum.
 */
public class ForumManager {

    private final ApplicationContext appContext;
    private final Map<Long, ForumData> forums = new HashMap<>();

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The module's forum; its endpoint is the forum server plus the module's "Path". */
    public synchronized ForumData getForumData(long moduleId) {
        // Only this method is synchronized, so two threads asking for the same new module get one
        // ForumData and one client, not two.
        ForumData data = forums.get(moduleId);
        if (data == null) {
            data = new ForumData();
            data.moduleId = moduleId;
            data.siteUrl = appContext.metadata.MetadataSetting.ForumServer;
            // The module's JSON data must be an object with a string "Path"; it is appended to the
            // forum server address as it stands, with no separator added.
            String path = JsonParser.parseString(appContext.moduleManager.getModule(moduleId).getJsonData())
                    .getAsJsonObject().get("Path").getAsString();
            try {
                data.service = new ForumService(data.siteUrl + path);
            } catch (MalformedURLException ex) {
                // A bad server address or path is rethrown unchecked, so callers need not declare
                // the URL exception.
                throw new IllegalArgumentException(ex);
            }
            forums.put(moduleId, data);
        }
        return data;
    }

    public ForumEntry getForum(long moduleId, String forumId) {
        // The list is null until the tree has been loaded, and the lookup then returns null just
        // as it does for an unknown id.
        List<ForumEntry> list = getForumData(moduleId).forums;
        if (list != null) {
            for (ForumEntry entry : list) {
                if (entry.id.equals(forumId)) return entry;
            }
        }
        return null;
    }

    private ForumData active() {
        return getForumData(appContext.moduleManager.getActiveModuleId());
    }

    public boolean hasSession() {
        return active().service.hasSession();
    }

    /** Signs in to the active module's forum; a guest (no user name) stays unsigned. */
    public ForumService.ActionResult login(String username, String password) throws Exception {
        ForumData data = active();
        // A guest gets a fresh ActionResult and the service is never called, so no session is
        // opened.
        if (username == null) return new ForumService.ActionResult();
        ForumService.ActionResult result = data.service.login(username, password);
        // After a successful sign-in, the previous account's user info is dropped so it is not
        // shown for the new user.
        if (result.success) data.userInfo = null;
        return result;
    }

    public void loadConfig(long moduleId) throws Exception {
        ForumData data = getForumData(moduleId);
        data.config = data.service.call("get_config");
    }

    public void loadUserInfo(long moduleId) throws Exception {
        ForumData data = getForumData(moduleId);
        // Without a session, this stores an empty map rather than null, which keeps "loaded as
        // guest" apart from "not loaded yet" (null).
        data.userInfo = data.service.hasSession() ? data.service.call("get_user_info", data.service.getUserName()) : new HashMap<>();
    }

    private File cacheFile(long moduleId) {
        return new File(appContext.getCacheDir(), "forums-" + moduleId + ".json");
    }

    public void loadCachedForums(long moduleId) throws Exception {
        File file = cacheFile(moduleId);
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                // The cached list replaces whatever tree is in memory, because Gson rebuilds the
                // list type through the TypeToken.
                getForumData(moduleId).forums = new Gson().fromJson(reader, new TypeToken<List<ForumEntry>>() { }.getType());
            }
        }
    }

    /** Loads the tree from the server unless it is already there, and keeps it on disk. */
    public void loadForums(long moduleId) throws Exception {
        ForumData data = getForumData(moduleId);
        // An empty list counts as not loaded, so a server that returned no forums is asked again
        // on the next call.
        if (data.forums == null || data.forums.isEmpty()) {
            data.forums = data.service.getForums();
            // The new tree is written over the cache file, so the next run can show it through
            // loadCachedForums before any network call.
            try (Writer writer = new FileWriter(cacheFile(moduleId))) {
                new Gson().toJson(data.forums, writer);
            }
        }
    }

    public void clearForumCache(long moduleId) {
        // Only the disk copy is removed; a tree already in memory stays, and loadForums skips the
        // download while that list is non-empty.
        cacheFile(moduleId).delete();
    }

    public void clearTopicCache(long moduleId) {
        clearSubscribedTopics(moduleId);
        // Setting the list to null, instead of emptying it, marks the subscribed forums as not
        // loaded until refreshSubscribedForums runs.
        getForumData(moduleId).subscribedForums = null;
    }

    public void clearSubscribedTopics(long moduleId) {
        getForumData(moduleId).subscribedTopics.clear();
    }

    public List<ForumTopic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // Pages count from 0 and the range is inclusive: page 2 with pageSize 20 asks for topics
        // 40 to 59.
        return list(moduleId, "get_topic", forumId, page * pageSize, page * pageSize + pageSize - 1, mode);
    }

    public List<ForumTopic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        Map<Integer, List<ForumTopic>> cache = getForumData(moduleId).subscribedTopics;
        // Pages are cached by page number alone, so a page stays fixed until subscribing,
        // unsubscribing or clearTopicCache empties the map, whatever pageSize a later call passes.
        if (!cache.containsKey(page)) {
            cache.put(page, list(moduleId, "get_subscribed_topic", page * pageSize, page * pageSize + pageSize - 1));
        }
        return cache.get(page);
    }

    public void refreshSubscribedForums(long moduleId) throws Exception {
        ForumData data = getForumData(moduleId);
        data.subscribedForums = data.service.getSubscribedForums();
    }

    public List<ForumEntry> getSubscribedForums(long moduleId) {
        return getForumData(moduleId).subscribedForums;
    }

    public List<ForumTopic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        // Null names and ids are sent as empty strings, and an empty string fills the mode slot
        // between the range and the user id.
        return list(moduleId, "get_participated_topic", nz(userName), page * pageSize, page * pageSize + pageSize - 1, "", nz(userId));
    }

    public List<ForumTopic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return list(moduleId, "get_unread_topic", page * pageSize, page * pageSize + pageSize - 1);
    }

    public List<ForumTopic> getLatestTopics(long moduleId, int page, int pageSize) throws Exception {
        return list(moduleId, "get_latest_topic", page * pageSize, page * pageSize + pageSize - 1);
    }

    public List<ForumTopic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return list(moduleId, "search_topic", query, page * pageSize, page * pageSize + pageSize - 1);
    }

    public ForumService.ForumPage getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
        // The raw page is returned without the success check that list applies, so the caller must
        // read success and message itself.
        return service(moduleId).topics("get_user_topic", nz(userName), nz(userId));
    }

    public ForumService.ForumPage getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
        return service(moduleId).topics("get_user_reply_post", nz(userName), nz(userId));
    }

    public ForumService.ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        // The cache is cleared before the request, so the subscribed pages are reloaded on the
        // next call even if the request throws.
        clearSubscribedTopics(moduleId);
        return service(moduleId).action("subscribe_topic", topicId);
    }

    public ForumService.ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        clearSubscribedTopics(moduleId);
        return service(moduleId).action("unsubscribe_topic", topicId);
    }

    public ForumService.ActionResult newTopic(long moduleId, String forumId, String subject, String text) throws Exception {
        return service(moduleId).action("new_topic", forumId, subject, text);
    }

    /** A topic list; a refusal of the server (e.g. a guest asking for a member's list) is an error. */
    @SuppressWarnings("unchecked")
    private List<ForumTopic> list(long moduleId, String method, Object... params) throws Exception {
        // The params are passed to the service in the order the server method expects, which is
        // why each caller places the range differently.
        ForumService.ForumPage page = service(moduleId).topics(method, params);
        // The server's message becomes the exception text, which is all the caller gets to report.
        if (!page.success) throw new IOException(page.message);
        return (List<ForumTopic>) page.items;
    }

    private ForumService service(long moduleId) {
        return getForumData(moduleId).service;
    }

    private static String nz(String s) {
        // Turns null into an empty string so the server call receives only strings.
        return s == null ? "" : s;
    }
}
