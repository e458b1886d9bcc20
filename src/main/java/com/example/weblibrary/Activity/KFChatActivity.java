/*
 * Runs the chat screen. It moves the single shared AppConfig.webView into its own container, sets
 * the toolbar title, and routes the page's file-chooser requests to the gallery, the camera or a
 * document picker. onShowFileChooser stores the WebView's callback. The choice then goes through a
 * permission result (257, 258 or 259) or straight to a launched activity (request code 1, 2 or 3),
 * and onActivityResult answers the stored callback with a file URI or null. chooserIntent and
 * photoUri are written when a picker or the camera is launched and read back when its result
 * arrives; the static accessors let listener objects read and write this state. Leaving through
 * back or the home button detaches the WebView so the next host can add it again.
 */
package com.example.weblibrary.Activity;

import app.chat.ChatCancelListener;
import app.chat.ChatTitleSaver;
import app.chat.ChatPhotoDialogListener;
import app.config.AppConfig;
import app.core.ActivityStack;
import app.core.AndroidUtils;
import app.core.FileUtils;
import app.core.Logger;
import app.message.ScriptDispatcher;
import app.web.ChatChromeClient;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import java.io.File;

/**
 * Hosts the single shared AppConfig.webView and answers its file-chooser requests through
 * ChatChromeClient. The static accessors let listener classes outside this class read and write
 * the chooser state.
 */
public class KFChatActivity extends Activity implements ChatChromeClient.ChromeClientCallback {
    /**
     * Both come from the starting Intent; title may be null or empty, in which case setupToolbar
     * shows a stored or default title instead.
     */
    public String title;
    public String arg;

    /**
     * Filled in onCreate before setupToolbar runs, because setupToolbar writes the shown title
     * into it when the window has no action bar.
     */
    public TextView titleView; /** 标题栏 */

    /**
     * setupToolbar reads from it, so it must be assigned before that call in onCreate.
     */
    public SharedPreferences prefs; /** 存储Arg和标题的对应关系 */

    public LinearLayout container; /** 承载WebView的容器 */

    /**
     * resetUploadCallbacks answers and clears only the first non-null of these two callbacks per
     * call.
     */
    public ValueCallback<Uri> uploadMessage; /** 5.0以下用于回调选择的图片路径 */
    public ValueCallback<Uri[]> uploadMessageAboveL; /** 5.0及以上用于回调选择的图片路径 */
    /**
     * Set when the gallery picker starts under request code 1, and passed back to
     * AndroidUtils.getPathFromResult when that result arrives.
     */
    public Intent chooserIntent; /** 照片选择器的Intent */
    /**
     * Set before the camera starts under request code 2; onActivityResultAboveL falls back to it
     * when the camera returns no data, since the picture is written to this location.
     */
    public Uri photoUri; /** 拍照时的照片存储地址 */

    /**************************** 供外部监听器访问的方法 start ****************************/

    public static String getChatTitle(KFChatActivity activity) {
        return activity.title;
    }

    public static TextView getTitleView(KFChatActivity activity) {
        return activity.titleView;
    }

    public static SharedPreferences getTitlePreferences(KFChatActivity activity) {
        return activity.prefs;
    }

    public static String getArg(KFChatActivity activity) {
        return activity.arg;
    }

    /**
     * Answers the pending chooser callback with null, so the WebView learns the selection was
     * abandoned.
     */
    public static void cancelFileChooser(KFChatActivity activity) {
        activity.resetUploadCallbacks();
    }

    public static Intent getPickIntent(KFChatActivity activity) {
        return activity.chooserIntent;
    }

    public static Uri getPhotoUri(KFChatActivity activity) {
        return activity.photoUri;
    }

    /**
     * Returns the value it stored so a caller can assign and use it in one expression; setPhotoUri
     * works the same way.
     */
    public static Intent setPickIntent(KFChatActivity activity, Intent chooserIntent) {
        activity.chooserIntent = chooserIntent;
        return chooserIntent;
    }

    public static Uri setPhotoUri(KFChatActivity activity, Uri photoUri) {
        activity.photoUri = photoUri;
        return photoUri;
    }

