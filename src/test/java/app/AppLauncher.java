/*
 * Runs the app without a device. main starts the news and forum servers on fixed ports, then runs
 * the run test through JUnit. That test builds MainActivity under Robolectric, lists the module
 * entries of the options menu and selects the requested one. It then refreshes a feed list if one
 * is shown, and prints the action bar title and the visible text of each row.
 */
package app;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.feed.list.FeedArticleListFragment;

import stubs.forum.ForumServer;
import stubs.news.NewsServer;

/**
 * The README's start command: starts the stand-in servers of stubs/, runs MainActivity under Robolectric,
 * opens the module named by -Dlauncher.module (or the first argument), or the Preview of -Dlauncher.preview's
 * feed address, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The first argument overrides -Dlauncher.module, since it is set before run reads the
        // property.
        if (args.length > 0) System.setProperty("launcher.module", args[0]);
        // The ports of settings.json's NewsServer and ForumServer.
        NewsServer.start(8081);
        ForumServer.start(8082);
        // The servers keep running in this JVM while JUnit runs the test; the exit status is 0
        // only when the test passed.
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String preview = System.getProperty("launcher.preview");
        // Without launcher.preview the activity starts with a null intent; with it, an ACTION_VIEW
        // intent carries the feed address.
        Intent view = preview == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(preview));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        MainActivity activity = controller.get();
        Menu menu = org.robolectric.Shadows.shadowOf(activity).getOptionsMenu();
        System.out.println("Modules:");
        for (int i = 0; i < menu.size(); i++) {
            int id = menu.getItem(i).getItemId();
            // Only the All entry (900) and the module entries (1000 up to 1999) are printed; every
            // other menu item is left out.
            if (id == 900 || id >= 1000 && id < 2000) System.out.println("  " + menu.getItem(i).getTitle());
        }
        String name = System.getProperty("launcher.module", "");
        for (int i = 0; i < menu.size(); i++) {
            // Titles match case-insensitively, and an empty name matches only an untitled item, so
            // the module opened at startup stays. Every match is selected, so with duplicate
            // titles the last one wins.
            if (name.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
                activity.onOptionsItemSelected(menu.getItem(i));
            }
        }
        settle();
        // A feed list is pulled to refresh, as a user does, so that it syncs from the news stand-in.
        Fragment content = activity.getSupportFragmentManager().findFragmentById(com.world.news.appl.R.id.main_content_frame);
        if (content instanceof FeedArticleListFragment) {
            ((FeedArticleListFragment) content).onRefresh();
            settle();
        }
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (String row : rows(activity.findViewById(com.world.news.appl.R.id.main_content_frame))) {
            System.out.println("  " + row);
        }
    }

    /** Lets the background tasks end and the main looper run what they posted. */
    static void settle() throws InterruptedException {
        // Thirty rounds of 100 ms give background tasks about three seconds; the final idle runs
        // whatever they posted during the last sleep.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The texts of each row of the first shown list under root. */
    static List<String> rows(View root) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = findList(root);
        // With no shown list, the result is an empty list rather than null.
        if (list == null) return rows;
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            // Rows with no visible non-empty text are dropped; each other row joins its texts in
            // view order with " | ".
            if (!texts.isEmpty()) rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static ViewGroup findList(View view) {
        // A hidden subtree is skipped, so a list behind another screen is not chosen; the
        // depth-first search returns the first list in child order.
        if (!view.isShown()) return null;
        if (view instanceof AdapterView || view instanceof RecyclerView) return (ViewGroup) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewGroup found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, and an empty TextView adds nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
