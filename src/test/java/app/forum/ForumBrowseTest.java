/*
 * Opens the forum module from MainActivity through ForumFixture and checks the browse fragment's
 * tree, refresh, error handling and search against ForumServer. The tests edit ForumServer's
 * static data before a load, or between loads, to change what the server answers. names() reads a
 * level's forums, tap() clicks adapter rows past the list header, and browse() returns the
 * fragment in the browse frame once its load task has finished. Failure cases point the module at
 * a port that nothing listens on, or make the server answer only after the activity is gone.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import app.constants.DisplayMode;
import app.data.forum.ForumEntry;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTopicFragment;
import stubs.forum.ForumServer;

/** Issue 3 (F1-F4): the forum tree from MainActivity against the stand-in forum server. */
public class ForumBrowseTest extends ForumFixture {

    /**
     * Copies each entry's name in the fragment's order, so a whole level can be compared as one
     * list.
     */
    static List<String> names(ForumBrowseFragment f) {
        List<String> names = new ArrayList<>();
        for (ForumEntry e : f.forums) names.add(e.name);
        return names;
    }

    @Test
    public void browsesTheTreeAndBackGoesUpALevel() {
        ForumBrowseFragment top = openForum();
        assertEquals(List.of("News", "General discussion", "Help centre", "Staff room"), names(top));
        assertEquals("Forum", activity.getSupportActionBar().getTitle().toString());
        // Row 0 is News, whose level holds its two child forums.
        tap(top.listView, 0);
        ForumBrowseFragment news = browse();
        assertEquals(List.of("Site news", "World events"), names(news));
        // Back returns to the parent level with the same four forums.
        activity.onBackPressed();
        assertEquals(List.of("News", "General discussion", "Help centre", "Staff room"), names(browse()));
    }

    @Test
    public void rowsOpenTopicListsDeeperLevelsOrLinks() {
        ForumBrowseFragment top = openForum();
        // General discussion's own level lists itself first, then its child Off topic.
        tap(top.listView, 1);
        ForumBrowseFragment general = browse();
        assertEquals(List.of("General discussion", "Off topic"), names(general));
        // Tapping the forum's own row opens its topic list, forum 4, in browse mode.
        tap(general.listView, 0);
        ForumTopicFragment list = topics();
        assertEquals("4", list.forumId);
        assertEquals(DisplayMode.Browse, list.displayMode);
        activity.onBackPressed();
        // Back returns to the level, and row 1 opens Off topic, forum 5.
        tap(browse().listView, 1);
        assertEquals("5", topics().forumId);

        // Two backs reach the top level, where Help centre is a link, so tapping it starts a VIEW
        // intent instead of opening a level.
        activity.onBackPressed();
        activity.onBackPressed();
        tap(browse().listView, 2);
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://help.example.org/forum", link.getDataString());
    }

    @Test
    public void refreshReloadsTheTreeFromTheServer() {
        ForumBrowseFragment top = openForum();
        // The server's data is edited after the first load, so only a reload can show the new
        // name.
        ForumServer.data.forums.get(5).name = "Help desk";
        top.onOptionsItemSelected(new RoboMenuItem(com.world.news.appl.R.id.menu_refresh));
        // Both the menu item and onRefresh must reload; the wait needs the task finished and the
        // new data shown.
        waitFor(() -> done(top.loadTask) && names(top).contains("Help desk"));
        // Removing the entry at index 6 leaves three top-level forums.
        ForumServer.data.forums.remove(6);
        top.onRefresh();
        waitFor(() -> done(top.loadTask) && names(top).size() == 3);
    }

    @Test
    public void withoutTopForumsTheFirstOrphanParentIsTheTop() {
        // With no forum under parent "-1", the fragment takes the parent "0" as the top and shows
        // the same four forums.
        for (ForumServer.Forum f : ForumServer.data.forums) {
            if (f.parent.equals("-1")) f.parent = "0";
        }
        ForumBrowseFragment top = openForum();
        assertEquals("0", top.forumId);
        assertEquals(List.of("News", "General discussion", "Help centre", "Staff room"), names(top));
    }

    @Test
    public void aFailingServerShowsTheEmptyTextAndAnError() throws Exception {
        int deadPort;
        // Port 0 gets a free port and the socket closes at once, so nothing listens there when the
        // fragment connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // The server address is set on the metadata before the activity is built, so the first
        // load already uses it.
        app.metadata.MetadataSetting.ForumServer = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + deadPort;
        ForumBrowseFragment top = openForum();
        // On failure the empty text replaces the list and the standard error toast is shown.
        assertEquals(View.VISIBLE, top.emptyView.getVisibility());
        assertEquals(View.GONE, top.listView.getVisibility());
        assertEquals(app.getString(com.world.news.appl.R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailureAfterTheUserLeftTheAppShowsNothing() {
        // With no forum data the server's answer fails.
        ForumServer.data.forums = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ForumBrowseFragment left;
        synchronized (ForumServer.class) { // the server answers once the user has left the app
            shadowOf(activity).clickMenuItem(FORUM_MENU_ITEM);
            idle();
            left = (ForumBrowseFragment) content().getChildFragmentManager().findFragmentById(com.world.news.appl.R.id.forum_browse_root_frame);
            // The activity is destroyed while the server is still held back, so the failure
            // arrives only after the user has left.
            controller.pause().stop().destroy();
        }
        waitFor(() -> done(left.loadTask));
        // No error toast may appear for a screen that is gone.
        assertNotEquals(app.getString(com.world.news.appl.R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchStartsTheSearchScreenWithTheQuery() {
        ForumBrowseFragment top = openForum();
        assertTrue(top.searchMenuItem.isVisible());
        // Submitting the query starts ForumSearchActivity with the query and module id 6.
        top.searchView.setQuery("election", true);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("election", search.getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals(6L, search.getLongExtra("ARG_MODULE_ID", 0));
    }

    @Test
    public void inSearchBarMode2TheAppBarsSearchTextOpensTheSearchView() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // The bar mode is set before the activity is built, so the search text is shown from the
        // start.
        app.metadata.MetadataSetting.SearchBarMode = 2;
        ForumBrowseFragment top = openForum();
        View searchText = activity.findViewById(com.world.news.appl.R.id.app_bar_search);
        assertEquals(View.VISIBLE, searchText.getVisibility());
        searchText.performClick();
        assertTrue(top.searchMenuItem.isActionViewExpanded());
    }

    @Test
    public void forumsASignedInUserMayNotViewAreDimmed() {
        // Bob's account is saved before the activity starts, so the first load runs as a signed-in
        // user.
        ForumBrowseFragment top = openForum("bob", "builder");
        int title = app.getResources().getColor(com.world.news.appl.R.color.theme_light_title);
        int dimmed = app.getResources().getColor(com.world.news.appl.R.color.theme_light_footer);
        assertEquals(title, rowColor(top, 0));
        // Row 3, Staff room, is drawn in the footer colour, while row 0 keeps the title colour.
        assertEquals(dimmed, rowColor(top, 3));
    }

    static int rowColor(ForumBrowseFragment f, int row) {
        // Each row is built fresh through the adapter with no recycled view, so its colour comes
        // from the current data alone.
        View view = f.adapter.getView(row, null, f.listView);
        return ((android.widget.TextView) view.findViewById(com.world.news.appl.R.id.title)).getCurrentTextColor();
    }
}
