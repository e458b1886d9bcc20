/*
 * Builds the guest-login body from AppConfig and posts it through LoginRequester with the caller's
 * callback.
 */
package app.network;

import app.config.AppConfig;

public class LoginManager {

    public static volatile LoginManager instance;
    public LoginRequester requester = new LoginRequester();

    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    public void login(LoginResponseCallback callback) {
        String url;
        // type=1 is sent when no visitor id is stored yet (null or empty) and type=0 when one
        // exists. loginArg is appended as it is, with no encoding.
        if (AppConfig.visitorId == null || AppConfig.visitorId.isEmpty()) {
            url = "action=SdkGuestLgn&app_key=YOUR_APP_KEY&type=1&arg=" + AppConfig.loginArg;
        } else {
            url = "action=SdkGuestLgn&app_key=YOUR_APP_KEY&type=0&arg=" + AppConfig.loginArg;
        }

        requester.post(url, callback);
    }
}
