/*
 * Runnable posted 2 seconds after a failed login; it calls requestLogin again with the stored
 * visitor id, which does nothing after logout.
 */
package app.chat.session;

import app.config.AppConfig;

public class LoginRetryRunnable implements Runnable {

    private final ChatSessionManager manager;

    public LoginRetryRunnable(ChatSessionManager chatSessionManager) {
        this.manager = chatSessionManager;
    }

    @Override // java.lang.Runnable
    public void run() {
        manager.requestLogin(AppConfig.visitorId);
    }
}
