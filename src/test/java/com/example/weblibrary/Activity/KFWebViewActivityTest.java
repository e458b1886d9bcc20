package com.example.weblibrary.Activity;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.config.AppConfig;
import app.webview.ChatWebClient;

import com.example.weblibrary.ChatState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KFWebViewActivityTest {
    private Application app;

    @Before
    public void setUp() {
        ChatState.reset();
        app = RuntimeEnvironment.getApplication();
        // These tests set only the shared context and do not call initSdk.
        AppConfig.mContext = app;
    }

    @After
    public void reset() {
        ChatState.reset();
    }

    private KFWebViewActivity open(String url) {
        return Robolectric.buildActivity(KFWebViewActivity.class, new Intent(app, KFWebViewActivity.class).putExtra("url", url)).setup().get();
    }

    @Test
    public void theWebScreenLoadsTheUrlWithHttpAddedUnderItsTitle() {
        KFWebViewActivity screen = open("shop.example/help");
        assertEquals("http://shop.example/help", shadowOf(screen.webView).getLastLoadedUrl());
        assertEquals("网页", KFWebViewActivity.getTitleView(screen).getText().toString());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, screen.webView.getSettings().getMixedContentMode());
        // A url that already starts with https is loaded as given.
        assertEquals("https://shop.example/a", shadowOf(open("https://shop.example/a").webView).getLastLoadedUrl());
    }

    @Test
    public void homeGoesBackThroughTheHistoryThenCloses() {
        KFWebViewActivity screen = open("http://shop.example/help");
        shadowOf(screen.webView).pushEntryToHistory("http://shop.example/help");
        shadowOf(screen.webView).pushEntryToHistory("http://shop.example/help/orders");
        // With two history entries, the first home press goes back once and keeps the screen open.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(1, shadowOf(screen.webView).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void linksThatTheChatPageOpensShowInTheWebScreen() {
        ChatWebClient client = new ChatWebClient(app);
        WebView page = new WebView(app);
        // The chat page's own url is not overridden, so the WebView loads it and no screen starts.
        assertFalse(client.shouldOverrideUrlLoading(page, AppConfig.localPageUrl));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Any other url is overridden and opens the web screen with that url as its extra.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://shop.example/item/7"));
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(KFWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://shop.example/item/7", web.getStringExtra("url"));
        assertEquals("https://shop.example/item/7", shadowOf(open(web.getStringExtra("url")).webView).getLastLoadedUrl());
    }
}
