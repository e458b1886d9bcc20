/*
 * Runs on the main looper and turns each ScriptDispatcher code into a JavaScript call on
 * AppConfig.webView, which must be set before any message arrives. String payloads go through
 * callScript, which re-serializes them as JSON so they land in the script as literal arguments. A
 * connect event sends a login object built from AppConfig, but only while AppConfig.connected is
 * true. A received message is first forwarded to the page and then scanned for SLNK or CQST
 * commands, and the agent name from those goes to the ScriptDispatcher listener.
 */
package app.message;

import app.config.AppConfig;
import app.core.Logger;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScriptHandler extends Handler {

    public ScriptHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        JSONArray jsonArray;
        String data;
        switch (msg.what) {
            case ScriptDispatcher.SEND_VISITOR_ID: {
                data = (String) msg.obj;
                callScript("sdkSocket.sendVisitorId", data);
            }
            break;
            case ScriptDispatcher.PUSH_CHAT_CONFIGURATION: {
                data = (String) msg.obj;
                Logger.logInfo("chatConfig.json: " + data);
                callScript("SdkList.chatConfig", data);
            }
            break;
            case ScriptDispatcher.CHAT_INFORMATION: {
                data = (String) msg.obj;
                callScript("sdkSocket.talkinfo", data);
            }
            break;
            case ScriptDispatcher.IN_TALK_PAGE: {
                data =(String) msg.obj;
                // "arg,type,[...]" is not JSON by itself, so it goes to the page as a string.
                callScript("sdkSocket.inTalkPage", new JsonPrimitive(data).toString());
            }
            break;
            case ScriptDispatcher.OUT_TALK_PAGE: {
                AppConfig.webView.loadUrl("javascript:sdkSocket.outTalkPage()");
            }
            break;
            case ScriptDispatcher.CONNECTED_SUCCESS: {
                // When not connected the event is dropped, and the page is not told about it
                // later.
                if (AppConfig.connected) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("system", "Android");
                        jsonObject.put("appId", AppConfig.appId);
                        jsonObject.put("appName", AppConfig.appName);
                        jsonObject.put("pushType", AppConfig.pushType);
                        jsonObject.put("token", AppConfig.token);
                        // The visitor fields that have no value here are sent as empty strings
                        // rather than left out.
                        jsonObject.put("firstLogin", "");
                        jsonObject.put("AdvertisementId", "");
                        jsonObject.put("visitHeadUrl", "");
                        jsonObject.put("visitNickName", "");
                        jsonObject.put("visitorId", AppConfig.visitorId);
	                    jsonObject.put("groupCompanyId", AppConfig.groupCompanyId);

                        Logger.logInfo("jsonObject: " + jsonObject);

                        // JSONObject.toString gives a JSON object literal, which is also a valid
                        // JavaScript expression, so it is inserted as the argument with no further
                        // quoting.
                        AppConfig.webView.evaluateJavascript("sdkSocket.connectSuccess(" + jsonObject + ")", null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.logError(e.getLocalizedMessage());
                    }
                }
            }
            break;
            case ScriptDispatcher.RECEIVE_MESSAGE: {
                JSONObject content = (JSONObject) msg.obj;
                // The page receives the message as a one-element array before the body is read, so
                // a body that fails to parse still reaches the page.
                jsonArray = new JSONArray();
                jsonArray.put(content);
                AppConfig.webView.evaluateJavascript("sdkSocket.receiveMsg(" + jsonArray + ")", null);

                try {
                    String body = (String) content.get("body");
                    // An empty body holds no commands. Returning ends handling of this message,
                    // since nothing follows the switch.
                    if (body == null || body.isEmpty()) {
                        return;
                    }

                    JsonParser parser = new JsonParser();
                    JsonArray array = parser.parse(body).getAsJsonArray();
                    String nikeName, companyName;
                    for (JsonElement element : array) {
                        // A null entry in the array is logged and skipped, so it does not hide
                        // later commands.
                        if (element instanceof JsonNull) {
                            Logger.logInfo("body: " + "JsonNull");
                            continue;
                        }

                        JsonObject jsonElement = (JsonObject) element;
                        String cmd = jsonElement.get("cmd").getAsString();
                        Logger.logInfo("cmd: " + cmd);
                        // Example: for [{"cmd":"SLNK","nickname":"","companyName":"Support"}] the
                        // empty nickname falls through and saveTitle receives "Support". With a
                        // non-empty nickname the company name is never read. Every matching
                        // element calls the listener again.
                        if (cmd != null && (cmd.equals("SLNK") || cmd.equals("CQST"))) {
                            nikeName = jsonElement.get("nickname").getAsString();
                            if (nikeName != null && !nikeName.isEmpty()) {
                                Logger.logInfo("nikeName: " + nikeName);

                                if (ScriptDispatcher.listener != null) {
                                    ScriptDispatcher.listener.saveTitle(nikeName);
                                }
                                continue;
                            }
                            companyName = jsonElement.get("companyName").getAsString();
                            if (companyName != null && !companyName.isEmpty()) {
                                Logger.logInfo("companyName: " + companyName);

                                if (ScriptDispatcher.listener != null) {
                                    ScriptDispatcher.listener.saveTitle(companyName);
                                }
                            }

                        }
                    }
                } catch (JSONException | NullPointerException | JsonParseException | IllegalStateException e) {
                    // Gson's get returns null for a missing member, so getAsString throws
                    // NullPointerException here. That stops processing of the rest of the array.
                    // A body that is not a JSON array names no agent.
                    e.printStackTrace();
                    Logger.logError(e.getLocalizedMessage());
                }
            }
            break;
            case ScriptDispatcher.QUIT_SERVICE: {
                AppConfig.webView.loadUrl("javascript:sdkSocket.quitService()");
            }
            break;
        }
    }

    /**
     * Parsing and re-serializing the data yields JSON text that can stand as a JavaScript
     * argument. Null, empty or blank data produces a call with no argument, such as
     * sdkSocket.talkinfo(). Data that Gson cannot parse is logged, and the script is not called at
     * all.
     */
    private static void callScript(String function, String data) {
        String argument = "";
        if (data != null && !data.trim().isEmpty()) {
            try {
                argument = new JsonParser().parse(data).toString();
            } catch (JsonParseException e) {
                Logger.logError(e.getLocalizedMessage());
                return;
            }
        }
        AppConfig.webView.evaluateJavascript(function + "(" + argument + ")", null);
    }
}
