/*
 * Stand-in TV: not the device, a small stand-in that lets the app's jobs run on this machine.
 * A WebSocket server over TLS on 127.0.0.1:8002 (self-signed certificate in tv.p12) serving the
 * remote-control channel: it pairs clients with tokens it issues, prints each remote-control
 * message it gets, and answers the installed-apps request from apps.json beside it.
 */
package tv;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs a local TLS WebSocket server that callers start with open(), which waits for onStart to
 * signal it is listening. onOpen pairs clients on the remote-control channel, and onMessage logs
 * key presses and typed text and answers installed-app requests from the JSON file. Every line it
 * reports is echoed to stdout and queued in printed.
 */
public class StandInTv extends WebSocketServer {
    private static final String CHANNEL = "/api/v2/channels/samsung.remote.control";
    /** Every line the TV printed, for whoever watches it. */
    public final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private final JSONArray apps;
    private final CountDownLatch listening = new CountDownLatch(1);

    private StandInTv() throws Exception {
        super(new InetSocketAddress("127.0.0.1", 8002));
        apps = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/tv/apps.json")), StandardCharsets.UTF_8));
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/tv/tv.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        setReuseAddr(true);
    }

    /** Starts a TV and returns once it listens. */
    public static StandInTv open() throws Exception {
        StandInTv tv = new StandInTv();
        tv.start();
        if (!tv.listening.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the stand-in TV did not start");
        }
        return tv;
    }

    private void print(String line) {
        System.out.println("[TV] " + line);
        printed.add(line);
    }

    @Override
    public void onStart() {
        print("listening on wss://127.0.0.1:8002");
        listening.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        if (!CHANNEL.equals(uri.getPath())) {
            print("refused channel " + uri.getPath());
            conn.close(1008, "unknown channel");
            return;
        }
        String token = null;
        for (String param : String.valueOf(uri.getQuery()).split("&")) {
            if (param.startsWith("token=")) {
                token = param.substring("token=".length());
            }
        }
        JSONObject data = new JSONObject();
        try {
            // A missing or unknown token gets a fresh one at once here, whereas a real TV first
            // asks its viewer on screen to allow the new remote.
            if (token != null && issuedTokens.contains(token)) {
                print("paired: token accepted");
            } else {
                token = UUID.randomUUID().toString();
                issuedTokens.add(token);
                data.put("token", token);
                print("paired: new token issued");
            }
            conn.send(new JSONObject().put("event", "ms.channel.connect").put("data", data).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject json = new JSONObject(message);
            JSONObject params = json.getJSONObject("params");
            String method = json.getString("method");
            if (method.equals("ms.remote.control")) {
                String type = params.getString("TypeOfRemote");
                print(type + " " + params.getString(type.equals("SendInputString") ? "Cmd" : "DataOfCmd"));
            } else if (method.equals("ms.channel.emit") && params.getString("event").equals("ed.installedApp.get")) {
                JSONObject reply = new JSONObject().put("event", "ed.installedApp.get")
                        .put("data", new JSONObject().put("data", apps));
                conn.send(reply.toString());
                print("ed.installedApp.get: sent " + apps.length() + " apps");
            } else {
                print("unhandled " + message);
            }
        } catch (JSONException e) {
            print("unreadable " + message);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        print("closed " + code);
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        print("error " + e);
    }
}
