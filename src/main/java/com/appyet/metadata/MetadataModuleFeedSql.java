package com.appyet.metadata;

public class MetadataModuleFeedSql {
    public long ModuleId;
    /** A where-clause over the FeedItem table. */
    public String Query;
}
