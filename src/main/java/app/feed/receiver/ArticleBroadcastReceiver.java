package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the article broadcast (appContext.articleBroadcastAction) to the screen that registered it. */
public class ArticleBroadcastReceiver extends BroadcastReceiver {

    private final ContentCallbacks callbacks;

    public ArticleBroadcastReceiver(ContentCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callbacks.onBroadcastReceived(intent);
    }
}
