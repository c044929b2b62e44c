package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowHideRead = true;
    public boolean IsAllowDelete = true;
    public boolean IsAllowSwitchLayout = true;
    public boolean IsAllowPodcastDownload = true;
    /** 1: search in the options menu; 2: the app bar's search text. */
    public int SearchBarMode;
    /** Where the news feeds and the forum are served; the system properties news.server and forum.server override them. */
    public String NewsServer;
    public String ForumServer;
}
