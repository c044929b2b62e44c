package com.appyet.view.observablescrollview;

public interface ObservableScrollViewCallbacks {

    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    /** At the end of a touch: UP when the content was dragged up, DOWN when dragged down. */
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
