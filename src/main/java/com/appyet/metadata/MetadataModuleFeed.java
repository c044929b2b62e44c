package com.appyet.metadata;

public class MetadataModuleFeed {
    public String Guid;
    public long ModuleId;
    public String Title;
    /** A path on the news server, or a whole URL. */
    public String Link;
    public boolean IsAllowDelete = true;
}
