/*
 * Runnable that returns the download screen to a retry state after a failure. It hides the
 * progress bar, shows a network error text and re-enables the button as "重新下载", which
 * DownloadClickListener treats like "下载".
 */
package app.chat;

import android.view.View;

import com.example.weblibrary.Activity.KFFileDownloadActivity;

public class DownloadFailedRunnable implements Runnable {
    private final KFFileDownloadActivity activity;

    public DownloadFailedRunnable(KFFileDownloadActivity downloadActivity) {
        this.activity = downloadActivity;
    }

    @Override
    public void run() {
        KFFileDownloadActivity.getProgressBar(activity).setVisibility(View.GONE);
        KFFileDownloadActivity.getStatusView(activity).setText("文件下载失败，请检查网络");
        KFFileDownloadActivity.getActionButton(activity).setEnabled(true);
        KFFileDownloadActivity.getActionButton(activity).setText("重新下载");
    }
}
