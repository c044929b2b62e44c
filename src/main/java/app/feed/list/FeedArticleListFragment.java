/*
 * Shows a paged, pull-to-refresh list of feed items for one source chosen by the fragment
 * arguments, and runs the per-item actions. loadFeedItems starts RefreshTask, which reloads
 * modules and feeds and fetches the first page. It then adds null placeholder slots and a null
 * header at index 0, and either swaps the items into the attached adapter or has setupLayout build
 * an adapter and GridLayoutManager for the module's layout string. Scrolling near the end runs
 * LoadMoreTask for 50-row pages. onResume and onPause must stay paired: they add and remove the
 * article receiver, the bottom-sheet callback and a one-second polling loop.
 */
package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.helper.BackgroundTask;
import app.core.helper.IconTinter;
import app.core.util.ColorParser;
import app.core.helper.TitleFormatter;
import app.constants.AnalyticsScreen;
import app.feed.core.constants.DisplayType;
import app.feed.dialog.FeedBottomSheetDialog;
import app.feed.dialog.LayoutCallbacks;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.manager.ThemeHelper;
import app.feed.model.FeedGroupData;
import app.feed.parser.AtomParser;
import app.feed.parser.ParseResult;
import app.feed.parser.RdfParser;
import app.feed.parser.RssParser;
import app.feed.receiver.ArticleBroadcastReceiver;
import app.feed.receiver.ContentCallbacks;
import app.feed.dialog.MenuSheetView;
import app.core.util.DimenUtils;
import app.core.util.ErrorLogger;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.world.news.appl.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for the search view, swipe refresh, scroll callbacks, the
 * layout selector dialog and the article broadcast receiver, so all of these land on methods of
 * this class and share its fields with the background tasks declared below.
 */
