package app.service;

import com.google.gson.Gson;

import app.core.Logger;

import io.socket.emitter.Emitter;

/**
 * Logs every argument of a socket error event as JSON; connection state is left unchanged.
 */
public class SocketErrorListener implements Emitter.Listener {
    public SocketErrorListener(SocketClient socketClient) {
    }

    @Override
    public void call(final Object... args) {
        Logger.logInfo("SocketIOClient error");
        for (Object arg : args) {
            Logger.logInfo("SocketIOClient error: " + new Gson().toJson(arg));
        }
    }
}
