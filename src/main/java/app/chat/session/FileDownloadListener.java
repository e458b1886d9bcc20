/*
 * Receives file downloads started by the shared chat WebView, logs their details and opens
 * KFFileDownloadActivity over the top activity with the file name, URL and size. When no activity
 * is on top, the download is dropped.
 */
package app.chat.session;

import app.core.ActivityStack;
import app.core.Logger;

import android.app.Activity;
import android.content.Intent;
import android.webkit.DownloadListener;

import com.example.weblibrary.Activity.KFFileDownloadActivity;

public class FileDownloadListener implements DownloadListener {

    /**
     * The session manager is not kept.
     */
    public FileDownloadListener(ChatSessionManager sessionManager) {
    }

    @Override // android.webkit.DownloadListener
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Logger.logInfo("url: " + url);
        Logger.logInfo("userAgent: " + userAgent);
        Logger.logInfo("contentDisposition: " + contentDisposition);
        Logger.logInfo("mimeType: " + mimeType);
        Logger.logInfo("contentLength: " + contentLength);

        Activity activity = ActivityStack.getTopActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, KFFileDownloadActivity.class);
        // The name comes from Content-Disposition with its "attachment; filename=" prefix and any
        // path removed; for example, "attachment; filename=dir/a.pdf" gives "a.pdf".
        intent.putExtra("file_name", baseName(contentDisposition.replace("attachment; filename=", "")));
        intent.putExtra("file_url", url);
        intent.putExtra("file_size", contentLength);
        activity.startActivity(intent);
    }

    private static String baseName(String name) {
        // Takes whichever of the last '/' or '\' comes later; with neither present, the whole name
        // is returned.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return slash >= 0 ? name.substring(slash + 1) : name;
    }
}
