package app.feed.sync;

import android.database.DatabaseUtils;
import android.os.Bundle;

import com.world.news.appl.R;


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

    /** Opens the Preview display of the link, as a caller puts it in the content frame. */
    protected FeedArticleListFragment preview(String link) {
        open(1);
        Bundle args = new Bundle();
        args.putString("DisplayType", "Preview");
        args.putString("PreviewLink", link);
        args.putString("PreviewTitle", "Preview");
        FeedArticleListFragment preview = new FeedArticleListFragment();
        preview.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, preview, "ContentFrameFragment").commitNow();
        settle();
        return preview;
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
