/*
 * Runnable that carries one progress value, fixed at construction, and writes it to the download
 * screen's progress bar when run; the bar's own range decides what the value means.
 */
package app.chat;

import com.example.weblibrary.Activity.KFFileDownloadActivity;

/**
 * 主线程处理更新下载进度条
 */
public class DownloadProgressUpdater implements Runnable {
    private final int progress;
    private final KFFileDownloadActivity activity;

    public DownloadProgressUpdater(KFFileDownloadActivity downloadActivity, int progress) {
        this.activity = downloadActivity;
        this.progress = progress;
    }

    @Override
    public void run() {
        KFFileDownloadActivity.getProgressBar(activity).setProgress(progress);
    }
}
