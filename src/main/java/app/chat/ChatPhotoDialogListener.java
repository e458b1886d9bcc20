package app.chat;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import app.config.AppConfig;
import app.core.AndroidUtils;
import app.core.Logger;

import com.example.weblibrary.Activity.KFChatActivity;

import java.io.File;

/**
 * 相册、拍照对话框监听器
 */
public class ChatPhotoDialogListener implements DialogInterface.OnClickListener {
    private final KFChatActivity activity;

    public ChatPhotoDialogListener(KFChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    /**
     * which 0 picks from the gallery and any other index takes a photo. Every path that starts no
     * activity calls cancelFileChooser or asks for permissions, whose answer in KFChatActivity
     * starts it or cancels, so the chooser is never left waiting.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            // 从相册中获取图片

            //若SDK版本大于等于16
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                //判断是否拥有读外部存储权限
                if (AndroidUtils.hasPermission(activity, "android.permission.READ_EXTERNAL_STORAGE")) {
                    //如果已经拥有权限，启动相册
                    try {
                        KFChatActivity.setPickIntent(activity, AndroidUtils.createPickImageIntent());
                        // Request code 1 marks the gallery result and request code 2 below marks
                        // the camera result.
                        activity.startActivityForResult(KFChatActivity.getPickIntent(activity), 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logError(e.getLocalizedMessage());
                        Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        KFChatActivity.cancelFileChooser(activity);
                    }

                } else {
                    //如果没有相关权限，申请权限
                    // The chooser stays pending, so that the answer to the request opens the
                    // album or releases it. 0x101 tags this request.
                    AndroidUtils.requestPermissions(activity, 0x101, "android.permission.READ_EXTERNAL_STORAGE");
                }
            } else {
                //否则直接启动相册
                try {
                    KFChatActivity.setPickIntent(activity, AndroidUtils.createPickImageIntent());
                    activity.startActivityForResult(KFChatActivity.getPickIntent(activity), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logError(e.getLocalizedMessage());
                    Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    KFChatActivity.cancelFileChooser(activity);
                }

            }
        } else {
            // 拍摄一张图片
            // 检查写外部存储和相机权限
            String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
            // Below API 23 permissions are granted at install time, so the flag stays true there.
            boolean hasPermissions = true;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    for (String permission : permissions) {
                        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                            hasPermissions = false;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError(e.getLocalizedMessage());
                // A failed check counts as a missing permission and leads to a request.
                hasPermissions = false;
            }
            if (hasPermissions) {
                try {
                    File sdcard = Environment.getExternalStorageDirectory();
                    // 设置拍照保存的图片地址
                    File file = new File(sdcard.getPath() + "/" + System.currentTimeMillis() + ".jpg");

                    KFChatActivity.setPhotoUri(activity, Uri.fromFile(file));

                    Logger.logInfo("SDK_INT: " + Build.VERSION.SDK_INT);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Logger.logInfo("使用FileProvider: " + KFChatActivity.getPhotoUri(activity));
                        // The authority is the package name plus ".fileprovider", set in
                        // ChatSessionManager.initialize.
                        KFChatActivity.setPhotoUri(activity, FileProvider.getUriForFile(activity, AppConfig.fileProviderAuthority, file));
                    }

                    // 拍照动作
                    AndroidUtils.takePicture(activity, KFChatActivity.getPhotoUri(activity), 2);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logError(e.getLocalizedMessage());
                    Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    KFChatActivity.cancelFileChooser(activity);
                }
            } else {
                // The chooser stays pending for the answer to the request, as above. 0x102 tags
                // the combined request. Both permissions are asked for even if one is already
                // granted.
                AndroidUtils.requestPermissions(activity, 0x102, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
            }
        }
    }
}
