/*
 * Hosts every module screen in main_content_frame and routes navigation between them. onCreate
 * opens either a Preview list for an http or https link handed in with ACTION_VIEW, or the first
 * module. The options menu then lists the modules with unread counts, the All list and, while a
 * forum module is active, its topic lists. Each switch goes through showContent, which replaces
 * the content fragment and drops the previous screen's back handler. The bottom-sheet panel shows
 * an article tapped in a feed list, and back presses close it before anything else.
 */
package com.appyet.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.ads.AdHelper;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.world.news.appl.R;

import java.util.List;

import app.constants.DisplayMode;
import app.core.handler.BackPressHandler;
import app.data.forum.ForumListItem;
import app.feed.core.constants.DisplayType;
import app.feed.list.FeedArticleListFragment;
import app.feed.list.LayoutSelectorFragment;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTopicFragment;
import app.service.ForumService;

/** The start: lists the modules of the settings data in its options menu and shows the open one in main_content_frame. */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.OnFeedItemsLoadedListener,
        ForumBrowseFragment.ForumBrowseListener, ForumTopicFragment.OnTopicSelectedListener {

    /**
     * Fragment class names given to the fragment factory, so the activity reaches these screens
     * only by name.
     */
    static final String FEED_LIST = "app.feed.list.FeedArticleListFragment";
    static final String FORUM_ROOT = "app.forum.browse.ForumBrowseRootFragment";
    /** Menu ids: modules at MODULE_MENU_BASE + index, then the All list. */
    static final int MODULE_MENU_BASE = 1000;
    /**
     * Sits below the module ids and the forum list ids from 950, so the three ranges do not meet:
     * with four modules the menu uses 1000 to 1003, 900 and 950 to 955.
     */
    static final int MENU_ALL = 900;

    private ApplicationContext appContext;
    private AppBarLayout appBarLayout;
    private boolean toolbarVisible = true;
    /**
     * Set by a content fragment in onResume, such as the forum topic root, and cleared by
     * showContent so a replaced screen no longer gets back presses.
     */
    private BackPressHandler backPressHandler;
    /**
     * Set by fragments through setActiveFragment; asked about back presses only when it implements
     * LayoutSelectorFragment.HostCallbacks.
     */
    private Fragment activeFragment;
    private final AdHelper adHelper = new AdHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        // Hands the bar under the list to the media manager, whose show and hide calls hideToolbar
        // and showToolbar make.
        appContext.mediaManager.playerBar = findViewById(R.id.bottom_bar);
        // Only search bar mode 2 shows the search bar in the app bar.
        if (appContext.displaySettings.getSearchBarMode() == 2) {
            findViewById(R.id.app_bar_search).setVisibility(View.VISIBLE);
        }
        // The panel starts hidden, so isOverlayShown is false and the first back press is not
        // spent closing it.
        BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame)).setState(BottomSheetBehavior.STATE_HIDDEN);
        List<Module> modules = appContext.moduleManager.getModules();
        Uri link = getIntent().getData();
        // On recreation the fragment manager restores the content fragment, so nothing new is
        // shown when savedInstanceState is set.
        if (savedInstanceState == null && Intent.ACTION_VIEW.equals(getIntent().getAction()) && link != null
                && ("http".equals(link.getScheme()) || "https".equals(link.getScheme()))) {
            // A feed's address handed to the app opens its Preview list.
            Bundle args = new Bundle();
            args.putString("DisplayType", "Preview");
            args.putString("PreviewLink", link.toString());
            args.putString("PreviewTitle", getIntent().getStringExtra(Intent.EXTRA_TITLE));
            showContent(FEED_LIST, args, false);
        } else if (savedInstanceState == null && !modules.isEmpty()) {
            Module first = modules.get(0);
            // Without back stack, so back from the first module leaves the activity.
            openModule(first.getType(), first.getModuleId(), first.getGuid(), false, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        List<Module> modules = appContext.moduleManager.getModules();
        // Module i gets id 1000 + i: the third module is 1002. Each title queries its unread
        // count, so building the menu costs one database count per module.
        for (int i = 0; i < modules.size(); i++) {
            menu.add(Menu.NONE, MODULE_MENU_BASE + i, Menu.NONE, moduleTitle(modules.get(i)));
        }
        menu.add(Menu.NONE, MENU_ALL, Menu.NONE, R.string.all_articles);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Forum list ids are tried first; openForumList returns false for any id outside its range
        // or when no forum module is active.
        if (openForumList(id)) return true;
        List<Module> modules = appContext.moduleManager.getModules();
        if (id >= MODULE_MENU_BASE && id < MODULE_MENU_BASE + modules.size()) {
            // Reverses the id: 1002 maps back to index 2.
            Module module = modules.get(id - MODULE_MENU_BASE);
            openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
            return true;
        } else if (id == MENU_ALL) {
            // The All list gets empty arguments: no ModuleId and no DisplayType.
            showContent(FEED_LIST, new Bundle(), true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Puts the module's screen into main_content_frame: a forum's browse root, or the article list of a feed module. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean animate) {
        // Set before the switch so openForumModule, and the menu it shapes, see the new module.
        appContext.moduleManager.setActiveModule(moduleId);
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        if ("Forum".equals(type)) {
            showContent(FORUM_ROOT, args, addToBackStack);
        } else {
            // Any type other than Forum is passed on as the list's DisplayType.
            args.putString("DisplayType", type);
            showContent(FEED_LIST, args, addToBackStack);
        }
    }

    private void showContent(String fragmentClass, Bundle args, boolean addToBackStack) {
        backPressHandler = null;
        // Built by class name through the fragment factory; its arguments are set before the
        // transaction is committed.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentClass);
        fragment.setArguments(args);
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack) ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in order: the open panel, the screen's handler, then the active
        // fragment's callbacks. Only when all decline does the activity's default run.
        if (isOverlayShown()) {
            hideOverlay(null, true);
            return;
        }
        if (backPressHandler != null && backPressHandler.handleBackPress()) {
            return;
        }
        if (activeFragment instanceof LayoutSelectorFragment.HostCallbacks && ((LayoutSelectorFragment.HostCallbacks) activeFragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public void setBackPressHandler(BackPressHandler handler) {
        backPressHandler = handler;
    }

    public void setActiveFragment(Fragment fragment) {
        activeFragment = fragment;
    }

    public AdHelper getAdHelper() {
        return adHelper;
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    /** Scrolls the toolbar away with the bar under the list; then runs onDone, when given. */
    public void hideToolbar(Runnable onDone) {
        toolbarVisible = false;
        // Collapses the app bar with animation and hides the player bar; onDone runs at once, not
        // when the animation ends.
        appBarLayout.setExpanded(false, true);
        appContext.mediaManager.hidePlayerBar();
        if (onDone != null) onDone.run();
    }

    public void showToolbar(Runnable onDone) {
        toolbarVisible = true;
        appBarLayout.setExpanded(true, true);
        appContext.mediaManager.showPlayerBar();
        if (onDone != null) onDone.run();
    }

    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
    }

    /** The toolbar back to its place and the app's title. */
    public void resetToolbar() {
        showToolbar(null);
        setToolbarTitle(getString(R.string.app_name));
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    private BottomSheetBehavior<View> panel() {
        return BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame));
    }

    /** The bottom-sheet panel over the list is open. */
    public boolean isOverlayShown() {
        // Every state but hidden counts, including collapsed or dragging.
        int state = panel().getState();
        return state != BottomSheetBehavior.STATE_HIDDEN;
    }

    public void hideOverlay(Runnable onDone, boolean animate) {
        panel().setState(BottomSheetBehavior.STATE_HIDDEN);
        // Runs right after the state is set, before the sheet has slid away.
        if (onDone != null) onDone.run();
    }

    public void dismissPanel() {
        hideOverlay(null, false);
    }

    /** The bar under the list shows what is playing, or nothing. */
    public void updateBottomBar() {
        ((TextView) findViewById(R.id.bottom_bar)).setText(appContext.playingFeedItemId == null ? "" : getString(R.string.app_name));
    }

    /** The module list's unread counts are read again when the menu next opens. */
    public void updateUnreadCounts() {
        // Invalidation makes the menu be built again through onCreateOptionsMenu, which reads each
        // module's unread count anew.
        invalidateOptionsMenu();
    }

    // ---- the article list's host: the opened item in the panel, the modules' unread counts

    /** Opens the tapped item in the bottom-sheet panel (its title and text) and marks it read; a Preview item is not stored. */
    @Override
    public void onFeedItemsLoaded(List<FeedItem> feedItems, Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int position, Long moduleId) {
        // A position outside the list opens nothing.
        FeedItem item = position >= 0 && position < feedItems.size() ? feedItems.get(position) : null;
        if (item == null) return;
        LinearLayout article = new LinearLayout(this);
        article.setOrientation(LinearLayout.VERTICAL);
        // Padding is in pixels, as setPadding takes it.
        article.setPadding(32, 32, 32, 32);
        TextView title = new TextView(this);
        title.setId(R.id.article_title);
        title.setText(item.getTitle());
        title.setTextSize(20);
        TextView text = new TextView(this);
        text.setId(R.id.article_text);
        // The description is rendered as HTML; a missing one shows as empty text.
        text.setText(item.getDescription() == null ? "" : Html.fromHtml(item.getDescription()));
        article.addView(title);
        article.addView(text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(article);
        android.view.ViewGroup frame = findViewById(R.id.bottom_sheet_frame);
        // Clears the previous article so the panel holds one at a time.
        frame.removeAllViews();
        frame.addView(scroll);
        panel().setState(BottomSheetBehavior.STATE_EXPANDED);
        // Items already read and Preview items skip the database write and the count refresh.
        if (!item.getIsRead() && displayType != DisplayType.Preview) {
            item.setIsRead(true);
            appContext.database.setRead(item, true);
            updateUnreadCounts();
        }
    }

    /** A module's name in the module menu, with its unread count when it has unread items. */
    private String moduleTitle(Module module) {
        int unread = appContext.database.getUnreadCount(module);
        // A count of 7 gives Name (7); zero leaves the plain name.
        return unread > 0 ? module.getName() + " (" + unread + ")" : module.getName();
    }

    // Forum: a tapped topic opens its web page; while a forum module is open, the options menu
    // offers its other topic lists (Timeline to everyone, the user's own lists once signed in).
    static final String FORUM_TOPIC_ROOT = "app.forum.browse.ForumTopicRootFragment";
    /**
     * Also the menu group id, which lets onPrepareOptionsMenu remove all forum lists at once; the
     * lists take ids 950 to 955.
     */
    static final int MENU_FORUM_LIST_BASE = 950;
    /**
     * Index-aligned with FORUM_LIST_TITLES: entry i of one pairs with entry i of the other.
     */
    static final DisplayMode[] FORUM_LISTS = {DisplayMode.Timeline, DisplayMode.Subscribed, DisplayMode.Unread,
            DisplayMode.Participated, DisplayMode.StartedBy, DisplayMode.RepliedBy};
    static final int[] FORUM_LIST_TITLES = {R.string.forum_timeline, R.string.forum_subscribed, R.string.forum_unread,
            R.string.forum_participated, R.string.forum_started_by_me, R.string.forum_replied_by_me};

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // The title and announcement flag come from the item stored in forumState, the ids from
        // the call.
        ForumListItem item = appContext.forumState.selectedItem;
        appContext.openUrl(ForumService.buildTopicUrl(appContext.forumManager.getForumData(moduleId), topicId, item.title, forumId, item.isAnnouncement));
    }

    private Module openForumModule() {
        Long id = appContext.moduleManager.getActiveModuleId();
        Module module = id == null ? null : appContext.moduleManager.getModule(id);
        // Null when no module is active or the active one is not a forum.
        return module != null && "Forum".equals(module.getType()) ? module : null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Removes the lists added on the previous prepare so they do not pile up.
        menu.removeGroup(MENU_FORUM_LIST_BASE);
        Module module = openForumModule();
        if (module != null) {
            boolean signedIn = appContext.forumManager.getForumData(module.getModuleId()).isLoggedIn();
            for (int i = 0; i < FORUM_LISTS.length; i++) {
                // Ids follow the index: Unread, at index 2, gets 952.
                if (i == 0 || signedIn) menu.add(MENU_FORUM_LIST_BASE, MENU_FORUM_LIST_BASE + i, Menu.NONE, FORUM_LIST_TITLES[i]);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** The toolbar's menu is prepared only when invalidated: on coming back (e.g. signed in) it is built anew. */
    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
    }

    private boolean openForumList(int id) {
        Module module = openForumModule();
        if (module == null || id < MENU_FORUM_LIST_BASE || id >= MENU_FORUM_LIST_BASE + FORUM_LISTS.length) return false;
        Bundle args = new Bundle();
        // ForumTopicRootFragment passes these arguments unchanged to the ForumTopicFragment it
        // creates.
        args.putLong("ARG_MODULE_ID", module.getModuleId());
        args.putSerializable("ARG_DISPLAY_MODE", FORUM_LISTS[id - MENU_FORUM_LIST_BASE]);
        // The service's user name, null until a login through it succeeds.
        args.putString("ARG_USER_NAME", appContext.forumManager.getForumData(module.getModuleId()).service.getUserName());
        // Id 953 maps to index 3, Participated, and its title.
        setToolbarTitle(getString(FORUM_LIST_TITLES[id - MENU_FORUM_LIST_BASE]));
        // Added to the back stack so back returns to the screen shown before.
        showContent(FORUM_TOPIC_ROOT, args, true);
        return true;
    }
}
