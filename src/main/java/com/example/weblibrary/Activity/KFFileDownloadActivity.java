/*
 * Shows one received file, named and sized by the starting Intent, and lets the user download it
 * into an app cache directory or open it once it is there. onCreate builds the icon and a readable
 * size. It also builds a target path, which must stay inside the receive directory, and compares
 * any existing file's length with the expected size to label the button. Clicks go to
 * DownloadClickListener. The download started after permission code 257 reports back through the
 * Downloader.DownloadCallback methods, each of which posts a runnable to the UI thread. filePath
 * is set in onCreate, replaced by onDownloadSuccess, and read by openFile and the static
 * accessors.
 */
package com.example.weblibrary.Activity;

import app.chat.DownloadClickListener;
import app.chat.DownloadCompleteRunnable;
import app.chat.DownloadFailedRunnable;
import app.chat.DownloadProgressUpdater;
import app.config.AppConfig;
import app.core.ActivityStack;
import app.core.AndroidUtils;
import app.core.DownloadManager;
import app.core.FileUtils;
import app.core.Logger;
import app.download.Downloader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;

public class KFFileDownloadActivity extends Activity implements Downloader.DownloadCallback {
    public ImageView iconView; /** 文件图标 */
    public TextView nameView; /** 文件名 */
    public TextView stateView; /** 下载状态 */
    public TextView sizeView; /** 文件大小 */
    public ProgressBar progressBar; /** 进度条 */
    public Button btn; /** 下载按钮 */

    /**
     * These start as empty strings and are overwritten in onCreate; filePath may be replaced again
     * by onDownloadSuccess.
     */
    public String fileUrl = ""; /** 待下载的文件URL */
    public String fileName = ""; /** 文件名 */
    public String filePath = ""; /** 文件存储路径 */

    /**************************** 供外部监听器访问的方法 start ****************************/

    public static Button getActionButton(KFFileDownloadActivity activity) {
        return activity.btn;
    }

    /**
     * Lets a listener open the file through the instance method, which builds its URI from the
     * current filePath.
     */
    public static void openFile(KFFileDownloadActivity activity) {
        activity.openFile();
    }

    public static String getFileUrl(KFFileDownloadActivity activity) {
        return activity.fileUrl;
    }

    public static String getFilePath(KFFileDownloadActivity activity) {
        return activity.filePath;
    }

    public static ProgressBar getProgressBar(KFFileDownloadActivity activity) {
        return activity.progressBar;
    }

    public static TextView getStatusView(KFFileDownloadActivity activity) {
        return activity.stateView;
    }

    /**************************** 供外部监听器访问的方法 end ****************************/

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, as window features must be.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActivityStack.getInstance().push(KFFileDownloadActivity.this);
        // ordinal 0 picks the white layout; any other value picks the black one.
        int resId = (AppConfig.titleTheme.ordinal() != 0)
                ? AndroidUtils.getLayoutId(this, "activity_kf_file_download_black")
                : AndroidUtils.getLayoutId(this, "activity_kf_file_download_white");
        Logger.logInfo("resId: " + resId);
        setContentView(resId);

        // 加载ToolBar
        Toolbar toolbar = (Toolbar) findViewById(AndroidUtils.getId(this, "toolbar"));
        toolbar.setBackgroundColor(AppConfig.backgroundColor);
        setupToolbar(toolbar, true);

        iconView = (ImageView) findViewById(AndroidUtils.getId(this, "iv_icon"));
        nameView = (TextView) findViewById(AndroidUtils.getId(this, "tv_file_name"));
        stateView = (TextView) findViewById(AndroidUtils.getId(this, "tv_state"));
        sizeView = (TextView) findViewById(AndroidUtils.getId(this, "tv_file_size"));
        progressBar = (ProgressBar) findViewById(AndroidUtils.getId(this, "progress_bar"));
        btn = (Button) findViewById(AndroidUtils.getId(this, "btn"));

        Intent intent = getIntent();
        fileUrl = intent.getStringExtra("file_url");
        fileName = intent.getStringExtra("file_name");

