/*
 * Shows a web page in a WebView under a themed toolbar, taking the address from the intent's "url"
 * extra. onCreate registers the activity with ActivityStack, which onDestroy undoes. It then picks
 * a layout by theme, wires the toolbar, binds and configures the WebView, starts the load, and
 * finally calls onAfterSetup. The up arrow and the hardware back key step back through the page
 * history before the activity closes.
 */
package com.example.weblibrary.Activity;

import app.config.AppConfig;
import app.core.ActivityStack;
import app.core.AndroidUtils;
import app.core.Logger;
import app.chat.WebViewChromeClient;
import app.chat.WebViewPageClient;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toolbar;

public class KFWebViewActivity extends Activity {

    public WebView webView;

    public TextView titleView;

    public WebSettings settings;

    public String url;

    public static TextView getTitleView(KFWebViewActivity activity) {
        return activity.titleView;
    }

    public static WebView getWebView(KFWebViewActivity activity) {
        return activity.webView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActivityStack.getInstance().push(this);

        int layoutId;
        // Ordinal 0 of AppConfig.titleTheme picks the white layout and any other value the black
        // one. ChatConfigManager.setTitleTheme writes this field.
        if (AppConfig.titleTheme.ordinal() != 0) {
            layoutId = AndroidUtils.getLayoutId(this, "activity_kf_webview_black");
        } else {
            layoutId = AndroidUtils.getLayoutId(this, "activity_kf_webview_white");
        }

        Logger.logInfo("resId: " + layoutId);

        setContentView(layoutId);

        Toolbar toolbar = findViewById(AndroidUtils.getId(this, "toolbar"));

        // titleView has to be found before setupToolbar runs, because that method writes the title
        // into it.
        titleView = toolbar.findViewById(AndroidUtils.getId(this, "toolbar_title"));

        toolbar.setBackgroundColor(AppConfig.backgroundColor);

        setupToolbar(toolbar, true);
        // bindWebView must run before setupWebView, which reads the webView field it fills.
        bindWebView();
        setupWebView();

        onAfterSetup();
    }

    @Override
    public void onDestroy() {
        ActivityStack.getInstance().remove(this);
        super.onDestroy();
    }

    // Hook for subclasses; does nothing by default
    public void onAfterSetup() {

    }

    /**
     * On API 21 and up, an existing window action bar gets the title and the custom toolbar is
     * hidden. Otherwise the toolbar becomes the action bar with its built-in title blanked, so
     * only titleView shows text. isBack turns on the up arrow, whose taps reach
     * onOptionsItemSelected as android.R.id.home.
     */
    public void setupToolbar(Toolbar toolbar, boolean isBack) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getActionBar() != null) {
                getActionBar().setTitle("网页");
                toolbar.setVisibility(View.GONE);
            } else {
                toolbar.setTitle("");
                titleView.setText("网页");
                setActionBar(toolbar);
            }
        }

        getActionBar().setDisplayHomeAsUpEnabled(isBack);
    }

    public void bindWebView() {
        webView = findViewById(AndroidUtils.getId(this, "webView"));
    }

    public void setupWebView() {
        url = getIntent().getStringExtra("url");

        settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // 适应
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        //设置可以缩放
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //设置webView的文件访问权限
        settings.setAllowFileAccess(true);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setLoadsImagesAutomatically(true);

        settings.setDefaultTextEncodingName("utf-8");

        if (!url.startsWith("http")) {
            url = "http://" + url;
        }

        webView.setWebViewClient(new WebViewPageClient(this));

        webView.loadUrl(url);

        webView.setWebChromeClient(new WebViewChromeClient(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = false;

        if (item.getItemId() == android.R.id.home) {

            WebBackForwardList backForwardList = webView.copyBackForwardList();

            if (backForwardList.getCurrentItem() != null) {
                String originalUrl = backForwardList.getCurrentItem().getOriginalUrl();
                if (webView.canGoBack() && !originalUrl.equals(url) && !originalUrl.equals(url + "/index")) {
                    webView.goBack();
                } else {
                    KFWebViewActivity.this.finish();
                }
            } else {
                KFWebViewActivity.this.finish();
            }

            ret = true;

        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // The back key checks only canGoBack, without the start-page test used for the up arrow,
        // and falls to default handling once history is empty.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

}
