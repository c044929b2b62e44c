package app.feed.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Asks for the next page when the list is scrolled within a few rows of its end, once per growth of the list. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final int THRESHOLD = 5;
    private final GridLayoutManager layoutManager;
    private int previousTotal;
    private boolean loading;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int totalItemsCount);

    /** Starts over, as for a list loaded anew. */
    public void resetState() {
        previousTotal = 0;
        loading = false;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int total = layoutManager.getItemCount();
        if (total < previousTotal) resetState();
        if (loading && total > previousTotal) loading = false;
        if (!loading && total > 1 && layoutManager.findLastVisibleItemPosition() + THRESHOLD * layoutManager.getSpanCount() >= total - 1) {
            previousTotal = total;
            loading = true;
            onLoadMore(total);
        }
    }
}
