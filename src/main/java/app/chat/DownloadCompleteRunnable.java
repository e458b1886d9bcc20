/*
 * Runnable that switches the download screen to its finished state. It hides the progress bar,
 * shows "已下载" and re-enables the button labelled "打开", so the next click in DownloadClickListener
 * opens the file.
 */
package app.chat;

import android.view.View;

import com.example.weblibrary.Activity.KFFileDownloadActivity;

public class DownloadCompleteRunnable implements Runnable {
    private final KFFileDownloadActivity activity;

    public DownloadCompleteRunnable(KFFileDownloadActivity downloadActivity) {
        this.activity = downloadActivity;
    }

    @Override
    public void run() {
        KFFileDownloadActivity.getProgressBar(activity).setVisibility(View.GONE);
        KFFileDownloadActivity.getStatusView(activity).setText("已下载");
        KFFileDownloadActivity.getActionButton(activity).setEnabled(true);
        KFFileDownloadActivity.getActionButton(activity).setText("打开");
    }
}
