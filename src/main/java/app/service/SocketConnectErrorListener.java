package app.service;

import app.config.AppConfig;
import app.core.Logger;

import io.socket.emitter.Emitter;

public class SocketConnectErrorListener implements Emitter.Listener {
    private final SocketClient client;

    public SocketConnectErrorListener(SocketClient socketClient) {
        this.client = socketClient;
    }

    @Override
    public void call(final Object... args) {
        Logger.logInfo("SocketIOClient connect error");
        // Clears both connection flags, as on disconnect, so send() drops data until a later
        // connect.
        AppConfig.connected = false;
        client.connected = false;
    }
}
