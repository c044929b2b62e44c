/*
 * Drives item actions through the long-press sheet and through taps on rows. It then checks both
 * the stored columns, through stored(), and what the adapter and views show. Database writes are
 * polled with waitFor. Pause and resume, Back and a configuration change check that the same
 * fragment re-reads or re-lays its rows.
 */
package app.feed.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.data.FeedItem;
import com.appyet.manager.Preferences;
import com.world.news.appl.R;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** R6 (the item menu), R7 (a tap opens the item) and R8 (read states re-read on return, columns re-laid on rotation). */
public class FeedListItemTest extends FeedListFixture {

    @Test
    public void starAndReadFromTheItemMenu() {
        List<FeedItem> items = insert("world-rss", 2, "W");
        app.database.setRead(items.get(0), true);
        // With this preference on, starring also marks the item unread, which is why W 0, read
        // beforehand, is expected to be starred and unread.
        app.getSharedPreferences("preferences", 0).edit().putBoolean(Preferences.UNREAD_ON_STAR, true).commit();
        open(1);
        Dialog sheet = itemMenu(1);
        assertNull(sheet.findViewById(R.id.feeditem_context_menu_goto_channel));
        assertNull(sheet.findViewById(R.id.feeditem_context_menu_toggle_played));
        sheet.findViewById(R.id.feeditem_context_menu_toggle_star).performClick();
        // The sheet closes on the click itself, before the write is seen in the database.
        assertFalse(sheet.isShowing());
        waitFor(() -> stored("IsStar = 1 AND IsRead = 0").equals(Collections.singletonList("W 0")));
        // Row 3 is W 1: the header is at 0, W 0 at 1 and a slot at 2.
        itemMenu(3).findViewById(R.id.feeditem_context_menu_toggle_read).performClick();
        waitFor(() -> stored("IsRead = 1").equals(Collections.singletonList("W 1")));
        assertTrue(list().adapter.getItem(3).getIsRead());
    }

    @Test
    public void togglePlayedMovesThePositionAndTheReadState() {
        List<FeedItem> items = insert("podcast-rss", 1, "P");
        app.database.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureLink = ?, EnclosureDuration = 100, EnclosureCurrentPosition = 40", new Object[]{newsServer + "/media/p.mp3"});
        open(3);
        itemMenu(1).findViewById(R.id.feeditem_context_menu_toggle_played).performClick();
        // Toggling played moves the position from 40 to the duration of 100 and marks the item
        // read; toggling again rewinds it to 0 and marks it unread.
        waitFor(() -> stored("EnclosureCurrentPosition = 100 AND IsRead = 1").size() == 1);
        itemMenu(1).findViewById(R.id.feeditem_context_menu_toggle_played).performClick();
        waitFor(() -> stored("EnclosureCurrentPosition = 0 AND IsRead = 0").size() == 1);
        assertTrue(itemMenu(1).findViewById(R.id.menu_media_download) != null);
    }

    @Test
    public void deleteRemovesTheRowAndUndoRestoresIt() {
        insert("science-atom", 2, "A");
        insert("science-rdf", 1, "R");
        open(2);
        // The header and the slot after the first item account for the two dashes.
        assertEquals(Arrays.asList("-", "R 0", "-", "A 0", "A 1"), titles());
        // R 0's sheet has no delete, while A 0's sheet at row 3 has one.
        assertNull(itemMenu(1).findViewById(R.id.feeditem_context_menu_delete));
        itemMenu(3).findViewById(R.id.feeditem_context_menu_delete).performClick();
        assertEquals("1 deleted", snackbar());
        assertEquals(Collections.singletonList("A 0"), stored("IsDeleted = 1"));
        assertEquals(Arrays.asList("-", "R 0", "-", "A 1"), titles());
        undo();
        // Advancing the clock by 600 ms runs delayed work posted to the main looper before settle
        // waits for the list's tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
        assertEquals(Collections.emptyList(), stored("IsDeleted = 1"));
        assertEquals(Arrays.asList("-", "R 0", "-", "A 0", "A 1"), titles());
    }

