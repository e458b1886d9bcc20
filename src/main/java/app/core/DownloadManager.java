package app.core;

import app.download.Downloader;
import app.download.Downloader.DownloadCallback;

import java.util.HashMap;

public class DownloadManager {
    public static volatile DownloadManager instance;

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Maps url to local file for downloads in progress; the wrapper removes the entry on success
     * or failure.
     */
    public HashMap<String, String> downloading = new HashMap<>();

    public Downloader downloader = new Downloader();

    public void download(String url, String localFile, DownloadCallback callback) {
        // A second request for a url already downloading is ignored, and its callback is never
        // called.
        if(!downloading.containsKey(url)) {
            downloading.put(url, localFile);
            downloader.download(url, localFile, new DownloadListenerWrapper(this, url, callback));
        }
    }
}
