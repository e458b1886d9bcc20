/*
 * Exercises VP53Manager in Robolectric against a local chat service. Host.startChatService starts
 * that service once, a static field keeps it for the whole class, and it is closed after the last
 * test. Before every test ChatState is reset, AppConfig's login and socket URLs are pointed at the
 * service, and initSDK runs again on the singleton manager. Callbacks record each event as a
 * string in calls. Tests wait on those strings or on the scripts recorded for the hidden page, and
 * play the page's side by calling its JSAndroid bridge directly. connect() chains login, service
 * start and socket connection.
 */
package com.example.weblibrary.Manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import app.chat.session.FileDownloadListener;
import app.chat.session.LoginResponseHandler;
import app.config.AppConfig;
import app.core.AndroidUtils;
import app.message.ScriptDispatcher;
import app.service.SocketClient;
import app.webview.ChatWebClient;
import chatservice.ChatServiceReplacement;

import com.example.weblibrary.Activity.KFChatActivity;
import com.example.weblibrary.Bean.TitleTheme;
import com.example.weblibrary.Bean.WebProphetMessage;
import com.example.weblibrary.CallBack.InitCallback;
import com.example.weblibrary.CallBack.LoginCallback;
import com.example.weblibrary.CallBack.MessageCallback;
import com.example.weblibrary.CallBack.ServiceCallback;
import com.example.weblibrary.ChatExchange.JSAndroid;
import com.example.weblibrary.ChatState;
import com.example.weblibrary.SocketAndService.SocketService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import example.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * example.PageShadow is installed as a shadow for every test; PageShadow() below reads the scripts
 * it keeps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = example.PageShadow.class)
public class VP53ManagerTest {
    private static ChatServiceReplacement service;
    /**
     * A thread-safe list, because the test thread streams over it in await while callbacks add to
     * it from whichever thread runs them.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private Application app;
    private VP53Manager manager;

    /**
     * Each entry is the event name, a space and its argument, e.g. "login V…" or "loginError
     * IOException…", so await can match on a prefix.
     */
    private final LoginCallback login = new LoginCallback() {
        public void onLoginSuccess(String visitorId) { calls.add("login " + visitorId); }
        public void onLoginError(String message) { calls.add("loginError " + message); }
    };
    private final ServiceCallback quit = new ServiceCallback() {
        public void onQuitSuccess() { calls.add("quit"); }
        public void onQuitFailed() { calls.add("quitFailed"); }
    };

    @AfterClass
    public static void stopService() {
        service.close();
    }

    @Before
    public void initSdk() throws Exception {
        ChatState.reset();
        if (service == null) {
            service = Host.startChatService();
        }
        // Both URLs are static and must be set before initSDK and any login; tests that need a
        // failing login overwrite baseUrl afterwards and restore it from service.loginUrl.
        AppConfig.baseUrl = service.loginUrl;
        AppConfig.socketUrl = service.socketUrl;
        app = RuntimeEnvironment.getApplication();
        manager = VP53Manager.getInstance();
        // Runs again for every test with the same app id and shop; its callback adds "init", which
        // the first test waits for.
        manager.initSDK("app-1", "shop1", true, app, new InitCallback() {
            public void onInitSuccess() { calls.add("init"); }
            public void onInitError(String message) { calls.add("initError"); }
        });
    }

    @After
    public void reset() {
        ChatState.reset();
    }

    /**
     * Host.await polls until any recorded call starts with the prefix; "login " with its trailing
     * space matches a success but not "loginError".
     */
    private void await(String call) throws InterruptedException {
        Host.await(call, () -> calls.stream().anyMatch(c -> c.startsWith(call)));
    }

    /**
     * The bridge registered on AppConfig.webView under the JavaScript name "Android"; calling it
     * acts as the page would.
     */
    private JSAndroid page() {
        return (JSAndroid) shadowOf(AppConfig.webView).getJavascriptInterface("Android");
    }