    /**************************** 供外部监听器访问的方法 end ****************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, as window features cannot be requested once content is
        // added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActivityStack.getInstance().push(KFChatActivity.this);
        // ordinal 0 picks the white layout; any other titleTheme value picks the black one.
        int resId = (AppConfig.titleTheme.ordinal() != 0)
                ? AndroidUtils.getLayoutId(this, "activity_kf_chat_black")
                : AndroidUtils.getLayoutId(this, "activity_kf_chat_white");
        Logger.logInfo("resId: " + resId);
        setContentView(resId);

        Intent intent = getIntent();
        arg = intent.getStringExtra("arg");
        title = intent.getStringExtra("title");
        // prefs and arg are both assigned here, before setupToolbar, which reads them.
        prefs = getSharedPreferences("KF_WebLibrary", MODE_PRIVATE);

        // 加载ToolBar
        Toolbar toolbar = (Toolbar) findViewById(AndroidUtils.getId(this, "toolbar"));
        titleView = (TextView) toolbar.findViewById(AndroidUtils.getId(this, "toolbar_title"));
        toolbar.setBackgroundColor(AppConfig.backgroundColor);
        setupToolbar(toolbar, true);

        // 加载聊天页面
        container = (LinearLayout) findViewById(AndroidUtils.getId(this, "ll_wv"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // ChatChromeClient gets this activity as its ChromeClientCallback, so the page's
        // file-chooser requests reach onShowFileChooser here.
        AppConfig.webView.setWebChromeClient(new ChatChromeClient(this));
        AppConfig.webView.setVisibility(View.VISIBLE);
        // The WebView is shared and may still sit in a previous host's container; a view can have
        // only one parent, so addView would throw IllegalStateException unless it is detached
        // first. The cast expects that parent to be a LinearLayout.
        if (AppConfig.webView.getParent() != null) {
            ((LinearLayout) (AppConfig.webView.getParent())).removeView(AppConfig.webView);
        }
        container.addView(AppConfig.webView,params);

        // 设置页面消息的监听
        ScriptDispatcher.getInstance().setListener(new ChatTitleSaver(this));
    }

    @Override
    public void onDestroy() {
        // Drops the ChatTitleSaver installed in onCreate, so ScriptDispatcher no longer holds a
        // listener bound to this activity.
        ScriptDispatcher.getInstance().clearListener();
        ActivityStack.getInstance().remove(this);
        super.onDestroy();
    }

    /**
     * 如果是ActionBar，处理点击返回按钮的情况
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            // Same exit steps as onBackPressed: call ScriptDispatcher.sendOutTalkPage, then detach
            // the shared WebView so another host can take it.
            ScriptDispatcher.getInstance().sendOutTalkPage();
            container.removeView(AppConfig.webView);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**************************** Toolbar 的定制的实现 start ****************************/

