/*
 * Shows one level of a forum tree as a list and lets the user go deeper. Fragment arguments pick
 * the module and an optional parent forum id. onActivityCreated sets up the list and starts
 * LoadForumsTask, which fills the module's shared forumData and then copies the children of
 * forumId into forums, bound through ForumAdapter. Tapping a row opens its URL, or swaps in
 * another browse level or a topic list inside the parent fragment's child manager. Menu refresh
 * and swipe refresh both clear the module caches and rerun the task, and search queries go to a
 * separate search activity.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.world.news.appl.R;

import app.constants.DisplayMode;
import app.data.forum.ForumData;
import app.data.forum.ForumEntry;
import app.core.util.ColorParser;
import app.core.util.DimenUtils;
import app.core.util.ErrorLogger;
import app.core.helper.BackgroundTask;
import app.core.helper.BackgroundTask.TaskStatus;
import app.core.helper.IconTinter;
import app.core.helper.TitleFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own search view, swipe refresh and scroll listener, so each of those widgets
 * is pointed at this same instance.
 */
public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    public long moduleId;
    public Module module;
    public ForumData forumData;
    public ForumAdapter adapter;
    public ObservableListView listView;
    public TextView emptyView;
    public View headerView;
    public List<ForumEntry> forums;
    /**
     * Adapter index of the last tapped row, with the header offset already taken off.
     */
    public int selectedPosition;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Built with no looper argument, so it posts to the thread that created the fragment;
     * onRefresh uses it to stop the swipe spinner.
     */
    public final Handler handler = new Handler();
    /**
     * Null until onCreateOptionsMenu has inflated the menu.
     */
    public MenuItem searchMenuItem = null;
    public SearchView searchView;

    /**
     * Parent id this level lists; "-1" selects top-level forums, and LoadForumsTask may swap in a
     * detected root id when nothing has parent "-1".
     */
    public String forumId = "-1";
    /**
     * Stays null at the top level. It is set from the ForumId argument and then names the title,
     * and when it is not a category it is listed as the first row.
     */
    public ForumEntry selectedForum = null;

    public ApplicationContext appContext;
    /**
     * Outlives the view, so a rebuilt view can reuse a finished task's adapter instead of loading
     * again.
     */
    public LoadForumsTask loadTask;
    public MainActivity mainActivity;

    @Override
    public void onAttach(Activity activity) {
        // Only the cast matters: the interface declares no methods, and a host that lacks it is
        // rejected at attach time.
        super.onAttach(activity);
        try {
            ForumBrowseListener listener = (ForumBrowseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ForumBrowseListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to run and add the refresh and search items.
        setHasOptionsMenu(true);
        this.mainActivity = (MainActivity) getActivity();
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // Both the list and the empty text start the pull gesture, so refresh works whether or not
        // any rows are shown.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner's start and end positions are both pushed down by the action bar height plus
        // 50 dp, so it appears below the toolbar area instead of behind it.
        int actionBar = getActionBarHeight() + DimenUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, start + actionBar, end + actionBar);
        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle args = getArguments();

            // Bundle.getLong gives 0 if ModuleId is absent; a missing argument Bundle throws here
            // and is logged by the catch below.
            this.moduleId = args.getLong("ModuleId");
            this.module = appContext.moduleManager.getModule(moduleId);
            this.forumData = appContext.forumManager.getForumData(moduleId);
            // ForumId is present only on nested levels created by openForum; the first level from
            // the root fragment has just ModuleId.
            if (args.containsKey("ForumId")) {
                forumId = args.getString("ForumId");
                selectedForum = appContext.forumManager.getForum(moduleId, forumId);
            } else {
                forumId = "-1";
                selectedForum = null;
            }

            View root = getView();

            listView = (ObservableListView) root.findViewById(R.id.list);

            // Empty spacer of action bar height plus 54 dp so the first real row starts below the
            // toolbar; being a header, it shifts every click position by one.
            headerView = new View(getActivity());
            headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getActionBarHeight() + DimenUtils.dpToPx(appContext, 54)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);

            listView.addHeaderView(headerView);
            // Kept hidden until a load result decides between the list and the empty text.
            listView.setVisibility(View.GONE);

            listView.setScrollViewCallbacks(this);

            emptyView = (TextView) root.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list has a header view, so positions are shifted by one
                    selectedPosition = position - 1;
                    openEntry(position - 1);
                }
            });

            // A finished task means this instance kept its data across a view rebuild, so the old
            // adapter is rebound with no reload. A task still running is left alone, because its
            // onPostExecute binds the list. Only when no task exists does a new load start.
            if (loadTask != null) {
                if (loadTask.getStatus() == TaskStatus.FINISHED) {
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
                loadTask = new LoadForumsTask();
                loadTask.execute();
            }

            setUserVisibleHint(true);
        } catch (Exception ex) {
            // Any setup failure is only logged, so the screen can stay partly built.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            // Each browse level writes its own title into the activity's shared action bar, so
            // coming back through the back stack restores this level's title.
            updateTitle();

            // The activity's app_bar_search text. The click expands searchMenuItem, which is only
            // set once onCreateOptionsMenu has run.
            TextView searchButton = (TextView) getActivity().findViewById(R.id.app_bar_search);
            searchButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });

            // Only mode 2 shows the activity's search text; mode 1 is handled in
            // onCreateOptionsMenu by the menu icon instead.
            if (appContext.displaySettings.getSearchBarMode() == 2) {
                searchButton.setVisibility(View.VISIBLE);
            } else {
                searchButton.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the toolbar and the media player bar, and scrolling down shows them
        // again. The visibility checks make each show or hide call happen once per change, not on
        // every motion event.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible() == true) {
                mainActivity.hideToolbar(null);
                appContext.mediaManager.hidePlayerBar();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (mainActivity.isToolbarVisible() == false) {
                mainActivity.showToolbar(null);
                appContext.mediaManager.showPlayerBar();
            }
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * OnCreateOptionsMenu will inflate a menu to the action bar
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);

            // The search check below sets the final visibility, so mode 1 still hides the icon
            // when the forum offers no search and the user is not logged in.
            if (appContext.displaySettings.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            if (forumData.isSearchEnabled() || forumData.isLoggedIn()) {
                searchMenuItem.setVisible(true);
                // searchView is assigned only here, and setupSearchView needs it set before it
                // runs.
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
            } else {
                searchMenuItem.setVisible(false);
            }

            // White icons go on an action bar whose contrast colour is white, and grey600 icons on
            // any other; the refresh and search icons are tinted the same way.
            if (ColorParser.parseContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshMenuItem, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Search results open in their own activity, which gets the module id and the raw query.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(intent);
        // Collapsing puts the search back to its icon, so the user returns to the list and not to
        // an open field.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        // Returning true marks the query as handled, so SearchView does not also run its default
        // search action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // False leaves text changes to SearchView's default handling.
        return false;
    }

    @Override
    public boolean onClose() {
        // False lets SearchView clear and iconify itself as usual.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // Clearing both caches and nulling the in-memory list makes the forums check in
            // doInBackground fail, so the next run fetches everything again. A task that is still
            // running is not replaced.
            appContext.forumManager.clearForumCache(moduleId);
            appContext.forumManager.clearTopicCache(moduleId);
            forumData.forums = null;
            if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
                loadTask = new LoadForumsTask();
                loadTask.execute();
            }
        }
        // The item is still passed to super, so a refresh tap is not reported as consumed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    public final void setupSearchView() {
        try {
            // The hint and text follow the locale's reading direction.
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // Ties the view to the searchable configuration declared for the host activity, if
                // the system has one.
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void updateTitle() {
        try {
            SpannableString s;
            // The top level is titled with the module name, and nested levels with the selected
            // forum's name.
            if (selectedForum == null) {
                s = new SpannableString(TitleFormatter.format(appContext, module.getName()));
            } else {
                s = new SpannableString(TitleFormatter.format(appContext, selectedForum.name));
            }
            // The whole title is coloured with the contrast colour of the action bar background.
            // Color.parseColor throws on a malformed colour string, and the catch below handles
            // that.
            s.setSpan(new ForegroundColorSpan(ColorParser.getContrastColor(Color.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor))), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s);
        } catch (Exception ex) {
            String message = ex.getMessage();
            // Exceptions that have no message are dropped without being logged.
            if (message != null) {
                ErrorLogger.log(ex);
            }
        }
    }

    public interface ForumBrowseListener {
    }

    public final void showProgressBar() {
        try {
            // No null check on getView here; if the view is gone, the exception is logged.
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void hideProgressBar() {
        try {
            // The task may finish after the view is destroyed, so a missing view skips the fade.
            // Otherwise the bar is hidden only when the fade ends, through FadeOutListener.
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new FadeOutListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void openEntry(int position) {
        // position is already header-adjusted by the click listener. getItem runs before the try,
        // so an index error here reaches the caller.
        ForumEntry entry = adapter.getItem(position);
        try {
            // A row with a valid URL is treated as a link and opened by the application context;
            // every other row is treated as a forum id.
            if (entry.url != null && (entry.url.length() > 0) && URLUtil.isValidUrl(entry.url)) {
                appContext.openUrl(entry.url);
            } else {
                openForum(this.moduleId, entry.id, this.forumId);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * A category, or a forum that has at least one child, opens another browse level; a leaf forum
     * opens its topics. Example: at the root ("-1"), tapping category "5" pushes a browse level
     * with ForumId "5". On that level the non-category forum "5" itself is the first row, and
     * tapping it passes oldForumId "5" equal to forumId "5", so its own topics open instead of the
     * same level again.
     */
    public void openForum(Long moduleId, String forumId, String oldForumId) {
        ForumData forumListData = appContext.forumManager.getForumData(moduleId);
        ForumEntry forum = appContext.forumManager.getForum(moduleId, forumId);
        if (forum == null) {
            // An id the manager does not know does nothing.
            return;
        } else {
            // Look for sub-forums of the chosen forum
            boolean found = false;
            if (!forum.isCategory) {
                // The child scan runs only for non-categories, since categories browse deeper
                // anyway; it reads forumListData.forums, which must be loaded.
                for (ForumEntry entry : forumListData.forums) {
                    if (entry.parentId.equals(forumId)) {
                        found = true;
                        break;
                    }
                }
            }

            if (forum.isCategory || found == true) {
                if (TextUtils.equals(oldForumId, forumId)) {
                    Fragment topicFragment = new ForumTopicFragment();
                    Bundle args = new Bundle();
                    args.putString("ARG_FORUM_ID", forumId);
                    args.putLong("ARG_MODULE_ID", moduleId);
                    args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                    topicFragment.setArguments(args);
                    // getParentFragment must be the root fragment that owns
                    // forum_browse_root_frame. Adding to the back stack lets Back return to this
                    // level.
                    FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                    ft.replace(R.id.forum_browse_root_frame, topicFragment, "ForumTopicFragment");
                    ft.addToBackStack("ForumTopicFragment");
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.commit();
                } else {
                    Fragment browseFragment = new ForumBrowseFragment();
                    Bundle args = new Bundle();
                    args.putString("ForumId", forumId);
                    args.putLong("ModuleId", moduleId);
                    browseFragment.setArguments(args);
                    FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                    ft.replace(R.id.forum_browse_root_frame, browseFragment, "ForumBrowseFragment");
                    ft.addToBackStack("ForumBrowseFragment");
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.commit();
                }
            } else {
                Fragment topicFragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                topicFragment.setArguments(args);
                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_browse_root_frame, topicFragment, "ForumTopicFragment");
                ft.addToBackStack("ForumTopicFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        }
    }

    public int getActionBarHeight() {
        final TypedValue value = new TypedValue();
        final int[] attr = new int[]{R.attr.actionBarSize};
        // Resolves the theme's actionBarSize attribute to pixels.
        final TypedArray ta = getActivity().obtainStyledAttributes(value.data, attr);

        // If the attribute cannot be resolved this returns -1, and every offset built from it
        // shrinks by one pixel.
        int size = ta.getDimensionPixelSize(0, -1);
        // The TypedArray must be recycled after use, as the platform requires.
        ta.recycle();
        return size;
    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops after one second whatever the load is doing; the progress bar
        // from LoadForumsTask shows the real progress.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000L);

        try {
            appContext.forumManager.clearForumCache(moduleId);
            appContext.forumManager.clearTopicCache(moduleId);
            forumData.forums = null;
            // Unlike the menu refresh, this starts a new load only when an earlier task exists and
            // has finished, so a running task is never doubled.
            if (loadTask != null && loadTask.getStatus() == TaskStatus.FINISHED) {
                loadTask = new LoadForumsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Loads the module's forum list and rebuilds this level's rows. onPreExecute and onPostExecute
     * switch the progress, list and empty views, and doInBackground only calls the forum manager.
     */
    public class LoadForumsTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... params) {

            try {
                // When forums are already in memory, nothing is fetched and only the rows are
                // rebuilt. Refresh nulls the list to force the full path.
                if (forumData.forums == null || forumData.forums.size() == 0) {
                    // The cache is read first, but loadForums below still runs whenever this block
                    // is entered, even if the cache supplied entries.
                    appContext.forumManager.loadCachedForums(moduleId);

                    // The forum config is fetched only while it is missing. If there is no session
                    // yet, the stored username and password log in first.
                    if (forumData.config == null) {
                        if (!appContext.forumManager.hasSession()) {
                            String username = appContext.credentialStore.getUsername(forumData);
                            String password = appContext.credentialStore.getPassword(forumData);
                            appContext.forumManager.login(username, password);
                        }
                        appContext.forumManager.loadConfig(moduleId);
                    }

                    appContext.forumManager.loadForums(moduleId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // Any failure ends the load with false, and onPostExecute shows the empty text and
                // an error toast.
                return false;
            }

            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Boolean result) {
            // A null result counts as failure, just like false.
            if (result == null || !result) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                // A screen the user has left shows no message.
                if (isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            } else {
                try {
                    // The same list instance is reused across loads; a new adapter is built around
                    // it below.
                    if (forums == null) {
                        forums = new ArrayList<ForumEntry>();
                    } else {
                        forums.clear();
                    }

                    // A non-category selected forum goes first, so tapping it opens its own topics
                    // (see openForum).
                    if (selectedForum != null) {
                        if (!selectedForum.isCategory) {
                            forums.add(selectedForum);
                        }
                    }

                    for (ForumEntry forum : forumData.forums) {
                        if (forum.parentId.equals(forumId)) {
                            forums.add(forum);
                        }
                    }

                    // No children of the root id: use the first parent id that is not itself a listed forum
                    if (forumId.equals("-1") && forumData.forums.size() > 0 && forums.size() == 0) {
                        for (ForumEntry child : forumData.forums) {
                            boolean found = false;
                            for (ForumEntry parent : forumData.forums) {
                                if (child.parentId.equals(parent.id)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                forumId = child.parentId;

                                for (ForumEntry forum : forumData.forums) {
                                    if (forum.parentId.equals(forumId)) {
                                        forums.add(forum);
                                    }
                                }

                                break;
                            }
                        }
                    }

                    // The resource argument only goes to ArrayAdapter; rows are inflated from
                    // layoutResId in getView.
                    adapter = new ForumAdapter(appContext, R.layout.forum_browse, forums, R.layout.forum_browse_item);

                    listView.setAdapter(adapter);

                    if (adapter == null || adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    if (isAdded()) {
                        Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    }
                }
            }
            // The config may have come with this load, and Search hangs on it (onCreateOptionsMenu).
            mainActivity.invalidateOptionsMenu();
            hideProgressBar();
        }
    }

    /**
     * Draws each row as an icon and a title. It reads the enclosing fragment's forumData to decide
     * whether a row is dimmed.
     */
    public class ForumAdapter extends ArrayAdapter<ForumEntry> {
        public ApplicationContext appContext;
        public List<ForumEntry> forums;
        public int layoutResId;
        public LayoutInflater inflater;

        public ForumAdapter(Context context, int resource, List<ForumEntry> forums, int layoutResId) {
            super(context, resource, forums);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.forums = forums;
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                // A new row is inflated only when there is no view to reuse, and its child lookups
                // are kept in the tag. Recycled rows skip findViewById.
                if (convertView == null) {
                    convertView = inflater.inflate(layoutResId, null, false);

                    holder = new ViewHolder();
                    holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                    holder.titleView = (TextView) convertView.findViewById(R.id.title);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                ForumEntry entry = forums.get(position);

                holder.titleView.setText(entry.name);

                if (appContext.themeManager.isDarkTheme()) {
                    // A row is dimmed with the footer colour only when the forum is access
                    // controlled, the user is logged in and the entry cannot be viewed. The icon
                    // tint always matches the title colour.
                    if (forumData.isAccessControlled() && forumData.isLoggedIn() && !entry.canView) {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                    }
                } else {
                    if (forumData.isAccessControlled() && forumData.isLoggedIn() && !entry.canView) {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                    } else {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return convertView;
        }
    }

    public class ViewHolder {
        public ImageView iconView;
        public TextView titleView;
    }

    /**
     * Hides the progress bar once the fade ends. A view animation does not change visibility, so
     * without this the bar would reappear when the fade finished.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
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
}
