package app.core;

import app.download.Downloader.DownloadCallback;

/**
 * Wraps the caller's callback so the url is removed from DownloadManager.downloading when a
 * download ends, allowing it to be fetched again.
 */
public class DownloadListenerWrapper implements DownloadCallback {
    private final DownloadManager downloadManager;
    private final String url;
    private final DownloadCallback callback;

    public DownloadListenerWrapper(DownloadManager downloadManager, String url, DownloadCallback callback) {
        this.downloadManager = downloadManager;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void onDownloadProgress(int code, long downloadProgress) {
        // A null callback is allowed; progress is then dropped.
        if (callback != null) {
            callback.onDownloadProgress(code, downloadProgress);
        }
    }

    @Override
    public void onDownloadFailed() {
        // Removed before the caller is notified, so a retry started from the callback is not
        // ignored as a duplicate.
        downloadManager.downloading.remove(url);
        if (callback != null) {
            callback.onDownloadFailed();
        }
    }

    @Override
    public void onDownloadSuccess(String path) {
        downloadManager.downloading.remove(url);
        if (callback != null) {
            callback.onDownloadSuccess(path);
        }
    }
}