    /**
     * setup Toolbar
     */
    public void setupToolbar(Toolbar toolbar, boolean homeAsUpEnable) {
        // A missing or empty title shows the one stored under arg, then "客服"; title itself stays
        // empty, so that ChatTitleSaver can put the agent's name in its place.
        String shownTitle = title;
        if (shownTitle == null || shownTitle.isEmpty()) {
            shownTitle = prefs.getString(arg, "客服");
        }
        // Below API 21 neither title path runs and only the home-as-up flag below is set. With a
        // window action bar the title goes there and the toolbar is hidden; otherwise the
        // toolbar's own title is blanked, the text goes to titleView inside it, and the toolbar
        // becomes the action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getActionBar() != null) {
                getActionBar().setTitle(shownTitle);
                toolbar.setVisibility(View.GONE);
            } else {
                toolbar.setTitle("");
                titleView.setText(shownTitle);
                setActionBar(toolbar);
            }
        }
        getActionBar().setDisplayHomeAsUpEnabled(homeAsUpEnable);
    }

     /**************************** Toolbar定制的实现 end ****************************/




     /**************************** Android拍照、打开相册的定制的实现 start ****************************/

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Logger.logInfo("openFileChooserCallBackAndroid5");
        // Stored before anything is launched; it is answered later from onActivityResult,
        // onRequestPermissionsResult or resetUploadCallbacks.
        uploadMessageAboveL = filePathCallback;
        // MODE_OPEN shows the gallery/camera dialog; MODE_OPEN_MULTIPLE opens a document picker
        // for any MIME type, whose result comes back under request code 3.
        if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN) {
            showChooserDialog();
        } else if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            if (AndroidUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // 有权限的
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("*/*");
                i.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(i, 3);
            } else {
                // 动态申请权限; the callback stays for case 259 to answer
                AndroidUtils.requestPermissions(KFChatActivity.this, 259, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            }
        }
        // Returning true tells the WebView that this activity takes over the request and will
        // answer the stored callback.
        return true;
    }

    /**
     * 重置5.0以下的uploadMessage回调，或者5.0及以上的uploadMessageAboveL回调
     */
    public final void resetUploadCallbacks() {
        // The legacy callback is checked first, so when both are set only uploadMessage is
        // answered and cleared by this call.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        } else if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(null);
            uploadMessageAboveL = null;
        }
    }

    public void showChooserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Cancelling the dialog goes to ChatCancelListener; tapping item 0 or 1 goes to
        // ChatPhotoDialogListener.
        builder.setOnCancelListener(new ChatCancelListener(this));
        builder.setTitle("请选择操作");
        builder.setItems(new String[]{"相册","拍照"}, new ChatPhotoDialogListener(this)).show();
    }

    /**
     * 处理图片选择结果
     * requestCode 请求代码
     * resultCode 结果代码 -1：成功
     * intent 返回的结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.logInfo("onActivityResult: " + requestCode + "x" + resultCode);
        // A cancelled or failed result answers whichever callbacks are pending with null, whatever
        // the request code, without clearing the fields.
        if(resultCode != RESULT_OK) {
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
            }
            if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
            }
        }else{
            switch (requestCode) {
                // Gallery result: the path is resolved from the returned Intent together with the
                // chooserIntent that started the pick, and accepted only if it names an existing
                // file. The API level decides which callback type gets the single file URI.
                case 1: { // 从相册中获取图片
                    // A null result Intent makes intent.getData() throw here; the catch below then
                    // answers the callback with null.
                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            if (uploadMessage != null) {
                                Logger.logInfo("图片文件地址1: " + intent.getData().getPath());

                                String path = AndroidUtils.getPathFromResult(this, chooserIntent, intent);

                                Logger.logInfo("图片文件地址2: " + path);
                                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                                    Uri uri = Uri.fromFile(new File(path));
                                    uploadMessage.onReceiveValue(uri);
                                } else {
                                    resetUploadCallbacks();
                                }
                            }
                        } else {
                            if (uploadMessageAboveL != null) {
                                Logger.logInfo("图片文件地址1: " + intent.getData().getPath());

                                String path = AndroidUtils.getPathFromResult(this, chooserIntent, intent);

                                Logger.logInfo("图片文件地址2: " + path);
                                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                                    Uri uri = Uri.fromFile(new File(path));
                                    uploadMessageAboveL.onReceiveValue(new Uri[]{uri});
                                } else {
                                    resetUploadCallbacks();
                                }
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        Logger.logError(e.getLocalizedMessage());
                        resetUploadCallbacks();
                    }
                }
                break;
                case 2: // 从相机中获取图片
                    // Camera result: the array callback goes through onActivityResultAboveL, which
                    // can fall back to photoUri. The legacy callback gets the Intent's data as is,
                    // which is null when the camera returned no Intent.
                    if(uploadMessageAboveL != null || uploadMessage != null) {
                        Uri data = null;
                        if (intent!=null) {
                            data = intent.getData();
                        }

                        if(uploadMessageAboveL != null){
                            onActivityResultAboveL(requestCode, resultCode, intent);
                        } else {
                            uploadMessage.onReceiveValue(data);
                            uploadMessage = null;
                        }
                    }
                    break;
                // Document-picker result from MODE_OPEN_MULTIPLE. Only the array callback is
                // handled, and a result without data is answered with null.
                case 3: try{ // 选择文件后上传
                    if(null != uploadMessageAboveL){
                        if (intent.getData() != null) {
                            Logger.logInfo("文件地址1: "+intent.getData().getPath());
                            // A null path shows a toast and answers the callback with null.
                            String path = FileUtils.getPathFromUri(KFChatActivity.this, intent.getData());
                            Logger.logInfo("文件地址: "+path);
                            if(null == path){
                                Toast.makeText(KFChatActivity.this,"获取文件失败",Toast.LENGTH_SHORT).show();
                                resetUploadCallbacks();
                            }else{
                                Logger.logInfo("文件地址2: "+path);
                                Uri uri = Uri.fromFile(new File(path));
                                uploadMessageAboveL.onReceiveValue(new Uri[]{uri});
                            }
                        } else {
                            resetUploadCallbacks();
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    Logger.logError(e.getLocalizedMessage());
                    resetUploadCallbacks();
                }
                    break;
            }
        }
    }

    /**
     * 图片选择回调并传递结果 5.0及以上
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        // Only camera results with a pending array callback are handled; anything else returns
        // without answering.
        if(requestCode != 2 || uploadMessageAboveL == null) {
            return;
        }
        Uri[] uris = null;
        // onActivityResult calls this only after RESULT_OK, so this is the branch taken from
        // there.
        if(resultCode == RESULT_OK){
            if(data == null || (data.getDataString() == null && data.getClipData() == null)){ // 如果没有在data中拿到数据，就用之前拍照的图片
                uris = new Uri[]{photoUri};
            }else{
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                // Example: two selected items and a null dataString give a two-element array; if
                // dataString is also set, the check below replaces that array with its single URI.
                if (clipData != null) { // 多选时结果在ClipData中
                    uris = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        uris[i] = item.getUri();
                    }
                }
                if (dataString != null){
                    uris = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        // The callback is answered once and cleared, so the next chooser request starts fresh.
        uploadMessageAboveL.onReceiveValue(uris);
        uploadMessageAboveL = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Logger.logInfo("onRequestPermissionsResult: "+requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 257 is the gallery read grant, 258 the storage-and-camera grant, 259 the document-picker
        // read grant. Each case counts as granted only if every entry is PERMISSION_GRANTED, and
        // an empty grantResults leaves its flag true.
        switch (requestCode){
            case 257:
                boolean readExternalStorageIsOk = true;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        readExternalStorageIsOk = false;
                        break;
                    }
                }
                if(readExternalStorageIsOk){
                    if(null != uploadMessageAboveL || null != uploadMessage) {
                        try {
                            // chooserIntent is kept because the request code 1 result needs it to
                            // resolve the picked path.
                            chooserIntent = AndroidUtils.createPickImageIntent();
                            startActivityForResult(chooserIntent, 1);
                        }catch (Exception e) {
                            e.printStackTrace();
                            Logger.logError(e.getLocalizedMessage());
                            Toast.makeText(KFChatActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            resetUploadCallbacks();
                        }
                    }
                }else{
                    // A refusal answers the pending callback with null so the page's file input is
                    // released.
                    Toast.makeText(this,"请去\"设置\"中开启本应用的媒体文件读取权限",Toast.LENGTH_SHORT).show();
                    resetUploadCallbacks();
                }
                break;
            case 258:
                boolean writeExternalStorageAndCameraIsOk = true;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        writeExternalStorageAndCameraIsOk = false;
                        break;
                    }
                }
                if(writeExternalStorageAndCameraIsOk){
                    if(null != uploadMessageAboveL || null != uploadMessage) {
                        try {
                            // The name is the wall-clock time in milliseconds, e.g.
                            // "1765990000000.jpg".
                            File photoFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + System.currentTimeMillis() + ".jpg");
                            photoUri = Uri.fromFile(photoFile);
                            Logger.logInfo("SDK_INT: "+Build.VERSION.SDK_INT);
                            // 在Android7.0之后，需要使用FileProvider
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Logger.logInfo("使用FileProvider: "+ photoUri);
                                photoUri = FileProvider.getUriForFile(KFChatActivity.this, AppConfig.fileProviderAuthority, photoFile);
                            }
                            // Starts the camera under request code 2, writing to photoUri;
                            // onActivityResultAboveL reads photoUri back when the result carries
                            // no data.
                            AndroidUtils.takePicture(KFChatActivity.this, photoUri, 2);
                        }catch (Exception e) {
                            e.printStackTrace();
                            Logger.logError(e.getLocalizedMessage());
                            Toast.makeText(KFChatActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            resetUploadCallbacks();
                        }
                    }
                }else{
                    Toast.makeText(this,"请去\"设置\"中开启本应用的媒体文件读写权限和相机权限",Toast.LENGTH_SHORT).show();
                    resetUploadCallbacks();
                }
                break;
            case 259:
                boolean readExternalStorageIsOk2 = true;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        readExternalStorageIsOk2 = false;
                        break;
                    }
                }
                if(readExternalStorageIsOk2){
                    // The same document picker as MODE_OPEN_MULTIPLE in onShowFileChooser,
                    // launched now that read access is granted.
                    if (null != uploadMessageAboveL || null != uploadMessage) {
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.setType("*/*");
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(i, 3);
                    }
                }else{
                    Toast.makeText(this,"请去\"设置\"中开启本应用的媒体文件读取权限",Toast.LENGTH_SHORT).show();
                    resetUploadCallbacks();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Detaching the shared WebView before the activity finishes lets the next KFChatActivity
        // add it to its own container.
        ScriptDispatcher.getInstance().sendOutTalkPage();
        container.removeView(AppConfig.webView);
        super.onBackPressed();
    }


    /**************************** Android拍照、打开相册的定制的实现 end ****************************/
}
