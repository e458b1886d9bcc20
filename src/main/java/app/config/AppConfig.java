package app.config;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;

import com.example.weblibrary.Bean.TitleTheme;

public class AppConfig {

    public static Context mContext;
    public static String fileProviderAuthority = "com.example.weblibrary.fileprovider";
    /**
     * Volatile so a WebView assigned on another thread is seen by the main-looper handlers that
     * call it.
     */
    public static volatile WebView webView;
    public static boolean stateFlag = false;
    public static String version = "";
    public static String localPageUrl = "file:///android_asset/m_sdk.html";
    public static String visitorId = "";
    public static String loginArg = "";
    public static String pushType = "";
    public static String token = "";
    public static String appId = "";
    public static String appName = "";
    public static String groupCompanyId = "";
    public static int backgroundColor = Color.WHITE;
    public static String baseUrl = "https://api.example/endpoint";
    /**
     * The socket.io server that SocketClient connects to.
     */
    public static String socketUrl = "https://chat.vendor.example";
    /**
     * Set by initSDK; Logger writes only while it is true.
     */
    public static boolean logEnabled = true;
    public static TitleTheme titleTheme = TitleTheme.black;
    /**
     * ScriptHandler sends connect details to the page only while this is true.
     */
    public static boolean connected = false;
    /**
     * Set by loginService and cleared by quitService; login answers are handled only while it is
     * true.
     */
    public static boolean isLogin = false;
}
