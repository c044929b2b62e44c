/*
 * Shows the topics of one forum module that match a search query, and titles the screen with that
 * query. It hands the module id, the query and the Search display mode to a ForumTopicFragment.
 * When the fragment reports a chosen topic, the topic address is built from the module's forum
 * data and opened in the browser.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.world.news.appl.R;

import app.constants.DisplayMode;
import app.data.forum.ForumListItem;
import app.forum.browse.ForumTopicFragment;
import app.service.ForumService;

/** The topics of a forum module that match a query: ForumTopicFragment in Search mode. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search);
        setSupportActionBar(findViewById(R.id.toolbar));
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        // On recreation the fragment manager restores the fragment that was already added, so it
        // is only added on the first create.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    /** Opens the topic's page on the forum's web site. */
    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        ApplicationContext app = (ApplicationContext) getApplicationContext();
        // The title and announcement flag come from the shared forumState.selectedItem, not from
        // the arguments, so that item must be the chosen topic when this runs.
        ForumListItem item = app.forumState.selectedItem;
        app.openUrl(ForumService.buildTopicUrl(app.forumManager.getForumData(moduleId), topicId, item.title, forumId, item.isAnnouncement));
    }
}
