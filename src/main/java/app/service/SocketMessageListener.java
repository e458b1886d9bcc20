package app.service;

import com.google.gson.Gson;

import app.core.Logger;

import io.socket.emitter.Emitter;

/**
 * Logs each argument of a plain message event as JSON; nothing is forwarded or changed.
 */
public class SocketMessageListener implements Emitter.Listener {
    public SocketMessageListener(SocketClient socketClient) {
    }

    @Override
    public void call(final Object... args) {
        Logger.logInfo("SocketIOClient message");
        for (Object arg : args) {
            Logger.logInfo("SocketIOClient message: " + new Gson().toJson(arg));
        }
    }
}
