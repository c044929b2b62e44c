package com.appyet.manager;

import android.view.View;

/** The media side of the app: the player bar under the list. */
public class MediaManager {

    /** The bar under the content, set by MainActivity; it hides with the toolbar. */
    public View playerBar;

    public void hidePlayerBar() {
        if (playerBar != null) playerBar.setVisibility(View.GONE);
    }

    public void showPlayerBar() {
        if (playerBar != null) playerBar.setVisibility(View.VISIBLE);
    }
}
