package app.forum;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import com.appyet.activity.MainActivity;

import org.robolectric.Robolectric;


import app.AppFixture;
import app.core.helper.BackgroundTask;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTopicFragment;
import stubs.forum.ForumServer;

/** The forum tests' shared fixture: the stand-in forum server, and MainActivity with the forum module open. */
public abstract class ForumFixture extends AppFixture {

    static final int FORUM_MENU_ITEM = 1005;

    /**
     * Builds MainActivity; the forum module is opened from its options menu and its top level
     * loaded. The feed list of the module opened at launch is left out (a blank fragment).
     */
    protected ForumBrowseFragment openForum() {
        return openForum(null, null);
    }

    /** Opens the forum module with the user's account kept for it (null: as a guest). */
    protected ForumBrowseFragment openForum(String user, String password) {
        if (user != null) app.credentialStore.save(app.forumManager.getForumData(6), user, password);
        controller = Robolectric.buildActivity(MainActivity.class);
        controller.get().getSupportFragmentManager().setFragmentFactory(new FragmentFactory() {
            @Override
            public Fragment instantiate(ClassLoader classLoader, String className) {
                return className.startsWith("app.feed.") ? new Fragment() : super.instantiate(classLoader, className);
            }
        });
        activity = controller.setup().get();
        synchronized (ForumServer.class) { // the server answers once the screen and its menu are built, as on a device
            shadowOf(activity).clickMenuItem(FORUM_MENU_ITEM);
            idle();
        }
        return browse();
    }

    /** The browse level showing, once loaded. */
    protected ForumBrowseFragment browse() {
        idle();
        ForumBrowseFragment f = (ForumBrowseFragment) content().getChildFragmentManager().findFragmentById(com.world.news.appl.R.id.forum_browse_root_frame);
        waitFor(() -> done(f.loadTask));
        return f;
    }

    /** The topic list showing in the module's frame, once loaded. */
    protected ForumTopicFragment topics() {
        idle();
        Fragment root = content();
        ForumTopicFragment f = (ForumTopicFragment) root.getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
        waitFor(() -> done(f.loadTask));
        return f;
    }

    protected Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(com.world.news.appl.R.id.main_content_frame);
    }

    /** Taps the adapter row at position (the list's header comes first). */
    protected void tap(ListView list, int position) {
        list.performItemClick(null, position + 1, 0);
        idle();
    }

    protected static boolean done(BackgroundTask<?, ?, ?> task) {
        return task != null && task.getStatus() == BackgroundTask.TaskStatus.FINISHED;
    }
}
