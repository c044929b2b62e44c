/*
 * Drives the article list's search and options menu: each test inserts feed items, opens a module
 * by number, clicks a menu item on the activity's shadow, then settles the main looper. It then
 * checks the rows titles() reports, the rows stored() finds in the database, or the saved
 * preferences. Some actions finish in the background, so their effects are awaited with waitFor on
 * a database condition before the screen is checked. A search or a menu choice can replace the
 * list fragment, so each check calls list() again instead of keeping an old reference.
 */
package app.feed.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.data.FeedItem;
import com.appyet.manager.Preferences;
import com.world.news.appl.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.feed.core.constants.DisplayType;

/** R4 (search and its suggestions) and R5 (the options menu). */
public class FeedListMenuTest extends FeedListFixture {

    @Test
    public void searchOpensASearchListSavesTheQueryAndASuggestionSubmitsIt() {
        // Only the one science item's title contains "news"; the twelve world items are titled "W
        // 0" to "W 11", so the search must leave them all out.
        insert("world-rss", 12, "W");
        insert("science-atom", 1, "Atom news");
        open(1);
        // Menu item 900 reloads the list, so the fragment is fetched afresh afterwards.
        shadowOf(activity).clickMenuItem(900);
        settle();
        FeedArticleListFragment list = list();
        assertTrue(list.searchMenuItem.isVisible());
        list.searchMenuItem.expandActionView();
        // Passing true submits the query, which replaces the list with a search list for the term.
        list.searchView.setQuery("news", true);
        settle();
        // The search list is a new fragment, so it is looked up again rather than reused.
        FeedArticleListFragment search = list();
        assertEquals(DisplayType.Search, search.displayType);
        // Of the thirteen items only "Atom news 0" matches; the "-" entries are rows that titles()
        // reports without an item title.
        assertEquals(Arrays.asList("-", "Atom news 0", "-"), titles());

        // The suggestion provider is addressed under the app's own package name, so the URI is
        // built from it at run time.
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".suggestion.provider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        Cursor[] cursor = new Cursor[1];
        // The submitted query is saved in the background; polling with the prefix "ne" until
        // exactly one row comes back shows that "news" was stored once.
        waitFor(() -> (cursor[0] = activity.getContentResolver().query(uri, null, null, new String[]{"ne"}, null)).getCount() == 1);
        // The searchable info that would give the view this adapter is not served under Robolectric.
        search.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, cursor[0],
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        // Clicking suggestion 0 submits its text again, which must open another search list.
        search.onSuggestionClick(0);
        settle();
        // Reference inequality proves the suggestion opened a fresh fragment rather than reusing
        // the old one.
        assertTrue(list() != search);
        assertEquals("news", list().searchTerm);
    }

    @Test
    public void hideReadAndShowRead() {
        List<FeedItem> items = insert("world-rss", 3, "W");
        // Item 1 is read before the list opens, so hiding read items must drop exactly "W 1".
        app.database.setRead(items.get(1), true);
        open(1);
        shadowOf(activity).clickMenuItem(R.id.menu_hide_read);
        settle();
        assertEquals(Arrays.asList("-", "W 0", "-", "W 2"), titles());
        // The choice is kept as a preference, not only applied to the current list.
        assertTrue(app.preferences.isHideRead());
        // Showing read items again must bring "W 1" back between "W 0" and "W 2".
        shadowOf(activity).clickMenuItem(R.id.menu_show_read);
        settle();
        assertEquals(Arrays.asList("-", "W 0", "-", "W 1", "W 2"), titles());
    }

    @Test
    public void deleteAllReadSparesStarredAndUndeletableItemsAndUndoRestores() {
        List<FeedItem> items = insert("science-atom", 3, "A");
        List<FeedItem> kept = insert("science-rdf", 1, "R");
        // Module 2 lists both the atom and the rdf feed, so this marks all four inserted items
        // read.
        app.database.markModuleRead(2L);
        // Starring "A 2" after marking it read makes it read and starred at once, the case the
        // delete must spare.
        app.database.setStar(items.get(2).getFeedItemId(), true);
        open(2);
        shadowOf(activity).clickMenuItem(R.id.menu_deleteallread);
        // The delete waits for the confirm button in the dialog that the menu item opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // Of the four read items, the starred "A 2" and the rdf item "R 0" are kept, so 2 are
        // reported deleted.
        assertEquals("2 deleted", snackbar());
        // Deleted items are flagged with IsDeleted rather than removed, which is what lets undo
        // bring them back.
        assertEquals(Arrays.asList("A 0", "A 1"), stored("IsDeleted = 1"));
        assertEquals(Arrays.asList("-", "R 0", "-", "A 2"), titles());
        undo();
        assertEquals(Collections.emptyList(), stored("IsDeleted = 1"));
        // After undo no row is flagged, and the list shows all four items plus its two "-" rows, 6
        // in all.
        assertEquals(6, titles().size());
    }