        // 设置 File Icon
        int fileIconResId = AndroidUtils.getMipmapId(AppConfig.mContext, "fileunknown");
        // Lowercasing makes the extension match case-insensitive: "Report.DOCX" becomes
        // "report.docx" and gets type_doc, while a name with no listed extension keeps
        // fileunknown.
        String inputName = fileName.toLowerCase();
        if (inputName.endsWith(".txt")) {
            fileIconResId = AndroidUtils.getMipmapId(AppConfig.mContext, "type_txt");
        } else if (inputName.endsWith(".doc") || inputName.endsWith(".docx")) {
            fileIconResId = AndroidUtils.getMipmapId(AppConfig.mContext, "type_doc");
        } else if (inputName.endsWith(".xls") || inputName.endsWith(".xlsx")) {
            fileIconResId = AndroidUtils.getMipmapId(AppConfig.mContext, "type_xls");
        } else if (inputName.endsWith(".ppt") || inputName.endsWith(".pptx")) {
            fileIconResId = AndroidUtils.getMipmapId(AppConfig.mContext, "type_ppt");
        } else if (inputName.endsWith(".pdf") || inputName.endsWith(".pdfx")) {
            fileIconResId = AndroidUtils.getMipmapId(AppConfig.mContext, "type_pdf");
        } else if (inputName.endsWith(".zip") || inputName.endsWith(".zipx")) {
            fileIconResId = AndroidUtils.getMipmapId(AppConfig.mContext, "compressed");
        } else if (inputName.endsWith(".amr") || inputName.endsWith(".mp3") || inputName.endsWith(".wav")) {
            fileIconResId = AndroidUtils.getMipmapId(AppConfig.mContext, "type_voice");
        } else if (inputName.endsWith(".mp4") || inputName.endsWith(".avi") || inputName.endsWith(".rmvb") || inputName.endsWith(".asf") || inputName.endsWith(".wmv")) {
            fileIconResId = AndroidUtils.getMipmapId(AppConfig.mContext, "type_video");
        }
        iconView.setImageResource(fileIconResId);

        // 设置文件名和文件大小的初始显示状态
        nameView.setText(fileName);
        long fileSize = intent.getLongExtra("file_size", 0); // "250.00K"
        // Each step divides by 1024 and stops at the first unit whose value is below 1. Example:
        // 256000 bytes gives 250.0 KB, and 0.244 MB is below 1, so the result is "250.00K". 500
        // bytes stays in bytes and prints as "500.0B" because size is a double; a missing extra
        // gives 0 and "0.0B".
        double size = fileSize;
        double kiloByte = size / 1024;
        double megaByte;
        double gigaByte;
        double teraBytes;
        String result;
        if (kiloByte < 1) { // Byte
            result = size + "B";
        } else {
            megaByte = kiloByte / 1024;
            if (megaByte < 1) { // KB
                // Rounds half-up to two decimals: 1536 bytes gives 1.5 KB, printed "1.50K", and
                // 5242880 bytes gives "5.00M".
                BigDecimal temp = new BigDecimal(Double.toString(kiloByte));
                result = temp.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "K";
            } else {
                gigaByte = megaByte / 1024;
                if (gigaByte < 1) { // MB
                    BigDecimal temp = new BigDecimal(Double.toString(megaByte));
                    result = temp.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "M";
                } else {
                    // Terabytes are the largest unit, so bigger sizes still print in T; 2048 TB
                    // becomes "2048.00T".
                    teraBytes = gigaByte / 1024;
                    if (teraBytes < 1) { // GB
                        BigDecimal temp = new BigDecimal(Double.toString(gigaByte));
                        result = temp.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "G";
                    } else {
                        BigDecimal temp = new BigDecimal(teraBytes); // TB
                        result = temp.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "T";
                    }
                }
            }
        }
        sizeView.setText(result);

