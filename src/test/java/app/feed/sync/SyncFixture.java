package app.feed.sync;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.appyet.activity.MainActivity;

import org.robolectric.Robolectric;

import java.nio.file.Files;

import app.feed.list.FeedArticleListFragment;
import app.feed.list.FeedListFixture;

/** Sync through the feed list: pulls, Preview, and the stand-in news server's copy of the feeds. */
public abstract class SyncFixture extends FeedListFixture {

    /** Pulls the list to refresh, then runs the main looper until the sync and the reload it broadcasts are done. */
    protected void pull() {
        list().onRefresh();
        waitFor(() -> app.getSyncCount() == 0);
        settle();
    }

    /** Starts the app with a feed's address and title, as another app hands them over; the manifest's filter picks MainActivity. */
    protected FeedArticleListFragment preview(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(link), "application/rss+xml").putExtra(Intent.EXTRA_TITLE, "Preview");
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        activity = controller.get();
        settle();
        return list();
    }

    /** Stored items of the feed with this guid. */
    protected long count(String feedGuid) {
        return DatabaseUtils.longForQuery(app.database.getReadableDatabase(),
                "SELECT COUNT(*) FROM FeedItem WHERE FeedId = (SELECT FeedId FROM Feed WHERE Guid = ?)", new String[]{feedGuid});
    }

    protected String column(String column, String itemGuid) {
        return DatabaseUtils.stringForQuery(app.database.getReadableDatabase(), "SELECT " + column + " FROM FeedItem WHERE Guid = ?", new String[]{itemGuid});
    }

    protected void write(String file, String text) throws Exception {
        Files.writeString(news.resolve(file), text);
    }
}
