/*
 * Runs the host app's side of the chat library under Robolectric, against a local chat service
 * replacement, through this order: init, push registration, login, socket service start, opening
 * the chat screen, message callbacks, chat config, one visitor message and quit. Each step waits
 * with await until a printed callback line, or a script captured by PageShadow, contains an
 * expected text. The test plays the chat page itself by calling the JSAndroid interface directly,
 * because Robolectric's WebView runs no page. Later steps rely on state the earlier ones set, such
 * as AppConfig.visitorId after login.
 */
package example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import app.config.AppConfig;
import chatservice.ChatServiceReplacement;

import com.example.weblibrary.Activity.KFChatActivity;
import com.example.weblibrary.Bean.WebProphetMessage;
import com.example.weblibrary.CallBack.InitCallback;
import com.example.weblibrary.CallBack.LoginCallback;
import com.example.weblibrary.CallBack.MessageCallback;
import com.example.weblibrary.CallBack.ServiceCallback;
import com.example.weblibrary.ChatExchange.JSAndroid;
import com.example.weblibrary.Manager.VP53Manager;
import com.example.weblibrary.SocketAndService.SocketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part: `mvn -q test -Dtest=ChatExample`. It prints each callback the library
 * calls and each script that reaches the chat page, and answers as the page would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class ChatExample {
    /**
     * Callback lines printed so far, searched by await. The copy-on-write list lets await stream
     * over it while print adds lines without a ConcurrentModificationException.
     */
    private final List<String> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Index of the next entry in PageShadow.scripts to print; it only moves forward, so each
     * script is printed once.
     */
    private int printed;

    private void print(String line) {
        System.out.println(line);
        callbacks.add(line);
    }

    /** Prints the scripts that reached the page since the last call. */
    private void page() {
        while (printed < PageShadow.scripts.size()) {
            System.out.println("  page <- " + PageShadow.scripts.get(printed++));
        }
    }

    /**
     * Runs the main looper until text appears in any callback line or page script, printing new
     * scripts on each round. Matching is by substring over the whole history, so a text seen at an
     * earlier step satisfies a later wait at once.
     */
    private void await(String what, String text) throws InterruptedException {
        Host.await(what, () -> {
            page();
            return callbacks.stream().anyMatch(c -> c.contains(text)) || PageShadow.scripts.stream().anyMatch(s -> s.contains(text));
        });
    }

    @Test
    public void hostApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Try-with-resources closes the service replacement even when an await fails with an
        // AssertionError.
        try (ChatServiceReplacement service = Host.startChatService()) {
            System.out.println("chat service replacement: login " + service.loginUrl + ", socket " + service.socketUrl);
            VP53Manager manager = VP53Manager.getInstance();

            manager.initSDK("demo-app", "shop1", true, app, new InitCallback() {
                public void onInitSuccess() { print("onInitSuccess"); }
                public void onInitError(String message) { print("onInitError " + message); }
            });
            await("init", "onInitSuccess");
            // The shadow recorded the page URL that initialization loaded into the library's
            // WebView.
            System.out.println("page file: " + shadowOf(AppConfig.webView).getLastLoadedUrl());

            manager.registerPush("fcm", "push-token-1");
            manager.loginService("", new LoginCallback() {
                public void onLoginSuccess(String visitorId) { print("onLoginSuccess " + visitorId); }
                public void onLoginError(String message) { print("onLoginError " + message); }
            });
            await("login", "onLoginSuccess");
            // Android would start the service that the library asked for, on the login thread
            // just after the callback was posted.
            Host.await("service start", () -> shadowOf(app).peekNextStartedService() != null);
            // peekNextStartedService above leaves the intent in place; this call consumes it.
            Intent start = shadowOf(app).getNextStartedService();
            System.out.println("service started: " + start.getComponent().getClassName());
            // Robolectric records started services without running them, so the test builds
            // SocketService from the same intent and delivers one start command.
            Robolectric.buildService(SocketService.class, start).create().startCommand(0, 1);
            await("socket connection", "sdkSocket.connectSuccess");

            List<WebProphetMessage> messages = Arrays.asList(
                    new WebProphetMessage("订单 1001", "已发货", "http://127.0.0.1/orders/1001"),
                    new WebProphetMessage("订单 1002", "待付款", null));
            // The host opens the chat from one of its screens.
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            // The title is null, so the title printed again after the agent's echo shows whether
            // it changed.
            manager.startChatActivity("shop1", "1", null, host, messages);
            // As with services, the started activity is only recorded on the host activity; its
            // intent is used here to build the chat screen.
            KFChatActivity chat = Robolectric.buildActivity(KFChatActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
            TextView title = KFChatActivity.getTitleView(chat);
            System.out.println("chat screen title: " + title.getText());
            await("inTalkPage", "sdkSocket.inTalkPage");

            // The object the library registered under "Android"; calling its methods stands in for
            // calls from the page's scripts.
            JSAndroid pageCalls = (JSAndroid) shadowOf(AppConfig.webView).getJavascriptInterface("Android");
            manager.registerMessageCallback("5", new MessageCallback() {
                public void onNewMessage(String data) { print("onNewMessage " + data); }
                public void onUnreadMessageClear(String id) { print("onUnreadMessageClear " + id); }
            });
            await("talkinfo", "sdkSocket.talkinfo");
            // The page answers talkinfo and inTalkPage.
            pageCalls.talkInfo("{\"visitorId\":\"" + AppConfig.visitorId + "\",\"unread\":0,\"last\":\"\"}");
            pageCalls.clearUnreadNum(AppConfig.visitorId);
            await("message callbacks", "onUnreadMessageClear");

            manager.getChatConfigManager().setLeftChatBubbleBackgroundColor(Color.WHITE).setLeftChatTextColor(Color.DKGRAY)
                    .setRightChatBubbleBackgroundColor(0xFF1E88E5).setRightChatBubbleRadius(0.5).apply();
            await("chat config", "SdkList.chatConfig");

            // The visitor types a message and the page emits it.
            pageCalls.emitMsg("{\"version\":1,\"packageType\":1,\"packageId\":\"" + AppConfig.visitorId + "-1\",\"clientId\":\""
                    + AppConfig.visitorId + "\",\"body\":[{\"cmd\":\"MSG\",\"from\":\"visitor\",\"content\":\"你好，我的订单到哪了？\"}]}");
            // The needle is \"from\":\"agent\" with escaped quotes, so it matches the agent's
            // message once it is embedded in a script as an escaped string.
            await("the agent's echo", "\\\"from\\\":\\\"agent\\\"");
            System.out.println("chat screen title: " + title.getText());

            manager.quitService(new ServiceCallback() {
                public void onQuitSuccess() { print("onQuitSuccess"); }
                public void onQuitFailed() { print("onQuitFailed"); }
            });
            await("quitService", "sdkSocket.quitService()");
            // The page's reply to the quitService script; the test then expects onQuitSuccess.
            pageCalls.getQuitState("{\"code\":\"1\"}");
            await("quit", "onQuitSuccess");
        }
    }
}
