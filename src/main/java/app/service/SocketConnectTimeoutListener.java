package app.service;

import app.config.AppConfig;
import app.core.Logger;

import io.socket.emitter.Emitter;

public class SocketConnectTimeoutListener implements Emitter.Listener {
    private final SocketClient client;

    public SocketConnectTimeoutListener(SocketClient socketClient) {
        this.client = socketClient;
    }

    @Override
    public void call(final Object... args) {
        Logger.logInfo("SocketIOClient connect timeout");
        // Same reset as on disconnect: send() checks client.connected and skips emitting while it
        // is false.
        AppConfig.connected = false;
        client.connected = false;
    }
}
