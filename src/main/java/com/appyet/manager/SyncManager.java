package com.appyet.manager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.helper.BackgroundTask;
import app.core.util.ErrorLogger;
import app.feed.parser.AtomParser;
import app.feed.parser.FeedParser;
import app.feed.parser.ParseResult;
import app.feed.parser.RdfParser;
import app.feed.parser.RssParser;

/**
 * Fetches the feeds of a module (or of all modules), stores their new items and, when done, sends
 * the article broadcast. The ETag of each feed's last stored fetch is kept, so an unchanged feed
 * is not read again.
 */
public class SyncManager {

    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final ApplicationContext appContext;
    private final SharedPreferences eTags;
    private final AtomicInteger syncCount = new AtomicInteger();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
        this.eTags = appContext.getSharedPreferences("sync", 0);
    }

    /** How many syncs are running. */
    public int getSyncCount() {
        return syncCount.get();
    }

    public void syncAll(boolean broadcast) {
        sync(null, broadcast);
    }

    public void syncModule(Long moduleId, boolean broadcast) {
        sync(moduleId, broadcast);
    }

    /** Syncs the feeds of the module (null: all); with broadcast, sends articleBroadcastAction when done. */
    private void sync(final Long moduleId, final boolean broadcast) {
        syncCount.incrementAndGet();
        new BackgroundTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                synchronized (SyncManager.this) {
                    for (Feed feed : appContext.database.getFeeds()) {
                        if (moduleId == null || moduleId.equals(feed.getModuleId())) {
                            syncFeed(feed);
                        }
                    }
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                syncCount.decrementAndGet();
                if (broadcast) {
                    appContext.sendBroadcast(new Intent(appContext.articleBroadcastAction).setPackage(appContext.getPackageName()));
                }
            }
        }.execute();
    }

    /** Fetches one feed with the parser of its type first; a feed that fails is logged and skipped. */
    private void syncFeed(Feed feed) {
        try {
            FeedParser[] parsers = {new RssParser(appContext), new AtomParser(appContext), new RdfParser(appContext)};
            int first = feed.getFeedType() == null ? 0 : feed.getFeedType().ordinal();
            String key = "etag." + feed.getFeedId();
            ParseResult result = null;
            int type = first;
            for (int i = 0; i < parsers.length; i++) {
                type = (first + i) % parsers.length;
                result = parsers[type].parse(feed, eTags.getString(key, null));
                if (result.getStatus() != ParseResult.Status.Failed) {
                    break;
                }
            }
            if (result.getStatus() != ParseResult.Status.Success) {
                return;
            }
            feed.setFeedType(Feed.FeedTypeEnum.values()[type]);
            appContext.database.getWritableDatabase().execSQL("UPDATE Feed SET FeedType = ? WHERE FeedId = ?",
                    new Object[]{feed.getFeedType().name(), feed.getFeedId()});
            for (FeedItem item : feed.getFeedItems()) {
                bindFeedItem(feed, item);
            }
            processFeedItems(feed.getFeedItems(), true);
            eTags.edit().putString(key, result.getETag()).apply();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /** Makes the item one of the feed's: its links relative to the feed's are made whole. */
    public void bindFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        item.setLink(resolve(feed.getLink(), item.getLink()));
        item.setEnclosureLink(resolve(feed.getLink(), item.getEnclosureLink()));
    }

    /**
     * Gives each item the first image of its text as its picture; with store, stores the items its
     * feed does not hold yet (by guid or link), so a stored item keeps its read, star and deleted state.
     * Returns how many were stored.
     */
    public int processFeedItems(List<FeedItem> items, boolean store) {
        int stored = 0;
        for (FeedItem item : items) {
            if (item.getImageLink() == null && item.getDescription() != null) {
                Matcher image = IMAGE.matcher(item.getDescription());
                if (image.find()) {
                    item.setImageLink(resolve(item.getFeed().getLink(), image.group(1)));
                }
            }
            if (store && !isStored(item) && appContext.database.insertFeedItem(item) != -1) {
                stored++;
            }
        }
        return stored;
    }

    private boolean isStored(FeedItem item) {
        String link = item.getLink() == null ? "" : item.getLink();
        String guid = item.getKey();
        try (Cursor c = appContext.database.getReadableDatabase().rawQuery("SELECT 1 FROM FeedItem WHERE FeedId = ? AND (Guid = ? OR Link = ?)",
                new String[]{String.valueOf(item.getFeed().getFeedId()), guid, link})) {
            return c.moveToFirst();
        }
    }

    private static String resolve(String base, String link) {
        try {
            return link == null || base == null ? link : new URL(new URL(base), link).toString();
        } catch (Exception ex) {
            return link;
        }
    }
}
