package app.feed.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends SyncFixture {

    @Test
    public void syncStoresTheServedItemsAndBroadcasts() throws Exception {
        AtomicInteger broadcasts = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.incrementAndGet();
            }
        }, new IntentFilter(app.articleBroadcastAction));
        app.syncManager.syncModule(1L, true);
        assertEquals(1, app.getSyncCount());
        awaitSync();
        assertEquals(3, count("world-rss"));
        assertEquals(0, count("science-atom"));
        assertEquals(1, broadcasts.get());
    }

    @Test
    public void resyncStoresOnlyNewItemsAndKeepsStates() throws Exception {
        app.syncManager.syncModule(1L, true);
        awaitSync();
        app.syncManager.syncModule(1L, true);
        awaitSync();
        assertEquals(3, count("world-rss"));

        app.database.getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1, IsStar = 1");
        String rss = new String(Files.readAllBytes(news.resolve("feeds/world.rss")));
        write("feeds/world.rss", rss.replace("<item>", "<item><title>Bridge opens</title><guid>world-1003</guid></item><item>"));
        app.syncManager.syncModule(1L, true);
        awaitSync();
        assertEquals(4, count("world-rss"));
        assertEquals("0", column("IsRead", "world-1003"));
        assertEquals("1", column("IsStar", "world-1001"));
    }

    @Test
    public void eachFormatIsParsed() throws Exception {
        app.syncManager.syncAll(true);
        awaitSync();
        assertEquals("Rail line extended to the coast", column("Title", "world-1002"));
        assertEquals("http://news.example/world/winter-market", column("Guid", "http://news.example/world/winter-market"));
        assertEquals("http://news.example/science/moss", column("Link", "urn:news:science:2002"));
        assertEquals("<p>A moss found on a cliff face.</p>", column("Description", "urn:news:science:2002"));
        assertEquals("Bees map their fields", column("Title", "http://news.example/science/briefs/bees"));
        assertEquals("1797228000000", column("PubDate", "http://news.example/science/briefs/bees"));
        assertEquals(server + "/media/episode1.mp3", column("EnclosureLink", "podcast-1"));
        assertEquals("audio/mpeg 2048", column("EnclosureType || ' ' || EnclosureLength", "podcast-1"));
        assertEquals("http://news.example/img/harbour.jpg", column("ImageLink", "world-1001"));
    }

    @Test
    public void aFailingFeedDoesNotStopTheOthers() throws Exception {
        write("feeds/science.atom", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>cut off");
        Files.delete(news.resolve("feeds/world.rss"));
        app.syncManager.syncAll(true);
        awaitSync();
        assertEquals(0, count("world-rss"));
        assertEquals(0, count("science-atom"));
        assertEquals(2, count("science-rdf"));
        assertTrue(count("podcast-rss") > 0);
    }
}
