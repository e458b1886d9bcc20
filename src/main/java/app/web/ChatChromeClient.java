/*
 * Hands the chat page's file chooser requests to the callback given at construction and returns
 * its answer to the WebView.
 */
package app.web;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The chat page's WebChromeClient; file chooser requests go to the given callback.
 */
public class ChatChromeClient extends WebChromeClient {

    /**
     * A true result keeps filePathCallback, which must later receive the chosen Uris or null.
     */
    public interface ChromeClientCallback {
        boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
    }

    private final ChromeClientCallback callback;

    public ChatChromeClient(ChromeClientCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // The callback decides whether the request is handled.
        return callback.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }
}
