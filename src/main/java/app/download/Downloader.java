/*
 * Downloads a URL into a local file on a new thread per call. download returns at once; fetch
 * opens the connection, fails on any status but 200, creates parent directories, streams the body
 * to the file, and reports progress whenever the whole percentage changes. Every callback runs on
 * that worker thread, so a UI caller must post back to its own thread. A call ends with either
 * success or failure: success comes after the file stream is closed, and failure after a non-200
 * status or an IOException.
 */
package app.download;

import app.core.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL into a local file on a worker thread.
 */
public class Downloader {

    /**
     * Called on the download thread, not on the caller's thread.
     */
    public interface DownloadCallback {
        /**
         * progress is the percentage of the announced length, 0 when no length is announced.
         */
        void onDownloadProgress(int progress, long reachedSize);

        void onDownloadSuccess(String path);

        void onDownloadFailed();
    }

    /**
     * Each call starts its own thread, without a queue or limit.
     */
    public void download(final String url, final String localFile, final DownloadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(url, localFile, callback);
            }
        }).start();
    }

    private static void fetch(String url, String localFile, DownloadCallback callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Waits up to 10 s to connect and 30 s between reads.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.logError("download responseCode: " + connection.getResponseCode());
                callback.onDownloadFailed();
                return;
            }
            // getContentLength gives -1 when the length is unknown; the check below then makes
            // every percentage 0.
            long total = connection.getContentLength();
            File file = new File(localFile);
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                long reached = 0;
                // Starting at -1 makes the first block always report, even at 0%. For a 20000-byte
                // body read in 8192-byte blocks, the reports are 40, 81 and 100.
                int progress = -1;
                int read;
                while ((read = in.read(buf)) != -1) {
                    out.write(buf, 0, read);
                    reached += read;
                    // Reported when the percentage changes, not for every block.
                    int now = total > 0 ? (int) (reached * 100 / total) : 0;
                    if (now != progress) {
                        progress = now;
                        callback.onDownloadProgress(progress, reached);
                    }
                }
            }
            // Runs after try-with-resources has closed the file, so the file is complete.
            callback.onDownloadSuccess(localFile);
        } catch (IOException e) {
            Logger.logError("download failed: " + e);
            callback.onDownloadFailed();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
