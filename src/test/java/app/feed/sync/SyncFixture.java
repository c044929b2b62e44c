package app.feed.sync;

import android.database.DatabaseUtils;
import android.os.Bundle;

import com.world.news.appl.R;

import org.junit.Before;
import org.junit.BeforeClass;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import app.feed.list.FeedArticleListFragment;
import app.feed.list.FeedListFixture;
import app.stub.news.NewsServer;

/** The stand-in news server over a copy of stubs/news (restored before each test); the app as the feed list's fixture starts it. */
public abstract class SyncFixture extends FeedListFixture {

    static Path news;
    static String server;

    @BeforeClass
    public static void startServer() throws Exception {
        news = Files.createTempDirectory("news");
        server = "http://127.0.0.1:" + NewsServer.start(0, news);
        System.setProperty("news.server", server);
    }

    @Before
    public void copyFeeds() throws Exception {
        Path source = Paths.get("stubs/news");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = news.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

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
