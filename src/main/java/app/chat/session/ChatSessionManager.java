/*
 * Implements the chat session entry points on shared static state in AppConfig. initialize stores
 * settings, creates one shared WebView that loads the local page, and reports success.
 * requestLogin asks LoginManager to log in and hands the reply to LoginResponseHandler, which
 * posts retryRunnable on handler when login fails. logout clears the login flag and cancels that
 * retry, and startChatActivity sends the talk arguments to the page and opens KFChatActivity.
 * initialize has to run first, because handler stays null until then and logout and the retry path
 * use it.
 */
package app.chat.session;

import app.config.AppConfig;
import app.core.AndroidUtils;
import app.core.Logger;
import app.message.CallbackSender;
import app.message.ScriptDispatcher;
import app.network.LoginManager;
import app.webview.ChatWebClient;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;

import com.example.weblibrary.Activity.KFChatActivity;
import com.example.weblibrary.Bean.WebProphetMessage;
import com.example.weblibrary.ChatExchange.JSAndroid;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ChatSessionManager implements ChatSession {
    /**
     * Created in initialize and bound to the looper of the thread that calls it, so delayed login
     * retries run on that thread.
     */
    public Handler handler;
    /**
     * A single instance is shared, so one removeCallbacks in logout cancels every pending retry
     * that LoginResponseHandler posted.
     */
    public Runnable retryRunnable = new LoginRetryRunnable(this);

    @Override
    public void initialize(String appId, String loginArg, boolean logEnabled, Context context) {
        // 记录APPID
        if (appId != null)
            AppConfig.appId = appId;
        // 登录入参
        if (loginArg != null)
            AppConfig.loginArg = loginArg;
        // 是否输出日志
        AppConfig.logEnabled = logEnabled;
        // 保存应用程序上下文
        AppConfig.mContext = context;

        // 创建handler
        if (handler == null) {
            this.handler = new Handler();
        }

        // Authority that the photo dialog passes to FileProvider.getUriForFile; it has to match
        // the provider declared for this package.
        AppConfig.fileProviderAuthority = AndroidUtils.getPackageName(context) + ".fileprovider";
        Logger.logInfo("fileProvider: " + AppConfig.fileProviderAuthority);


        // 获得软件名
        String label = "";
        // If the lookup throws, for example when labelRes is 0 because the label is a plain
        // string, appName stays empty.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            int label_id = info.applicationInfo.labelRes;
            label = context.getResources().getString(label_id);
        } catch (Throwable e) {
            e.printStackTrace();
            Logger.logError(e.getLocalizedMessage());
        }

        AppConfig.appName = label;
        Logger.logInfo("appName: " + AppConfig.appName);

        // 创建页面
        if (AppConfig.webView == null) {
            // This block runs only while no shared WebView exists yet. From Android P on, each
            // process needs its own WebView data directory, and setDataDirectorySuffix has to be
            // called before the process creates its first WebView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // 多进程时为当前进程设置WebView数据目录后缀
                String packageName = AndroidUtils.getPackageName(context);
                Logger.logInfo("packageName: " + packageName);
                String processName = null;

                if (context != null) {
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                    List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
                    for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                        if (info.pid == android.os.Process.myPid()) {
                            processName = info.processName;
                            break;
                        }
                    }
                }
                Logger.logInfo("processName: " + processName);

                // 如果包名和现在运行的进程名不一样(多进程的APP)，为当前进程单独设置WebView数据目录后缀名
                if (!packageName.equals(processName)) {
                    // Example: package com.example.app running as process com.example.app:chat
                    // gets the suffix com.example.app:chat; the main process, named like the
                    // package, keeps the default directory.
                    WebView.setDataDirectorySuffix(processName);
                }
            }

            AppConfig.webView = new WebView(context);
            // 加载本地网页
            AppConfig.webView.loadUrl(AppConfig.localPageUrl);
            AppConfig.webView.setWebViewClient(new ChatWebClient(context));
            // Exposes JSAndroid to page scripts under the name Android, with JavaScript enabled in
            // the settings below.
            AppConfig.webView.addJavascriptInterface(new JSAndroid(context), "Android");
            // 开启数据库存储API
            AppConfig.webView.getSettings().setDatabaseEnabled(true);
            // 允许加载网络图片
            AppConfig.webView.getSettings().setBlockNetworkImage(false);
            AppConfig.webView.getSettings().setJavaScriptEnabled(true);
            // 开启DOM存储API
            AppConfig.webView.getSettings().setDomStorageEnabled(true);

            // 设置下载文件回调函数
            AppConfig.webView.setDownloadListener(new FileDownloadListener(this));
        }
        // Sent on every call, including when the WebView already existed.
        CallbackSender.getInstance().sendInitSuccess();
    }


    @Override
    public void requestLogin(String visitorId) {
        // Does nothing unless AppConfig.isLogin is set, so after logout both direct requests and
        // queued retries stop here.
        if (AppConfig.isLogin) {
            AppConfig.visitorId = visitorId;
            // 请求后台登录地址
            LoginManager.getInstance().login(new LoginResponseHandler(this));
        }
    }


    @Override
    public void sendTalkInfo(String talkInfo) {
        ScriptDispatcher.getInstance().talkInfo(talkInfo);
    }

    @Override
    public void logout() {
        // Cleared first, so a login reply still in flight is ignored by LoginResponseHandler, and
        // a retry that already started does nothing in requestLogin.
        AppConfig.isLogin = false;

        // 停止登录失败后的延时重试
        handler.removeCallbacks(retryRunnable);

        // 通知网页退出服务
        ScriptDispatcher.getInstance().sendQuitService();
    }

    @Override
    public void registerPush(String pushType, String token) {
        if(pushType != null)
            AppConfig.pushType = pushType;
        if(token != null)
            AppConfig.token = token;
    }

    @Override
    public void startChatActivity(String arg, String type, String title, Context context, List<WebProphetMessage> webProphetMessages) {
        if (arg == null || arg.isEmpty()) {
            throw new IllegalArgumentException("arg is error");
        }
        // A null or empty type defaults to "1".
        if (type == null || type.isEmpty())
            type = "1";

        if (webProphetMessages != null) {
            ArrayList<String> list = new ArrayList<>();
            for (WebProphetMessage webProphetMessage : webProphetMessages) {
                list.add(new Gson().toJson(webProphetMessage));
            }
            // Example: arg "abc", type "1" and two messages give "abc,1,[{...}, {...}]", because
            // list.toString joins the JSON strings with ", " inside brackets; with no messages,
            // the third field is ''.
            ScriptDispatcher.getInstance().sendInTalkPage(arg + "," + type + "," + list.toString());
        } else {
            ScriptDispatcher.getInstance().sendInTalkPage(arg + "," + type + ",''");
        }

        Intent intent = new Intent(context, KFChatActivity.class);
        intent.putExtra("arg", arg);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }
}
