/*
 * Checks the forum topic lists, topic actions, sign-in, posting and search against ForumServer,
 * starting from ForumFixture's opened forum module. A list is opened either by tapping through the
 * browse levels or by clicking one of the activity's menu items, and topics() returns the fragment
 * once its load task has finished. titles() reads the adapter, and the tests change ForumServer's
 * data or its accounts between loads to check reloads, paging, subscriptions and refusals. Screens
 * started by intent, such as sign-in, new topic and search, are built separately with Robolectric
 * from the intent the list started or from one made here.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.world.news.appl.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.constants.DisplayMode;
import app.data.forum.ForumListItem;
import app.forum.browse.ForumTopicFragment;
import stubs.forum.ForumServer;

/** Issue 4 (F5-F10): the topic lists, topic actions, sign-in, new topic and search, against the stand-in server. */
public class ForumTopicTest extends ForumFixture {

    /**
     * Forum rows are prefixed with "forum:" so they can be told apart from topics; a fragment with
     * no adapter yields an empty list.
     */
    static List<String> titles(ForumTopicFragment f) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; f.adapter != null && i < f.adapter.getCount(); i++) {
            ForumListItem item = f.adapter.getItem(i);
            titles.add(item.type == ForumListItem.ItemType.Forum ? "forum:" + item.name : item.title);
        }
        return titles;
    }

    /** Opens Site news (a leaf under the News category) or World events. */
    ForumTopicFragment openForumList(int row) {
        // Row 0 of the top level is News; in its level, row 0 opens Site news and row 1 World
        // events.
        tap(browse().listView, 0);
        tap(browse().listView, row);
        return topics();
    }

    /** Opens one of the other topic lists from MainActivity's options menu. */
    ForumTopicFragment openList(DisplayMode mode) {
        // The menu id is 950 plus the mode's position in this list: Timeline is 950, Unread 952,
        // RepliedBy 955; any other mode gives 949 and fails the next assert.
        int i = java.util.Arrays.asList(DisplayMode.Timeline, DisplayMode.Subscribed, DisplayMode.Unread,
                DisplayMode.Participated, DisplayMode.StartedBy, DisplayMode.RepliedBy).indexOf(mode);
        // clickMenuItem reports whether an item with that id was found, so a missing list fails
        // here.
        assertTrue(shadowOf(activity).clickMenuItem(950 + i));
        ForumTopicFragment f = topics();
        assertEquals(mode, f.displayMode);
        return f;
    }

    void longPress(ForumTopicFragment f, int row, int menuId) {
        f.onContextItemSelected(new RoboMenuItem(menuId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The context menu's position counts header rows, so headerCount is added to the
                // adapter row.
                return new AdapterView.AdapterContextMenuInfo(null, row + f.headerCount, 0);
            }
        });
    }

    /** The new-topic button a user sees over the list (the one drawn on top), or null. */
    static View shownFab(View view) {
        // A later match in the depth-first walk replaces an earlier one, so the last shown button
        // found, the one drawn on top, is returned.
        View shown = view.getId() == R.id.float_action_button && view.isShown() ? view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = shownFab(((ViewGroup) view).getChildAt(i));
            if (child != null) shown = child;
        }
        return shown;
    }

    @Test
    public void browseListPinsAnnouncementsAndStickiesThenPagesOnScrollAlsoAfterARefresh() {
        openForum();
        ForumTopicFragment f = openForumList(1);
        List<String> page0 = titles(f);
        // The first page holds 22 topics, headed by an announcement and then a sticky.
        assertEquals(22, page0.size());
        assertEquals(List.of("Posting guide for world events", "Live thread: election night", "News from Turku"), page0.subList(0, 3));
        assertTrue(f.adapter.getItem(0).isAnnouncement);
        assertTrue(f.adapter.getItem(1).isSticky);
        // The first visible row 10 plus 14 visible rows reaches the total of 24, the end of the
        // list, which asks for the next page.
        shadowOf(f.listView).getOnScrollListener().onScroll(f.listView, 10, 14, 24);
        waitFor(() -> titles(f).size() == 24);
        assertEquals("News from Lisbon", titles(f).get(23));
        // The second page brings the list to 24 and has nothing after it, so hasMore turns false.
        assertFalse(f.hasMore);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Refresh drops back to the first page of 22, and the loading footer is added once only.
        waitFor(() -> done(f.loadTask) && titles(f).size() == 22);
        assertEquals(1, f.listView.getFooterViewsCount());
        // Paging must work again after the refresh.
        shadowOf(f.listView).getOnScrollListener().onScroll(f.listView, 10, 14, 24);
        waitFor(() -> titles(f).size() == 24);
    }

    @Test
    public void theLoadingFooterOpensNothingAndAFailedPageIsAskedForAgainOnTheNextScroll() {
        openForum();
        ForumTopicFragment f = openForumList(1);
        // Adapter position 22 lies past the 22 topics, so this taps the loading footer, which must
        // start nothing.
        tap(f.listView, 22);
        assertNull(shadowOf(app).getNextStartedActivity());
        ForumServer.Forum world = ForumServer.data.forums.get(2);
        // Removing World events makes the next page request fail.
        ForumServer.data.forums.remove(world);
        shadowOf(f.listView).getOnScrollListener().onScroll(f.listView, 10, 14, 24);
        waitFor(() -> done(f.loadTask));
        // Once the forum is back, the next scroll asks for the failed page again and the list
        // reaches 24.
        ForumServer.data.forums.add(world);
        shadowOf(f.listView).getOnScrollListener().onScroll(f.listView, 10, 14, 24);
        waitFor(() -> titles(f).size() == 24);
    }

    @Test
    public void refreshReloadsFromTheFirstPage() {
        openForum();
        ForumTopicFragment f = openForumList(0);
        assertEquals(List.of("Welcome to the forum", "Forum rules", "New mobile app released", "Old server retired"), titles(f));
        ForumServer.data.topics.get(2).title = "Mobile app 2.0 released";
        // onRefresh reloads from the first page, so the renamed topic appears and the count stays
        // at 4.
        f.onRefresh();
        waitFor(() -> done(f.loadTask) && titles(f).contains("Mobile app 2.0 released"));
        assertEquals(4, titles(f).size());
    }

    @Test
    public void guestsSeeTheTimelineOnly() {
        openForum();
        RoboMenu menu = new RoboMenu(activity);
        // A fresh menu prepared for a guest holds one item only.
        activity.onPrepareOptionsMenu(menu);
        assertEquals(1, menu.size());
        ForumTopicFragment f = openList(DisplayMode.Timeline);
        // A guest sees no new-topic button over the timeline.
        assertNull(shownFab(f.getView()));
        assertEquals("Live thread: election night", titles(f).get(0));
        // The timeline leaves this topic out for a guest.
        assertFalse(titles(f).contains("Moderator schedule"));
    }

    @Test
    public void subscribedListShowsForumsAboveTopicsAndOpensThem() {
        openForum("alice", "wonderland");
        ForumTopicFragment f = openList(DisplayMode.Subscribed);
        // Subscribed forums come before subscribed topics.
        assertEquals(List.of("forum:Off topic", "New mobile app released"), titles(f));
        tap(f.listView, 0);
        // Tapping the forum row opens its own topic list, forum 5.
        assertEquals("5", topics().forumId);
    }

    @Test
    public void unreadListLeavesOutWhatTheUserRead() {
        openForum("alice", "wonderland");
        List<String> unread = titles(openList(DisplayMode.Unread));
        assertEquals(List.of("News from Turku", "News from Kobe"), unread.subList(0, 2));
        assertFalse(unread.contains("Live thread: election night"));
    }

    @Test
    public void repliedByListsTheTopicsTheUserRepliedTo() {
        openForum("bob", "builder");
        assertEquals(List.of("News from Accra", "News from Lisbon", "New mobile app released"), titles(openList(DisplayMode.RepliedBy)));
    }

    @Test
    public void startedByListsTheTopicsTheUserStarted() {
        openForum("bob", "builder");
        List<String> started = titles(openList(DisplayMode.StartedBy));
        assertTrue(started.contains("What are you reading?") && !started.contains("New mobile app released"));
    }

    @Test
    public void participatedListsBothUnderItsOwnTitle() {
        openForum("bob", "builder");
        List<String> participated = titles(openList(DisplayMode.Participated));
        assertEquals(app.getString(R.string.forum_participated), activity.getSupportActionBar().getTitle().toString());
        assertTrue(participated.contains("What are you reading?") && participated.contains("New mobile app released"));
    }

    @Test
    public void readTopicsAreDimmedForASignedInUser() {
        openForum("alice", "wonderland");
        ForumTopicFragment f = openForumList(1);
        // Row 1, which alice has read, takes the footer colour; unread row 2 keeps the title
        // colour.
        assertEquals(app.getResources().getColor(R.color.theme_light_footer), titleColor(f, 1));
        assertEquals(app.getResources().getColor(R.color.theme_light_title), titleColor(f, 2));
    }

    static int titleColor(ForumTopicFragment f, int row) {
        return ((TextView) f.adapter.getView(row, null, f.listView).findViewById(R.id.topictitle)).getCurrentTextColor();
    }

    @Test
    public void tappingATopicOpensItsPage() {
        openForum();
        ForumTopicFragment f = openForumList(1);
        tap(f.listView, 1);
        // The tap stores topic 202 as the selected item and starts a VIEW intent for the topic
        // page.
        assertEquals("202", app.forumState.selectedItem.topicId);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(forumServer + "/topic/202-live-thread-election-night?f=3", view.getDataString());
    }

    @Test
    public void longPressSharesTheTopic() {
        openForum();
        ForumTopicFragment f = openForumList(1);
        longPress(f, 1, R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share intent is wrapped in a chooser, and its text is the title, a blank line, then
        // the topic address.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Live thread: election night\n\n" + forumServer + "/topic/202-live-thread-election-night?f=3",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressSubscribesAndUnsubscribes() {
        openForum("bob", "builder");
        ForumTopicFragment f = openForumList(1);
        longPress(f, 1, R.id.menu_toggle_subscribe);
        // The server is polled until the topic id is in the account's subscriptions; the adapter
        // item is marked subscribed as well.
        waitFor(() -> ForumServer.data.accounts.get(1).subscribedTopics.contains("202"));
        assertTrue(f.adapter.getItem(1).isSubscribed);
        // A second toggle unsubscribes, which empties the account's subscriptions.
        longPress(f, 1, R.id.menu_toggle_subscribe);
        waitFor(() -> ForumServer.data.accounts.get(1).subscribedTopics.isEmpty());
    }

    @Test
    public void aRefusedSubscriptionShowsTheServersMessage() {
        openForum("bob", "builder");
        ForumTopicFragment f = openForumList(1);
        // The topic is removed from the server after the list loaded, so the subscribe request is
        // refused and the server's message is shown as a toast.
        ForumServer.data.topics.removeIf(t -> t.id.equals("202"));
        longPress(f, 1, R.id.menu_toggle_subscribe);
        waitFor(() -> "No such topic".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aGuestsNewTopicGoesToSignIn() {
        openForum();
        ForumTopicFragment f = openForumList(0);
        // A guest's new-topic button sends them to the sign-in screen instead.
        shownFab(f.getView()).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());
    }

    @Test
    public void signInRefusesAWrongPasswordThenKeepsTheAccountAndOffersTheUsersLists() {
        openForum();
        // The main activity is paused while sign-in runs and resumed afterwards, so its menu is
        // rebuilt for the signed-in user.
        controller.pause();
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class,
                new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", 6L)).setup().get();
        ((EditText) signIn.findViewById(R.id.forum_user_name)).setText("bob");
        ((EditText) signIn.findViewById(R.id.forum_password)).setText("wrong");
        signIn.findViewById(R.id.forum_sign_in).performClick();
        // A wrong password leaves the screen open with the error toast.
        waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) signIn.findViewById(R.id.forum_password)).setText("builder");
        signIn.findViewById(R.id.forum_sign_in).performClick();
        // A correct sign-in finishes the screen.
        waitFor(signIn::isFinishing);
        controller.resume();
        idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Ids 951 to 955 are the user's lists from Subscribed to RepliedBy, which a guest does not
        // get.
        for (int id = 951; id <= 955; id++) assertNotNull(menu.findItem(id));
        // The account is kept in the credential store for module 6.
        assertEquals("bob", app.credentialStore.getUsername(app.forumManager.getForumData(6)));
        List<String> unread = titles(openList(DisplayMode.Unread));
        assertEquals("Live thread: election night", unread.get(0));
    }

    @Test
    public void aPostedTopicReloadsTheList() {
        openForum("bob", "builder");
        ForumTopicFragment f = openForumList(0);
        shownFab(f.getView()).performClick();
        Intent post = shadowOf(activity).getNextStartedActivity();
        // The new-topic activity is built from the intent the button started.
        ForumNewTopicActivity newTopic = Robolectric.buildActivity(ForumNewTopicActivity.class, post).setup().get();
        newTopic.findViewById(R.id.forum_post).performClick();
        // Posting without subject and text is refused with a toast.
        assertEquals(app.getString(R.string.forum_new_topic_incomplete), ShadowToast.getTextOfLatestToast());
        ((EditText) newTopic.findViewById(R.id.forum_subject)).setText("Hello from bob");
        ((EditText) newTopic.findViewById(R.id.forum_text)).setText("First post.");
        newTopic.findViewById(R.id.forum_post).performClick();
        waitFor(newTopic::isFinishing);
        // A successful post finishes with result code 1.
        assertEquals(1, shadowOf(newTopic).getResultCode());
        // The new-topic activity was built apart from the one that started it, so its result is
        // handed to the fragment by hand with request code 4.
        f.onActivityResult(4, 1, null);
        waitFor(() -> done(f.loadTask) && titles(f).contains("Hello from bob"));
        // After the reload the new topic sits at index 2, after the list's first two rows.
        assertEquals("Hello from bob", titles(f).get(2));
    }

    @Test
    public void searchListsOnlyMatchingTopics() {
        openForum();
        // The search screen is started with module 6 and the query, as the forum's search does.
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, new Intent(app, ForumSearchActivity.class)
                .putExtra("ARG_MODULE_ID", 6L).putExtra("ARG_SEARCH_QUERY", "thread")).setup().get();
        ForumTopicFragment f = (ForumTopicFragment) search.getSupportFragmentManager().findFragmentByTag("ForumTopicFragment");
        waitFor(() -> done(f.loadTask));
        // Only the two topics whose titles contain "thread" are listed.
        assertEquals(List.of("Live thread: election night", "Weekend photo thread"), titles(f));
    }
}