    /** Logs in, starts the service as Android would, and waits for the page to hear of the connection. */
    private String connect() throws Exception {
        manager.loginService("", login);
        await("login ");
        // Robolectric only records startService calls, so the test takes the recorded intent,
        // checks it targets SocketService, and creates and starts that service itself.
        Host.await("service start", () -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SocketService.class.getName(), start.getComponent().getClassName());
        SocketService socketService = Robolectric.buildService(SocketService.class, start).create().get();
        // create() must already have put the service in the foreground with a notification.
        assertNotNull(shadowOf(socketService).getLastForegroundNotification());
        socketService.onStartCommand(start, 0, 1);
        // onStartCommand opens the socket; the connection counts as made once the page has been
        // sent sdkSocket.connectSuccess(...).
        Host.await("connectSuccess", () -> ChatState.pageGot("sdkSocket.connectSuccess("));
        return AppConfig.visitorId;
    }

    private KFChatActivity openChat(String title) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        manager.startChatActivity("shop1", "1", title, host, null);
        return Robolectric.buildActivity(KFChatActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * Binds port 0 to get a free port and closes the socket when the try block ends, so nothing
     * listens there and a login URL on that port fails to connect.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    @Test
    public void initSdkBuildsTheHiddenChatPage() throws Exception {
        // Once init is reported, the web view must hold the asset page with JavaScript on and the
        // bridge, download listener and web client installed.
        await("init");
        assertEquals("file:///android_asset/m_sdk.html", shadowOf(AppConfig.webView).getLastLoadedUrl());
        assertTrue(page() instanceof JSAndroid);
        assertTrue(shadowOf(AppConfig.webView).getDownloadListener() instanceof FileDownloadListener);
        assertTrue(shadowOf(AppConfig.webView).getWebViewClient() instanceof ChatWebClient);
        assertTrue(AppConfig.webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void loginConnectsTheSocketAndTellsThePage() throws Exception {
        // Registered before connecting so the push type and token appear in the connectSuccess
        // payload.
        manager.registerPush("fcm", "token-1");
        String visitorId = connect();
        // A visitor id is "V" followed by 32 lowercase hex digits.
        assertTrue(visitorId, visitorId.matches("V[0-9a-f]{32}"));
        assertTrue(calls.contains("login " + visitorId));
        assertTrue(ChatState.pageGot("sdkSocket.sendVisitorId(\"" + visitorId + "\")"));
        String script = ChatState.lastScript("sdkSocket.connectSuccess(");
        // For sdkSocket.connectSuccess({...}) the JSON is everything after the first '(' up to,
        // but not including, the final ')'.
        JSONObject info = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
        assertEquals(visitorId, info.getString("visitorId"));
        assertEquals("app-1", info.getString("appId"));
        assertEquals("Hall", info.getString("appName"));
        assertEquals("fcm", info.getString("pushType"));
        assertEquals("token-1", info.getString("token"));
        assertTrue(info.getString("groupCompanyId").startsWith("C"));
    }

    @Test
    public void aFailedLoginCallsOnLoginErrorAndRetriesAfterTwoSeconds() throws Exception {
        // Nothing listens on this port, so the first login fails with an IOException that reaches
        // onLoginError.
        AppConfig.baseUrl = "https://127.0.0.1:" + closedPort() + "/";
        manager.loginService("", login);
        await("loginError IOException");

        // An answer whose status_code is 400, fed straight to the handler, reaches onLoginError as
        // the raw body.
        new LoginResponseHandler(manager.businessTask).handleLoginResponse("{\"server_response\":{\"status_code\":\"400\"}}");
        await("loginError {\"server_response\":{\"status_code\":\"400\"}}");

        // With the URL restored, two seconds of main-looper time let the retry reach the real
        // service and produce "login V…".
        AppConfig.baseUrl = service.loginUrl;
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        await("login V");
    }

    @Test
    public void quitServiceStopsRetriesAndIgnoresALateAnswer() throws Exception {
        AppConfig.baseUrl = "https://127.0.0.1:" + closedPort() + "/";
        manager.loginService("", login);
        await("loginError");
        // Quit comes after the first failure, while a retry is still pending.
        manager.quitService(quit);
        AppConfig.baseUrl = service.loginUrl;
        // Three seconds cover the two-second retry delay; then a late 201 success answer is
        // delivered by hand.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        new LoginResponseHandler(manager.businessTask).handleLoginResponse(
                "{\"server_response\":{\"status_code\":\"201\",\"details\":{\"visitorId\":\"V1\",\"companyId\":\"C1\",\"sdkHttp\":\"\"}}}");
        // Gives work that the answer started on other threads time to post to the main looper
        // before it is idled.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The one expected entry is "loginError…", which also starts with "login"; a count above
        // one means the retry or the late answer got through.
        assertEquals(1, calls.stream().filter(c -> c.startsWith("login")).count());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void quitServiceIsAnsweredByThePage() throws Exception {
        // After connecting, a quit is sent to the page as sdkSocket.quitService() and is only
        // answered when the page calls getQuitState.
        connect();
        manager.quitService(quit);
        Host.await("quitService", () -> ChatState.pageGot("sdkSocket.quitService()"));
        // Code "1" means success: onQuitSuccess runs and the static SocketClient.instance is
        // cleared.
        page().getQuitState("{\"code\":\"1\"}");
        await("quit");
        assertNull(SocketClient.instance);

        // An answer with code "0" reports onQuitFailed.
        page().getQuitState("{\"code\":\"0\"}");
        await("quitFailed");
    }

    @Test
    public void startChatActivityTellsThePageAndOpensTheChat() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<WebProphetMessage> messages = Arrays.asList(new WebProphetMessage("订单", "已发货", "http://shop/1"), new WebProphetMessage("b", "c", null));
        // An empty second argument reaches the page as 1, as the expected script shows.
        manager.startChatActivity("shop1", "", "售后", host, messages);
        Intent chat = shadowOf(host).getNextStartedActivity();
        assertEquals(KFChatActivity.class.getName(), chat.getComponent().getClassName());
        // The first argument travels to KFChatActivity as the "arg" extra and the title as
        // "title".
        assertEquals("shop1", chat.getStringExtra("arg"));
        assertEquals("售后", chat.getStringExtra("title"));
        Host.await("inTalkPage", () -> ChatState.pageGot("sdkSocket.inTalkPage("));
        // Messages become a JSON array joined with ", ", and a null url is left out of its entry.
        // The list sits quoted inside inTalkPage's string argument, hence the escaped quotes.
        assertEquals("sdkSocket.inTalkPage(\"shop1,1,[{\\\"title\\\":\\\"订单\\\",\\\"content\\\":\\\"已发货\\\",\\\"url\\\":\\\"http://shop/1\\\"}, "
                + "{\\\"title\\\":\\\"b\\\",\\\"content\\\":\\\"c\\\"}]\")", ChatState.lastScript("sdkSocket.inTalkPage("));
        // An empty first argument is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> manager.startChatActivity("", "1", null, host, null));
    }

    @Test
    public void theMessageCallbackHearsThePage() throws Exception {
        // Registering sends sdkSocket.talkinfo(5) to the page; the page's talkInfo then reaches
        // onNewMessage and clearUnreadNum reaches onUnreadMessageClear.
        manager.registerMessageCallback("5", new MessageCallback() {
            public void onNewMessage(String data) { calls.add("new " + data); }
            public void onUnreadMessageClear(String id) { calls.add("clear " + id); }
        });
        Host.await("talkinfo", () -> ChatState.pageGot("sdkSocket.talkinfo(5)"));
        page().talkInfo("{\"unread\":2}");
        page().clearUnreadNum("V1");
        await("clear V1");
        // Checked only after "clear V1" is seen, so talkInfo's callback must arrive no later than
        // clearUnreadNum's.
        assertTrue(calls.contains("new {\"unread\":2}"));
    }

    @Test
    public void theChatConfigReachesThePageAndTheTitleTheme() throws Exception {
        // Colors become upper-case #RRGGBB and the radius 0.5 becomes "0.5rem". The expected key
        // order differs from the setter order, so the string depends on the order apply() writes
        // the keys.
        manager.getChatConfigManager().setLeftChatBubbleBackgroundColor(Color.WHITE).setLeftChatBubbleRadius(0.5)
                .setRightChatTextColor(0xFF1E88E5).setSystemTipsTextColor(Color.BLACK).apply();
        Host.await("chatConfig", () -> ChatState.pageGot("SdkList.chatConfig("));
        assertEquals("SdkList.chatConfig({\"m_53_service_bgcolor\":\"#FFFFFF\",\"m_53_service_radius\":\"0.5rem\","
                + "\"m_53_system_textcolor\":\"#000000\",\"m_53_customer_textcolor\":\"#1E88E5\"})", ChatState.lastScript("SdkList.chatConfig("));

        // Set before the chat opens, then checked on its title view and on the view named
        // "toolbar", found through AndroidUtils.getId.
        manager.getChatConfigManager().setTitleTheme(TitleTheme.white).setTitleBackgroundColor(Color.RED);
        KFChatActivity chat = openChat(null);
        TextView title = KFChatActivity.getTitleView(chat);
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals(Color.RED, ((ColorDrawable) chat.findViewById(AndroidUtils.getId(chat, "toolbar")).getBackground()).getColor());
    }

    @Test
    public void messagesGoBothWaysAndTheAgentNamesTheChat() throws Exception {
        // The page emits one MSG packet from the visitor; the service answers as an agent through
        // sdkSocket.receiveMsg.
        String visitorId = connect();
        KFChatActivity chat = openChat(null);
        page().emitMsg("{\"version\":1,\"packageType\":1,\"packageId\":\"p1\",\"clientId\":\"" + visitorId
                + "\",\"body\":[{\"cmd\":\"MSG\",\"content\":\"在吗\"}]}");
        // The packet reaches the page as a JSON string inside the script, so its quotes appear
        // escaped.
        Host.await("the agent's answer", () -> PageShadow().stream().anyMatch(s -> s.startsWith("sdkSocket.receiveMsg(") && s.contains("\\\"from\\\":\\\"agent\\\"")));
        assertTrue(ChatState.lastScript("sdkSocket.receiveMsg(").contains("在吗"));
        String agent = ChatServiceReplacement.agentOf("shop1");
        // The agent named in the SLNK answer becomes the chat title and is stored in the
        // "KF_WebLibrary" preferences under the shop id.
        assertTrue(ChatState.pageGot("sdkSocket.receiveMsg([{") && PageShadow().stream().anyMatch(s -> s.contains("\\\"cmd\\\":\\\"SLNK\\\"")));
        assertEquals(agent, KFChatActivity.getTitleView(chat).getText().toString());
        assertEquals(agent, chat.getSharedPreferences("KF_WebLibrary", Context.MODE_PRIVATE).getString("shop1", null));
    }

    /**
     * Every script example.PageShadow has recorded, so a test can search all of them rather than
     * only the last.
     */
    private static List<String> PageShadow() {
        return example.PageShadow.scripts;
    }

    @Test
    public void theAgentNameIsTheNicknameElseTheCompanyNameAndAGivenTitleStays() throws Exception {
        // Messages go straight through ScriptDispatcher; the main looper is idled after each so
        // the title update runs before the title is read.
        KFChatActivity chat = openChat(null);
        // A body that is plain text reaches the page and names no one.
        ScriptDispatcher.getInstance().sendReceiveMessage(new JSONObject("{\"body\":\"你好 呀\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ChatState.lastScript("sdkSocket.receiveMsg(").contains("你好 呀"));
        // With no agent named, the title stays at its default "客服".
        assertEquals("客服", KFChatActivity.getTitleView(chat).getText().toString());
        // A CQST whose nickname is empty names the chat after companyName instead.
        ScriptDispatcher.getInstance().sendReceiveMessage(new JSONObject("{\"body\":\"[{\\\"cmd\\\":\\\"CQST\\\",\\\"nickname\\\":\\\"\\\",\\\"companyName\\\":\\\"公司A\\\"}]\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("公司A", KFChatActivity.getTitleView(chat).getText().toString());

        // A chat opened with a given title keeps it when an SLNK names an agent, and that name is
        // not saved for the shop.
        KFChatActivity titled = openChat("售后");
        ScriptDispatcher.getInstance().sendReceiveMessage(new JSONObject("{\"body\":\"[{\\\"cmd\\\":\\\"SLNK\\\",\\\"nickname\\\":\\\"小王\\\"}]\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("售后", KFChatActivity.getTitleView(titled).getText().toString());
        assertFalse("小王".equals(chat.getSharedPreferences("KF_WebLibrary", Context.MODE_PRIVATE).getString("shop1", null)));
    }
}
