/*
 * Keeps the state of one touch, from ACTION_DOWN to its ACTION_UP or ACTION_CANCEL, and reports
 * it. A down sets dragging and firstScroll, so the first changed offset after it is reported with
 * firstScroll true. The end of the touch reports the direction from the vertical distance moved.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/** Follows one touch of an observable list and reports it to the callbacks. */
final class ScrollTracker {

    ObservableScrollViewCallbacks callbacks;
    private float downY;
    private boolean dragging;
    private boolean firstScroll;
    private int lastScrollY;

    void onTouch(MotionEvent ev) {
        if (callbacks == null) return;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = true;
                firstScroll = true;
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                float dy = ev.getY() - downY;
                // A finger that ends 30 pixels above where it went down gives dy = -30 and UP; no
                // vertical movement gives STOP.
                callbacks.onUpOrCancelMotionEvent(dy < 0 ? ScrollState.UP : dy > 0 ? ScrollState.DOWN : ScrollState.STOP);
                break;
            default:
                break;
        }
    }

    void onScroll(int scrollY) {
        if (callbacks == null || scrollY == lastScrollY) return;
        lastScrollY = scrollY;
        callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        firstScroll = false;
    }
}