    @Test
    public void markAllReadByModuleType() {
        List<FeedItem> world = insert("world-rss", 2, "W");
        insert("science-atom", 1, "A");
        insert("science-rdf", 1, "R");
        app.database.setStar(world.get(0).getFeedItemId(), true);
        open(1);
        // World (Feed) asks first, as the preference says.
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Marking is asynchronous; the starred "W 0" is marked too, so a star does not protect an
        // item here.
        waitFor(() -> stored("IsRead = 1").equals(Arrays.asList("W 0", "W 1")));

        // Every item is reset to unread between cases, so each case checks only what its own
        // mark-all-read touched.
        app.database.getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 0");
        // With the confirmation preference off, the later clicks mark at once without a dialog.
        app.getSharedPreferences("preferences", 0).edit().putBoolean(Preferences.CONFIRM_MARK_ALL_READ, false).commit();
        open(4);
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        // Module 4 covers the world and atom feeds, so "R 0" stays unread.
        waitFor(() -> stored("IsRead = 1").equals(Arrays.asList("W 0", "W 1", "A 0")));

        app.database.getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 0");
        open(5);
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        // In module 5 only the starred "W 0" is marked.
        waitFor(() -> stored("IsRead = 1").equals(Collections.singletonList("W 0")));

        // All has no module: the loaded items are marked, and the list shows them read.
        app.database.getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 0");
        shadowOf(activity).clickMenuItem(900);
        settle();
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        // With no module to go by, all four loaded items are marked.
        waitFor(() -> stored("IsRead = 1").size() == 4);
        settle();
        // Position 1 is the first item after the leading "-" row; the list must show it read after
        // the reload.
        assertTrue(list().adapter.getItem(1).getIsRead());
    }

    @Test
    public void sortByReloadsInTheChosenOrder() {
        insert("world-rss", 3, "W");
        open(1);
        shadowOf(activity).clickMenuItem(R.id.menu_sortby);
        // Choice 1 reverses the order, putting "W 2" first, and is saved as sort order 1.
        chooseInDialog(1);
        assertEquals(Arrays.asList("-", "W 2", "-", "W 1", "W 0"), titles());
        assertEquals(1, app.preferences.getSortOrder());
    }

    @Test
    public void layoutChoiceIsKeptAndReLaysTheList() {
        insert("science-atom", 5, "A");
        insert("world-rss", 1, "W");
        // Science opens over World, whose list holds rows too and shares the pool of recycled rows.
        FeedArticleListFragment list = open(2);
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        settle();
        chooseInDialog(2);
        // Choice 2 sets the open module's layout to GRID, and the recycler is switched to a
        // three-column grid.
        assertEquals("GRID", list.module.getLayout());
        assertEquals(3, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(Arrays.asList("-", "A 0", "A 1", "A 2", "-", "A 3", "A 4"), titles());
        // The module's layout is written to the database in the background, so it is polled rather
        // than read once.
        waitFor(() -> "GRID".equals(app.database.getModule(2L).getLayout()));

        // List rows, cards, list rows again: every row takes the chosen layout, none is reused from the one before.
        for (int[] choice : new int[][]{{0, LinearLayout.HORIZONTAL}, {5, LinearLayout.VERTICAL}, {0, LinearLayout.HORIZONTAL}}) {
            shadowOf(activity).clickMenuItem(R.id.menu_layout);
            settle();
            chooseInDialog(choice[0]);
            // Idling lets the recycler lay out its children in the new layout before they are
            // inspected.
            idle();
            int rows = 0;
            for (int i = 0; i < list.recyclerView.getChildCount(); i++) {
                View row = list.recyclerView.getChildAt(i);
                // Only LinearLayout children are counted as item rows; other children are skipped.
                if (row instanceof LinearLayout) {
                    rows++;
                    assertEquals(choice[1], ((LinearLayout) row).getOrientation());
                }
            }
            // At least one row must have been checked, or the orientation asserts would pass on an
            // empty list.
            assertTrue(rows > 0);
        }
    }

    @Test
    public void settingsFlagsHideMenuItems() {
        // The flags are set before the activity opens, so the menu is built with them already off.
        app.metadata.MetadataSetting.IsAllowDelete = false;
        app.metadata.MetadataSetting.IsAllowSwitchLayout = false;
        open(1);
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(!menu.findItem(R.id.menu_delete_all).isVisible() && !menu.findItem(R.id.menu_layout).isVisible());
        // An item not tied to these flags stays visible, which shows the menu was built and only
        // the flagged items were hidden.
        assertTrue(menu.findItem(R.id.menu_hide_read).isVisible());
    }
}
