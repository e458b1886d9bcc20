/*
 * WebChromeClient whose overrides only call the default implementations; the activity given to the
 * constructor is not kept, so progress and page icons change nothing in the activity.
 */
package app.chat;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.example.weblibrary.Activity.KFWebViewActivity;

public class WebViewChromeClient extends WebChromeClient {

    public WebViewChromeClient(KFWebViewActivity webViewActivity) {
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        super.onProgressChanged(webView, newProgress);
    }

    @Override
    public void onReceivedIcon(WebView webView, Bitmap bitmap) {
        super.onReceivedIcon(webView, bitmap);
    }
}
