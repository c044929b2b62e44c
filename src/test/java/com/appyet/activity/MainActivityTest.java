/*
 * Starts the app from its launcher intent under Robolectric and checks how the main activity
 * switches fragments. The first fragment shown is an article list, and the options menu starts
 * with eight module titles in order. Clicking items 1005 and 1001 then shows a forum browser for
 * module 6 and an article list for module 2.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.world.news.appl.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.AppFixture;
import app.feed.list.FeedArticleListFragment;
import app.forum.browse.ForumBrowseRootFragment;

public class MainActivityTest extends AppFixture {

    @Test
    public void theLauncherListsTheModulesAndOpensAForumAndAFeedModule() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry resolves to MainActivity before the activity
        // is built from that same intent.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        assertTrue(content() instanceof FeedArticleListFragment);

        Menu menu = shadowOf(activity).getOptionsMenu();
        List<String> titles = new ArrayList<>();
        // Every title is collected, but only the first eight are compared, so any items after them
        // may change without failing the test.
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        assertEquals(Arrays.asList("World", "Science", "Podcasts", "Headlines", "Starred", "Forum", "Downloads", "All articles"), titles.subList(0, 8));

        shadowOf(activity).clickMenuItem(1005);
        idle();
        assertEquals(6L, content().getArguments().getLong("ModuleId"));
        assertTrue(content() instanceof ForumBrowseRootFragment);

        shadowOf(activity).clickMenuItem(1001);
        idle();
        assertTrue(content() instanceof FeedArticleListFragment);
        assertEquals(2L, content().getArguments().getLong("ModuleId"));
    }

    /**
     * Read again after each click, because the click replaces the fragment held in the frame.
     */
    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }
}
