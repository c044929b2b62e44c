/*
 * Reads the article-list choices from the private "preferences" file into fields at construction
 * and on each reload, and answers the getters from those fields. The setters update the field and
 * write the value back with apply.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's choices for the article lists, kept in the app's shared preferences. */
public class Preferences {

    /**
     * Keys in the shared preferences file, public so that other code can use the same entries.
     */
    public static final String HIDE_READ = "HideRead";
    public static final String SORT_ORDER = "SortOrder";
    public static final String DEFAULT_LAYOUT = "DefaultLayout";
    public static final String UNREAD_ON_STAR = "UnreadOnStar";
    public static final String CONFIRM_MARK_ALL_READ = "ConfirmMarkAllRead";

    private final SharedPreferences prefs;
    private boolean hideRead;
    private int sortOrder;
    private String defaultLayout;
    private boolean unreadOnStar;
    private boolean confirmMarkAllRead;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        reload();
    }

    /** Reads the stored values again. */
    public void reload() {
        // Defaults when nothing is stored: read items shown, newest first, LIST layout, starring
        // leaves the read state alone, and marking all read asks first.
        hideRead = prefs.getBoolean(HIDE_READ, false);
        sortOrder = prefs.getInt(SORT_ORDER, 0);
        defaultLayout = prefs.getString(DEFAULT_LAYOUT, "LIST");
        unreadOnStar = prefs.getBoolean(UNREAD_ON_STAR, false);
        confirmMarkAllRead = prefs.getBoolean(CONFIRM_MARK_ALL_READ, true);
    }

    public boolean isHideRead() { return hideRead; }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        // apply writes in the background, so the field holds the new value at once, before the
        // file does.
        prefs.edit().putBoolean(HIDE_READ, hideRead).apply();
    }

    /** An index into R.array.sortarticleby_entries: 0 newest first, 1 oldest first, 2 by title. */
    public int getSortOrder() { return sortOrder; }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        prefs.edit().putInt(SORT_ORDER, sortOrder).apply();
    }

    /**
     * No setter in this class writes this key, so the value changes only after reload.
     */
    public String getDefaultLayout() { return defaultLayout; }

    public boolean isUnreadOnStar() { return unreadOnStar; }

    public boolean isConfirmMarkAllRead() { return confirmMarkAllRead; }
}
