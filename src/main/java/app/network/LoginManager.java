package app.network;

import app.config.AppConfig;
import app.common.text.builder.ParamBuilder;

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

    public void login(LoginCallback2 callback) {
        String url;
        // type=1 is used when no visitorId is stored and type=0 when one is set. loginArg is
        // appended after arg= in both cases.
        if (AppConfig.visitorId == null || AppConfig.visitorId.isEmpty()) {
            url = ParamBuilder.newBuilder("action=SdkGuestLgn&app_key=YOUR_APP_KEY&type=1&arg=").append(AppConfig.loginArg).toString();
        } else {
            url = ParamBuilder.newBuilder("action=SdkGuestLgn&app_key=YOUR_APP_KEY&type=0&arg=").append(AppConfig.loginArg).toString();
        }

        requester.post(url, callback);
    }
}
