/*
 * Binds FeedItem rows for a RecyclerView, built from one item layout with uniform padding. The
 * list can be swapped wholesale or changed by item, and each change sends the matching notify
 * call. On each bind, the row fills its title, feed name with date, summary, thumbnail, star and
 * enclosure mark from the item, the feed table and the app context's player state. setActive
 * switches picture loading on and off for rows bound afterwards.
 */
package app.feed.list.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.ads.AdHelper;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.world.news.appl.R;

import java.util.Hashtable;
import java.util.List;

/**
 * The article list's rows. Position 0 (null) is the header, any other null an ad slot (the ad stand-in loads nothing into it);
 * items use the layout of the list's layout name, which is also their view type.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_SLOT = -1;

    private final ApplicationContext context;
    private List<FeedItem> items;
    private final Hashtable<Long, Feed> feedsById;
    private final int layoutId;
    /**
     * Applies to every side of item rows and also serves as the header's height.
     */
    private final int padding;
    private final boolean hideMeta;
    private final boolean showSummary;
    private final int viewCacheSize;
    private boolean active = true;

    /**
     * @param hideMeta    cells without feed name and date (grids)
     * @param showSummary rows with the start of the text (lists)
     * @param viewCacheSize rows kept off screen for reuse: a row of cells and one more
     */
    public FeedItemAdapter(ApplicationContext context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int layoutId, int secondLayoutId, int padding, boolean hideMeta,
                           boolean showSummary, String layout, AdHelper adHelper, int viewCacheSize) {
        this.context = context;
        this.items = items;
        this.feedsById = feedsById;
        this.layoutId = layoutId;
        this.padding = padding;
        this.hideMeta = hideMeta;
        this.showSummary = showSummary;
        this.viewCacheSize = viewCacheSize;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Applied when the adapter is attached, so it takes effect on whichever RecyclerView uses
        // it.
        recyclerView.setItemViewCacheSize(viewCacheSize);
    }

    public FeedItem getItem(int position) {
        // Returns null for out-of-range positions and also for the header and slot positions,
        // whose entries are null.
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        // The insert range starts at the old size, e.g. 40 rows plus 20 more notifies positions 40
        // to 59. The list must be non-null and modifiable.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void updateItem(FeedItem item) {
        // indexOf uses equals and finds only the first match.
        int position = items.indexOf(item);
        if (position >= 0) notifyItemChanged(position);
    }

    public void removeItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** While inactive (the list paused) rows load no pictures. */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null) return position == 0 ? TYPE_HEADER : TYPE_SLOT;
        // Item rows are typed by their layout, so a row of another layout is never reused from the shared pool.
        return layoutId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEADER || viewType == TYPE_SLOT) {
            // Header and slot rows are empty frames; the header acts as a spacer exactly padding
            // pixels tall.
            view = new FrameLayout(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    viewType == TYPE_HEADER ? padding : ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            // Padding set here replaces any padding the layout itself declares.
            view.setPadding(padding, padding, padding, padding);
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        // Header and slot rows have nothing to bind.
        if (item == null) return;
        View v = holder.itemView;
        TextView title = v.findViewById(R.id.feeditem_title);
        title.setText(item.getTitle());
        // Read and unread items differ only in title colour.
        title.setTextColor(context.getResources().getColor(item.getIsRead() ? R.color.feeditem_read : R.color.feeditem_unread));

        TextView meta = v.findViewById(R.id.feeditem_meta);
        Feed feed = item.getFeed() != null ? feedsById.get(item.getFeed().getFeedId()) : null;
        String date = item.getPubDate() != null ? DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime()).toString() : "";
        // Gives, for example, "Feed title · 3 hours ago". Without a known feed or feed title it
        // shows the date alone, and it is empty when there is no date either.
        meta.setText(feed != null && feed.getTitle() != null ? feed.getTitle() + " · " + date : date);
        meta.setVisibility(hideMeta ? View.GONE : View.VISIBLE);

        TextView summary = v.findViewById(R.id.feeditem_summary);
        boolean hasText = showSummary && !TextUtils.isEmpty(item.getDescription());
        // Html.fromHtml puts U+FFFC where images were; removing it keeps those placeholder
        // characters out of the plain-text summary.
        summary.setText(hasText ? Html.fromHtml(item.getDescription()).toString().replace("\uFFFC", "").trim() : "");
        summary.setVisibility(hasText ? View.VISIBLE : View.GONE);

        SimpleDraweeView thumbnail = v.findViewById(R.id.feeditem_thumbnail);
        if (TextUtils.isEmpty(item.getImageLink())) {
            thumbnail.setVisibility(View.GONE);
        } else {
            thumbnail.setVisibility(View.VISIBLE);
            // While inactive, only visibility is set and no image request is made.
            if (active) thumbnail.setImageURI(item.getImageLink());
        }

        v.findViewById(R.id.feeditem_star).setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

        // The play state is written onto the item on every bind, from the context's current
        // playing id, and mediaState reads it next, so this must come first.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(context.playingFeedItemId);
        item.playState = item.isPlaying ? context.playerState : 0;
        TextView media = v.findViewById(R.id.feeditem_media);
        media.setVisibility(item.getEnclosureLink() != null ? View.VISIBLE : View.GONE);
        media.setText(mediaState(item));
    }

    /** The enclosure mark: playing, downloading (percent), downloaded, played, or the plain mark. */
    private String mediaState(FeedItem item) {
        if (item.isPlaying) return context.getString(R.string.playing);
        // A download in progress shows its rounded percentage, e.g. 42.6 becomes "43%", and takes
        // precedence over completed and played.
        if (item.DownloadState == Download.STATE_DOWNLOADING) return Math.round(item.PercentDownloaded) + "%";
        if (item.DownloadState == Download.STATE_COMPLETED) return context.getString(R.string.downloaded);
        Integer duration = item.getEnclosureDuration();
        // An enclosure counts as played only when its duration is positive and the saved position
        // equals it exactly.
        if (duration != null && duration > 0 && duration.equals(item.getEnclosureCurrentPosition())) return context.getString(R.string.played);
        return context.getString(R.string.media);
    }
}
