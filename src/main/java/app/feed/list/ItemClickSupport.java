/*
 * Installs one child-attach listener that gives each row view its tap and long-press handlers as
 * it appears. Those handlers read the current listener fields at event time, so listeners set or
 * replaced later apply to rows already on screen. addTo finds an existing instance through the
 * list's tag, so repeated calls share a single one.
 */
package app.feed.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.world.news.appl.R;

/** Tap and long-press listeners for a RecyclerView's rows, by adapter position. One per list (kept as the list's tag). */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Storing itself in the tag before any row attaches is what lets addTo return this
        // instance later instead of stacking a second set of handlers.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    if (onItemClickListener != null) onItemClickListener.onItemClicked(recyclerView, position(v), v);
                });
                // With no long-press listener, this returns false so the event is not consumed.
                view.setOnLongClickListener(v -> onItemLongClickListener != null && onItemLongClickListener.onItemLongClicked(recyclerView, position(v), v));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }

    private int position(View v) {
        // The position comes from the holder at the time of the event, so it follows inserts and
        // removals; it can be RecyclerView.NO_POSITION while the adapter has pending changes.
        return recyclerView.getChildViewHolder(v).getAdapterPosition();
    }
}