public class FeedArticleListFragment extends Fragment implements
        ContentCallbacks,
        SearchView.OnQueryTextListener,
        SearchView.OnCloseListener,
        SearchView.OnSuggestionListener,
        SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks,
        LayoutCallbacks, LayoutSelectorFragment.HostCallbacks {

    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");

    public ApplicationContext applicationContext;
    /**
     * Running or last RefreshTask. loadFeedItems starts a new one only while this is null or
     * FINISHED, and RefreshTask.onPostExecute sets it back to null, so a reload asked for while
     * one is running is dropped rather than queued.
     */
    public RefreshTask refreshTask;
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that built the fragment; onRefresh uses it to turn the swipe spinner off after one second.
     */
    public final Handler handler = new Handler();
    /**
     * Stays null for the All display type. For any other argument set, Bundle.getLong is called,
     * which yields 0 when "ModuleId" is missing, so a missing id arrives as 0 rather than null.
     */
    public Long moduleId = null;
    public OnFeedItemsLoadedListener onFeedItemsLoadedListener;
    public SearchView searchView;
    public MenuItem searchMenuItem = null;
    /**
     * pauseOnScroll and pauseOnFling round-trip through onSaveInstanceState and onActivityCreated
     * under the keys STATE_PAUSE_ON_SCROLL and STATE_PAUSE_ON_FLING.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Backing list layout: index 0 holds a null header, and further null entries are placeholder
     * slots added by insertPlaceholders, so code that walks the items skips nulls and an adapter
     * count of 1 means no real items.
     */
    public FeedItemAdapter adapter;
    public com.appyet.data.Module module;
    public DisplayType displayType;
    public String searchTerm;
    /**
     * feedsById and modulesById are filled by RefreshTask on the background thread and passed into
     * every FeedItemAdapter constructor; feedsById is also published as
     * applicationContext.feedStore.feedsById, so both names refer to the same Hashtable.
     */
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, com.appyet.data.Module> modulesById;
    /**
     * After RefreshTask this is the number of fetched items before slots and header are added;
     * after LoadMoreTask it becomes the adapter's full count, which includes header and slots.
     */
    public int itemCount;
    /**
     * Row count of the first page. It is 50, or the current adapter count when that is larger, so
     * a refresh of a list scrolled to 130 rows reloads 130 rows in one query and LoadMoreTask
     * offsets its next pages from that number.
     */
    public long pageSize;
    public MultiSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set by onConfigurationChanged to the first fully visible item; scrollToSavedItem looks it up
     * after the new layout manager is built and clears it in its finally block.
     */
    public Long scrollToFeedItemId;
    public ArticleBroadcastReceiver localBroadcastReceiver;
    public AppBarLayout appBarLayout;
    /**
     * Counts showRefreshing calls since the last stopRefreshing. Because stopRefreshing zeroes it
     * at once while the show runnable waits 500 ms, a task that ends within half a second never
     * shows the spinner.
     */
    public int pendingRefreshCount = 0;
    public LoadMoreTask loadMoreTask = null;
    public EndlessScrollListener endlessScrollListener;
    public UpdateReadStateTask updateTask;
    /**
     * -1 until onActivityCreated reads the real value; onResume and onConfigurationChanged compare
     * against it to detect a rotation.
     */
    public int orientation = -1;
    public boolean hideTabStrip = true;
    /**
     * Number of extra pages appended by LoadMoreTask since the last refresh;
     * RefreshTask.onPreExecute resets it to 0, and openFeedItem passes it to the host activity.
     */
    public int pageIndex = 0;
    /**
     * Becomes true when LoadMoreTask gets an empty page or fewer than 50 rows; LoadMoreTask then
     * stops querying until RefreshTask resets it to false.
     */
    public boolean endReached = true;
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    /**
     * Set in onPause and checked in onResume so that updateReadStates runs once per return to the
     * fragment, not on the first resume.
     */
    public boolean paused = false;
    public MainActivity mainActivity;
    /**
     * Carries only the polling runnable; onPause calls removeCallbacksAndMessages(null) on it,
     * which clears everything posted here without touching the other handler.
     */
    public Handler delayHandler = new Handler();
    public TextView appBarSearchView;
    public TabLayout tabLayout;
    public RelativeLayout homeTabFrame;
    public TextView emptyView;
    public ObservableRecyclerView recyclerView;
    /**
     * Converted from 0 dp, so it adds nothing to the width thresholds in setupLayout and
     * insertPlaceholders; raising it raises both thresholds by twice its value.
     */
    public int itemSpacing;
    /**
     * Saved GridLayoutManager state. setupLayout hands it to the next manager it builds and then
     * clears it, so a saved state is applied at most once.
     */
    public Parcelable listState;



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The application context is cast to ApplicationContext and the activity to MainActivity;
        // hosting this fragment elsewhere throws ClassCastException here.
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        // Paging starts fresh: page 0, end not reached, and no item queued for scrolling back to.
        pageIndex = 0;
        endReached = false;
        scrollToFeedItemId = null;

        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        // Preferences are reloaded before any task reads the sort order, hide-read flag or default
        // layout from them.
        applicationContext.preferences.reload();

        // init list spacing
        itemSpacing = DimenUtils.dpToPx(applicationContext, 0);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root the inflated view's own layout params are not resolved against a parent
        // here; the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.feeditem, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The whole setup runs in one try block, so a failure part way through is only logged and
        // leaves later fields such as recyclerView or swipeRefreshLayout null.
        try {

            View rootView = getView();

            // appBarLayout, tabLayout and homeTabFrame come from the activity's layout, not the
            // fragment's view, so they are shared with whatever other fragment the activity shows.
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = (TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab);
            homeTabFrame = (RelativeLayout) getActivity().findViewById(R.id.home_tab_frame);
            emptyView = (TextView) rootView.findViewById(R.id.empty);

            if (applicationContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.feeditem_recycler);

            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // Using the pool held by applicationContext lets several lists share recycled view
            // holders.
            recyclerView.setRecycledViewPool(applicationContext.recycledViewPool);

            swipeRefreshLayout = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Pull-to-refresh may start from the list, the empty container or the empty text, so
            // the gesture still works when the list is hidden and only the empty view shows.
            swipeRefreshLayout.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle args = getArguments();
            // Maps the "DisplayType" argument to the enum. "Feed" is shown as a Module list, and
            // an unrecognised value leaves displayType unchanged, which is null on a new instance.
            // Without a DisplayType argument the list shows All.
            if (args != null && args.containsKey("DisplayType")) {
                String displayType = args.getString("DisplayType");
                moduleId = args.getLong("ModuleId");

                if (displayType.equals("Module")) {
                    this.displayType = DisplayType.Module;
                } else if (displayType.equals("Search")) {
                    this.displayType = DisplayType.Search;
                    searchTerm = args.getString("SearchTerm");
                } else if (displayType.equals("FeedQuery")) {
                    this.displayType = DisplayType.FeedQuery;
                } else if (displayType.equals("Feed")) {
                    this.displayType = DisplayType.Module;
                } else if (displayType.equals("FeedGroup")) {
                    this.displayType = DisplayType.FeedGroup;
                } else if (displayType.equals("Preview")) {
                    this.displayType = DisplayType.Preview;
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                } else if (displayType.equals("Download")) {
                    this.displayType = DisplayType.Download;
                } else if (displayType.equals("Media")) {
                    this.displayType = DisplayType.Media;
                }
            } else {
                this.displayType = DisplayType.All;
            }
            // The tab strip is hidden unless the arguments pass HideTabStrip as false.
            if (args != null && args.containsKey("HideTabStrip")) {
                hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }
            if (hideTabStrip) {
                // Hide tab strip
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // Inside a TabHostFragment the parent owns the toolbar, so it is reset only when this
            // list stands alone.
            if (!(getParentFragment() instanceof TabHostFragment)) {
                mainActivity.resetToolbar();
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            applicationContext.analytics.logScreen("FeedArticleList");

            // Stored so onResume and onConfigurationChanged can tell a rotation happened while the
            // fragment existed.
            orientation = getActivity().getResources().getConfiguration().orientation;

            // A null adapter means the first creation, so the items are loaded. Otherwise an
            // adapter is kept from before the view was rebuilt, for example when setRetainInstance
            // is used, and only the layout manager and visibility are restored. Here an empty
            // adapter has count 0, whereas the tasks test for 1 because of the header row.
            if (adapter == null) {
                loadFeedItems();
            } else {
                setupLayout(false, null, false, false);
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    public final int validatePosition(int position) {
        return position;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Detaching the adapter drops the recycler's reference to it, which matters when the
            // fragment instance, and with it the adapter, outlives the view.
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Kept as one final instance so onPause can remove it from delayHandler and
     * refreshVisibleItems can post the same runnable again.
     */
    public final Runnable visibleItemsRunnable = new Runnable() {
        @Override
        public void run() {
            refreshVisibleItems();
        }
    };

    // Polls download and playback state of the visible items once a second
    public final void refreshVisibleItems() {
        try {
            // The cast to GridLayoutManager holds because setupLayout installs only
            // GridLayoutManager. Returning when there is none also skips the re-post at the end,
            // so polling then stays stopped until onResume posts the runnable again.
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            LinearLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            int firstPosition = layoutManager.findFirstVisibleItemPosition();
            int lastPosition = layoutManager.findLastVisibleItemPosition();
            // Only the rows on screen are checked, so the cost per tick depends on the visible
            // rows, not the list length.
            for (int position = firstPosition; position <= lastPosition; position++) {
                FeedItem item = adapter.getItem(position);
                // Nulls are the header and placeholder slots; negative ids are skipped as well.
                if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0L) {
                    if (item.getEnclosureLink() != null && downloadTracker != null) {
                        Download download = downloadTracker.getDownload(item.getMediaUrl());
                        if (download != null) {
                            // The item object is updated in place and the row is re-bound with the
                            // item as payload only when state or percentage differ from the
                            // tracker, so an unchanged download causes no re-bind.
                            if (item.DownloadState != download.state
                                    || item.PercentDownloaded != download.getPercentDownloaded()) {
                                item.DownloadState = download.state;
                                item.PercentDownloaded = download.getPercentDownloaded();
                                adapter.notifyItemChanged(position, item);
                                ErrorLogger.debug("mAdapter: " + position);
                            }
                        } else if (item.DownloadState != -2 && item.DownloadState != -1) {
                            item.DownloadState = -1;
                            adapter.notifyItemChanged(position, item);
                            ErrorLogger.debug("mAdapter: " + position);
                        }
                    }
                    // Re-binds when the item's isPlaying flag disagrees with whether it is
                    // applicationContext.playingFeedItemId; the flag itself is not changed here.
                    if (!item.isPlaying && item.getFeedItemId().equals(applicationContext.playingFeedItemId)
                            || item.isPlaying && !item.getFeedItemId().equals(applicationContext.playingFeedItemId)) {
                        adapter.notifyItemChanged(position, item);
                        ErrorLogger.debug("mAdapter: " + position);
                    }
                    // For the item that is playing, a playState that differs from
                    // applicationContext.playerState also triggers a re-bind.
                    if (item.isPlaying && item.getFeedItemId().equals(applicationContext.playingFeedItemId)
                            && item.playState != applicationContext.playerState) {
                        adapter.notifyItemChanged(position, item);
                        ErrorLogger.debug("mAdapter: " + position);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        // The loop keeps itself alive at one-second steps while a view exists; onPause removes the
        // pending runnable and onResume starts it again.
        if (getView() != null) {
            delayHandler.postDelayed(visibleItemsRunnable, 1000L);
        }
    }

    /**
     * The selector gets the module and its id and this fragment as callbacks, so a choice returns
     * through onLayoutSelected.
     */
    public final void showLayoutSelector() {
        LayoutSelectorFragment layoutSelector = LayoutSelectorFragment.newInstance();
        layoutSelector.moduleId = moduleId;
        layoutSelector.module = module;
        layoutSelector.callbacks = this;
        layoutSelector.show(getActivity().getSupportFragmentManager(), "LayoutSelectorFragment");
        layoutSelector.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * newAdapter builds a FeedItemAdapter from feedItems, force replaces a layout manager that is
     * already set, and isWait scrolls to scrollToFeedItemId after the manager is built. Without
     * force an existing manager is kept, so such a call mostly reapplies the background colour.
     */
    public final void setupLayout(boolean newAdapter, List<FeedItem> feedItems, boolean isWait, boolean force) {

        // Get window manager
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // Calculate window width in density independent pixels
        float density = getResources().getDisplayMetrics().density;
        // The width in dp picks the column count. With itemSpacing 0 the threshold is 660 dp: 1080
        // px at density 2.625 is about 411 dp and gives 1 column, while 1600 px at density 2 is
        // 800 dp and gives 2.
        float dpWidth = displayMetrics.widthPixels / density;

        int columns = 1;

        FragmentActivity activity = getActivity();
        if (activity != null) {

            if (dpWidth >= 640 + (itemSpacing * 2) + 20) {
                columns = 2;
            }
            if (dpWidth >= 960 + (itemSpacing * 2) + 20) {
                columns = 2;
            }
        }

        if (module != null) {

            // An empty layout is filled from the default-layout preference and written into the
            // module object, so later calls see the same value.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(applicationContext.preferences.getDefaultLayout());
            }

            // Grid layouts use 3 cells per column and TILE uses 2; with 2 columns a GRID list has
            // span 6.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {

                if (applicationContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int span = 3 * columns;
                int layoutId = R.layout.feeditem_grid_item_classic_simple;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    layoutId = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    span = 2 * columns;
                    layoutId = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    layoutId = R.layout.feeditem_grid_item_classic_simple;
                }

                final int spanLocal = span;
                if (newAdapter) {
                    adapter = new FeedItemAdapter(applicationContext, feedItems, module, feedsById, modulesById, layoutId,
                            -1, DimenUtils.dpToPx(applicationContext, 6), true, false, module.getLayout(), mainActivity.getAdHelper(),
                            span + 1
                    );
                    adapter.setHasStableIds(false);
                }
                // A new manager is built only when none is set or force is true; a call with
                // newAdapter but no force keeps the old manager.
                if (recyclerView.getLayoutManager() == null || force) {

                    GridLayoutManager manager = new GridLayoutManager(applicationContext, span);

                    // Header, placeholder slot and view type -2 rows fill the whole row; every
                    // other row takes one cell. With span 6 the header takes a full row and six
                    // items share each row after it.
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {

                            if (adapter == null) {
                                return 1;
                            }

                            switch (adapter.getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_HEADER:
                                    return spanLocal;
                                case FeedItemAdapter.TYPE_SLOT:
                                    return spanLocal;
                                case -2:
                                    return spanLocal;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // Applying the saved state before setLayoutManager brings back the scroll
                    // position from before the manager was replaced.
                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(manager);
                    // The endless scroll listener keeps a reference to the manager, so it is
                    // rebuilt each time a new manager is installed.
                    setupScrollListener();

                    clearItemDecorations();

                    setItemListeners();

                    // For grids the target position is moved back by the span, one full row, so
                    // the remembered item is not at the very top edge.
                    if (isWait) {
                        scrollToSavedItem(span);
                    }
                }
                return;

            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {

                if (applicationContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                final int span = 1 * columns;

                // Create the new adapter
                if (newAdapter) {
                    adapter = new FeedItemAdapter(applicationContext, feedItems, module, feedsById, modulesById,
                            module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich,
                            R.layout.feeditem_list_item_classic_rich_3thumb, DimenUtils.dpToPx(applicationContext, 4), false, true, module.getLayout(), mainActivity.getAdHelper(),
                            span + 1
                    );
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || force) {
                    GridLayoutManager manager = new GridLayoutManager(applicationContext, span);
                    final int spanLocal = span;
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {

                            if (adapter == null) {
                                return 1;
                            }

                            switch (adapter.getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_HEADER:
                                    return spanLocal;
                                case FeedItemAdapter.TYPE_SLOT:
                                    return spanLocal;
                                case -2:
                                    return spanLocal;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(manager);
                    setupScrollListener();

                    clearItemDecorations();

                    setItemListeners();

                    if (isWait) {
                        // The list layout scrolls straight to the remembered item with no offset.
                        scrollToSavedItem(0);
                    }
                }
                return;

            } else if (module.getLayout().equals("CARD_MAGAZINE") ||
                    module.getLayout().equals("CARD_MAGAZINE_X2") ||
                    module.getLayout().equals("CARD_MAGAZINE_X3") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                if (applicationContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int span = columns;
                int layoutId;
                int secondLayoutId;

                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        span = 2 * columns;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        secondLayoutId = layoutId;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        span = 3 * columns;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        secondLayoutId = layoutId;
                    } else {
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        secondLayoutId = layoutId;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        span = 2 * columns;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                        secondLayoutId = layoutId;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        span = 3 * columns;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        secondLayoutId = layoutId;
                    } else {
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                        secondLayoutId = layoutId;
                    }
                }

                final int spanLocal = span;

                // Create the new adapter
                if (newAdapter) {
                    adapter = new FeedItemAdapter(applicationContext, feedItems, module, feedsById, modulesById,
                            layoutId,
                            secondLayoutId, DimenUtils.dpToPx(applicationContext, 4), false, false, module.getLayout(), mainActivity.getAdHelper(),
                            span + 1
                    );
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || force) {
                    GridLayoutManager manager = new GridLayoutManager(applicationContext, span);
                    span = span / columns;
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {

                            if (adapter == null) {
                                return 1;
                            }

                            switch (adapter.getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_HEADER:
                                    return spanLocal;
                                case FeedItemAdapter.TYPE_SLOT:
                                    return spanLocal;
                                case -2:
                                    return spanLocal;
                                default:
                                    return 1;
                            }

                        }
                    });
                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(manager);
                    setupScrollListener();

                    clearItemDecorations();
                    setItemListeners();

                    if (isWait) {
                        scrollToSavedItem(1);
                    }
                }
                return;

            } else if (module.getLayout().equals("CARD_FLAT")) {

                if (applicationContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                final int span = 1 * columns;

                // Create the new adapter
                if (newAdapter) {
                    adapter = new FeedItemAdapter(applicationContext, feedItems, module, feedsById, modulesById,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DimenUtils.dpToPx(applicationContext, 4), false, false, module.getLayout(), mainActivity.getAdHelper(),
                            span + 1
                    );
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || force) {
                    GridLayoutManager manager = new GridLayoutManager(applicationContext, span);
                    final int spanLocal = span;
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {

                            if (adapter == null) {
                                return 1;
                            }

                            switch (adapter.getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_HEADER:
                                    return spanLocal;
                                case FeedItemAdapter.TYPE_SLOT:
                                    return spanLocal;
                                case -2:
                                    return spanLocal;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(manager);
                    setupScrollListener();

                    clearItemDecorations();
                    setItemListeners();

                    if (isWait) {
                        scrollToSavedItem(1);
                    }
                }
                return;
            }
        }

        // Default layout: no module, or a layout not handled above
        if (applicationContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }
        // Create the new adapter
        if (newAdapter) {
            // With no module the adapter is given "LIST" as its layout name, so the default path
            // looks like the plain list.
            adapter = new FeedItemAdapter(applicationContext, feedItems, module, feedsById, modulesById,
                    R.layout.feeditem_list_item_classic_nice,
                    R.layout.feeditem_list_item_classic_nice_3thumb, DimenUtils.dpToPx(applicationContext, 4), false, true,
                    module != null ? module.getLayout() : "LIST",
                    mainActivity.getAdHelper(),
                    columns + 1
            );
            adapter.setHasStableIds(false);
        }

        if (recyclerView.getLayoutManager() == null || force) {
            // The default path builds its manager the same way as the LIST branch, but scrolls
            // with an offset of 1.
            final int span = 1 * columns;
            GridLayoutManager manager = new GridLayoutManager(applicationContext, span);
            final int spanLocal = span;
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    if (adapter == null) {
                        return 1;
                    }

                    switch (adapter.getItemViewType(position)) {
                        case FeedItemAdapter.TYPE_HEADER:
                            return spanLocal;
                        case FeedItemAdapter.TYPE_SLOT:
                            return spanLocal;
                        case -2:
                            return spanLocal;
                        default:
                            return 1;
                    }
                }
            });
            if (listState != null) {
                manager.onRestoreInstanceState(listState);
                listState = null;
            }

            recyclerView.setLayoutManager(manager);
            setupScrollListener();

            clearItemDecorations();
            setItemListeners();

            if (isWait) {
                scrollToSavedItem(1);
            }
        }
    }


    /**
     * A new EndlessScrollListener is made on each call so it is bound to the current
     * GridLayoutManager.
     */
    public final void setupScrollListener() {
        // Retain your reference to the GridLayoutManager:
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {

            if (endlessScrollListener == null) {
                endlessScrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int totalItemsCount) {
                        // A page load starts only when no LoadMoreTask exists or the last one is
                        // PENDING or FINISHED, so one that is running blocks further starts and
                        // the scroll trigger is simply skipped.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {

                endlessScrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int totalItemsCount) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };

                // Only when an earlier listener is replaced is pageSize recomputed from the
                // current count, for example 120 rows give pageSize 120, so paging continues after
                // the rows already shown.
                if (adapter != null && (adapter.getItemCount() > 50)) {
                    pageSize = adapter.getItemCount();
                } else {
                    pageSize = 50;
                }
            }
        }

        // Clearing first leaves exactly one scroll listener on the recycler after each call.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(endlessScrollListener);
    }

    /**
     * Returns in pixels how far down the refresh spinner sits. Inside a parent fragment it is 46
     * dp more in both orientations: 94 against 48 in landscape and 102 against 56 in portrait, so
     * portrait without a parent at density 2 gives 112 px.
     */
    public int getDecorationOffset() {

        int offset = 0;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                offset = DimenUtils.dpToPx(applicationContext, 94);
            } else {
                offset = DimenUtils.dpToPx(applicationContext, 48);
            }
        } else {
            if (getParentFragment() != null) {
                offset = DimenUtils.dpToPx(applicationContext, 102);
            } else {
                offset = DimenUtils.dpToPx(applicationContext, 56);
            }
        }

        return offset;
    }

    public final void clearItemDecorations() {
        // Removing at index 0 until the count is zero takes off every decoration, one at a time.
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }


    @Override
    public void onRefresh() {

        // The spinner is turned off after one second whatever the reload does; the tasks also
        // manage it through showRefreshing and stopRefreshing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);

        // The local list is reloaded at once, before any sync, so the list shows the database
        // contents while the sync runs.
        loadFeedItems();

        // Preview lists are not synced. A Feed module syncs only its own module; for other lists a
        // full sync starts only when getSyncCount() is 0, otherwise only the toast is shown.
        if (displayType != DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                refreshFeeds();
            } else {

                if (applicationContext.getSyncCount() == 0) {
                    Toast.makeText(applicationContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    applicationContext.syncManager.syncAll(true);
                } else {
                    Toast.makeText(applicationContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the toolbar and the player bar and scrolling down shows them; the
        // visibility checks keep repeated gestures from calling hide or show again.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                applicationContext.mediaManager.hidePlayerBar();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                applicationContext.mediaManager.showPlayerBar();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    public final void registerArticleReceiver() {
        // The receiver is built with this fragment, which as ContentCallbacks gets
        // onBroadcastReceived. It is registered on the activity for
        // applicationContext.articleBroadcastAction.
        localBroadcastReceiver = new ArticleBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter(applicationContext.articleBroadcastAction);
        getActivity().registerReceiver(localBroadcastReceiver, filter);
    }

    public final void unregisterArticleReceiver() {
        getActivity().unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            // An inactive adapter is told so while the fragment is paused; onResume sets it active
            // again.
            adapter.setActive(false);
        }
        // This must stay paired with registerArticleReceiver in onResume. Unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterArticleReceiver();
        // Collapsing the search action view keeps it from staying expanded when the fragment comes
        // back.
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }

        // The scroll state is saved here so setupLayout can restore it if the manager is rebuilt
        // on return.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;
        delayHandler.removeCallbacksAndMessages(null);

        // The behavior of bottom_sheet_frame must be a BottomSheetBehaviorEx or the cast throws.
        // The callback removed here is the one added in onResume, so the two calls stay paired.
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        ((BottomSheetBehaviorEx) bottomSheetBehavior).removeBottomSheetCallback(bottomSheetCallback);

    }

    @Override
    public void onLowMemory() {
        // Clears the application's memory cache before the base handling.
        applicationContext.clearMemoryCache();
        super.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers this list with the activity as the current content fragment.
        mainActivity.setActiveFragment(this);

        if (adapter != null) {
            adapter.setActive(true);
        }

        // While read items are hidden, each resume shows a hint saying so.
        if (applicationContext.preferences.isHideRead()) {
            Toast.makeText(applicationContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        // Enable this fragment to show the Search icon menu
        setMenuVisibility(true);

        // Expanding the app bar undoes any collapse left over from scrolling while another
        // fragment was on screen.
        appBarLayout.setExpanded(true);

        if (mainActivity.isOverlayShown()) {
            mainActivity.hideOverlay(null, false);
        }

        // update Search Bar
        appBarSearchView = (TextView) getActivity().findViewById(R.id.app_bar_search);
        // The app-bar search field shows only when the search bar mode is 2, the list is not a
        // preview and it is not hosted in a PagerHostFragment; tapping it expands the search menu
        // item, which onCreateOptionsMenu must have set.
        if (!(getParentFragment() instanceof PagerHostFragment) && displayType != DisplayType.Preview) {
            if (appBarSearchView != null) {
                appBarSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (applicationContext.displaySettings.getSearchBarMode() == 2) {
                    appBarSearchView.setVisibility(View.VISIBLE);
                } else {
                    appBarSearchView.setVisibility(View.GONE);
                }
            }
        } else {
            appBarSearchView.setVisibility(View.GONE);
        }

        // Register local broadcast receiver
        registerArticleReceiver();

        // Screen tracking runs on each resume, while logScreen in onActivityCreated runs once per
        // view creation.
        applicationContext.analytics.trackScreen(AnalyticsScreen.FeedArticleView);


        // Handle orientation change
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            // On a rotation seen here, the scroll state is saved and setupLayout is called without
            // force. Since a manager is already set, that call reapplies the background and leaves
            // listState for the next manager built.
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            setupLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // After a pause, read and star states are reloaded from the database into the existing
        // item objects, so changes made while away show up without rebuilding the list.
        if (paused) {
            updateReadStates();
            paused = false;
        }

        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        ((BottomSheetBehaviorEx) bottomSheetBehavior).addBottomSheetCallback(bottomSheetCallback);

        // Starts the one-second polling of download and playback state; refreshVisibleItems posts
        // itself again from then on.
        delayHandler.postDelayed(visibleItemsRunnable, 1000);

        int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int offset = getDecorationOffset();

        // The spinner's start and end are both moved down by the decoration offset, so it appears
        // below the toolbar.
        swipeRefreshLayout.setProgressViewOffset(false, offset + startMargin, offset + endMargin);

        if (!applicationContext.adsDisabled) {
            mainActivity.updateBottomBar();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The two pause flags and the layout manager state go into the saved bundle; the state is
        // read back in onViewStateRestored under LIST_STATE_KEY.
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        // Save list state
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDismissRequested() {
        mainActivity.dismissPanel();
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back-press handling to the host.
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int i) {
        // Returning false lets the search view apply its default handling when a suggestion is
        // only highlighted.
        return false;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {

            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            validatePosition(position);

            // The delete entry follows the feed's metadata IsAllowDelete flag; with no metadata
            // for the feed it is visible.
            FeedItem feedItem = getFeedItemAt(position);
            if (feedItem == null) {
                return;
            }
            if (feedItem.getTitle() != null) {
                menu.setHeaderTitle(feedItem.getTitle());
            }

            MetadataModuleFeed meta = applicationContext.feedStore.metadataFeedsById.get(feedItem.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);

            MenuItem deleteMenu = menu.findItem(R.id.feeditem_context_menu_delete);
            if (meta != null) {
                deleteMenu.setVisible(meta.IsAllowDelete);
            } else {
                deleteMenu.setVisible(true);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {

            int position = info.position;
            validatePosition(position);

            // Each handled entry starts the matching background task for the position and returns
            // true; unknown ids and exceptions fall back to the base implementation.
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteFeedItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onSuggestionClick(int position) {
        String suggestionString = getSuggestionText(position);
        // Passing true as the submit flag sends the suggestion text through onQueryTextSubmit, so
        // a picked suggestion runs a search as if it were typed.
        searchView.setQuery(suggestionString, true);
        return true;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // The mode must match the mode of the suggestion provider registered under this authority.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        // The query is stored as a recent suggestion, so it appears in later suggestion lists.
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        // A search opens a new fragment in the main content frame on the back stack rather than
        // filtering this one, so back returns to this list with its state intact. The new instance
        // is retained, so its adapter survives recreation.
        Fragment newFragment = new FeedArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        // All has no module id; a Search list doesn't use it.
        if (moduleId != null) {
            args.putLong("ModuleId", moduleId);
        }
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        newFragment.setArguments(args);
        newFragment.setRetainInstance(true);

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        ft.replace(R.id.main_content_frame, newFragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        ft.commit();

        // The action view is collapsed so the search field does not stay open over the results.
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);


        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Search bar mode 1 shows the search icon in the action bar; mode 2 uses the app-bar
            // field handled in onResume instead.
            if (applicationContext.displaySettings.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // The magnifier is tinted white when the action bar's contrast colour is white and
            // grey600 otherwise, so it stands out against the bar.
            if (ColorParser.parseContrastColor(applicationContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(applicationContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(applicationContext, searchMenuItem, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every case falls through to the base result rather than returning true. Switching the
        // hide-read preference reloads the list with loadFeedItems so the new filter takes effect.
        switch (item.getItemId()) {
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            // unsubscribe
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            // Hide Read
            case R.id.menu_hide_read:
                applicationContext.preferences.setHideRead(true);
                loadFeedItems();
                break;
            // Show Read
            case R.id.menu_show_read:
                applicationContext.preferences.setHideRead(false);
                loadFeedItems();
                break;
            // Delete All
            case R.id.menu_delete_all:
                confirmDeleteItems(false);
                break;
            // Delete All Read
            case R.id.menu_deleteallread:
                confirmDeleteItems(true);
                break;
            // Mark All Read
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_layout:
                showLayoutSelector();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem showReadMenu = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadMenu = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeMenu = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchMenu = menu.findItem(R.id.menu_search);
        MenuItem markAllReadMenu = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllMenu = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadMenu = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortMenu = menu.findItem(R.id.menu_sortby);
        MenuItem layoutMenu = menu.findItem(R.id.menu_layout);

        // A preview hides the read toggles, search, mark-all-read, delete and sort entries, as
        // well as unsubscribe; the layout entry is left as the menu defines it.
        if (displayType == DisplayType.Preview) {
            showReadMenu.setVisible(false);
            hideReadMenu.setVisible(false);
            searchMenu.setVisible(false);
            markAllReadMenu.setVisible(false);
            deleteAllMenu.setVisible(false);
            deleteAllReadMenu.setVisible(false);
            sortMenu.setVisible(false);
            unsubscribeMenu.setVisible(false);
        } else {

            showReadMenu.setEnabled(true);
            hideReadMenu.setEnabled(true);

            // Only the toggle that changes the current state is shown; metadata settings can then
            // hide the read toggles, the delete entries and the layout entry.
            if (applicationContext.preferences.isHideRead()) {
                showReadMenu.setVisible(true);
                hideReadMenu.setVisible(false);
            } else {
                showReadMenu.setVisible(false);
                hideReadMenu.setVisible(true);
            }

            if (!applicationContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadMenu.setVisible(false);
                hideReadMenu.setVisible(false);
            }

            if (!applicationContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllMenu.setVisible(false);
                deleteAllReadMenu.setVisible(false);
            }

            // Unsubscribe is hidden in both branches, so the menu entry for confirmUnsubscribe
            // does not appear.
            unsubscribeMenu.setVisible(false);

            // Layout switching needs a module id, so All lists do not offer it.
            layoutMenu.setVisible(moduleId != null);

            if (!applicationContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutMenu.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFeedItemsLoadedListener; otherwise attaching
            // fails with a ClassCastException naming the activity.
            onFeedItemsLoadedListener = (OnFeedItemsLoadedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFeedItemsLoadedListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {

            // The theme is applied again before the list is rebuilt.
            ThemeHelper.apply(getActivity());

            // Remember the first fully visible item to scroll back to
            if (recyclerView.getLayoutManager() != null && adapter != null) {
                // The first fully visible item is remembered so setupLayout can scroll back to it
                // after the grid is rebuilt.
                FeedItem feedItem = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                if (feedItem != null) {
                    scrollToFeedItemId = feedItem.getFeedItemId();
                }
            }

            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;

                // keep scroll positions
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                // Removing the manager makes the setupLayout call below build a new one for the
                // new width. Placeholder positions depend on the column count, so they are
                // stripped, header included, and inserted again, after which the header is added
                // back at index 0.
                recyclerView.setLayoutManager(null);
                if (adapter != null && adapter.getItems() != null) {
                    if (!applicationContext.adsDisabled) {
                        insertPlaceholders(adapter.getItems(), true, false);

                        // Add header
                        adapter.getItems().add(0, null);
                    }
                }
            }

            // Set layout, scrolling back to the remembered item
            setupLayout(false, null, true, false);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void refreshFeeds() {
        // Syncs only this list's module; the true argument is passed through to the sync manager.
        applicationContext.syncManager.syncModule(moduleId, true);
    }

    public final void stopRefreshing() {
        pendingRefreshCount = 0;
        // The spinner is checked 500 ms after pendingRefreshCount is zeroed, so a showRefreshing
        // runnable still pending sees zero and does not turn it on.
        swipeRefreshLayout.postDelayed(() -> {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 500);
    }

    public final void showRefreshing() {
        // The spinner appears only if no stopRefreshing call has zeroed the count within the next
        // 500 ms.
        pendingRefreshCount++;
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRefreshCount > 0) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }
        }, 500);
    }

    public final FeedItem getFeedItemAt(int position) {
        // Positions are adapter positions, which count the header and placeholder slots, so the
        // result is null for those rows.
        return adapter.getItem(position);
    }

    public final void togglePlayed(int position) {
        try {
            // A new task is made per call, so quick repeated toggles each run their own background
            // write.
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void toggleRead(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void toggleStar(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void deleteFeedItem(int position) {

        FeedItem feeditem = getFeedItemAt(position);
        if (feeditem == null) {
            return;
        }

        // The item is marked deleted in memory before the task starts, so a second delete request
        // for the same item is ignored. The task is asked to show an undo snackbar.
        if (!feeditem.getIsDeleted()) {
            feeditem.setIsDeleted(true);
            new DeleteFeedItemTask(feeditem, true).execute();
        }
    }

    public void downloadMedia(int position) {
        FeedItem item = getFeedItemAt(position);
        if (item == null) {
            return;
        }

        // Without a download manager singleton nothing happens. When the tracker already has a
        // download for the media URL, the method does nothing either, so it only starts new
        // downloads.
        if (ExoDownLoadManger.getSingle() == null) return;

        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download videoDownload = downloadTracker.getDownload(item.getMediaUrl());
        if (videoDownload == null) {
            // The download request uses the feed item id as its string id, which getDownloadIds
            // later parses back to a Long, and "mp4" as its type.
            downloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(),
                    item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            String downloadingText = getResources().getString(R.string.downloading);
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), downloadingText + ": " + item.getTitle(), 6000);
            applicationContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();

            // The bottom bar is refreshed so it reflects the new download.
            mainActivity.updateBottomBar();
        }
    }

    public void confirmMarkAllRead() {

        try {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new ClearFeedItemsTask().execute();
                    }
                }
            };

            // The confirm-mark-all-read preference decides whether a dialog comes first. In the
            // dialog, both buttons share one listener and only the positive button starts the
            // task.
            if (applicationContext.preferences.isConfirmMarkAllRead()) {
                new MaterialAlertDialogBuilder(getActivity()).setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), listener).setNegativeButton(getString(R.string.cancel), listener).show();
            } else {
                new ClearFeedItemsTask().execute();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void confirmDeleteItems(boolean deleteRead) {

        try {
            SweetAlertDialog dlg = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dlg.setContentText(getResources().getString(R.string.confirm_message));
            dlg.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dlg.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dlg.setCancelable(true);
            dlg.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // The task gets no list, so it queries all rows of this list type and filters
                    // them itself; deleteRead limits it to read items.
                    new DeleteAllFeedItemsTask(null, true, deleteRead).execute();
                    sweetAlertDialog.dismiss();
                }
            });
            dlg.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            dlg.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showSortDialog() {
        try {
            CharSequence[] entries = getResources().getTextArray(R.array.sortarticleby_entries);
            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(entries, applicationContext.preferences.getSortOrder(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The new sort order is saved, and the adapter is dropped and detached
                            // so RefreshTask.onPostExecute builds a new one through setupLayout
                            // rather than swapping items in.
                            applicationContext.preferences.setSortOrder(which);
                            adapter = null;
                            recyclerView.setAdapter(null);
                            loadFeedItems();
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * Reloads the loaded items from the database and copies changes into the existing objects, so
     * positions, header and placeholder slots stay where they are.
     */
    public class UpdateReadStateTask extends BackgroundTask<Void, Void, Void> {
        public boolean changed;
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;

        public UpdateReadStateTask() {

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);
            showRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                items = applicationContext.database.reloadFeedItems(adapter.getItems());
                itemsById = new Hashtable<Long, FeedItem>();
                // The fresh rows are indexed by id so each adapter row finds its match without a
                // nested scan.
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                FeedItem feedItem;
                FeedItem freshItem;
                // applyChange runs only for rows whose fresh copy differs by compare, and changed
                // records whether any did, so an unchanged list is not re-bound.
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    feedItem = adapter.getItem(i);
                    if (feedItem != null && feedItem.getFeedItemId() != null && feedItem.getFeedItemId() >= 0) {
                        freshItem = itemsById.get(feedItem.getFeedItemId());
                        if (freshItem != null) {
                            if (!freshItem.compare(feedItem, applicationContext)) {
                                feedItem.applyChange(freshItem);
                                changed = true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            super.onPostExecute(result);

            try {
                // A fragment detached while the query ran gets no UI updates.
                if (!isAdded()) {
                    return;
                }

                stopRefreshing();

                if (!(getParentFragment() instanceof TabHostFragment)) {
                    updateTitle();
                }

                // Show List
                if (adapter != null && recyclerView.getAdapter() != null) {
                    // A full rebind happens only when something changed and the adapter is
                    // attached.
                    if (changed) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // Show footer (empty view)
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // Without force this builds a layout manager only if none is set.
                setupLayout(false, null, false, false);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // Cleared so updateReadStates can start the next run.
            updateTask = null;
        }
    }

    /**
     * Loads the first page for the current display type and rebuilds the shared feed and module
     * maps along the way.
     */
    public class RefreshTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;

        public RefreshTask() {

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);
            showRefreshing();

            // Reset. A page still loading belongs to the old list, so it is dropped.
            if (loadMoreTask != null) {
                loadMoreTask.cancel(true);
            }
            // Paging restarts from the top and the endless listener's counters are reset to match.
            pageIndex = 0;
            endReached = false;

            if (endlessScrollListener != null) {
                endlessScrollListener.resetState();
            }

            // Use old page size to retain old page index items
            if (adapter != null && adapter.getItemCount() > 50) {
                // With 130 rows shown, pageSize becomes 130 and the reload asks for 130 rows at
                // offset 0.
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // Get Modules List
                List<com.appyet.data.Module> modules = applicationContext.database.getModules();

                // Get Modules Hashtable
                if (modulesById == null) {
                    // Entries are put by id, so a reload overwrites known modules; the map is
                    // cleared only when the query returns null.
                    modulesById = new Hashtable<Long, com.appyet.data.Module>();
                }
                if (modules != null) {
                    for (com.appyet.data.Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }

                // Get this Feed Module
                if (moduleId != null) {
                    // module is looked up by moduleId here; FeedQuery, FeedGroup and the menus
                    // depend on it, and with no id it is null.
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                // Get Feeds
                List<Feed> feeds = applicationContext.database.getFeeds();

                applicationContext.feedStore.feeds = feeds;

                // Get Feeds Hashtable
                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }
                // The feed metadata map is rebuilt on each refresh by matching metadata Guid to
                // feed Guid; the first match wins for each feed.
                if (applicationContext.feedStore.metadataFeedsById == null) {
                    applicationContext.feedStore.metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    applicationContext.feedStore.metadataFeedsById.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);

                        // MetadataModuleFeed
                        for (MetadataModuleFeed metadataFeed : applicationContext.metadata.MetadataModuleFeeds) {
                            if (metadataFeed.Guid.equals(feed.getGuid())) {
                                applicationContext.feedStore.metadataFeedsById.put(feed.getFeedId(), metadataFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }

                applicationContext.feedStore.feedsById = feedsById;

                // Get Feed Items
                switch (displayType) {
                    case All:
                        // pageIndex is 0 here because onPreExecute reset it, so the limit is
                        // pageSize, for example 50 rows at offset 0.
                        items = applicationContext.database.getAllFeedItems(pageSize * (pageIndex + 1), 0);
                        break;
                    case Module:
                    case Media:
                        items = applicationContext.database.getModuleFeedItems(moduleId, pageSize * (pageIndex + 1), 0);
                        break;
                    case Search:
                        items = applicationContext.database.searchFeedItems(searchTerm, pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedQuery:
                        items = applicationContext.feedStore.queryFeedItems(module, pageSize * (pageIndex + 1), 0);
                        break;
                    case Download:
                        // Downloads are filtered both by the SQL condition and by the ids the
                        // download tracker knows about.
                        items = applicationContext.database.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedGroup:
                        // The group's feed list comes from the module's JSON data; with no feeds
                        // items stays null and the empty-list fallback below applies.
                        FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                        if (data != null && data.feeds != null && data.feeds.size() > 0) {
                            items = applicationContext.database.getFeedGroupItems(data, pageSize * (pageIndex + 1), 0);
                        }
                        break;
                    case Preview:
                        // The preview link is tried as RSS, then Atom, then RDF; a parser runs
                        // only if the previous one returned null or Failed, and a success tags the
                        // feed type.
                        try {
                            Feed feed = new Feed();
                            feed.setLink(previewLink);
                            ParseResult parseResult = new RssParser(applicationContext).parse(feed);
                            if (parseResult != null && parseResult.getStatus() == ParseResult.Status.Success) {
                                parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            if (parseResult == null || parseResult.getStatus() == ParseResult.Status.Failed) {
                                parseResult = new AtomParser(applicationContext).parse(feed);
                                if (parseResult != null && parseResult.getStatus() == ParseResult.Status.Success) {
                                    parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            if (parseResult == null || parseResult.getStatus() == ParseResult.Status.Failed) {
                                parseResult = new RdfParser(applicationContext).parse(feed);
                                if (parseResult != null && parseResult.getStatus() == ParseResult.Status.Success) {
                                    parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }
                            // NoChange and failed parses return early, before the empty-list
                            // fallback and the header, so items can reach onPostExecute as null.
                            if (parseResult != null && parseResult.getStatus() != ParseResult.Status.Failed && parseResult.getFeed() != null && parseResult.getFeed().getFeedItems() != null) {
                                if (parseResult.getStatus() == ParseResult.Status.NoChange) {
                                    return null;
                                } else {

                                    items = parseResult.getFeed().getFeedItems();

                                    // Preview Module
                                    module = new com.appyet.data.Module();

                                    // Fake Feed
                                    Feed previewFeed = new Feed();
                                    // The preview feed uses id -1 and is put into
                                    // feedStore.feedsById, the same map as feedsById, so adapter
                                    // lookups by feed id find it.
                                    previewFeed.setFeedId(-1L);
                                    previewFeed.setLink(previewLink);
                                    previewFeed.setTitle(previewTitle);
                                    if (previewImages != null && previewImages.size() > 0) {
                                        previewFeed.setImageLink(previewImages.get(0));
                                    }

                                    applicationContext.feedStore.feedsById.put(previewFeed.getFeedId(), previewFeed);

                                    // Fake Feed Item
                                    long id = 0;
                                    for (FeedItem item : items) {
                                        item.setFeed(previewFeed);
                                        item.setFeedItemId(id);
                                        applicationContext.syncManager.bindFeedItem(previewFeed, item);
                                        id++;
                                    }

                                    applicationContext.syncManager.processFeedItems(items, false);
                                }
                            } else {
                                return null;
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                        break;
                }

                // Falling back to an empty list lets the header be added and leads to the empty
                // view.
                if (items == null) {
                    items = new ArrayList<>();
                }
                itemCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Every loaded item's flag is reset to None.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                // Insert placeholder slots
                if (!applicationContext.adsDisabled) {
                    // For example 25 items in a one-column LIST: slots go in at 1, 12 and 23,
                    // giving 28 entries, and the header below makes 29.
                    insertPlaceholders(items, false, false);
                }

                // Add header
                items.add(0, null);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            super.onPostExecute(result);

            try {

                if (!isAdded()) {
                    return;
                }

                stopRefreshing();

                if (!(getParentFragment() instanceof TabHostFragment)) {
                    updateTitle();
                }

                // Show List
                if (adapter != null && recyclerView.getAdapter() != null) {
                    // An attached adapter just takes the new list; otherwise setupLayout builds a
                    // new adapter and layout.
                    adapter.setItems(items);
                } else {
                    setupLayout(true, items, false, false);
                }

                // Show footer (empty view)
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // Cleared here so the next loadFeedItems starts a new task.
            refreshTask = null;
        }
    }


    public void updateReadStates() {
        try {
            // A read-state refresh that is still running makes further requests a no-op.
            if (updateTask == null || updateTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                updateTask = new UpdateReadStateTask();
                updateTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void loadFeedItems() {
        try {
            if (refreshTask == null || refreshTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                refreshTask = new RefreshTask();
                refreshTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Appends the next 50-row page. The offset is pageSize plus 50 for each page already appended:
     * with pageSize 50 the first call reads from 50 and the second from 100, with pageSize 130
     * from 130 and then 180.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        public LoadMoreTask() {

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                // pageIndex goes up before the check, so it also grows when endReached is already
                // set or there is no adapter.
                pageIndex++;

                if (adapter != null && !endReached) {
                    // Preview has no case here, so no further pages load for it.
                    switch (displayType) {
                        case All:
                            items = applicationContext.database.getAllFeedItems(50, pageSize + ((pageIndex - 1) * 50));
                            break;
                        case Module:
                        case Media:
                            items = applicationContext.database.getModuleFeedItems(moduleId, 50, pageSize + ((pageIndex - 1) * 50));
                            break;
                        case Search:
                            items = applicationContext.database.searchFeedItems(searchTerm, 50, pageSize + ((pageIndex - 1) * 50));
                            break;
                        case FeedQuery:
                            items = applicationContext.feedStore.queryFeedItems(module, 50, pageSize + ((pageIndex - 1) * 50));
                            break;
                        case Download:
                            items = applicationContext.database.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50, pageSize + ((pageIndex - 1) * 50));
                            break;
                        case FeedGroup:
                            FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (data != null && data.feeds != null && data.feeds.size() > 0) {
                                items = applicationContext.database.getFeedGroupItems(data, 50, pageSize + ((pageIndex - 1) * 50));
                            }
                            break;
                    }
                }

                if (!applicationContext.adsDisabled) {
                    // Append mode places slots so the spacing continues from the rows already in
                    // the adapter.
                    insertPlaceholders(items, false, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // An empty or missing page marks the end; otherwise the page is appended and a
                // page shorter than 50 marks the end.
                if (items == null || items.size() == 0) {
                    endReached = true;
                } else {
                    adapter.addItems(items);
                    itemCount = adapter.getItemCount();
                    if (items.size() < 50) {
                        endReached = true;
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }


    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog dlg = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dlg.setContentText(getResources().getString(R.string.confirm_message));
            dlg.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dlg.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dlg.setCancelable(true);
            dlg.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // Unsubscribing runs only from the confirm button; cancel just closes the
                    // dialog.
                    new UnsubscribeTask().execute();
                    sweetAlertDialog.dismiss();
                }
            });
            dlg.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            dlg.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Opens the module that owns the feed of the item at a position: the feed comes from
     * feedsById, the module from the database, and MainActivity.openModule shows it.
     */
    public class GotoChannelTask extends BackgroundTask<Void, Void, Void> {

        public com.appyet.data.Module module;
        public final int position;

        public GotoChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshing();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                FeedItem item = adapter.getItem(position);
                if (item != null && item.getFeed() != null) {
                    Feed feed = feedsById.get(item.getFeed().getFeedId());
                    if (feed != null) {
                        // With no item, feed or module found, module stays null and onPostExecute
                        // opens nothing.
                        this.module = applicationContext.database.getModule(feed.getModuleId());
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                if (this.module != null) {
                    mainActivity.openModule(module.getType(), module.getModuleId(), this.module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Flips the star flag in memory and in the database. Starring with the unread-on-star
     * preference also marks the item unread.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {

        public int position;
        public FeedItem item;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
            try {
                // The item is read on the main thread before the background step; a null item
                // makes doInBackground return without writing.
                item = getFeedItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item == null) {
                    return null;
                }

                if (item.getIsStar()) {
                    item.setIsStar(false);
                    applicationContext.database.setStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    applicationContext.database.setStar(item.getFeedItemId(), true);
                    if (applicationContext.preferences.isUnreadOnStar()) {
                        item.setIsRead(false);
                        applicationContext.database.setRead(item, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            stopRefreshing();
            // The single row is re-bound; the list is not reloaded.
            adapter.updateItem(item);
        }
    }

    /**
     * Flips the read flag in memory and in the database, then re-binds the row and updates the
     * unread counts.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {

        public int position;
        public FeedItem item;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
            try {
                item = getFeedItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    applicationContext.database.setRead(item, false);
                } else {
                    item.setIsRead(true);
                    applicationContext.database.setRead(item, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            if (!isAdded()) {
                return;
            }

            stopRefreshing();
            adapter.updateItem(item);
            mainActivity.updateUnreadCounts();
        }
    }


    /**
     * Toggles played state through the playback position. Position equal to a positive duration
     * counts as played and is reset to 0 and unread. Otherwise a known duration becomes the
     * position and the item is marked read; with no duration, a position above 0 is reset to 0 and
     * unread, and a missing or zero position becomes 1 and read.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {

        public int position;
        public FeedItem item;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
            try {
                item = getFeedItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            try {

                if (item.getEnclosureCurrentPosition() != null &&
                        item.getEnclosureDuration() != null &&
                        item.getEnclosureDuration() > 0 &&
                        item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {

                    // Played -> Unplayed
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        applicationContext.database.setRead(item, false);
                    }

                    item.setEnclosureCurrentPosition(0);
                    applicationContext.database.setEnclosurePosition(item.getFeedItemId(), 0);

                } else {

                    // Unplayed -> Played
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        // For example duration 3600 and position 1200: not equal, so position
                        // becomes 3600 and the item is marked read.
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            applicationContext.database.setRead(item, true);
                        }
                    }
                    // Partly played -> Unplayed
                    else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                        item.setEnclosureCurrentPosition(0);
                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            applicationContext.database.setRead(item, false);
                        }
                    }
                    // Unplayed -> Played
                    else {
                        item.setEnclosureCurrentPosition(1);
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            applicationContext.database.setRead(item, true);
                        }
                    }
                    // One write stores the position chosen by whichever branch above ran.
                    applicationContext.database.setEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            if (!isAdded()) {
                return;
            }

            stopRefreshing();
            adapter.updateItem(item);
            mainActivity.updateUnreadCounts();
        }
    }

    public class ClearFeedItemsTask extends BackgroundTask<Void, Void, Void> {


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {

                // Feed, Media and FeedGroup modules are marked read by module id. FeedQuery finds
                // its metadata query through the module whose Guid matches and whose Id equals the
                // query's ModuleId, runs the first match and returns.
                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
                    applicationContext.database.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    for (MetadataModuleFeedSql moduleFeedSql : applicationContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule m : applicationContext.metadata.MetadataModules) {
                            if (m.Id == moduleFeedSql.ModuleId && m.Guid.equals(module.getGuid())) {
                                applicationContext.database.markReadByQuery(moduleFeedSql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    // Any other type, and All (no module), marks only the items currently loaded in the adapter.
                    List<FeedItem> items = adapter.getItems();
                    applicationContext.database.markFeedItemsRead(items);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            // The list reloads after marking so read states and hide-read filtering take effect.
            loadFeedItems();
            stopRefreshing();
            mainActivity.updateUnreadCounts();
        }
    }

    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        public UnsubscribeTask() {

        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // Marks the module unsubscribed and runs the database cleanup, then onPostExecute pops
            // the back stack so this list closes.
            applicationContext.database.setModuleSubscribed(moduleId, false);
            applicationContext.database.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            if (!isAdded()) {
                return;
            }

            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }


    /**
     * Two modes: given a list, it deletes exactly those items, which is how the undo action runs;
     * given null, it queries up to 50000 rows for the display type and filters them.
     */
    public class DeleteAllFeedItemsTask extends BackgroundTask<Void, Void, Void> {

        public final boolean showSnackbar;
        public List<FeedItem> items;
        public List<FeedItem> results;
        public boolean listProvided;
        public boolean onlyRead;
        public int deleteCount = 0;

        public DeleteAllFeedItemsTask(List<FeedItem> items, boolean showSnackbar, boolean onlyRead) {
            this.showSnackbar = showSnackbar;
            if (items == null) {
                this.items = new ArrayList<FeedItem>();
                this.onlyRead = onlyRead;
                listProvided = false;
            } else {
                this.items = items;
                this.onlyRead = onlyRead;
                listProvided = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshing();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            try {

                if (!listProvided) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            // The 50000 limit is the cap on rows gathered for one bulk delete.
                            results = applicationContext.database.getModuleFeedItems(moduleId, 50000L, 0L);
                            break;
                        case FeedGroup:
                            FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (data != null && data.feeds != null && data.feeds.size() > 0) {
                                results = applicationContext.database.getFeedGroupItems(data, 50000, 0);
                            }
                            break;
                        case All:
                            results = applicationContext.database.getAllFeedItems(50000L, 0L);
                            break;
                        case Search:
                            results = applicationContext.database.searchFeedItems(searchTerm, 50000L, 0L);
                            break;
                        case FeedQuery:
                            results = applicationContext.feedStore.queryFeedItems(module, 50000L, 0L);
                            break;
                        case Download:
                            results = applicationContext.database.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50000L, 0L);
                            break;
                    }

                    // Read-only mode skips unread items, starred items are kept, and feeds whose
                    // metadata forbids deletion are left alone. If results is null, as for
                    // Preview, the loop throws, the catch logs it and nothing is deleted.
                    for (FeedItem item : results) {
                        // Only read items
                        if (onlyRead && !item.getIsRead()) {
                            continue;
                        }

                        // Don't delete favorites
                        if (item.getIsStar()) {
                            continue;
                        }

                        // Don't delete if feed source is not allowed
                        MetadataModuleFeed feedMetadata = applicationContext.feedStore.metadataFeedsById.get(item.getFeed().getFeedId());
                        if (feedMetadata != null && feedMetadata.IsAllowDelete == false) {
                            continue;
                        }

                        items.add(item);
                    }
                }

                if (items != null) {
                    // The count returned by the database drives the snackbar text.
                    deleteCount = applicationContext.database.deleteFeedItems(items, showSnackbar);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                if (showSnackbar) {
                    loadFeedItems();
                    stopRefreshing();
                    mainActivity.updateUnreadCounts();
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deleteCount + " " + getResources().getString(R.string.deleted), 6000);
                    applicationContext.themeManager.styleSnackbar(snackbar);
                    // The undo action starts a new task with the same item list and showSnackbar
                    // false, which is passed on to deleteFeedItems, and its onPostExecute only
                    // reloads the list.
                    snackbar.setAction(R.string.undo, (View view) -> {
                        new DeleteAllFeedItemsTask(items, false, onlyRead).execute();
                    });
                    snackbar.show();
                    mainActivity.updateBottomBar();
                } else {
                    loadFeedItems();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    public class DeleteFeedItemTask extends BackgroundTask<Void, Void, Void> {

        public final boolean showUndo;
        public FeedItem item;

        public DeleteFeedItemTask(FeedItem item, boolean showUndo) {
            this.item = item;
            this.showUndo = showUndo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {

                // The delete is skipped when the feed's metadata forbids it; with no metadata it
                // goes ahead.
                MetadataModuleFeed feedMetadata = applicationContext.feedStore.metadataFeedsById.get(item.getFeed().getFeedId());
                if (feedMetadata == null || feedMetadata.IsAllowDelete == true) {
                    applicationContext.database.deleteFeedItem(item, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            if (showUndo) {

                // Temporarily delete current item from fragment
                adapter.removeItem(item);

                // Also drop it from the adapter's backing list
                List<FeedItem> items = adapter.getItems();

                if (applicationContext.feedStore != null && items != null) {
                    items.remove(item);
                }

                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                applicationContext.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, (View view) -> {
                    // The undo action runs the task again with showUndo false, which passes false
                    // to deleteFeedItem and then reloads the list after 500 ms.
                    new DeleteFeedItemTask(item, false).execute();
                });
                snackbar.show();
                mainActivity.updateBottomBar();
            } else {
                // Reload after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadFeedItems();
                    }
                }, 500);
            }

            stopRefreshing();
            mainActivity.updateUnreadCounts();
        }
    }

    @Override
    public void onBroadcastReceived(Intent intent) {
        try {
            // Broadcasts reload the list only while the fragment is visible.
            if (isVisible()) {
                loadFeedItems();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    public final void setItemListeners() {

        // A tap hands the list to the host through openFeedItem; a long press opens the
        // bottom-sheet menu and returns true so it counts as handled.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((view, position, v) -> openFeedItem(position));

        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((view, position, v) -> {
            showItemMenu(position);
            return true;
        });
    }

    public final void showItemMenu(int position) {

        // No menu appears without a module or for a preview.
        if (module == null) {
            return;
        }
        if (displayType == DisplayType.Preview) {
            return;
        }

        validatePosition(position);

        FeedItem feedItem = getFeedItemAt(position);
        if (feedItem == null) {
            return;
        }
        // Metadata for the item's feed decides whether deletion is offered.
        MetadataModuleFeed meta = applicationContext.feedStore.metadataFeedsById.get(feedItem.getFeed().getFeedId());

        int theme = applicationContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;

        FeedBottomSheetDialog dialog = new FeedBottomSheetDialog(getActivity(), theme);

        MenuSheetView menuView = new MenuSheetView(getActivity(), MenuSheetView.Type.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Every selection first dismisses the sheet. Download delete, resume and pause act
                // through the media manager and then re-bind the row.
                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    gotoChannel(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteFeedItem(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_media_download) {
                    downloadMedia(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_delete) {
                    applicationContext.mediaManager.deleteDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_resume) {
                    applicationContext.mediaManager.resumeDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_pause) {
                    applicationContext.mediaManager.pauseDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                }
                return true;
            }
        }, applicationContext.themeManager.isDarkTheme());

        List<Integer> hideItems = new ArrayList<>();

        // Delete is hidden when the feed's metadata or the global setting forbids it; with no feed
        // metadata it stays.
        if (meta != null) {
            if (!meta.IsAllowDelete ||
                    !applicationContext.metadata.MetadataSetting.IsAllowDelete) {
                hideItems.add(R.id.feeditem_context_menu_delete);
            }
        }

        // Go-to-channel is offered only in FeedQuery and FeedGroup lists, which mix feeds.
        if (!module.getType().equals("FeedQuery") &&
                !module.getType().equals("FeedGroup")) {
            hideItems.add(R.id.feeditem_context_menu_goto_channel);
        }

        if (feedItem.getEnclosureLink() != null) {

            // For items with an enclosure and no download manager, the method returns and no menu
            // is shown.
            if (ExoDownLoadManger.getSingle() == null) return;

            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            Download videoDownload = downloadTracker.getDownload(feedItem.getMediaUrl());
            // No download yet offers only the download entry. Downloading hides resume; failed,
            // stopped or queued hides pause; completed hides both.
            if (videoDownload == null) {
                hideItems.add(R.id.menu_resume);
                hideItems.add(R.id.menu_pause);
                hideItems.add(R.id.menu_delete);
            } else {
                hideItems.add(R.id.menu_media_download);
                if (videoDownload.state == Download.STATE_DOWNLOADING) {
                    hideItems.add(R.id.menu_resume);
                }
                if (videoDownload.state == Download.STATE_FAILED || videoDownload.state == Download.STATE_STOPPED || videoDownload.state == Download.STATE_QUEUED) {
                    hideItems.add(R.id.menu_pause);
                }
                if (videoDownload.state == Download.STATE_COMPLETED) {
                    hideItems.add(R.id.menu_resume);
                    hideItems.add(R.id.menu_pause);
                }
            }
        } else {
            // Items without an enclosure hide every download entry and the played toggle.
            hideItems.add(R.id.menu_resume);
            hideItems.add(R.id.menu_pause);
            hideItems.add(R.id.menu_delete);
            hideItems.add(R.id.menu_media_download);
            hideItems.add(R.id.feeditem_context_menu_toggle_played);
        }

        boolean visible = false;
        // menu_download is hidden when the item has no enclosure or a download already exists.
        if (feedItem.getEnclosureLink() != null) {

            if (ExoDownLoadManger.getSingle() == null) return;

            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            Download videoDownload = downloadTracker.getDownload(feedItem.getMediaUrl());
            if (videoDownload != null) {
                visible = true;
            }
        } else {
            visible = true;
        }
        if (visible) {
            hideItems.add(R.id.menu_download);
        }

        // With podcast downloads turned off, every download control is hidden whatever the state.
        if (!applicationContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            hideItems.add(R.id.menu_resume);
            hideItems.add(R.id.menu_pause);
            hideItems.add(R.id.menu_delete);
            hideItems.add(R.id.menu_media_download);
        }

        menuView.inflateMenu(R.menu.feeditem_context_menu, hideItems);

        if (applicationContext.themeManager.isDarkTheme()) {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // On show the sheet is expanded and told to skip the collapsed state, so it opens fully
        // and closes when hidden.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setContentView(menuView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }


    public final void openFeedItem(int position) {
        // The host receives the adapter's full list, with header and placeholder nulls, plus the
        // paging state, so it can keep paging from where this list stopped.
        onFeedItemsLoadedListener.onFeedItemsLoaded(adapter.getItems(), module, displayType, searchTerm, pageIndex, endReached, position, moduleId);
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Retrieve list state and list/item positions
        if (savedInstanceState != null)
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
    }

    /**
     * The host activity implements this to open an item; onAttach enforces it.
     */
    public interface OnFeedItemsLoadedListener {
        void onFeedItemsLoaded(List<FeedItem> feedItems, com.appyet.data.Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int position, Long moduleId);
    }

    public final void setupSearchView() {
        // Apply flags to transform from LTR to RTL, or back
        searchView.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(TextView.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));

        // The searchable configuration comes from the activity's component, which supplies the
        // suggestions used by onSuggestionClick.
        SearchManager searchManager = (SearchManager) applicationContext.getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    public final String getSuggestionText(int position) {
        // The suggestions adapter item at the position is a Cursor, and the text is read from its
        // SUGGEST_COLUMN_TEXT_1 column.
        Cursor c = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    public final List<Long> getDownloadIds() {
        List<Long> ids = new ArrayList<>();
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        for (Map.Entry<Uri, Download> uriDownloadEntry : downloadTracker.getDownloads().entrySet()) {
            Download download = uriDownloadEntry.getValue();
            if (download != null && download.request != null) {
                // Request ids are parsed as numbers with Long.valueOf, which throws
                // NumberFormatException on text; downloadMedia uses the feed item id, so those ids
                // parse.
                ids.add(Long.valueOf(download.request.id));
            }
        }
        return ids;
    }

    public void updateTitle() {
        try {
            // The title is set only once onResume has looked up appBarSearchView. A search term
            // wins, then a preview title, then the formatted module name.
            if (appBarSearchView != null) {

                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String title = TitleFormatter.format(applicationContext, module.getName());
                    mainActivity.setToolbarTitle(title);
                }
            }
        } catch (Exception e) {
            // Exceptions without a message are not logged.
            if (e.getMessage() != null) {
                ErrorLogger.log(e);
            }
        }
    }


    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                // Hiding or collapsing the bottom sheet reloads the list, so changes made in the
                // sheet appear; onResume adds this callback and onPause removes it.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    loadFeedItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    loadFeedItems();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    public final void gotoChannel(int position) {
        new GotoChannelTask(position).execute();
    }

    @Override
    public void onLayoutSelected(String layout) {
        // The new layout is written into the module. Placeholder slots are stripped, header
        // included, and inserted for the new spacing, then the header is put back.
        module.setLayout(layout);

        // Re-insert placeholder slots for the new layout
        List<FeedItem> items = adapter.getItems();
        if (!applicationContext.adsDisabled) {
            insertPlaceholders(items, true, false);

            // Add header
            items.add(0, null);
        }

        // Detaching both adapter and manager makes the forced setupLayout below build a fresh
        // adapter with the new row layouts and a manager with the new span.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);

        setupLayout(true, items, false, true);

        // Show footer (empty view); the header row alone means no items
        if (adapter.getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    // Inserts null placeholder slots every "spacing" items, starting after the first row
    public final void insertPlaceholders(List<FeedItem> items, boolean isRemove, boolean isAppend) {

        // Remove mode first drops every null, header included, so slots are not doubled when
        // inserted again.
        if (isRemove) {
            Iterator<FeedItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                FeedItem item = iterator.next();
                if (item == null) {
                    iterator.remove();
                }
            }
        }
        // The defaults put a slot after every 10 items starting at index 1; a two-column width
        // moves the start to 2.
        int startIndex = 1;
        int spacing = 10;

        // Get window manager
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // Calculate window width in density independent pixels
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = displayMetrics.widthPixels / density;


        int finalCol = 1;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (dpWidth >= 640 + (itemSpacing * 2) + 20) {
                finalCol = 2;
                startIndex = 2;
            }
            if (dpWidth >= 960 + (itemSpacing * 2) + 20) {
                finalCol = 2;
                startIndex = 2;
            }
        }


        if (module != null) {

            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(applicationContext.preferences.getDefaultLayout());
            }

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {

                // Grids use spacing 5 times the span and start after the first row. A one-column
                // GRID has span 3, spacing 15 and start 3, so slots fall at 3, 19, 35; TILE gives
                // span 2 and spacing 10.
                int span = finalCol * 3;
                spacing = 5 * span;

                if (module.getLayout().equals("TILE")) {
                    span = finalCol * 2;
                    spacing = 5 * span;
                }
                startIndex = span;

            } else if (module.getLayout().equals("CARD_MAGAZINE") ||
                    module.getLayout().equals("CARD_MAGAZINE_X2") ||
                    module.getLayout().equals("CARD_MAGAZINE_X3") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                // Magazine layouts start after the first row. The X2 and X3 variants use spacing 5
                // times their span, while the plain ones keep spacing 10.
                int span = finalCol;
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {

                        span = 2 * finalCol;
                        spacing = 5 * span;

                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                        span = 3 * finalCol;
                        spacing = 5 * span;
                    }

                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {

                        span = 2 * finalCol;
                        spacing = 5 * span;

                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {

                        span = 3 * finalCol;
                        spacing = 5 * span;
                    }
                }
                startIndex = span;
            }
        }

        if (isAppend && !isRemove) {
            int size = adapter.getItems().size();
            int start = 0;
            // The offset continues the pattern across pages. With 29 adapter rows, startIndex 1
            // and spacing 10: (29 - 1 - 2) % 11 is 4, so the first slot of the new page is at 10 -
            // 4 = 6, which is position 35 overall, 11 after the last slot at 24.
            int freeCapacity = ((size - startIndex - 2) % (spacing + 1));
            start = spacing - freeCapacity;
            if (items != null) {
                // The bound is inclusive of the list size, so a slot can also be added at the very
                // end.
                for (int i = start; i <= items.size(); i += spacing + 1) {
                    // Insert placeholder slot
                    items.add(i, null);
                }
            }
        } else {
            if (items != null) {
                // Each insert shifts later items, and the step of spacing + 1 keeps spacing real
                // items between slots.
                for (int i = startIndex; i <= items.size(); i += spacing + 1) {
                    // Insert placeholder slot
                    items.add(i, null);
                }
            }
        }
    }

    public final void scrollToSavedItem(int spanOffset) {
        try {
            // A linear search over the adapter; if the id appears more than once, the last match
            // is where the scroll ends.
            if (scrollToFeedItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item != null) {
                        if (item.getFeedItemId().equals(scrollToFeedItemId)) {
                            // spanOffset moves the target back, for example an item at 40 in a
                            // grid of span 6 scrolls to 34, one row earlier.
                            recyclerView.getLayoutManager().scrollToPosition(i - spanOffset);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);

        } finally {
            // The id is cleared even when nothing matched or an error occurred, so the scroll is
            // attempted once per remembered item.
            scrollToFeedItemId = null;
        }
    }

}
