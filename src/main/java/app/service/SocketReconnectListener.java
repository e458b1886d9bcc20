package app.service;

import app.core.Logger;

import io.socket.emitter.Emitter;

/**
 * Only logs; the connection flags are left to the connect and disconnect listeners.
 */
public class SocketReconnectListener implements Emitter.Listener {
    public SocketReconnectListener(SocketClient socketClient) {
    }

    @Override
    public void call(final Object... args) {
        Logger.logInfo("SocketIOClient reconnect");
    }
}
