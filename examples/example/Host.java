package example;

import android.os.Looper;

import app.config.AppConfig;
import chatservice.ChatServiceReplacement;

import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the host app's process does around the library under Robolectric.
 */
public class Host {

    /**
     * Starts the chat service replacement and points the library's settings at it.
     */
    public static ChatServiceReplacement startChatService() throws Exception {
        ChatServiceReplacement service = new ChatServiceReplacement();
        HttpsURLConnection.setDefaultSSLSocketFactory(service.clientContext.getSocketFactory());
        AppConfig.baseUrl = service.loginUrl;
        AppConfig.socketUrl = service.socketUrl;
        return service;
    }

    /**
     * Runs the main looper, as Android would, until the condition holds; fails after 10 s.
     */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
