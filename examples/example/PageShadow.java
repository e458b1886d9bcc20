/*
 * Shadows Robolectric's WebView, which runs no page, so it can record in arrival order every
 * script the library sends, whether through evaluateJavascript or a javascript: URL. The static
 * list is shared by every WebView and read by the examples.
 */
package example;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric's WebView runs no page; this keeps every script the library sends to it, in order.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    public static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            // The prefix is stripped so both paths record the same bare script; other URLs are
            // only passed on.
            scripts.add(url.substring("javascript:".length()));
        }
        super.loadUrl(url);
    }
}
