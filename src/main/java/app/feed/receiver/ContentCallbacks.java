package app.feed.receiver;

import android.content.Intent;

/** A screen told of the article broadcast (a sync has stored its items). */
public interface ContentCallbacks {
    void onBroadcastReceived(Intent intent);
}
