/*
 * Checks syncing through the article list against the feed files under news: pull() calls
 * onRefresh, waits until the app's sync count drops to zero and settles the reload. The tests then
 * count stored items per feed guid with count() or read single columns with column(). Some tests
 * rewrite or delete a feed file first, to check which items a pull adds and that one broken feed
 * does not stop the rest. Preview starts MainActivity from a VIEW intent and checks that its items
 * are listed without changing stored rows.
 */
package app.feed.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.world.news.appl.R;

import org.junit.Test;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.feed.list.FeedArticleListFragment;

/** R3: a pull syncs the feeds from the stand-in news server and the list reloads; Preview lists a feed's items unsaved. */
public class SyncTest extends SyncFixture {

    @Test
    public void pullOnAFeedModuleStoresItsItemsAndTheListShowsThem() {
        open(1);
        // A pull on module 1 syncs only that module's feed, so the atom feed stays empty.
        pull();
        assertEquals(3, count("world-rss"));
        assertEquals(0, count("science-atom"));
        assertTrue(titles().containsAll(Arrays.asList("Harbour reopens after storm", "Rail line extended to the coast", "Winter market opens")));
    }

    @Test
    public void resyncStoresOnlyNewItemsAndKeepsStates() throws Exception {
        open(1);
        pull();
        // A second pull of an unchanged feed must add nothing; the count stays at 3.
        pull();
        assertEquals(3, count("world-rss"));

        // Every stored item is set read and starred, so the next pull can show that old items keep
        // their states and new ones start fresh.
        app.database.getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1, IsStar = 1");
        String rss = new String(Files.readAllBytes(news.resolve("feeds/world.rss")));
        String notice = "<item><title>Notice</title><description>No guid, no link</description></item>";
        // Two items go in ahead of the first existing one: one with the guid world-1003, and one
        // with neither guid nor link; 3 + 2 gives 5.
        write("feeds/world.rss", rss.replace("<item>", "<item><title>Bridge opens</title><guid>world-1003</guid></item>" + notice + "<item>"));
        pull();
        assertEquals(5, count("world-rss"));
        assertEquals("0", column("IsRead", "world-1003"));
        assertEquals("1", column("IsStar", "world-1001"));
        assertTrue(titles().contains("Bridge opens"));
        // The feed changes again: the item without guid and link is known by its one key, and not stored twice.
        write("feeds/world.rss", rss.replace("<item>", notice + "<item>"));
        // The rewritten feed drops the guid item and keeps the one without guid or link; the count
        // stays 5, so that item is matched again instead of stored a second time.
        pull();
        assertEquals(5, count("world-rss"));
    }

    @Test
    public void pullOnAllSyncsEachFormat() {
        open(1);
        shadowOf(activity).clickMenuItem(900);
        settle();
        pull();
        assertEquals("Rail line extended to the coast", column("Title", "world-1002"));
        // An item without a guid is stored with its link as its Guid.
        assertEquals("http://news.example/world/winter-market", column("Guid", "http://news.example/world/winter-market"));
        assertEquals("http://news.example/science/moss", column("Link", "urn:news:science:2002"));
        assertEquals("<p>A moss found on a cliff face.</p>", column("Description", "urn:news:science:2002"));
        assertEquals("Bees map their fields", column("Title", "http://news.example/science/briefs/bees"));
        assertEquals("1797228000000", column("PubDate", "http://news.example/science/briefs/bees"));
        // The stored enclosure link begins with the server's own address.
        assertEquals(newsServer + "/media/episode1.mp3", column("EnclosureLink", "podcast-1"));
        // Passing an SQL expression as the column checks type and length in one query.
        assertEquals("audio/mpeg 2048", column("EnclosureType || ' ' || EnclosureLength", "podcast-1"));
        assertEquals("http://news.example/img/harbour.jpg", column("ImageLink", "world-1001"));
    }

    @Test
    public void aFailingFeedDoesNotStopTheOthers() throws Exception {
        // The atom file is cut off mid-entry and the world file is removed, so two feeds fail
        // while the rdf and podcast feeds must still store their items.
        write("feeds/science.atom", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>cut off");
        Files.delete(news.resolve("feeds/world.rss"));
        open(1);
        shadowOf(activity).clickMenuItem(900);
        settle();
        pull();
        assertEquals(0, count("world-rss"));
        assertEquals(0, count("science-atom"));
        assertEquals(2, count("science-rdf"));
        assertEquals(1, count("podcast-rss"));
    }

    @Test
    public void aFeedAddressHandedToTheAppIsPreviewedUnsavedAndItsItemsOpenWithoutTouchingStoredOnes() {
        insert("world-rss", 2, "W");
        preview(newsServer + "/feeds/science.atom");
        assertEquals("Preview", activity.getSupportActionBar().getTitle());
        List<String> titles = titles();
        // The "-" rows are removed so that only item titles are compared.
        titles.removeIf("-"::equals);
        assertEquals(Arrays.asList("Comet seen from both hemispheres", "New species of moss found"), titles);
        // Preview items are numbered 0, 1, ... like the stored items' ids: opening each changes no stored item.
        for (int i = 1; i < titles().size(); i++) {
            if (list().adapter.getItem(i) != null) row(i).performClick();
        }
        // The last opened item is the one shown in the article view.
        assertEquals(titles.get(1), ((TextView) activity.findViewById(R.id.article_title)).getText().toString());
        // The stored world items stay unread, even though preview items share their small ids.
        assertEquals(Arrays.asList("W 0", "W 1"), stored("IsRead = 0"));
    }

    @Test
    public void previewOfANonFeedListsNothing() {
        // RefreshTask ends early (all three parsers fail) and the list holds no rows, not even the header.
        FeedArticleListFragment preview = preview(newsServer + "/index.html");
        // A page that no parser accepts leaves the adapter empty.
        assertEquals(0, preview.adapter.getItemCount());
    }
}
