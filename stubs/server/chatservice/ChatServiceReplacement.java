/*
 * Replacement of the chat service, which can't be had here, for the example and the tests on this
 * machine; not part of the library. It serves, on 127.0.0.1:
 * - an HTTPS login endpoint (self-signed certificate made with the JDK's keytool) that takes the
 *   SdkGuestLgn form: type=1 gets a new visitorId, type=0 keeps the caller's (""), and a form it
 *   cannot read gets status_code "400";
 * - a socket.io server (netty-socketio) that accepts clients whose query names srv=kfsdk and
 *   answers each "com_eiisys_sdk" packet: first with an SLNK command naming the agent of the
 *   client's arg, then with the visitor's messages sent back as the agent's.
 */
package chatservice;

import com.corundumstudio.socketio.AuthorizationResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds one PKCS12 key store and uses it twice: as the server's key for the HTTPS login and as
 * the trust store behind clientContext, so a client using that context accepts the self-signed
 * certificate. The socket.io server starts before the login server, because login replies carry
 * socketUrl as sdkHttp. A client's first packet stores the agent on the client, and later packets
 * skip the SLNK reply. Packet ids come from one counter shared by all clients. close stops both
 * servers.
 */
public class ChatServiceReplacement implements AutoCloseable {
    private static final String HOST = "127.0.0.1";
    private static final char[] PASSWORD = "chatservice".toCharArray();

    /** Trusts this replacement's certificate, for the client side of the login. */
    public final SSLContext clientContext;
    public final String loginUrl;
    public final String socketUrl;
    private final HttpsServer login;
    private final SocketIOServer socket;
    private final AtomicInteger packets = new AtomicInteger();

    public ChatServiceReplacement() throws Exception {
        KeyStore keys = makeKeyStore();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);

        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(freePort());
        config.setAuthorizationListener(data -> "kfsdk".equals(data.getSingleUrlParam("srv"))
                ? AuthorizationResult.SUCCESSFUL_AUTHORIZATION : AuthorizationResult.FAILED_AUTHORIZATION);
        socket = new SocketIOServer(config);
        socket.addEventListener("com_eiisys_sdk", Map.class, (client, data, ack) -> answer(client, data));
        socket.start();
        socketUrl = "http://" + HOST + ":" + config.getPort();

        login = HttpsServer.create(new InetSocketAddress(HOST, 0), 0);
        login.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        login.createContext("/", this::login);
        login.start();
        loginUrl = "https://" + HOST + ":" + login.getAddress().getPort() + "/";
    }

    private static KeyStore makeKeyStore() throws Exception {
        File file = File.createTempFile("chatservice", ".p12");
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-keysize", "2048", "-alias", "chatservice", "-dname", "CN=" + HOST,
                "-ext", "SAN=ip:" + HOST, "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, PASSWORD);
        }
        file.delete();
        return keys;
    }

    private static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String type = form.get("type");
        JsonObject response = new JsonObject();
        if (!"SdkGuestLgn".equals(form.get("action")) || form.get("app_key") == null || !("0".equals(type) || "1".equals(type))) {
            response.addProperty("status_code", "400");
            response.addProperty("details", "cannot read the login form");
        } else {
            JsonObject details = new JsonObject();
            details.addProperty("visitorId", "1".equals(type) ? "V" + UUID.randomUUID().toString().replace("-", "") : "");
            details.addProperty("companyId", "C" + Integer.toHexString(form.get("app_key").hashCode()));
            details.addProperty("sdkHttp", socketUrl);
            response.addProperty("status_code", "201");
            response.add("details", details);
        }
        JsonObject body = new JsonObject();
        body.add("server_response", response);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The agent's name for a client's arg.
     */
    public static String agentOf(String arg) {
        return "客服" + (arg == null ? "" : arg);
    }

    private void answer(SocketIOClient client, Map<?, ?> packet) {
        String arg = client.getHandshakeData().getSingleUrlParam("arg");
        JsonArray body = JsonParser.parseString(String.valueOf(packet.get("body"))).getAsJsonArray();
        if (client.get("agent") == null) {
            client.set("agent", agentOf(arg));
            JsonObject link = new JsonObject();
            link.addProperty("cmd", "SLNK");
            link.addProperty("nickname", agentOf(arg));
            link.addProperty("companyName", "公司" + arg);
            JsonArray linkBody = new JsonArray();
            linkBody.add(link);
            client.sendEvent("com_eiisys_sdk", packetOf(packet, linkBody));
        }
        JsonArray echoed = new JsonArray();
        for (JsonElement element : body) {
            if (element.isJsonObject() && element.getAsJsonObject().has("content")) {
                JsonObject message = element.getAsJsonObject().deepCopy();
                message.addProperty("from", "agent");
                message.addProperty("nickname", agentOf(arg));
                echoed.add(message);
            }
        }
        if (echoed.size() > 0) {
            client.sendEvent("com_eiisys_sdk", packetOf(packet, echoed));
        }
    }

    private Map<String, Object> packetOf(Map<?, ?> request, JsonArray body) {
        Map<String, Object> packet = new LinkedHashMap<>();
        packet.put("version", request.get("version"));
        packet.put("packageType", request.get("packageType"));
        packet.put("packageId", "S" + packets.incrementAndGet());
        packet.put("clientId", request.get("clientId"));
        packet.put("body", body.toString());
        return packet;
    }

    @Override
    public void close() {
        login.stop(0);
        socket.stop();
    }
}
