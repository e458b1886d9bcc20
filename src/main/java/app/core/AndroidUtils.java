package app.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndroidUtils {
    /**
     * Below API 23 permissions are granted at install, so this returns true; any exception while
     * checking yields false.
     */
    public static boolean hasPermission(Activity activity, String perm) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int ret = ContextCompat.checkSelfPermission(activity, perm);
                Logger.logInfo("checkSelfPermission: " + ret);
                return (ret == PackageManager.PERMISSION_GRANTED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    public static int getLayoutId(Context context, String resName) {
        return getResourceId(context, "layout", resName);
    }

    public static int getId(Context context, String resName) {
        return getResourceId(context, "id", resName);
    }

    public static int getMipmapId(Context context, String resName) {
        return getResourceId(context, "mipmap", resName);
    }

    /**
     * Looks the name up by reflection on the app's generated R class, e.g. type "layout" matches
     * the nested class R$layout. Returns 0 when the class, the type or the field is missing.
     */
    public static int getResourceId(Context context, String type, String name) {
        int id = 0;
        String packageName = context.getPackageName();
        try {
            Class<?>[] classes = Class.forName(packageName + ".R").getClasses();
            Class<?> desireClass = null;
            int length = classes.length;
            for (int i = 0; i < length; i++) {
                Class<?> clz = classes[i];
                // Nested class names have the form package.R$type, so index 1 after splitting on
                // '$' is the type.
                if (clz.getName().split("\\$")[1].equals(type)) {
                    desireClass = clz;
                    break;
                }
            }
            if (desireClass != null)
                id = desireClass.getField(name).getInt(desireClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * 创建文件选择器
     */
    public static Intent createPickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return Intent.createChooser(intent, null);
    }

    /**
     * Returns an empty string if the package info lookup fails.
     */
    public static String getPackageName(Context mContext) {
        String packageName = "";
        try {
            packageName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * 拍照
     */
    public static void takePicture(Activity activity, Uri uri, int requestCode) {
        Intent intent = new Intent();
        Logger.logInfo("takePicture: " + uri);
        // On API 24 and up the camera app gets temporary read and write access to the output Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //临时申请访问权限
            Logger.logInfo("临时授权");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setAction("android.media.action.IMAGE_CAPTURE");//照相
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 获取图片路径
     */
    public static String getPathFromResult(Context context, Intent mCameraIntent, Intent data) {
        // Prefers the Uri returned in data and returns it early only if it resolves to an existing
        // file. Otherwise it falls back to the output Uri stored in the camera intent.
        String result = null;
        if (data != null) {
            Uri uri = data.getData();
            if (null != uri) {
                result = FileUtils.getPathFromUri(context, uri);
            }
            if (!TextUtils.isEmpty(result) && new File(result).exists()) {
                return result;
            }
        }
        if (mCameraIntent != null) {
            Uri sourceUri = mCameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (sourceUri != null) {
                String sourceScheme = sourceUri.getScheme();
                // Only file Uris are turned into a path here; for any other scheme, result keeps
                // whatever the data step produced.
                if (sourceScheme != null && sourceScheme.startsWith(ContentResolver.SCHEME_FILE)) {
                    result = sourceUri.getPath();
                }
            }
        }
        // May hold a path whose file does not exist, or null when neither source yields one.
        return result;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        // Does nothing for an empty list or below API 23, where permissions are granted at
        // install.
        if (null == permissions || permissions.length == 0) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        List<String> mRequestPermissions = null;
        List<String> all = Arrays.asList(permissions);
        if (null != all && all.size() != 0) {
            mRequestPermissions = new ArrayList<String>();
            // Only permissions not yet granted are requested; a failing check is logged and that
            // permission is skipped.
            for (String permission : all) {
                try {
                    int permissionState = activity.checkSelfPermission(permission);
                    if (permissionState != PackageManager.PERMISSION_GRANTED) {
                        mRequestPermissions.add(permission);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logError(e.getLocalizedMessage());
                }
            }
        }
        // When everything is already granted no request is made, so no result arrives for
        // requestCode.
        if (null != mRequestPermissions && mRequestPermissions.size() > 0) {
            activity.requestPermissions(mRequestPermissions.toArray(new String[mRequestPermissions.size()]), requestCode);
        }
    }
}
