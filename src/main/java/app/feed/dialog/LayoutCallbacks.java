package app.feed.dialog;

/** Told which layout the user picked for the list. */
public interface LayoutCallbacks {
    void onLayoutSelected(String layout);
}
