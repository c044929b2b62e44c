package app.data.forum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.service.ForumService;

/** A forum module's forum: its endpoint, the server's config, the signed-in user and the loaded lists. */
public class ForumData {
    public long moduleId;
    /** The forum's web address and its mobile API endpoint. */
    public String siteUrl;
    public ForumService service;
    public Map<String, Object> config;
    public Map<String, Object> userInfo;
    public List<ForumEntry> forums;
    public List<ForumEntry> subscribedForums;
    public final Map<Integer, List<ForumTopic>> subscribedTopics = new HashMap<>();

    public boolean isLoggedIn() {
        return service.hasSession();
    }

    /** Guests may search when the forum allows it. */
    public boolean isSearchEnabled() {
        return flag("guest_search");
    }

    public boolean isAccessControlled() {
        return flag("access_control");
    }

    public boolean supportsUnread() {
        return flag("can_unread");
    }

    private boolean flag(String key) {
        return config != null && "1".equals(String.valueOf(config.get(key)));
    }
}
