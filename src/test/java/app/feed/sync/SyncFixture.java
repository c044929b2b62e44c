package app.feed.sync;

import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.Looper;

import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import app.stub.news.NewsServer;

/** The stand-in news server over a copy of stubs/news (restored before each test), and the app started through MainActivity. */
public abstract class SyncFixture {

    static Path news;
    static String server;
    ApplicationContext app;

    @BeforeClass
    public static void startServer() throws Exception {
        news = Files.createTempDirectory("news");
        server = "http://127.0.0.1:" + NewsServer.start(0, news);
        System.setProperty("news.server", server);
    }

    @Before
    public void startApp() throws Exception {
        Path source = Paths.get("stubs/news");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = news.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until no sync runs. */
    void awaitSync() throws InterruptedException {
        for (int i = 0; i < 500 && app.getSyncCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stored items of the feed with this guid. */
    long count(String feedGuid) {
        return DatabaseUtils.longForQuery(app.database.getReadableDatabase(),
                "SELECT COUNT(*) FROM FeedItem WHERE FeedId = (SELECT FeedId FROM Feed WHERE Guid = ?)", new String[]{feedGuid});
    }

    String column(String column, String itemGuid) {
        return DatabaseUtils.stringForQuery(app.database.getReadableDatabase(), "SELECT " + column + " FROM FeedItem WHERE Guid = ?", new String[]{itemGuid});
    }

    void write(String file, String text) throws Exception {
        Files.writeString(news.resolve(file), text);
    }
}
