package app.service;

import com.example.weblibrary.SocketAndService.SocketService;

import app.config.AppConfig;

public class ConnectRunnable implements Runnable {
    public ConnectRunnable(SocketService service) {
    }

    @Override
    public void run() {
        // Always connects through the shared client; the service argument is not kept.
        SocketClient.getInstance().connect(AppConfig.version);
    }
}
