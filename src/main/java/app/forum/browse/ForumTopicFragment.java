/*
 * Shows a paged list of forum topics for one forum module, chosen by the fragment arguments. In
 * subscribed mode the subscribed forums appear above the topics. onActivityCreated reads the
 * arguments, builds the list with a spacer header and a loading footer, and starts a
 * TopicLoadTask. That task fetches the page that matches displayMode in the background and turns
 * the results into ForumListItem rows held by ForumTopicAdapter. The scroll listener, the refresh
 * paths and the tasks share page, hasMore, loading, loadTask and headerCount, while row clicks,
 * the context menu and the options menu open forums or topics, share, subscribe, search or start a
 * new topic.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.world.news.appl.R;

import app.core.helper.BackgroundTask;
import app.common.ColorUtils;
import app.core.helper.IconTinter;
import app.constants.AnalyticsScreen;
import app.constants.DisplayMode;
import app.data.forum.ForumData;
import app.data.forum.ForumEntry;
import app.data.forum.ForumListItem;
import app.data.forum.ForumTopic;
import app.service.ForumService;
import app.core.util.ColorParser;
import app.util.DateFormatter;
import app.core.util.DimenUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements the SearchView query and close listeners, SwipeRefreshLayout's refresh listener and
 * ObservableScrollViewCallbacks, so this one fragment receives toolbar search, pull-to-refresh and
 * touch-gesture events for its list.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Set in onCreate only when the host is MainActivity and left null otherwise; a null value
     * turns off toolbar and player-bar hiding in onUpOrCancelMotionEvent.
     */
    public MainActivity mainActivity;
    public long moduleId;
    public String userName;
    public String userId;
    /**
     * Read from ARG_DISPLAY_MODE. It decides which manager call TopicLoadTask makes, and whether
     * the new-thread item and the fab are shown.
     */
    public DisplayMode displayMode;
    /**
     * Read by TopicLoadTask only in Search mode.
     */
    public String searchQuery;

    public ObservableListView listView;
    public MultiSwipeRefreshLayout swipeRefresh;
    public View footerView;
    public View headerView;
    /**
     * Number of header views before the first adapter row: 1 when the spacer header is added, else
     * 0. List positions minus this value give adapter positions; with a header, list position 5 is
     * adapter item 4.
     */
    public int headerCount = 0;
    /**
     * True while more pages may exist. It is cleared when a page comes back shorter than pageSize
     * or when the mode fetches everything at once, and the loading footer is removed with it.
     */
    public boolean hasMore = true;
    /**
     * Set by TopicLoadTask.onPreExecute and cleared in its onPostExecute; the scroll listener
     * starts no load while it is true.
     */
    public boolean loading = false;
    /**
     * Index of the last page shown, or -1 when none is shown. Each load asks for page + 1, so
     * resetting it to -1 makes the next load fetch page 0.
     */
    public int page = -1;
    /**
     * Rows asked for per request; a reply with fewer rows ends paging.
     */
    public int pageSize = 20;
    public TextView emptyView;
    /**
     * Created on the thread that builds the fragment, so its posted runnables run there; onRefresh
     * uses it to stop the refresh spinner later.
     */
    public final Handler handler = new Handler();
    public ApplicationContext appContext;
    public FloatingActionButton fab;
    public ForumTopicAdapter adapter;
    public ForumData forumModule;
    public OnTopicSelectedListener listener;
    public String forumId;
    /**
     * The latest TopicLoadTask. New loads start only when it is null or FINISHED, which keeps one
     * load running at a time.
     */
    public TopicLoadTask loadTask;
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    /**
     * Set by onCreateOptionsMenu to whether displayMode is Browse. The fab is shown, and reacts to
     * gestures, only while this is true.
     */
    public boolean showFab = false;

    /**
     * Resolves the theme's actionBarSize attribute and returns it in pixels, or -1 when the theme
     * does not define it. The TypedArray is recycled only after the value is read, since it must
     * not be used once recycled.
     */
    public int getActionBarHeight() {
        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        int[] attrs = new int[]{R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, attrs);
        int actionBarSize = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarSize;
    }

    /**
     * Maps a list position to the row view on screen. ListView keeps child views only for visible
     * rows, so positions outside first..last visible give null. For example, with rows 10 to 18
     * visible, index 13 gives child 3 and index 20 gives null. The index counts header views, so
     * callers add headerCount to adapter positions.
     */
    public final View getChildViewAt(int index) {
        try {
            if (index < this.listView.getFirstVisiblePosition() || index > this.listView.getLastVisiblePosition()) {
                return null;
            }

            int childIndex = index - this.listView.getFirstVisiblePosition();
            return this.listView.getChildAt(childIndex);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return null;
    }

    /**
     * Plays the fast fade-out on the progress bar and lets ProgressHideListener set it to GONE
     * when the animation ends. Does nothing when the fragment no longer has a view, as when a task
     * finishes after the view is gone.
     */
    public final void fadeOutProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);

                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new ProgressHideListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Decides whether a forum has child forums and pushes the matching fragment onto the parent
     * fragment's child back stack. A forum has children when its hasSubforums flag is set or any
     * forum of the module names it as parentId. Without children, or when rootForumId is forumId,
     * a Browse-mode ForumTopicFragment replaces the topic frame; otherwise a ForumBrowseFragment
     * replaces the browse frame. An unknown forumId returns with no change.
     */
    public void openForum(Long moduleId, String forumId, String rootForumId) {
        try {
            ForumData forumModule = appContext.forumManager.getForumData(moduleId);
            ForumEntry forumEntry = appContext.forumManager.getForum(moduleId, forumId);
            if (forumEntry == null) {
                return;
            }

            // Starts from the entry's own flag and scans the module's forums only when that flag
            // is false; the first child found ends the scan.
            boolean isSubforum = forumEntry.hasSubforums;
            if (!isSubforum) {
                for (ForumEntry item : forumModule.forums) {
                    if (item.parentId.equals(forumId)) {
                        isSubforum = true;
                        break;
                    }
                }
            }

            // no child forums: load topic layout
            if ((forumEntry.hasSubforums == false && isSubforum == false) || rootForumId == forumId) {
                // onActivityCreated reads these ARG_ keys, and Browse mode makes the new
                // fragment's TopicLoadTask fetch this forum's topics together with its stickies
                // and announcements.
                ForumTopicFragment fragment = new ForumTopicFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ARG_FORUM_ID", forumId);
                bundle.putLong("ARG_MODULE_ID", moduleId);
                bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                fragment.setArguments(bundle);
                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fm
                        .beginTransaction();
                ft.replace(R.id.forum_topic_root_frame,
                        fragment, "ForumTopicFragment");
                // The back stack entry lets Back return to this list. This fragment instance stays
                // alive meanwhile, which is why onActivityCreated can reuse an adapter it already
                // holds.
                ft.addToBackStack("ForumTopicFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            } else {
                // child forums present: load browse layout
                ForumBrowseFragment fragment = new ForumBrowseFragment();
                // ForumBrowseFragment takes the plain ForumId and ModuleId keys, not the ARG_ keys
                // this fragment reads.
                Bundle bundle = new Bundle();
                bundle.putString("ForumId", forumId);
                bundle.putLong("ModuleId", moduleId);
                fragment.setArguments(bundle);
                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fm
                        .beginTransaction();
                ft.replace(R.id.forum_browse_root_frame,
                        fragment, "ForumBrowseFragment");
                ft.addToBackStack("ForumBrowseFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Takes an adapter position, that is, a list position minus headerCount. Passing "-1" as
     * rootForumId leaves the choice of fragment to whether the forum has children.
     */
    public final void openForumItem(final int position) {
        try {
            ForumListItem forumItem = adapter.getItem(position);
            openForum(moduleId, forumItem.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Ignores missing items and forum rows. The tapped item is stored in the shared forumState
     * before the host listener is called, so the full row, including counts and post ids, is in
     * place when the listener runs.
     */
    public final void openTopicItem(int position) {
        try {
            ForumListItem topicItem = adapter.getItem(position);
            if (topicItem == null) {
                return;
            }
            if (topicItem.type != ForumListItem.ItemType.Topic) {
                return;
            }

            appContext.forumState.selectedItem = topicItem;
            listener.onTopicSelected(moduleId, topicItem.forumId, topicItem.topicId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Configures the toolbar SearchView: collapsed to an icon until tapped, start-aligned text in
     * the locale's direction, and a hint. When the search service exists it also attaches the host
     * activity's searchable info. Registering this fragment as listener routes submits to
     * onQueryTextSubmit. searchView must be set first, as onCreateOptionsMenu does.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo searchableInfo = searchManager
                        .getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Builds the topic's web address with ForumService.buildTopicUrl and offers it through the
     * system chooser as plain text. The subject is the title, and the body is the title, a blank
     * line and the address. Missing items and forum rows return silently, and both exceptions and
     * errors are logged.
     */
    public final void shareTopic(final int position) {
        try {
            ForumListItem topicItem = adapter.getItem(position);
            if (topicItem == null) {
                return;
            }
            if (topicItem.type != ForumListItem.ItemType.Topic) {
                return;
            }
            String url = ForumService.buildTopicUrl(forumModule, topicItem.topicId, topicItem.title, topicItem.forumId, topicItem.isAnnouncement);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, topicItem.title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, topicItem.title + "\n\n" + url);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Only makes the bar visible; fadeOutProgressBar hides it again. When the view does not exist
     * yet, the exception is caught and logged.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Takes an adapter position. The on-screen row's subscribe icon is switched at once from the
     * current flag, before SubscribeTask flips the flag itself and sends the request. The row is
     * looked up at position + headerCount because getChildViewAt counts header views.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumListItem topicItem = adapter.getItem(position);
            if (topicItem.isSubscribed) {
                ImageView subscribeIcon = (ImageView) getChildViewAt(position + headerCount).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.GONE);
            } else {
                ImageView subscribeIcon = (ImageView) getChildViewAt(position + headerCount).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.VISIBLE);
            }

            SubscribeTask task = new SubscribeTask(position);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Hands the query to ForumSearchActivity for this module, then collapses the expanded search
     * field. Returning true tells SearchView that the submit is handled, so it launches no default
     * search.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(intent);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Returning false leaves text changes to SearchView; the list is not filtered as the user
     * types.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Returning false lets SearchView clear and collapse in its usual way.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Pull-to-refresh entry. The swipe spinner stops after 1000 ms whatever the load does. A
     * reload starts only when no load is running: the adapter is emptied, both views are hidden,
     * and page is reset to -1 so the task fetches page 0. In Subscribed mode the manager's
     * subscribed topics are cleared first. While a load runs, a swipe only shows the spinner.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
            if (displayMode == DisplayMode.Subscribed) {
                appContext.forumManager.clearSubscribedTopics(moduleId);
            }
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            loadTask = new TopicLoadTask();
            loadTask.execute();
        }
    }

    /**
     * The scroll callbacks interface requires these methods; only the end of a gesture is acted
     * on.
     */
    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Runs when a touch gesture ends. ScrollState UP hides the fab and, in MainActivity, the
     * toolbar and the media player bar; DOWN shows them again. Each change first checks the
     * current state, so repeated gestures in one direction do nothing more. The fab is changed
     * only while showFab is true.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // init Fab hide or show
        if (scrollState == ScrollState.UP) {
            if (showFab && !fab.isHidden()) {
                fab.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (showFab && fab.isHidden()) {
                fab.show(true);
            }
        }

        // init app bar hide or show
        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);
                    appContext.mediaManager.hidePlayerBar();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);
                    appContext.mediaManager.showPlayerBar();
                }
            }
        }
    }

    /**
     * Main setup, run once the view exists. It reads the arguments, then builds the header, fab,
     * listeners and footer. Finally it either reattaches the adapter of an earlier finished load
     * or starts the first load. Any exception, such as missing arguments, is logged and leaves the
     * rest of the setup undone.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            final Bundle bundle = getArguments();
            moduleId = bundle.getLong("ARG_MODULE_ID");
            userName = bundle.getString("ARG_USER_NAME");
            userId = bundle.getString("ARG_USER_ID");
            searchQuery = bundle.getString("ARG_SEARCH_QUERY");

            // Marks this module as active in the module manager before the forum data is read.
            appContext.moduleManager.setActiveModule(moduleId);

            // forum module
            forumModule = appContext.forumManager.getForumData(moduleId);
            // Without ARG_DISPLAY_MODE, displayMode is null. No branch of TopicLoadTask matches
            // it, so no rows are fetched and the empty view shows.
            displayMode = (DisplayMode) bundle.getSerializable("ARG_DISPLAY_MODE");
            // Without ARG_FORUM_ID, forumId keeps its earlier value, which is null on first
            // creation.
            if (bundle.containsKey("ARG_FORUM_ID")) {
                forumId = bundle.getString("ARG_FORUM_ID");
            }

            // get view
            final View view = this.getView();
            emptyView = (TextView) view.findViewById(R.id.empty);
            listView = (ObservableListView) view.findViewById(R.id.list);
            // Reset first, so rebuilding the view never counts a header twice. The spacer header
            // is as tall as the action bar plus 54 dp in MainActivity (added = 50), or plus 4 dp
            // in ForumSearchActivity, so the first row starts below that height. Other hosts get
            // no header, and headerCount stays 0.
            headerCount = 0;
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int added = 0;
                if (getActivity() instanceof MainActivity) {
                    added = 50;
                }
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        getActionBarHeight() + DimenUtils.dpToPx(appContext, added + 4)
                ));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }
            // Routes touch and scroll events of the list to this fragment's
            // ObservableScrollViewCallbacks methods.
            listView.setScrollViewCallbacks(this);

            // init float action button
            fab = (FloatingActionButton) view.findViewById(R.id.float_action_button);
            // Parses the theme's fab colour, and uses it darkened by 0.2 for the pressed state. A
            // missing or malformed colour string is logged, and the fab keeps its default colours.
            try {
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
                fab.setColorPressed(ColorUtils.darken(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), 0.2));
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            // onCreateOptionsMenu sets showFab and shows or hides the fab again, so whichever of
            // the two runs last decides. The false argument skips the animation.
            if (showFab) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }
            // Same flow as the new-thread menu item. Without login the sign-in screen opens. With
            // login the new-topic screen opens with request code 4, which onActivityResult checks
            // before reloading.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!forumModule.isLoggedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        getActivity().startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both stay hidden until a load result decides which one to show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // Long presses on rows open the menu built in onCreateContextMenu.
            this.registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // Clicks report list positions, so headerCount is subtracted before the adapter is
            // read. Forum rows open the forum, and all other rows go to openTopicItem.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        final int position, long id) {
                    // The header and the loading footer hold no item.
                    if (parent.getItemAtPosition(position) == null) {
                        return;
                    }
                    //if forum item, open subcategory
                    if (((ForumListItem) parent.getItemAtPosition(position)).type == ForumListItem.ItemType.Forum) {
                        openForumItem(position - headerCount);
                        return;
                    }
                    openTopicItem(position - headerCount);
                }
            });

            // Starts the next page when the end of the list, the loading footer while hasMore is
            // true, comes on screen. totalItemCount counts header and footer: a header, 20 rows
            // and a footer give 22, and a first visible item of 12 with 10 visible reaches 22.
            // onScroll fires often, so loading and the FINISHED check keep this to one task.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount) && !loading) {
                        if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadTask = new TopicLoadTask();
                            loadTask.execute();
                        }
                    }

                }

                @Override
                public void onScrollStateChanged(AbsListView view,
                                                 int scrollState) {

                }

            });

            // The footer is added only while more pages may exist. TopicLoadTask removes it when
            // paging ends and adds it back for a reload from page 0.
            if (hasMore) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // A load task already on this instance means the view is being built again for a kept
            // fragment, for example on return from the back stack. A finished task's adapter is
            // reattached, and its row count picks the list or the empty view. An unfinished task
            // fills the new list itself, since it reads the current fields when it ends. With no
            // task, the first load starts.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    // process new adapter
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        } catch (final Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 4 is the one used when opening ForumNewTopicActivity, and RESULT_FIRST_USER
        // is taken to mean that a topic was posted. The list is then reloaded from page 0 so the
        // new topic appears.
        if (requestCode == 4 && resultCode == Activity.RESULT_FIRST_USER) {
            // Same reset as onRefresh, so the new TopicLoadTask fetches page 0.
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            loadTask = new TopicLoadTask();
            loadTask.execute();
        }
    }

    /**
     * The host activity must implement OnTopicSelectedListener. Otherwise attaching fails at once
     * with a ClassCastException that names the activity, rather than later when a topic is tapped.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTopicSelectedListener");
        }
    }

    /**
     * Context-menu choices are offered to every fragment, so only the visible fragment handles
     * them; the others return false and let the next fragment try. menuInfo.position is a list
     * position and is turned into an adapter position. The three jump items are consumed with no
     * other action. Exceptions are logged, and the call then falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
            try {
                if (menuItem.getItemId() == R.id.menu_toggle_subscribe) {
                    toggleSubscribe(menuInfo.position - headerCount);
                    return true;
                }

                if (menuItem.getItemId() == R.id.menu_share) {
                    shareTopic(menuInfo.position - headerCount);
                    return true;
                }

                if (menuItem.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                }

                if (menuItem.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                }

                if (menuItem.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }

                return super.onContextItemSelected(menuItem);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return super.onContextItemSelected(menuItem);
        } else {
            return false;
        }
    }

    /**
     * Asks for options-menu callbacks and caches the MainActivity host and the application
     * context. Every later callback uses appContext, and the fragment lifecycle runs onCreate
     * before them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Titles the menu with the long-pressed topic, converting the list position by headerCount,
     * and hides the subscribe item when the user is not logged in. Forum rows have no title, so
     * their menu has no header. A press on the header or the footer gives a position outside the
     * adapter; the resulting exception is logged before any items are inflated.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ForumListItem topic = adapter.getItem(mi.position - headerCount);
            if (topic.title != null) {
                menu.setHeaderTitle(topic.title);
            }
            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);

            if (!forumModule.isLoggedIn()) {
                subscribeItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Builds the toolbar items. The new-thread item and the fab follow displayMode == Browse.
     * Icons are tinted white when the action bar's contrast colour is white, and grey600
     * otherwise. The toggle-subscribe item is hidden in this menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);
        try {
            //menu search
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.displaySettings.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            // This branch sets the search item's visibility in every case, after the search bar
            // mode check above. Search stays visible only when the user is logged in or search is
            // enabled, and the host is MainActivity, the only host whose SearchView is set up.
            if (!forumModule.isLoggedIn() && !forumModule.isSearchEnabled()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newTopicItem = menu.findItem(R.id.menu_new_thread);
            newTopicItem.setVisible(displayMode == DisplayMode.Browse);

            showFab = displayMode == DisplayMode.Browse;
            if (showFab) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            if (ColorParser.parseContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshItem, R.color.white);
                newTopicItem.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, newTopicItem, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshItem, R.color.grey600);
                newTopicItem.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, newTopicItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            subscribeItem.setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Inflates with no parent, so the framework attaches the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * New thread works like the fab click. Refresh repeats onRefresh's reset without the swipe
     * spinner: it runs only when no load is running, and in Subscribed mode it clears the
     * subscribed topics first. Each path ends in the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_new_thread) {
            if (!forumModule.isLoggedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        } else if (id == R.id.menu_refresh) {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                if (displayMode == DisplayMode.Subscribed) {
                    appContext.forumManager.clearSubscribedTopics(moduleId);
                }
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Re-enables the refresh item each time the menu is prepared.
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Records the screen view and wires the host's app-bar search button, when the host has one,
     * to expand the search item. The button is shown only when getSearchBarMode returns 2. This
     * runs on every resume, so the listener and the visibility follow the current setting.
     */
    @Override
    public void onResume() {
        super.onResume();
        appContext.analytics.trackScreen(AnalyticsScreen.FeedArticleView);

        final TextView searchButton = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.displaySettings.getSearchBarMode() == 2) {
                searchButton.setVisibility(View.VISIBLE);
            } else {
                searchButton.setVisibility(View.GONE);
            }
        }

        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets up pull-to-refresh. The spinner's start and end offsets are the action bar height plus
     * 50 dp, plus the start and end margin dimensions, so it appears below the overlaid bars. The
     * list and the empty view are named as the swipeable children, and the background follows the
     * dark or light theme.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = (MultiSwipeRefreshLayout) view
                .findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        // progress start at start margin and end at end margin
        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int progressOffset = getActionBarHeight() + DimenUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, progressOffset + start, progressOffset + end);
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Implemented by the host activity, as onAttach checks; openTopicItem calls it with the
     * module, forum and topic ids of the tapped topic.
     */
    public interface OnTopicSelectedListener {

        void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Holds ForumListItem rows of two kinds, forums and topics, each with its own layout, and both
     * use ViewHolder. resource is passed to ArrayAdapter, while layoutResId is the topic row
     * layout, chosen by theme when the adapter is created. ListView reuses a row only for rows of
     * the same view type, so a recycled row's holder always has the fields of its kind.
     */
    public class ForumTopicAdapter extends ArrayAdapter<ForumListItem> {

        public LayoutInflater inflater;
        public ApplicationContext appContext;
        public int layoutResId;

        public ForumTopicAdapter(Context context, int resource,
                                 List<ForumListItem> objects, int layoutResId) {
            super(context, resource, objects);
            this.appContext = (ApplicationContext) context
                    .getApplicationContext();
            this.layoutResId = layoutResId;

            inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Uses the ItemType ordinal as the view type, so every ordinal in use must be below the 2
         * returned by getViewTypeCount.
         */
        @Override
        public int getItemViewType(int position) {
            ForumListItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Builds or reuses a row and fills it from the item. Forum rows get a name and an icon,
         * and topic rows get the full card. A title takes the footer colour only when it is read,
         * the forum supports unread tracking and the user is logged in; otherwise it takes the
         * title colour. Errors while filling a row are logged, and the row is returned as far as
         * it was filled.
         */
        @Override
        public View getView(final int position, View rowView, ViewGroup parent) {
            if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {
                try {

                    ViewHolder holder;
                    if (rowView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            rowView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            rowView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);

                        }
                        holder = new ViewHolder();
                        holder.forumItemIcon = (ImageView) rowView.findViewById(R.id.icon);
                        holder.forumItemTitle = (TextView) rowView.findViewById(R.id.title);
                        rowView.setTag(holder);
                    } else {
                        holder = (ViewHolder) rowView.getTag();
                    }
                    ForumListItem item = adapter.getItem(position);
                    holder.forumItemTitle.setText(item.name);

                    // apply color
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forumModule.supportsUnread() && forumModule.isLoggedIn() && !item.isUnread) {
                            holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumItemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumItemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.supportsUnread() && forumModule.isLoggedIn() && !item.isUnread) {
                            holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumItemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumItemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

            } else {
                try {
                    ViewHolder holder;
                    if (rowView == null) {
                        rowView = inflater.inflate(layoutResId, null, false);
                        holder = new ViewHolder();
                        holder.topicTitle = (TextView) rowView.findViewById(R.id.topictitle);
                        holder.replyCount = (TextView) rowView.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) rowView.findViewById(R.id.reply_icon);
                        holder.replySeparator = (ImageView) rowView.findViewById(R.id.breaker);
                        holder.likeCount = (TextView) rowView.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) rowView.findViewById(R.id.like_icon);
                        holder.likeSeparator = (ImageView) rowView.findViewById(R.id.breaker3);
                        holder.viewCount = (TextView) rowView.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) rowView.findViewById(R.id.view_icon);
                        holder.viewSeparator = (ImageView) rowView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) rowView.findViewById(R.id.subscribe_icon);
                        holder.authorName = (TextView) rowView.findViewById(R.id.topicauthor);
                        holder.shortContent = (TextView) rowView.findViewById(R.id.shortcontent);
                        holder.topicTime = (TextView) rowView.findViewById(R.id.topictime);
                        holder.avatar = (SimpleDraweeView) rowView.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) rowView.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = (ImageView) rowView.findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView) rowView.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) rowView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = (TextView) rowView.findViewById(R.id.forumtitle);
                        rowView.setTag(holder);
                    } else {
                        holder = (ViewHolder) rowView.getTag();
                    }

                    ForumListItem item = adapter.getItem(position);

                    // apply color
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forumModule.supportsUnread() && forumModule.isLoggedIn() && !item.isUnread) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.supportsUnread() && forumModule.isLoggedIn() && !item.isUnread) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // title, struck out when deleted
                    if (item.isDeleted) {
                        // The flag is set or cleared with bit operations on each call, because a
                        // recycled row may still carry the strike-through of an earlier deleted
                        // topic.
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }
                    holder.topicTitle.setText(item.title);

                    // color here
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.authorName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.authorName.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // username
                    String authorName = item.authorName;
                    // Falls back from the author name to the display name to the author id, and
                    // shows empty text when all three are null.
                    if (authorName == null) {
                        authorName = item.authorDisplayName;
                    }
                    if (authorName == null) {
                        authorName = item.authorId;
                    }
                    if (authorName == null) {
                        holder.authorName.setText("");
                    } else {
                        holder.authorName.setText(authorName);
                    }

                    // Counts of zero or less hide both the number and its icon. The explicit GONE
                    // matters because a recycled row may have shown them before.
                    if (item.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(item.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(item.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    // The like count also hides or shows its own separator; the other two
                    // separators are set further down.
                    if (item.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(item.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.likeSeparator.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.likeSeparator.setVisibility(View.GONE);
                    }

                    // The last post date is preferred over the post date. A date on the current
                    // calendar day shows only the time, and any other date shows the date, both in
                    // the device time zone. With no date, the time field stays VISIBLE and empty,
                    // so it still counts in the separator logic below.
                    Date itemDate = item.lastPostDate;
                    if (itemDate == null) {
                        itemDate = item.postDate;
                    }
                    if (itemDate != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        boolean sameDay = DateFormatter.isSameDay(itemDate, new Date());
                        if (sameDay) {
                            holder.topicTime.setText(DateFormatter.formatTime(appContext, itemDate, TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DateFormatter.formatDate(appContext, itemDate, TimeZone.getDefault()));
                        }
                    } else {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // A non-empty URL is parsed and loaded into the SimpleDraweeView; otherwise
                    // the theme's default avatar drawable is shown.
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(item.avatarUrl);
                        holder.avatar.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.avatar.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.avatar.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.isClosed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    // Separators are reset to GONE, then shown according to how many of reply
                    // count, view count and time are visible. Three shows both. Two shows only the
                    // view separator, unless reply and view are visible with time gone. One or
                    // none shows neither. Example: 5 replies, 0 views and a date give two
                    // elements, reply and time, so only the view separator shows.
                    holder.replySeparator.setVisibility(View.GONE);
                    holder.viewSeparator.setVisibility(View.GONE);
                    int elementsNum = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE) {
                        elementsNum = elementsNum + 1;
                    }
                    if (holder.viewCount.getVisibility() == View.VISIBLE) {
                        elementsNum = elementsNum + 1;
                    }
                    if (holder.topicTime.getVisibility() == View.VISIBLE) {
                        elementsNum = elementsNum + 1;
                    }

                    if (elementsNum == 3) {
                        holder.replySeparator.setVisibility(View.VISIBLE);
                        holder.viewSeparator.setVisibility(View.VISIBLE);
                    } else if (elementsNum == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE
                                && holder.topicTime.getVisibility() == View.GONE) {
                            holder.replySeparator.setVisibility(View.VISIBLE);
                            holder.viewSeparator.setVisibility(View.GONE);
                        } else {
                            holder.replySeparator.setVisibility(View.GONE);
                            holder.viewSeparator.setVisibility(View.VISIBLE);
                        }
                    }

                    // subscribe flag
                    if (item.isSubscribed) {
                        // Reflects the item's flag, which SubscribeTask flips and, on failure,
                        // restores before notifyDataSetChanged redraws the row.
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
            return rowView;
        }
    }

    /**
     * Loads one page for the current displayMode. The loading flag is set here and cleared when
     * the load ends, and page moves forward only on a successful result.
     */
    public class TopicLoadTask extends BackgroundTask<Void, Void, Boolean> {
        /**
         * Filled in doInBackground and read in onPostExecute. stickyTopics and announcementTopics
         * are filled only for page 0 in Browse mode, and forums only for page 0 in Subscribed
         * mode.
         */
        public List<ForumTopic> topics;
        public List<ForumTopic> stickyTopics;
        public List<ForumTopic> announcementTopics;
        public List<ForumEntry> forums;
        public String errorMessage;
        /**
         * Stays true except in StartedBy and RepliedBy, where the server's page result sets it;
         * onPostExecute checks it before the Boolean result.
         */
        public boolean success = true;

        @Override
        public void onPreExecute() {
            loading = true;
            // A load from the first page (a refresh) may page on again, though the list had ended.
            if (page == -1 && !hasMore) {
                hasMore = true;
                listView.addFooterView(footerView);
            }
            // The full-screen progress bar shows only when the list has no rows; later pages rely
            // on the loading footer.
            if (adapter == null || adapter.getCount() == 0)
                showProgressBar();
        }

        /**
         * Runs off the main thread. It first loads the module config if it is missing. When user
         * info is missing, it logs in with the stored credentials unless a session exists, and
         * then loads user info. The page asked for is page + 1, and page itself is left to
         * onPostExecute. Any exception is logged and returns false, which onPostExecute turns into
         * the standard error toast.
         */
        @Override
        public Boolean doInBackground(Void... params) {
            try {
                int newPage = page + 1;

                if (forumModule.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (forumModule.userInfo == null) {
                    if (!appContext.forumManager.hasSession()) {
                        String username = appContext.credentialStore.getUsername(forumModule);
                        String password = appContext.credentialStore.getPassword(forumModule);
                        appContext.forumManager.login(username, password);
                    }
                    appContext.forumManager.loadUserInfo(moduleId);
                }
                if (displayMode == DisplayMode.Browse) {
                    // Page 0 in Browse mode also fetches "TOP" and "ANN" topics, which
                    // onPostExecute merges at the top as stickies and announcements; later pages
                    // fetch only the plain list.
                    if (newPage == 0) {
                        stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, newPage, pageSize, "TOP");
                        announcementTopics = appContext.forumManager.getTopics(moduleId, forumId, newPage, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, newPage, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    // Page 0 also refreshes and reads the subscribed forums, which appear as forum
                    // rows above the topics.
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, newPage, pageSize);
                    if (newPage == 0) {
                        appContext.forumManager.refreshSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, newPage, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, newPage, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumManager.getLatestTopics(moduleId, newPage, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // These two modes fetch everything in one call with no page arguments, so
                    // hasMore is cleared and scrolling never asks again. A null page result leaves
                    // topics null and success true.
                    ForumService.ForumPage topicPage = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);

                    if (topicPage != null) {
                        topics = (List<ForumTopic>) topicPage.items;
                        success = topicPage.success;
                        errorMessage = topicPage.message;
                    }
                    hasMore = false;

                } else if (displayMode == DisplayMode.RepliedBy) {
                    ForumService.ForumPage topicPage = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (topicPage != null) {
                        topics = (List<ForumTopic>) topicPage.items;
                        success = topicPage.success;
                        errorMessage = topicPage.message;
                    }
                    hasMore = false;

                } else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, newPage, pageSize, searchQuery);
                }


            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
            return true;
        }

        /**
         * Runs on the main thread. Three outcomes: a server failure (success false) shows its
         * message, if any, and keeps any rows already shown; a true result with data appends a
         * page; a false or null result shows the standard error and the empty view.
         */
        @Override
        public void onPostExecute(Boolean result) {
            // Whatever the result, the next page may be asked for again.
            loading = false;
            try {
                // A fragment that has been removed shows nothing, since its views and resources
                // may no longer be usable.
                if (!isAdded()) {
                    return;
                }

                // show error message
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    // Rows from earlier pages stay visible after a failed later page; the empty
                    // view shows only when there are none.
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    fadeOutProgressBar();
                    return;

                } else if (result != null && result == true) {
                    // Neither topics nor forums means nothing was fetched, as after a null page
                    // result, so the empty view shows and page is not advanced.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        fadeOutProgressBar();
                        return;
                    } else {
                        // page moves forward only here, so a failed or empty fetch asks for the
                        // same page next time.
                        page++;


                        // Each non-deleted sticky, then each announcement, is inserted at index 0.
                        // This reverses each list and puts announcements first: stickies S1, S2
                        // and announcements A1, A2 over topics T give A2, A1, S2, S1, T. The flags
                        // set here make the rows show their sticky or announcement icons.
                        if (page == 0) {
                            if (stickyTopics != null && stickyTopics.size() > 0) {
                                for (ForumTopic topic : stickyTopics) {
                                    if (!topic.isDeleted) {
                                        topic.isSticky = true;
                                        topics.add(0, topic);
                                    }
                                }
                            }

                            if (announcementTopics != null && announcementTopics.size() > 0) {
                                for (ForumTopic topic : announcementTopics) {
                                    if (!topic.isDeleted) {
                                        topic.isAnnouncement = true;
                                        topics.add(0, topic);
                                    }
                                }
                            }
                        }

                        // Within a page, forum rows come before topic rows.
                        List<ForumListItem> topicItems = new ArrayList<ForumListItem>();

                        // add forum items
                        if (forums != null && forums.size() > 0) {
                            for (ForumEntry item : forums) {
                                ForumListItem forumItem = new ForumListItem();

                                forumItem.type = ForumListItem.ItemType.Forum;
                                forumItem.forumId = item.id;
                                forumItem.name = item.name;
                                forumItem.isUnread = item.isUnread;
                                topicItems.add(forumItem);
                            }
                        }

                        // add topic items
                        for (ForumTopic item : topics) {
                            // Copies each ForumTopic field that the rows or later screens read
                            // into a ForumListItem; the adapter holds only these items.
                            ForumListItem topicItem = new ForumListItem();
                            topicItem.type = ForumListItem.ItemType.Topic;
                            topicItem.forumId = item.forumId;
                            topicItem.topicId = item.topicId;
                            topicItem.title = item.title;
                            topicItem.isSticky = item.isSticky;
                            topicItem.isAnnouncement = item.isAnnouncement;
                            topicItem.isClosed = item.isClosed;
                            topicItem.isDeleted = item.isDeleted;

                            topicItem.replyCount = item.replyCount;
                            topicItem.isUnread = item.isUnread;
                            topicItem.viewCount = item.viewCount;
                            topicItem.authorName = item.authorName;
                            topicItem.authorDisplayName = item.authorDisplayName;
                            topicItem.authorId = item.authorId;
                            topicItem.likeCount = item.likeCount;
                            topicItem.lastPostDate = item.lastPostDate;
                            topicItem.postDate = item.postDate;
                            topicItem.shortContent = item.shortContent;
                            topicItem.avatarUrl = item.avatarUrl;
                            topicItem.isSubscribed = item.isSubscribed;
                            topicItem.firstPostId = item.firstPostId;
                            topicItem.lastPostId = item.lastPostId;
                            topicItem.firstUnreadPostId = item.firstUnreadPostId;
                            topicItem.replyId = item.replyId;
                            topicItem.categoryId = item.categoryId;
                            topicItem.categoryName = item.categoryName;
                            topicItem.categoryAvatar = item.categoryAvatar;

                            topicItems.add(topicItem);
                        }

                        // The first load creates the adapter with the theme's topic card layout.
                        // Later pages append with addAll, which notifies the list. A list view
                        // rebuilt since the adapter was made gets the adapter attached again.
                        if (adapter == null) {
                            if (appContext.themeManager.isDarkTheme()) {
                                adapter = new ForumTopicAdapter(appContext, R.layout.forum_topic, topicItems, R.layout.forum_topic_item_card_dark);
                            } else {
                                adapter = new ForumTopicAdapter(appContext, R.layout.forum_topic, topicItems, R.layout.forum_topic_item_card_light);
                            }
                            listView.setAdapter(adapter);
                        } else {
                            adapter.addAll(topicItems);
                            if (listView.getAdapter() == null) {
                                listView.setAdapter(adapter);
                            }
                        }

                        // A page shorter than pageSize ends paging. On page 0 the count includes
                        // the inserted stickies and announcements, so 15 topics plus 5 stickies
                        // make 20 and leave hasMore true.
                        if (topics.size() < pageSize) {
                            hasMore = false;
                        }
                        if (!hasMore) {
                            // Removing the footer also stops onScroll from reaching the end
                            // condition through it; onPreExecute adds it back for a reload from
                            // page 0.
                            listView.removeFooterView(footerView);
                        }

                        if (adapter == null || adapter.getCount() == 0) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }

                        if (page == 0) {
                            // After the first page the list is scrolled to the first row below the
                            // header.
                            listView.setSelectionAfterHeaderView();
                        }
                    }
                    loading = false;
                    fadeOutProgressBar();
                } else {
                    // A false or null result means doInBackground threw; its exception has already
                    // been logged.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    fadeOutProgressBar();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }


    /**
     * Flips the subscription of one topic row on the server. The task keeps an adapter position
     * and reads the item in onPreExecute. doInBackground flips the item's flag before the request,
     * and onPostExecute flips it back and redraws when the call threw or reports failure.
     * toggleSubscribe has already changed the row's icon, so on failure notifyDataSetChanged
     * redraws it from the restored flag.
     */
    public class SubscribeTask extends BackgroundTask<Void, Void, ForumService.ActionResult> {
        public int position;
        public ForumListItem topicItem;

        public SubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Shows the progress bar, which onPostExecute fades out. A missing item or a forum row
            // cancels the task, since only topics can be subscribed.
            showProgressBar();
            try {
                topicItem = adapter.getItem(position);
                if (topicItem == null) {
                    this.cancel(false);
                    return;
                }
                if (topicItem.type != ForumListItem.ItemType.Topic) {
                    this.cancel(false);
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public ForumService.ActionResult doInBackground(Void... params) {
            try {
                // The flag is changed before the request, and onPostExecute changes it back when
                // the call fails.
                if (topicItem.isSubscribed == true) {
                    topicItem.isSubscribed = false;

                    return appContext.forumManager.unsubscribeTopic(moduleId, topicItem.topicId);
                } else {
                    topicItem.isSubscribed = true;

                    return appContext.forumManager.subscribeTopic(moduleId, topicItem.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumService.ActionResult result) {
            // The progress bar shown in onPreExecute is faded out whatever the result.
            fadeOutProgressBar();
            // A null result means the call threw. Any result without success turns the flag and
            // icon back, and shows the server message if there is one, otherwise the standard
            // error text.
            if (result == null || !result.success) {
                if (topicItem != null) {
                    topicItem.isSubscribed = !topicItem.isSubscribed;
                    adapter.notifyDataSetChanged();
                }
                // A screen the user has left shows no message.
                if (!isAdded()) {
                    return;
                }
                if (result != null && !TextUtils.isEmpty(result.message))
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets the progress bar to GONE once the fade-out started by fadeOutProgressBar ends, so the
     * bar finishes hidden rather than only faded.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Child views of one row, cached in the row's tag so a recycled row skips findViewById. Forum
     * rows fill only forumItemTitle and forumItemIcon, and topic rows fill the other fields. Since
     * the two kinds have separate view types, a recycled row's holder always matches its kind.
     */
    public class ViewHolder {
        public TextView topicTitle;
        public TextView authorName;
        public TextView replyCount;
        public ImageView replyIcon;
        public ImageView replySeparator;
        public TextView likeCount;
        public ImageView likeIcon;
        public ImageView likeSeparator;
        public TextView viewCount;
        public ImageView viewIcon;
        public ImageView viewSeparator;
        public ImageView subscribeIcon;
        public SimpleDraweeView avatar;
        public TextView shortContent;
        public TextView topicTime;

        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closeIcon;

        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;

        public TextView forumItemTitle;
        public ImageView forumItemIcon;
    }
}
