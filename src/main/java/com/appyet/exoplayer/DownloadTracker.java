package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;

import app.core.util.ErrorLogger;

/** Keeps the downloads by their media URI and follows the download manager's changes. */
public class DownloadTracker {

    private final DownloadManager downloadManager;
    private final HashMap<Uri, Download> downloads = new HashMap<>();

    DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException ex) {
            ErrorLogger.log(ex);
        }
    }

    public Download getDownload(String url) {
        return url == null ? null : downloads.get(Uri.parse(url));
    }

    public HashMap<Uri, Download> getDownloads() {
        return downloads;
    }

    /**
     * Starts the download of a progressive media file under the request id, with its title as the request's data.
     * The fragment manager, extension and renderers factory would serve a track choice of adaptive media, which a
     * single file doesn't need.
     */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension, RenderersFactory renderersFactory) {
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(url))
                .setData(Util.getUtf8Bytes(title == null ? "" : title))
                .build();
        downloadManager.addDownload(request);
    }
}
