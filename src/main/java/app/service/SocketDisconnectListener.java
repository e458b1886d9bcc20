package app.service;

import app.config.AppConfig;
import app.core.Logger;

import io.socket.emitter.Emitter;

public class SocketDisconnectListener implements Emitter.Listener {
    private final SocketClient client;

    public SocketDisconnectListener(SocketClient socketClient) {
        this.client = socketClient;
    }

    @Override
    public void call(final Object... args) {
        Logger.logInfo("SocketIOClient disconnect");
        // Both flags are cleared so send() stops emitting until the connect listener sets them
        // again.
        AppConfig.connected = false;
        client.connected = false;
    }
}
