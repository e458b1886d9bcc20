package app.service;

import com.google.gson.Gson;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import app.config.AppConfig;
import app.core.Logger;

/**
 * 定义socket客户端连接
 */
public class SocketClient {
    /**
     * Created lazily by getInstance(); close() resets it to null so the next getInstance() builds
     * a fresh client with new listeners.
     */
    public static volatile SocketClient instance;
    public Socket socket;
    /**
     * Set by the connect listener and cleared by the disconnect, connect-error and timeout
     * listeners; send() drops data while it is false.
     */
    public boolean connected = false;

    // 定义回调
    /**
     * 错误回调事件
     */
    public Emitter.Listener errorListener = new SocketErrorListener(this);
    /**
     * 消息回调事件
     */
    public Emitter.Listener message = new SocketMessageListener(this);
    /**
     * 断开连接回调事件
     */
    public Emitter.Listener disconnectListener = new SocketDisconnectListener(this);
    /**
     * 连接失败回调事件
     */
    public Emitter.Listener connectErrorListener = new SocketConnectErrorListener(this);
    /**
     * 连接超时回调事件
     */
    public Emitter.Listener connectTimeoutListener = new SocketConnectTimeoutListener(this);
    /**
     * 连接成功回调事件
     */
    public Emitter.Listener connectListener = new SocketConnectListener(this);
    /**
     * 重新连接回调
     */
    public Emitter.Listener reconnectListener = new SocketReconnectListener(this);
    /**
     * 接收消息回调事件
     */
    public Emitter.Listener receiveListener = new SocketReceiveListener(this);

    /**
     * 锁对象
     */
    public Object lock = new Object();

    /**
     * Double-checked locking on the volatile field; in a race only the first caller constructs the
     * client.
     */
    public static SocketClient getInstance() {
        if (instance == null) {
            synchronized (SocketClient.class) {
                if (instance == null) {
                    instance = new SocketClient();
                }
            }

        }
        return instance;
    }

    /**
     * 发送数据
     */
    public void send(Object data) {
        // Data is logged even when it is not sent.
        Logger.logInfo("SocketIOClient send: " + new Gson().toJson(data));
        if (connected) {
            synchronized (lock) {
                if (socket != null) {
                    // receiveListener subscribes to the same event name, so sending and receiving
                    // share one channel.
                    socket.emit("com_eiisys_sdk", data);
                }
            }
        }
    }

    /**
     * 连接
     */
    public void connect(String version) {
        try {
            IO.Options opts = new IO.Options();
            opts.transports = new String[]{"websocket"};
            opts.reconnection = true;       // 自动重连
            opts.reconnectionDelay = 1000;  // 设置重连间隔
            // 500 ms connect timeout; with reconnection on, a failed attempt is retried after
            // about 1000 ms.
            opts.timeout = 500L;            // 连接超时
            opts.path = "/socket.io";      // 路径
            opts.query = "srv=kfsdk&arg=" + AppConfig.loginArg;
            String address = AppConfig.socketUrl;
            Logger.logInfo("SocketIOClient connecting " + address);
            this.socket = IO.socket(address, opts);

            // Listeners are registered before connect() so the first connect or error event is not
            // missed.
            socket.on("error", errorListener);
            socket.on("message", message);
            socket.on("connect", connectListener);
            socket.on("disconnect", disconnectListener);
            socket.on("connect_error", connectErrorListener);
            socket.on("connect_timeout", connectTimeoutListener);
            socket.on("reconnect", reconnectListener);
            socket.on("com_eiisys_sdk", receiveListener);

            socket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Logger.logError(e.getLocalizedMessage());
        }
    }

    public void close() {
        Logger.logInfo("SocketIOClient close");
        if (socket != null) {
            socket.off("connect", connectListener);
            socket.off("disconnect", disconnectListener);
            socket.off("connect_error", connectErrorListener);
            socket.off("connect_timeout", connectTimeoutListener);
            socket.off("reconnect", reconnectListener);
            socket.off("com_eiisys_sdk", receiveListener);
            socket.disconnect();
            socket = null;
            // Clearing instance makes the next getInstance() create a new client; this object is
            // not reused.
            instance = null;
        }
    }
}
