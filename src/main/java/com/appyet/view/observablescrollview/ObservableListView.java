/*
 * Extends ListView to pass each touch event and each scroll change to a ScrollTracker, which
 * reports them to the callbacks set here.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/** A ListView that reports its scrolling and each touch's direction to ObservableScrollViewCallbacks. */
public class ObservableListView extends ListView {

    private final ScrollTracker tracker = new ScrollTracker();

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker sees the touch before the list handles it, and the list's own result is
        // returned unchanged.
        tracker.onTouch(ev);
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The tracker gets the list's computed vertical offset, not the l/t arguments.
        tracker.onScroll(computeVerticalScrollOffset());
    }
}
