/*
 * Checks the rows the feed list builds for each kind of module, and how paging extends them. Items
 * are inserted straight into the database and a module is opened by id. titles() maps the
 * adapter's items to titles, with "-" for the header and each slot. slots and count then read slot
 * positions and the number of real items from that list.
 */
package app.feed.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.data.FeedItem;
import com.world.news.appl.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feed.core.constants.DisplayType;

/** R1 (each display type lists its items after a header row, with ad slots) and R2 (paging). */
public class FeedListDisplayTest extends FeedListFixture {

    @Test
    public void feedModuleListsItsItemsWithHeaderAndSlotsEveryTenRows() {
        insert("world-rss", 25, "W");
        insert("science-atom", 2, "S");
        // The description holds an image and tags; the summary asserted below must show only its
        // text.
        app.database.getWritableDatabase().execSQL("UPDATE FeedItem SET Description = '<img src=\"a.png\">Harbour <b>news</b>' WHERE Title = 'W 0'");
        FeedArticleListFragment list = open(1);
        assertEquals("Harbour news", ((TextView) row(1).findViewById(R.id.feeditem_summary)).getText().toString());
        assertEquals(DisplayType.Module, list.displayType);
        List<String> titles = titles();
        assertEquals(29, titles.size());
        // Of the 29 rows, the header is at 0, a slot follows the first item at 2, and then a slot
        // follows every ten items, at 13 and 24; 25 items plus 4 dashes make 29.
        assertEquals(Arrays.asList(0, 2, 13, 24), slots(titles));
        assertEquals("W 0", titles.get(1));
        assertEquals("W 24", titles.get(28));
        assertEquals(0, list.adapter.getItemViewType(0));
        // The header row has view type 0 and a slot row -1.
        assertEquals(-1, list.adapter.getItemViewType(2));
    }

    @Test
    public void allListsEveryFeed() {
        insert("world-rss", 2, "W");
        insert("podcast-rss", 1, "P");
        open(1);
        shadowOf(activity).clickMenuItem(900);
        settle();
        assertEquals(DisplayType.All, list().displayType);
        // The items of both feeds appear, with the header at 0 and a slot after the first item.
        assertEquals(Arrays.asList("-", "P 0", "-", "W 0", "W 1"), titles());
    }

    @Test
    public void mediaModuleListsItsFeeds() {
        insert("world-rss", 1, "W");
        insert("podcast-rss", 2, "P");
        FeedArticleListFragment list = open(3);
        assertEquals(DisplayType.Media, list.displayType);
        assertEquals(Arrays.asList("-", "P 0", "-", "P 1"), titles());
    }

    @Test
    public void feedGroupListsTheFeedsOfItsJsonDataAsAGrid() {
        insert("world-rss", 20, "W");
        insert("science-atom", 1, "A");
        insert("science-rdf", 1, "R");
        FeedArticleListFragment list = open(4);
        assertEquals(DisplayType.FeedGroup, list.displayType);
        List<String> titles = titles();
        assertTrue(titles.contains("A 0"));
        // Only the feeds named in the group's JSON data are listed: the atom feed is included, the
        // RDF feed is not.
        assertTrue(!titles.contains("R 0"));
        // GRID: three cells a row; a slot after the first row, then every 15 cells; header and slots fill a row.
        assertEquals(Arrays.asList(0, 4, 20), slots(titles));
        GridLayoutManager manager = (GridLayoutManager) list.recyclerView.getLayoutManager();
        assertEquals(3, manager.getSpanCount());
        // The slot at position 4 spans all three columns, while the item at 5 takes a single cell.
        assertEquals(3, manager.getSpanSizeLookup().getSpanSize(4));
        assertEquals(1, manager.getSpanSizeLookup().getSpanSize(5));
    }

    @Test
    public void feedQueryListsWhatItsQueryMatches() {
        List<FeedItem> items = insert("world-rss", 3, "W");
        // Starring W 1 is what makes it the only match for module 5's query.
        app.database.setStar(items.get(1).getFeedItemId(), true);
        FeedArticleListFragment list = open(5);
        assertEquals(DisplayType.FeedQuery, list.displayType);
        assertEquals(Arrays.asList("-", "W 1", "-"), titles());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageWithSlotsContinuingTheSpacing() {
        insert("world-rss", 120, "W");
        FeedArticleListFragment list = open(1);
        // Pages hold 50 items, so 120 items load as 50, then 100, then the last 20, after which
        // endReached is set.
        assertEquals(50, count(titles()));
        scrollToEnd(list);
        assertEquals(100, count(titles()));
        scrollToEnd(list);
        assertEquals(120, count(titles()));
        assertTrue(list.endReached);
        List<Integer> slots = slots(titles());
        // From the third slot on, consecutive slots are 11 rows apart (ten items plus the slot),
        // including across page boundaries; the first gap, from 0 to 2, is skipped.
        for (int i = 2; i < slots.size(); i++) assertEquals(11, slots.get(i) - slots.get(i - 1));
        assertEquals("W 119", titles().get(titles().size() - 1));
    }

    private void scrollToEnd(FeedArticleListFragment list) {
        list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
        settle();
        // The listener is called directly with a downward dy of 1, so its next-page check runs on
        // the scrolled-to position.
        list.endlessScrollListener.onScrolled(list.recyclerView, 0, 1);
        settle();
    }

    private static List<Integer> slots(List<String> titles) {
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < titles.size(); i++) if (titles.get(i).equals("-")) slots.add(i);
        return slots;
    }

    private static int count(List<String> titles) {
        // Counts real items only, leaving out the header and every slot.
        return titles.size() - slots(titles).size();
    }
}
