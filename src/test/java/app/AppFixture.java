package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.forum.ForumServer;
import stubs.news.NewsServer;

/**
 * The tests' one fixture: the stand-in news server (over a copy of stubs/news) and forum server on free
 * local ports, the settings pointed at them, and the app that MainActivity starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {

    protected static Path news;
    protected static String newsServer;
    protected static String forumServer;

    protected ApplicationContext app;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServers() throws Exception {
        news = Files.createTempDirectory("news");
        String host = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":";
        newsServer = host + NewsServer.start(0, news);
        forumServer = host + ForumServer.start(0);
        System.setProperty("news.server", newsServer);
        System.setProperty("forum.server", forumServer);
    }

    /** Every test starts from the stand-ins' own files: the feeds copied afresh, the forum's data reloaded with no sessions. */
    @Before
    public void resetServers() throws Exception {
        Path source = Paths.get("stubs/news");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = news.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        ForumServer.start(0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
