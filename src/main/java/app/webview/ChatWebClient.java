package app.webview;

import app.config.AppConfig;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.weblibrary.Activity.KFWebViewActivity;

/**
 * The client of the hidden chat page: the local page loads in place, and any link the page opens
 * is shown in KFWebViewActivity, so the chat page stays.
 */
public class ChatWebClient extends WebViewClient {
    private final Context context;

    public ChatWebClient(Context context) {
        this.context = context;
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (url.startsWith(AppConfig.localPageUrl)) {
            return false;
        }
        Intent intent = new Intent(context, KFWebViewActivity.class);
        intent.putExtra("url", url);
        // The context may be the application's, which needs a new task to start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
