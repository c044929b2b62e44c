/*
 * Keeps modules, feeds and feed items in a SQLite database and serves pages of items to the lists.
 * Each time the database opens, onOpen copies in the modules and feeds of the settings data, so
 * the read methods see them. Most item reads pass through query, which adds the deleted filter,
 * the hide-read preference, the sort order from Preferences and the page limits. read then turns
 * the rows into FeedItem objects. moduleWhere turns a module's type into a where-clause with its
 * arguments, which unread counts and marking read share.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.feed.model.FeedGroupData;

/** The feed database: modules, feeds and their items. Modules and feeds come from the settings data each time it opens. */
public class Database extends SQLiteOpenHelper {

    /** ORDER BY of each entry of R.array.sortarticleby_entries. */
    private static final String[] SORT_ORDERS = {"PubDate DESC, FeedItemId DESC", "PubDate ASC, FeedItemId ASC", "Title COLLATE NOCASE ASC, FeedItemId DESC"};

    private final ApplicationContext app;

    public Database(Context context) {
        super(context, "feeds.db", null, 1);
        // The cast needs the ApplicationContext itself, not just any Context, because onOpen and
        // query read its metadata and preferences.
        app = (ApplicationContext) context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Module ids come from the settings data rather than from autoincrement. Guid is unique,
        // and IsSubscribed starts at 1 for a new row.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT UNIQUE, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT, IsSubscribed INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT UNIQUE, Title TEXT, Link TEXT, ImageLink TEXT, FeedType TEXT)");
        // UNIQUE (FeedId, Guid) lets insertFeedItem skip an item its feed already holds. The flags
        // default to 0, so an unset one reads as unread, unstarred or present.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER NOT NULL, Title TEXT, Link TEXT, Guid TEXT, Description TEXT, PubDate INTEGER,"
                + " ImageLink TEXT, EnclosureLink TEXT, EnclosureType TEXT, EnclosureLength INTEGER, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER,"
                + " IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, UNIQUE (FeedId, Guid))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds the settings data's modules and feeds that are not there yet; feed links follow the settings. */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // A read-only handle cannot take the inserts below, so they are left for a later writable
        // open.
        if (db.isReadOnly()) return;
        for (MetadataModule m : app.metadata.MetadataModules) {
            // INSERT OR IGNORE leaves an existing row as it is, so a Layout or IsSubscribed value
            // the user changed survives each open, and only unknown modules are added.
            db.execSQL("INSERT OR IGNORE INTO Module (ModuleId, Guid, Name, Type, Layout, JsonData) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[]{m.Id, m.Guid, m.Name, m.Type, m.Layout, m.JsonData});
        }
        for (MetadataModuleFeed f : app.metadata.MetadataModuleFeeds) {
            db.execSQL("INSERT OR IGNORE INTO Feed (ModuleId, Guid, Title, Link) VALUES (?, ?, ?, ?)", new Object[]{f.ModuleId, f.Guid, f.Title, f.Link});
            // The update runs for existing rows too, so a changed link in the settings, or a new
            // server override, replaces the stored one.
            db.execSQL("UPDATE Feed SET Link = ? WHERE Guid = ?", new Object[]{f.Link, f.Guid});
        }
    }

    // ---- modules and feeds

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module ORDER BY ModuleId", null)) {
            while (c.moveToNext()) modules.add(readModule(c));
        }
        return modules;
    }

    public Module getModule(Long moduleId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)})) {
            // Returns null when no module has that id.
            return c.moveToNext() ? readModule(c) : null;
        }
    }

    public void setModuleLayout(Long moduleId, String layout) {
        getWritableDatabase().execSQL("UPDATE Module SET Layout = ? WHERE ModuleId = ?", new Object[]{layout, moduleId});
    }

    public void setModuleSubscribed(Long moduleId, boolean subscribed) {
        getWritableDatabase().execSQL("UPDATE Module SET IsSubscribed = ? WHERE ModuleId = ?", new Object[]{subscribed ? 1 : 0, moduleId});
    }

    /** Drops the items of the feeds of modules no longer subscribed. */
    public void cleanUp() {
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))");
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Feed ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                feed.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                feed.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                feed.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                feed.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                feed.setImageLink(c.getString(c.getColumnIndexOrThrow("ImageLink")));
                String type = c.getString(c.getColumnIndexOrThrow("FeedType"));
                // A null FeedType leaves the feed's type unset. A stored name that matches no
                // FeedTypeEnum constant makes valueOf throw.
                if (type != null) feed.setFeedType(Feed.FeedTypeEnum.valueOf(type));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    // ---- feed items

    /** Stores a new item of item.getFeed(); an item whose Guid the feed already holds is left out. Returns its id, or -1. */
    public long insertFeedItem(FeedItem item) {
        ContentValues v = new ContentValues();
        v.put("FeedId", item.getFeed().getFeedId());
        v.put("Title", item.getTitle());
        v.put("Link", item.getLink());
        // Guid is stored from getKey(), and together with FeedId it forms the unique key that
        // decides duplicates.
        v.put("Guid", item.getKey());
        v.put("Description", item.getDescription());
        // Without a publish date the insert time is stored, so the item still sorts among the
        // newest.
        v.put("PubDate", item.getPubDate() != null ? item.getPubDate().getTime() : System.currentTimeMillis());
        v.put("ImageLink", item.getImageLink());
        v.put("EnclosureLink", item.getEnclosureLink());
        v.put("EnclosureType", item.getEnclosureType());
        v.put("EnclosureLength", item.getEnclosureLength());
        v.put("EnclosureDuration", item.getEnclosureDuration());
        v.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
        v.put("IsRead", item.getIsRead());
        v.put("IsStar", item.getIsStar());
        // CONFLICT_IGNORE returns -1 on a duplicate instead of throwing, and the id is set on the
        // item only when a row was written.
        long id = getWritableDatabase().insertWithOnConflict("FeedItem", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1) item.setFeedItemId(id);
        return id;
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // "1 = 1" gives query a where-clause to which it can append its AND filters. The list must
        // be an ArrayList because query adds to it.
        return query("1 = 1", new ArrayList<>(), limit, offset);
    }

    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        // List.of is immutable, so it is copied into an ArrayList that query can append the limit
        // and offset to.
        return query("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new ArrayList<>(List.of(String.valueOf(moduleId))), limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroupData data, long limit, long offset) {
        List<String> args = new ArrayList<>(data.feeds);
        // Adds one placeholder per feed Guid, so three Guids give "?, ?, ?".
        return query("FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + marks(args.size()) + "))", args, limit, offset);
    }

    /** Items whose title or text holds the term. */
    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term goes in as an argument, so the surrounding % signs are the only wildcards
        // added. A % or _ inside the term still acts as a LIKE pattern.
        String like = "%" + term + "%";
        return query("(Title LIKE ? OR Description LIKE ?)", new ArrayList<>(List.of(like, like)), limit, offset);
    }

    /** Items of the where-clause among the given ids (the downloads' items). */
    public List<FeedItem> getDownloadFeedItems(String where, List<Long> ids, long limit, long offset) {
        List<String> args = new ArrayList<>();
        for (Long id : ids) args.add(String.valueOf(id));
        // where must hold no ? marks of its own, because args carries only the ids before query
        // appends the limit and offset.
        return query("(" + where + ") AND FeedItemId IN (" + marks(ids.size()) + ")", args, limit, offset);
    }

    /** Items of a FeedQuery module's where-clause. */
    public List<FeedItem> queryFeedItems(String where, long limit, long offset) {
        // The parentheses keep an OR inside the clause from escaping the AND filters that query
        // appends.
        return query("(" + where + ")", new ArrayList<>(), limit, offset);
    }

    /** The given items as stored now (the header and slots, null, are skipped). */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<String> args = new ArrayList<>();
        // Items not yet stored have no id and are skipped too. Unlike the page queries, this read
        // neither filters deleted or read items nor sorts them.
        for (FeedItem item : items) if (item != null && item.getFeedItemId() != null) args.add(String.valueOf(item.getFeedItemId()));
        return read("SELECT * FROM FeedItem WHERE FeedItemId IN (" + marks(args.size()) + ")", args);
    }

    public void setStar(Long feedItemId, boolean star) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsStar = ? WHERE FeedItemId = ?", new Object[]{star ? 1 : 0, feedItemId});
    }

    public void setRead(FeedItem item, boolean read) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = ? WHERE FeedItemId = ?", new Object[]{read ? 1 : 0, item.getFeedItemId()});
    }

    public void setEnclosurePosition(Long feedItemId, Integer position) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureCurrentPosition = ? WHERE FeedItemId = ?", new Object[]{position, feedItemId});
    }

    /** Marks read every item of the module: its own feeds, or a FeedGroup's feeds. */
    public void markModuleRead(Long moduleId) {
        List<String> args = new ArrayList<>();
        // moduleWhere fills args while the SQL string is built, which happens before
        // args.toArray() is evaluated, so the arguments are in place when execSQL runs.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + moduleWhere(getModule(moduleId), args), args.toArray());
    }

    public void markReadByQuery(String where) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + where);
    }

    public void markFeedItemsRead(List<FeedItem> items) {
        // Null entries are skipped, and each item is written by its own setRead update.
        for (FeedItem item : items) if (item != null) setRead(item, true);
    }

    /** Writes the deleted state of the items (false restores them); returns how many were written. */
    public int deleteFeedItems(List<FeedItem> items, boolean deleted) {
        int count = 0;
        SQLiteDatabase db = getWritableDatabase();
        // The transaction makes the updates land together. If one throws, endTransaction runs
        // without setTransactionSuccessful, so all of them roll back and no count is returned.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                deleteFeedItem(item, deleted);
                count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public void deleteFeedItem(FeedItem item, boolean deleted) {
        // The item object is updated too, so a list holding it shows the new state without a
        // reload.
        item.setIsDeleted(deleted);
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsDeleted = ? WHERE FeedItemId = ?", new Object[]{deleted ? 1 : 0, item.getFeedItemId()});
    }

    /** Unread, undeleted items of a module, for the module menu. */
    public int getUnreadCount(Module module) {
        List<String> args = new ArrayList<>();
        String where = moduleWhere(module, args);
        // A null clause, from a Forum module or from a FeedQuery module with no query in the
        // settings, counts as no unread items.
        if (where == null) return 0;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0 AND IsDeleted = 0 AND " + where, args.toArray(new String[0]))) {
            return c.moveToNext() ? c.getInt(0) : 0;
        }
    }

    /** The where-clause of the settings data for a FeedQuery module, found through its Guid. */
    public String getModuleQuery(Module module) {
        for (MetadataModuleFeedSql sql : app.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule m : app.metadata.MetadataModules) {
                // The owner is the settings module that has the same Guid and whose Id matches the
                // SQL entry's ModuleId. The first match wins, and null means no query was found.
                if (m.Id == sql.ModuleId && m.Guid.equals(module.getGuid())) return sql.Query;
            }
        }
        return null;
    }

    /** The items of a module by its type; null for a module without items (Forum). */
    private String moduleWhere(Module module, List<String> args) {
        if ("FeedQuery".equals(module.getType())) {
            String query = getModuleQuery(module);
            // The parentheses keep an OR in the stored query from escaping the AND conditions that
            // callers add.
            return query == null ? null : "(" + query + ")";
        } else if ("FeedGroup".equals(module.getType())) {
            FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
            // Missing JSON or a missing feeds list gives an empty Guid list.
            List<String> guids = data != null && data.feeds != null ? data.feeds : Collections.emptyList();
            args.addAll(guids);
            return "FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + marks(guids.size()) + "))";
        } else if ("Forum".equals(module.getType())) {
            return null;
        }
        // Any other type uses the module's own feeds, found by ModuleId.
        args.add(String.valueOf(module.getModuleId()));
        return "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";
    }

    /** A page of the undeleted items of the where-clause, without read ones while they are hidden, in the chosen order. */
    private List<FeedItem> query(String where, List<String> args, long limit, long offset) {
        // FeedItemId in each order breaks ties between equal dates or titles, which keeps the
        // order fixed between pages. getSortOrder() is clamped to the array, so 5 picks index 2
        // and -1 picks index 0.
        String sql = "SELECT * FROM FeedItem WHERE " + where + " AND IsDeleted = 0"
                + (app.preferences.isHideRead() ? " AND IsRead = 0" : "")
                + " ORDER BY " + SORT_ORDERS[Math.max(0, Math.min(SORT_ORDERS.length - 1, app.preferences.getSortOrder()))]
                + " LIMIT ? OFFSET ?";
        // The limit and offset go after the where-clause's own arguments, matching the order of
        // the ? marks in sql. This is also why every caller passes a mutable list.
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        return read(sql, args);
    }

    private List<FeedItem> read(String sql, List<String> args) {
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                // Only the feed id is filled in; the item's Feed holds no other fields.
                item.setFeed(feed);
                item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                item.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                item.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                item.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                item.setDescription(c.getString(c.getColumnIndexOrThrow("Description")));
                item.setPubDate(new Date(c.getLong(c.getColumnIndexOrThrow("PubDate"))));
                item.setImageLink(c.getString(c.getColumnIndexOrThrow("ImageLink")));
                item.setEnclosureLink(c.getString(c.getColumnIndexOrThrow("EnclosureLink")));
                item.setEnclosureType(c.getString(c.getColumnIndexOrThrow("EnclosureType")));
                int i = c.getColumnIndexOrThrow("EnclosureLength");
                // isNull keeps an empty enclosure field null instead of reading it as 0.
                item.setEnclosureLength(c.isNull(i) ? null : c.getLong(i));
                i = c.getColumnIndexOrThrow("EnclosureDuration");
                item.setEnclosureDuration(c.isNull(i) ? null : c.getInt(i));
                i = c.getColumnIndexOrThrow("EnclosureCurrentPosition");
                item.setEnclosureCurrentPosition(c.isNull(i) ? null : c.getInt(i));
                // Flags are stored as 0 or 1, and only 1 reads as true.
                item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) == 1);
                item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) == 1);
                item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) == 1);
                items.add(item);
            }
        }
        return items;
    }

    private Module readModule(Cursor c) {
        Module module = new Module();
        module.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
        module.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
        module.setName(c.getString(c.getColumnIndexOrThrow("Name")));
        module.setType(c.getString(c.getColumnIndexOrThrow("Type")));
        module.setLayout(c.getString(c.getColumnIndexOrThrow("Layout")));
        module.setJsonData(c.getString(c.getColumnIndexOrThrow("JsonData")));
        return module;
    }

    private static String marks(int count) {
        // A count of zero gives an empty string.
        return String.join(", ", Collections.nCopies(count, "?"));
    }
}
