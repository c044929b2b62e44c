/*
 * Tests podcast downloads end to end. Before each test, one podcast item gets an enclosure link on
 * the news server, and the download tracker is fetched. Each test opens the Media module (id 3),
 * acts through the long-press sheet and polls the tracker's Download for the state it expects.
 */
package app.feed.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.world.news.appl.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** Podcast downloads from the item menu, against the enclosure the news stand-in serves. */
public class DownloadTest extends FeedListFixture {

    /** The Downloads module's entry in the activity's menu. */
    static final int DOWNLOADS = 1006;

    String url;
    DownloadTracker tracker;

    @Before
    public void podcastItem() {
        url = newsServer + "/media/episode1.mp3";
        insert("podcast-rss", 1, "P");
        // The UPDATE has no WHERE clause, so every stored item gets this link, not just P 0.
        app.database.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureLink = ?", new Object[]{url});
        tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    @Test
    public void aDownloadCompletesIsListedUnderDownloadsAndIsDeleted() throws Exception {
        // This must come before the click: while the network is not validated, the download would
        // wait, and the wait for STATE_COMPLETED would time out.
        validateNetwork();
        open(3);
        itemMenu(1).findViewById(R.id.menu_media_download).performClick();
        assertEquals("Downloading: P 0", snackbar());
        waitFor(() -> tracker.getDownload(url).state == Download.STATE_COMPLETED);
        // The downloaded byte count must equal the size of the file the server copies from
        // stubs/news before each test.
        assertEquals(Files.size(Paths.get("stubs/news/media/episode1.mp3")), tracker.getDownload(url).getBytesDownloaded());
        // Advancing the clock by one second lets the list's once-a-second row refresh run, so the
        // row's media label reads Downloaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Downloaded", ((TextView) row(1).findViewById(R.id.feeditem_media)).getText().toString());

        shadowOf(activity).clickMenuItem(DOWNLOADS);
        settle();
        // Downloads lists the finished item between the header and a slot.
        assertEquals(Arrays.asList("-", "P 0", "-"), titles());
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        settle();
        // Position 2 of the layout dialog gives a three-column grid, and the item menu is tested
        // in that grid.
        chooseInDialog(2);
        assertEquals(3, ((GridLayoutManager) list().recyclerView.getLayoutManager()).getSpanCount());
        Dialog sheet = itemMenu(1);
        // A completed download offers delete, but neither download nor pause.
        assertNull(sheet.findViewById(R.id.menu_media_download));
        assertNull(sheet.findViewById(R.id.menu_pause));
        sheet.findViewById(R.id.menu_delete).performClick();
        waitFor(() -> tracker.getDownload(url) == null);
        shadowOf(activity).clickMenuItem(DOWNLOADS);
        settle();
        assertEquals(Collections.singletonList("-"), titles());
    }

    @Test
    public void aPausedDownloadOffersResumeAndResumes() {
        open(3);
        itemMenu(1).findViewById(R.id.menu_media_download).performClick();
        // The test waits only until the download is registered, then pauses it while the network
        // is still unvalidated, so the download cannot finish first.
        waitFor(() -> tracker.getDownload(url) != null);
        app.mediaManager.pauseDownload(list().adapter.getItem(1));
        waitFor(() -> tracker.getDownload(url).state == Download.STATE_STOPPED);
        validateNetwork();
        Dialog sheet = itemMenu(1);
        assertNull(sheet.findViewById(R.id.menu_pause));
        assertNull(sheet.findViewById(R.id.menu_media_download));
        sheet.findViewById(R.id.menu_resume).performClick();
        waitFor(() -> tracker.getDownload(url).state == Download.STATE_COMPLETED);
    }

    @Test
    public void theSettingsFlagHidesEveryDownloadAction() {
        // The flag is changed in memory before open, so the sheet is built with downloads
        // disallowed.
        app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
        open(3);
        Dialog sheet = itemMenu(1);
        // The item's own delete stays, which shows that the sheet was built and only the media
        // actions are missing.
        assertNotNull(sheet.findViewById(R.id.feeditem_context_menu_delete));
        for (int id : new int[]{R.id.menu_media_download, R.id.menu_pause, R.id.menu_resume, R.id.menu_delete}) {
            assertNull(sheet.findViewById(id));
        }
    }

    /** Robolectric's network is not validated, so downloads would wait for it: give it the capability and tell the callbacks. */
    private void validateNetwork() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Setting the capabilities does not notify the registered listeners, so each callback is
        // called by hand.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
    }
}
