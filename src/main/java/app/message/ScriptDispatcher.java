/*
 * Moves data meant for the web page from any thread onto the main thread, where Android requires
 * the WebView to be used. Each method tags its payload with one of the codes below and posts it to
 * one static handler, and ScriptHandler turns it into a JavaScript call. The same handler side
 * also reports agent names back through the shared listener.
 */
package app.message;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

public class ScriptDispatcher {

    public static volatile ScriptDispatcher instance;
    public static Handler handler = new ScriptHandler(Looper.getMainLooper());
    /**
     * Codes only need to be distinct within this handler, since ScriptHandler matches them by
     * equality. The order of their values plays no part, so RECEIVE_MESSAGE can sit between
     * IN_TALK_PAGE and OUT_TALK_PAGE.
     */
    public static final int SEND_VISITOR_ID = 0x01;
    public static final int CONNECTED_SUCCESS = 0x10;
    public static final int PUSH_CHAT_CONFIGURATION = 0x20;
    public static final int IN_TALK_PAGE = 0x30;
    public static final int CHAT_INFORMATION = 0x40;
    public static final int OUT_TALK_PAGE = 0x60;
    public static final int RECEIVE_MESSAGE = 0x50;
    public static final int QUIT_SERVICE = 0x70;
    /**
     * Static, so one listener is shared by all instances. ScriptHandler hands it the agent's name.
     */
    public static ChatListener listener;

    public static synchronized ScriptDispatcher getInstance() {
        if (instance == null) {
            synchronized (ScriptDispatcher.class) {
                if (instance == null) {
                    instance = new ScriptDispatcher();
                }
            }
        }
        return instance;
    }

    public void sendVisitorId(String visitorId) {
        Message msg = handler.obtainMessage();
        msg.what = SEND_VISITOR_ID;
        msg.obj = visitorId;
        handler.sendMessage(msg);
    }

    public void sendConnectSuccess() {
        handler.sendEmptyMessage(CONNECTED_SUCCESS);
    }

    public void sendChatConfig(String chatConfig) {
        Message msg = handler.obtainMessage();
        msg.what = PUSH_CHAT_CONFIGURATION;
        msg.obj = chatConfig;
        handler.sendMessage(msg);
    }

    public void sendInTalkPage(String id) {
        Message msg = handler.obtainMessage();
        msg.what = IN_TALK_PAGE;
        msg.obj = id;
        handler.sendMessage(msg);
    }

    public void talkInfo(String talkInfo) {
        Message msg = handler.obtainMessage();
        msg.what = CHAT_INFORMATION;
        msg.obj = talkInfo;
        handler.sendMessage(msg);
    }

    /**
     * Unlike the other senders, this one passes the JSONObject itself, because ScriptHandler both
     * forwards it and reads its body field.
     */
    public void sendReceiveMessage(JSONObject jsonObject) {
        Message msg = handler.obtainMessage();
        msg.what = RECEIVE_MESSAGE;
        msg.obj = jsonObject;
        handler.sendMessage(msg);
    }

    public void sendOutTalkPage() {
        handler.sendEmptyMessage(OUT_TALK_PAGE);
    }

    public void sendQuitService() {
        handler.sendEmptyMessage(QUIT_SERVICE);
    }

    /**
     * Receives the agent's name that ScriptHandler reads from SLNK and CQST commands.
     */
    public interface ChatListener {
        void saveTitle(String text);
    }

    /**
     * Replaces any earlier listener. clearListener sets it back to null, so ScriptHandler stops
     * reporting names.
     */
    public void setListener(ChatListener chatListener) {
        listener = chatListener;
    }

    public void clearListener() {
        listener = null;
    }


}
