/*
 * Runs on the looper it is given, which CallbackSender sets to the main looper, and turns each
 * event code posted there into a call on the matching callback held by VP53Manager, so SDK
 * callbacks run on the main thread in posting order. Message callbacks are skipped while none is
 * registered. The init, login and service callbacks are called without a check, so they must be
 * registered before their events are posted.
 */
package app.message;

import app.service.SocketClient;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.weblibrary.Manager.VP53Manager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class CallbackHandler extends Handler {

    public CallbackHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message message) {
        String data;
        switch (message.what) {
            case CallbackSender.INIT_SDK_SUCCESS: {
                VP53Manager.getInstance().getInitCallback().onInitSuccess();
            }
            break;
            case CallbackSender.INIT_SDK_FAILED: {
                // No detail travels with this code, so the error callback always receives an empty
                // string.
                VP53Manager.getInstance().getInitCallback().onInitError("");
            }
            break;
            case CallbackSender.VISITOR_LOGIN_SUCCESS: {
                data = (String) message.obj;
                VP53Manager.getInstance().getLoginCallback().onLoginSuccess(data);
            }
            break;
            case CallbackSender.VISITOR_LOGIN_ERROR: {
                data = (String) message.obj;
                VP53Manager.getInstance().getLoginCallback().onLoginError(data);
            }
            break;
            case CallbackSender.VISITOR_RECEIVE_MESSAGE: {
                data = (String) message.obj;
                if(VP53Manager.getInstance().getMessageCallback() != null) {
                    VP53Manager.getInstance().getMessageCallback().onNewMessage(data);
                }
            }
            break;
            case CallbackSender.VISITOR_CLEAR_UNREAD_MESSAGE: {
                data = (String) message.obj;
                if(VP53Manager.getInstance().getMessageCallback() != null) {
                    VP53Manager.getInstance().getMessageCallback().onUnreadMessageClear(data);
                }
            }
            break;
            case CallbackSender.SEND_QUIT_CALL_BACK: {
                data = (String) message.obj;
                // The quit answer must be a JSON object with a code member: a value of "1" reports
                // success and anything else reports failure, so {"code":"0"} calls onQuitFailed.
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(data).getAsJsonObject();
                String code = jsonObject.get("code").getAsString();
                if (code.equals("1")) {
                    VP53Manager.getInstance().getServiceCallback().onQuitSuccess();
                } else {
                    VP53Manager.getInstance().getServiceCallback().onQuitFailed();
                }
                // The socket is closed after either outcome, once the callback has run.
                SocketClient.getInstance().close();
            }
            break;
        }
    }
}