        // 检查文件是否存在，根据具体情况，显示或者隐藏Button：下载或者打开
        StringBuilder filePathBuffer = new StringBuilder();
        String cacheDir = "";
        // The external cache is used when storage is mounted and getExternalCacheDir returns a
        // directory; in every other case the internal cache directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalCacheDir = getApplicationContext().getExternalCacheDir(); // SD Card
            if (externalCacheDir != null) {
                cacheDir = externalCacheDir.getPath();
            } else {
                cacheDir = getApplicationContext().getCacheDir().getPath();
            }
        } else {
            cacheDir = getApplicationContext().getCacheDir().getPath(); // internal memory
        }
        // Each segment carries its own leading slash on top of File.separator; java.io.File
        // collapses the doubled separators, and the canonical paths compared below are normalised
        // as well.
        filePathBuffer.append(cacheDir)
                .append(File.separator)
                .append("/53KF_SDK")
                .append(File.separator)
                .append("/FileReceive")
                .append(File.separator)
                .append(fileName);
        filePath = filePathBuffer.toString();
        Logger.logInfo("filePath: " + filePath);
        // receiveDir is built from the same segments, so the containment check compares like with
        // like.
        File receiveDir = new File(cacheDir + File.separator + "/53KF_SDK" + File.separator + "/FileReceive");
        // Rejects a fileName that resolves outside the receive directory. For example, "../x"
        // canonicalises into the parent directory, and an empty name resolves to the directory
        // itself; either way the screen closes before any state is shown.
        if (!isInsideDir(receiveDir, new File(filePath))) {
            Toast.makeText(this, "获取文件失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        File file = new File(filePath);
        long length;
        if (file.exists()) {
            length = file.length();
            Logger.logInfo("文件存在: " + filePath);
            // Equal lengths mean the download is complete. A shorter file counts as in progress
            // only while DownloadManager still lists fileUrl; otherwise it is offered for
            // download, like a longer file or a missing one. With no file_size extra, fileSize is
            // 0, so an existing empty file counts as downloaded.
            if (fileSize == length) {
                btn.setText("打开");
                stateView.setText("已下载");
            } else if (fileSize > length) {
                if (DownloadManager.getInstance().downloading.containsKey(fileUrl)) {
                    btn.setEnabled(false);
                    btn.setText("打开");
                    stateView.setText("下载中");
                } else {
                    btn.setText("下载");
                    stateView.setText("未下载");
                }
            } else {
                btn.setText("下载");
                stateView.setText("未下载");
            }
        } else {
            Logger.logInfo("文件不存在: " + filePath);
            btn.setText("下载");
            stateView.setText("未下载");
        }
        btn.setOnClickListener(new DownloadClickListener(this));
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as "FileReceive2/a" from matching
            // "FileReceive" as a plain prefix; an IOException while resolving counts as outside.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        ActivityStack.getInstance().remove(this);
        super.onDestroy();
    }

    @Override
    public void onDownloadSuccess(String filePath) { // 下载后的文件存储地址
        // filePath is updated before the runnable is posted, so UI-thread code, including
        // openFile, sees the downloader's final location.
        this.filePath = filePath;
        // runOnUiThread runs the runnable at once when already on the UI thread and queues it
        // otherwise, so these callbacks may arrive from a worker thread.
        runOnUiThread(new DownloadCompleteRunnable(this));
    }

    @Override
    public void onDownloadFailed() {
        runOnUiThread(new DownloadFailedRunnable(this));
    }

    @Override
    public void onDownloadProgress(int progress, long reachedSize) {
        runOnUiThread(new DownloadProgressUpdater(this, progress));
    }

    /**
     * 如果是ActionBar，处理点击返回按钮的情况
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 请求权限后的回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Here 257 is the write grant for the download; every entry must be PERMISSION_GRANTED,
        // and an empty grantResults leaves the flag true.
        if (requestCode == 257) {
            boolean writeExternalStorageIsOk = true;
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    writeExternalStorageIsOk = false;
                    break;
                }
            }
            if(writeExternalStorageIsOk){
                // Disabling the button first stops further taps from reaching
                // DownloadClickListener while the download runs.
                btn.setEnabled(false);
                DownloadManager.getInstance().download(fileUrl, filePath, this);
                progressBar.setVisibility(View.VISIBLE);
                stateView.setText("正在下载");
                btn.setText("正在下载");
            }else{
                // A refusal only shows a toast and the button keeps its state, so the user can tap
                // again after granting the permission in settings.
                Toast.makeText(this,"请去\"设置\"中开启本应用的媒体文件读写权限", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**************************** Toolbar 的定制的实现 start ****************************/

    /**
     * setup Toolbar
     */
    public void setupToolbar(Toolbar toolbar, boolean homeAsUpEnable) {
        // With a window action bar the fixed title goes there and the toolbar is hidden; otherwise
        // the toolbar's title view carries it and the toolbar becomes the action bar. Below API 21
        // only the home-as-up flag is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getActionBar() != null) {
                getActionBar().setTitle("文件");
                toolbar.setVisibility(View.GONE);
            } else {
                toolbar.setTitle("");
                ((TextView) toolbar.findViewById(AndroidUtils.getId(this, "toolbar_title"))).setText("文件");
                setActionBar(toolbar);
            }
        }
        getActionBar().setDisplayHomeAsUpEnabled(homeAsUpEnable);
    }

     /**************************** Toolbar定制的实现 end ****************************/


    /**
     * 打开文件
     */
    public final void openFile() {
        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
        openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // Android 7.0 及以上使用FileProvider
            File file = new File(filePath);
            Uri uriForFile = FileProvider.getUriForFile(this, AppConfig.fileProviderAuthority, file);
            openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The MIME type is derived from the file extension, so the system can pick a viewer
            // for that type.
            String type = FileUtils.getMimeType(FileUtils.getFileExtension(filePath));
            openFileIntent.setDataAndType(uriForFile, type);
        } else{
            openFileIntent.setDataAndType(Uri.fromFile(new File(filePath)), FileUtils.getMimeType(FileUtils.getFileExtension(filePath)));
        }
        startActivity(openFileIntent);
    }
}
