/*
 * Bridges the chat web page to native code: each @JavascriptInterface method can be called from
 * the page's JavaScript once an instance is registered on a WebView. Three of them log the page's
 * string and forward it unchanged to CallbackSender. emitMsg instead rebuilds a packet and sends
 * it through SocketClient.
 */
package com.example.weblibrary.ChatExchange;

import app.core.Logger;
import app.message.CallbackSender;
import app.service.SocketClient;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class JSAndroid {

    public Context mContext;

    public JSAndroid(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void talkInfo(String data) {
        Logger.logInfo("前端talkInfo数据: " + data);

        CallbackSender.getInstance().onNewMessage(data);
    }

    @JavascriptInterface
    public void getQuitState(String data) {
        Logger.logInfo("前端Quit数据: " + data);
        // 接收退出结果
        CallbackSender.getInstance().sendQuitResult(data);
    }

    @JavascriptInterface
    public void clearUnreadNum(String state) {

        Logger.logInfo("前端未读消息数清空: " + state);

        CallbackSender.getInstance().onUnreadMessageClear(state);
    }

    @JavascriptInterface
    public void emitMsg(String data){
        JsonParser parser = new JsonParser();
        // data must be a JSON object string. Malformed text makes the Gson parser throw. A missing
        // key makes get return null, so the following getAs call throws. The JSONException handler
        // catches neither case.
        JsonObject dataObject = parser.parse(data).getAsJsonObject();

        JSONObject msgObject = new JSONObject();
        try{

            msgObject.put("version", dataObject.get("version").getAsInt());
            msgObject.put("packageType", dataObject.get("packageType").getAsInt());
            msgObject.put("packageId", dataObject.get("packageId").getAsString());
            msgObject.put("clientId", dataObject.get("clientId").getAsString());
            // Only these five keys are copied, and any other properties in data are dropped.
            msgObject.put("body", dataObject.getAsJsonArray("body"));

            SocketClient.getInstance().send(msgObject);
        }catch (JSONException e) {
            e.printStackTrace();
            Logger.logError(e.getLocalizedMessage());
        }

    }

}
