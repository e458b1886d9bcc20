package app.service;

import android.content.Intent;

import com.example.weblibrary.SocketAndService.SocketService;
import com.google.gson.Gson;

import app.config.AppConfig;
import app.core.Logger;
import app.message.ScriptDispatcher;

import io.socket.emitter.Emitter;

public class SocketConnectListener implements Emitter.Listener {
    private final SocketClient client;

    public SocketConnectListener(SocketClient socketClient) {
        this.client = socketClient;
    }

    @Override
    public void call(final Object... args) {
        Logger.logInfo("SocketIOClient connected");
        for (Object arg : args) {
            Logger.logInfo("SocketIOClient connected: " + new Gson().toJson(arg));
        }
        /**
         * 停止 SocketService
         */
        Intent in = new Intent(AppConfig.mContext, SocketService.class);
        // Once the socket is up the service is stopped; the socket itself is held by the
        // SocketClient singleton.
        AppConfig.mContext.stopService(in);
        AppConfig.connected = true;
        client.connected = true;
        // Flags are set first, so send() already accepts data when the dispatcher is told of the
        // connection.
        ScriptDispatcher.getInstance().sendConnectSuccess();
    }
}
