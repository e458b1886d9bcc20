/*
 * Lets code on any thread report SDK events: each method puts its argument in a Message tagged
 * with one of the codes below and posts it to one static handler bound to the main looper, where
 * CallbackHandler delivers it. Posting keeps events in the order they were sent.
 */
package app.message;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class CallbackSender {

    public static volatile CallbackSender instance;
    /**
     * Built when the class loads and shared by every caller, whichever instance it goes through.
     */
    public static Handler handler = new CallbackHandler(Looper.getMainLooper());
    public static final int INIT_SDK_SUCCESS = 0x100;
    public static final int INIT_SDK_FAILED = 0x101;
    public static final int VISITOR_LOGIN_SUCCESS = 0x102;
    public static final int VISITOR_LOGIN_ERROR = 0x103;
    public static final int VISITOR_RECEIVE_MESSAGE = 0x104;
    public static final int VISITOR_CLEAR_UNREAD_MESSAGE = 0x105;
    public static final int SEND_QUIT_CALL_BACK = 0x106;

    /**
     * The method itself is synchronized, so the first call creates the one shared instance and
     * later calls return it.
     */
    public static synchronized CallbackSender getInstance() {
        if (instance == null) {
            synchronized (CallbackSender.class) {
                if (instance == null) {
                    instance = new CallbackSender();
                }
            }
        }
        return instance;
    }

    public void sendInitSuccess() {
        handler.sendEmptyMessage(INIT_SDK_SUCCESS);
    }

    /**
     * obtainMessage takes a recycled Message from the Android pool. The string is handed over
     * unchanged as obj for CallbackHandler to cast back.
     */
    public void sendLoginSuccess(String visit_info) {
        Message msg = handler.obtainMessage();
        msg.what = VISITOR_LOGIN_SUCCESS;
        msg.obj = visit_info;
        handler.sendMessage(msg);
    }

    public void sendLoginError(String msg) {
        Message message = handler.obtainMessage();
        message.what = VISITOR_LOGIN_ERROR;
        message.obj = msg;
        handler.sendMessage(message);
    }

    public void onNewMessage(String content) {
        Message msg = handler.obtainMessage();
        msg.what = VISITOR_RECEIVE_MESSAGE;
        msg.obj = content;
        handler.sendMessage(msg);
    }

    public void onUnreadMessageClear(String visitorId) {
        Message msg = handler.obtainMessage();
        msg.what = VISITOR_CLEAR_UNREAD_MESSAGE;
        msg.obj = visitorId;
        handler.sendMessage(msg);
    }

    public void sendQuitResult(String json) {
        Message message = handler.obtainMessage();
        message.what = SEND_QUIT_CALL_BACK;
        message.obj = json;
        handler.sendMessage(message);
    }
}
