package app.feed.list;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.AppFixture;
import app.core.helper.BackgroundTask;

import com.appyet.activity.MainActivity;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.world.news.appl.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The feed list's tests: items stored straight into the database, the app started through MainActivity, a module opened from its menu. */
public abstract class FeedListFixture extends AppFixture {

    /** Stores n items "prefix i" in the feed with the Guid, newest first, each a minute older. */
    protected List<FeedItem> insert(String feedGuid, int n, String prefix) {
        Feed feed = null;
        for (Feed f : app.database.getFeeds()) if (f.getGuid().equals(feedGuid)) feed = f;
        List<FeedItem> items = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < n; i++) {
            FeedItem item = new FeedItem();
            item.setFeed(feed);
            item.setTitle(prefix + " " + i);
            item.setGuid(feedGuid + "/" + prefix + i);
            item.setDescription("text of " + prefix + " " + i);
            item.setPubDate(new Date(now - i * 60000L));
            app.database.insertFeedItem(item);
            items.add(item);
        }
        return items;
    }

    /** Starts the app (it opens the first module) and opens the module with the id from the options menu. */
    protected FeedArticleListFragment open(long moduleId) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        List<Module> modules = app.moduleManager.getModules();
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i).getModuleId() == moduleId && i > 0) {
                shadowOf(activity).clickMenuItem(1000 + i);
                settle();
            }
        }
        return list();
    }

    protected FeedArticleListFragment list() {
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    /** Runs the main looper until the list's load tasks are done. */
    protected void settle() {
        waitFor(() -> {
            FeedArticleListFragment list = list();
            return list == null || list.refreshTask == null && list.updateTask == null
                    && (list.loadMoreTask == null || list.loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        });
    }

    /** Waits for the snackbar a finished task shows and for the list it reloads; returns the snackbar's text. */
    protected String snackbar() {
        waitFor(() -> activity.findViewById(R.id.snackbar_action) != null);
        settle();
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    protected void undo() {
        activity.findViewById(R.id.snackbar_action).performClick();
        settle();
    }

    /** Taps the item of the latest dialog's list. */
    protected void chooseInDialog(int position) {
        ListView listView = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(listView).performItemClick(position);
        settle();
    }

    /** Titles of the stored items now in that state. */
    protected List<String> stored(String where) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = app.database.getReadableDatabase().rawQuery("SELECT Title FROM FeedItem WHERE " + where + " ORDER BY FeedItemId", null)) {
            while (c.moveToNext()) titles.add(c.getString(0));
        }
        return titles;
    }

    /** The titles the list holds, with "-" for the header and each ad slot. */
    protected List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : list().adapter.getItems()) titles.add(item == null ? "-" : item.getTitle());
        return titles;
    }

    protected View row(int position) {
        return list().recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and returns the item menu's sheet. */
    protected Dialog itemMenu(int position) {
        row(position).performLongClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }
}
