package app.service;

import com.google.gson.Gson;

import app.core.Logger;
import app.message.ScriptDispatcher;

import io.socket.emitter.Emitter;

import org.json.JSONObject;

public class SocketReceiveListener implements Emitter.Listener {
    public SocketReceiveListener(SocketClient socketClient) {
    }

    @Override
    public void call(final Object... args) {
        for (Object arg : args) {
            Logger.logInfo("SocketIOClient receive: " + new Gson().toJson(arg));
            // Every argument of the com_eiisys_sdk event must be a JSONObject; any other type
            // throws ClassCastException and ends the loop.
            JSONObject data = (JSONObject) arg;
            ScriptDispatcher.getInstance().sendReceiveMessage(data);
        }
    }
}
