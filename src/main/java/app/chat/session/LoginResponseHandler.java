/*
 * Handles the login server's JSON reply for ChatSessionManager. With status_code 201 it reports
 * success with the returned visitorId, stores the visitor, company and sdkHttp values in
 * AppConfig, passes the visitor id to the page and starts SocketService. Any other status, or a
 * reply that does not parse, schedules a retry after 2 seconds and reports the raw message as an
 * error. Replies that arrive after logout are ignored.
 */
package app.chat.session;

import app.config.AppConfig;
import app.core.Logger;
import app.message.CallbackSender;
import app.message.ScriptDispatcher;
import app.network.LoginResponseCallback;

import android.content.Intent;
import android.os.Build;

import com.example.weblibrary.SocketAndService.SocketService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接受登录回调消息
 */
public class LoginResponseHandler implements LoginResponseCallback {
    private final ChatSessionManager manager;

    public LoginResponseHandler(ChatSessionManager chatSessionManager) {
        this.manager = chatSessionManager;
    }

    @Override
    public void handleLoginResponse(String message) {
        // 已登出时不处理
        if (AppConfig.isLogin) {
            try {
                JSONObject messageJson = new JSONObject(message);
                JSONObject serverResponse = messageJson.getJSONObject("server_response");
                // status_code is compared as text, so both a numeric 201 and the string "201"
                // count as success.
                if (serverResponse.get("status_code").toString().equals("201")) {
                    JSONObject details = serverResponse.getJSONObject("details");


                    // 开启service的流程
                    String visitorId = details.get("visitorId").toString();
                    // Success is reported before the value is checked, so an empty visitorId
                    // reaches the callback as is, while AppConfig keeps its previous visitor id.
                    CallbackSender.getInstance().sendLoginSuccess(visitorId);
                    if (!visitorId.isEmpty()) {
                        // 如果有返回visitorId，那么直接替换SDK中所用的visitorId
                        AppConfig.visitorId = visitorId;
                    }
                    AppConfig.groupCompanyId = details.get("companyId").toString();
                    AppConfig.version = details.get("sdkHttp").toString();

                    // 告诉html页面javascript visitorId的值
                    ScriptDispatcher.getInstance().sendVisitorId(AppConfig.visitorId);

                    // 开启service
                    Intent intent = new Intent(AppConfig.mContext, SocketService.class);
                    // From Android O on, the service has to be started with
                    // startForegroundService, and it then has to call startForeground within a few
                    // seconds.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Logger.logInfo("startForegroundService");
                        AppConfig.mContext.startForegroundService(intent);
                    } else {
                        Logger.logInfo("startService");
                        AppConfig.mContext.startService(intent);
                    }

                } else {
                    // retryRunnable calls requestLogin again after 2000 ms; logout removes it from
                    // the handler.
                    manager.handler.postDelayed(manager.retryRunnable, 2000);

                    CallbackSender.getInstance().sendLoginError(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.logError(e.getLocalizedMessage());

                manager.handler.postDelayed(manager.retryRunnable, 2000);

                CallbackSender.getInstance().sendLoginError(message);
            }
        } else {
            Logger.logInfo("isLogin: false");
        }
    }
}
