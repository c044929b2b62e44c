package com.appyet.manager;

import android.view.View;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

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

    /** Removes the item's enclosure download and its file. */
    public void deleteDownload(FeedItem item) {
        Download download = download(item);
        if (download != null) ExoDownLoadManger.getSingle().getDownloadManager().removeDownload(download.request.id);
    }

    public void pauseDownload(FeedItem item) {
        Download download = download(item);
        if (download != null) ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(download.request.id, STOP_REASON_PAUSED);
    }

    public void resumeDownload(FeedItem item) {
        Download download = download(item);
        if (download != null) ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(download.request.id, Download.STOP_REASON_NONE);
    }

    private static final int STOP_REASON_PAUSED = 1;

    private Download download(FeedItem item) {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
    }
}
