/*
 * WebViewClient for the activity's web page. It keeps link navigation inside the WebView, makes
 * the view visible once a page starts loading, and copies the page title into the activity's title
 * view when loading finishes. Load errors and certificate errors get the default handling.
 */
package app.chat;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.weblibrary.Activity.KFWebViewActivity;

public class WebViewPageClient extends WebViewClient {
    private final KFWebViewActivity activity;

    public WebViewPageClient(KFWebViewActivity webViewActivity) {
        this.activity = webViewActivity;
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Below Android O the URL is loaded into the same WebView, and true is returned to stop
        // other handling. From O on, returning false lets the WebView load the URL itself, so on
        // both paths the page stays in this WebView.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            webView.loadUrl(url);
            return true;
        } else {
            return false;
        }
    }

    @Override // android.webkit.WebViewClient
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        KFWebViewActivity.getWebView(activity).setVisibility(View.VISIBLE);
    }

    @Override // android.webkit.WebViewClient
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        String title = webView.getTitle();
        // A null or empty title leaves the previous title in place.
        if (!TextUtils.isEmpty(title)) {
            KFWebViewActivity.getTitleView(activity).setText(title);
        }
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // 默认实现会取消加载，不信任有问题的证书
        super.onReceivedSslError(webView, sslErrorHandler, sslError);
    }
}
