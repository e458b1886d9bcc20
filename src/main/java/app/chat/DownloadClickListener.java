/*
 * Handles clicks on the download screen's action button, whose label doubles as its state. "打开"
 * opens the finished file. "下载" or "重新下载" start a download when write-storage permission is held,
 * or ask for it otherwise. The runnables in this package set the label back to "打开" or "重新下载" when
 * a download ends. While a download runs, the button is disabled and labelled "正在下载", which
 * matches neither branch.
 */
package app.chat;

import android.view.View;

import app.core.AndroidUtils;
import app.core.DownloadManager;

import com.example.weblibrary.Activity.KFFileDownloadActivity;

/**
 * 下载文件
 */
public class DownloadClickListener implements View.OnClickListener {
    private final KFFileDownloadActivity activity;

    public DownloadClickListener(KFFileDownloadActivity downloadActivity) {
        this.activity = downloadActivity;
    }

    @Override
    public void onClick(View view) {
        if ("打开".equals(KFFileDownloadActivity.getActionButton(activity).getText().toString())) { // 文件已经下载完成，点击后将直接打开文件
            KFFileDownloadActivity.openFile(activity);
            return;
        }
        if ("下载".equals(KFFileDownloadActivity.getActionButton(activity).getText().toString()) || "重新下载".equals(KFFileDownloadActivity.getActionButton(activity).getText().toString())) {
            // 判断写入存储权限
            if (AndroidUtils.hasPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // 下载过程中禁用按钮
                KFFileDownloadActivity.getActionButton(activity).setEnabled(false);
                // The activity itself is passed as the receiver of the download's progress and
                // outcome.
                DownloadManager.getInstance().download(KFFileDownloadActivity.getFileUrl(activity), KFFileDownloadActivity.getFilePath(activity), activity);
                KFFileDownloadActivity.getProgressBar(activity).setVisibility(View.VISIBLE);
                KFFileDownloadActivity.getStatusView(activity).setText("正在下载");
                KFFileDownloadActivity.getActionButton(activity).setText("正在下载");
            } else {
                // 0x101 tags this request; nothing is downloaded on this click.
                AndroidUtils.requestPermissions(activity, 0x101, "android.permission.WRITE_EXTERNAL_STORAGE");
            }
        }
    }
}