    @Test
    public void goToChannelOpensTheModuleOfTheItemsFeed() {
        insert("science-atom", 1, "A");
        open(4);
        itemMenu(1).findViewById(R.id.feeditem_context_menu_goto_channel).performClick();
        settle();
        // Go-to-channel on the group's atom item switches the list to module 2, named Science.
        waitFor(() -> list().moduleId == 2L);
        assertEquals("Science", list().module.getName());
    }

    @Test
    public void tapOpensTheItemInThePanelAndMarksItRead() {
        insert("world-rss", 2, "W");
        open(1);
        // The World menu title carries the unread count: 2 before the tap and 1 after W 0 is read.
        assertEquals("World (2)", shadowOf(activity).getOptionsMenu().findItem(1000).getTitle().toString());
        row(1).performClick();
        assertEquals("W 0", ((TextView) activity.findViewById(R.id.article_title)).getText().toString());
        assertEquals("text of W 0", ((TextView) activity.findViewById(R.id.article_text)).getText().toString());
        assertEquals(Collections.singletonList("W 0"), stored("IsRead = 1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("World (1)", shadowOf(activity).getOptionsMenu().findItem(1000).getTitle().toString());
        // Closing the article overlay must bring the list back with W 0 shown as read.
        activity.hideOverlay(null, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertTrue(list().adapter.getItem(1).getIsRead());
    }

    @Test
    public void returningToTheListReReadsReadStates() {
        List<FeedItem> items = insert("world-rss", 2, "W");
        FeedArticleListFragment list = open(1);
        app.database.setRead(items.get(1), true);
        app.database.setStar(items.get(0).getFeedItemId(), true);
        // These database changes bypass the list, and pause followed by resume makes it re-read
        // the read and star states.
        controller.pause().resume();
        settle();
        // Row 3 is W 1, now read; row 1 is W 0, now starred.
        assertTrue(list.adapter.getItem(3).getIsRead() && list.adapter.getItem(1).getIsStar());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.feeditem_star).getVisibility());

        // To Starred, W 0 marked read there, and Back: the rebuilt World list shows it read.
        shadowOf(activity).clickMenuItem(1004);
        settle();
        itemMenu(1).findViewById(R.id.feeditem_context_menu_toggle_read).performClick();
        waitFor(() -> stored("IsRead = 1").size() == 2);
        activity.onBackPressed();
        settle();
        // Back returns to the same fragment instance, and its item for W 0 now reads as read.
        assertTrue(list() == list && list.adapter.getItem(1).getIsRead());
    }

    @Test
    public void everySecondTheVisibleRowsShowWhatPlays() {
        List<FeedItem> items = insert("podcast-rss", 1, "P");
        app.database.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureLink = ?", new Object[]{newsServer + "/media/p.mp3"});
        open(3);
        assertEquals("Media", ((TextView) row(1).findViewById(R.id.feeditem_media)).getText().toString());
        app.playingFeedItemId = items.get(0).getFeedItemId();
        // Advancing one second lets the row refresh see playingFeedItemId; the extra idle runs
        // what the refresh posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Playing", ((TextView) row(1).findViewById(R.id.feeditem_media)).getText().toString());
    }

    @Test
    public void rotationReLaysTheColumns() {
        insert("world-rss", 12, "W");
        FeedArticleListFragment list = open(1);
        // A 900dp-wide landscape screen gives two columns, and the fragment instance must survive
        // the configuration change.
        RuntimeEnvironment.setQualifiers("w900dp-h400dp-land");
        controller.configurationChange();
        settle();
        assertTrue(list == list());
        assertEquals(2, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals("-", titles().get(3));
        // With two columns, the first slot moves to position 3, after the first row of W 0 and W 1
        // rather than after W 0 alone.
        assertEquals("W 1", titles().get(2));
    }
}
