package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleFeed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The feeds as the article list last read them, shared with the other screens. */
public class FeedStore {

    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    /** The settings data's entry of each feed, by feed id. */
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();

    private final ApplicationContext app;

    public FeedStore(ApplicationContext app) {
        this.app = app;
    }

    /** A page of a FeedQuery module's items: its query of the settings data as the where-clause. */
    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        String query = app.database.getModuleQuery(module);
        return query == null ? new ArrayList<>() : app.database.queryFeedItems(query, limit, offset);
    }
}
