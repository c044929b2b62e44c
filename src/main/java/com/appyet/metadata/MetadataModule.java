package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    /** Feed, Media, FeedGroup, FeedQuery or Forum. */
    public String Type;
    public String Layout;
    /** Type-specific data: a FeedGroup's feeds, a Forum's endpoint path. */
    public String JsonData;
}
