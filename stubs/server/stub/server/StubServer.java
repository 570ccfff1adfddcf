/*
 * Stand-in for the app's backend, which can't be had here. It serves on this machine:
 *  - the directory service on port 3010 and the components it names (clientedge, authorization)
 *    and the call manager, each a socket.io server (netty-socketio). A request is an emit named by
 *    the rpc with the params object and an acknowledgement; the acknowledgement carries
 *    {"response": hex(AES(reply JSON))}, AES/ECB/PKCS5 with MD5 of the app's key, as the app's
 *    VimoEncryption decrypts it;
 *  - over HTTPS (port 443, certificate in stubs/server/stub-keystore.p12) the ID-proof upload
 *    (api.service.example/api/upload), feedback (feedback.service.example/save-feedback) and the
 *    payment gateway page (api.service.example/gateway), which ends on its cancel URL unless paid, and
 *    the images the catalogue names (api.service.example/images/, PNG files in stubs/server/images).
 * The replies come from Backend's state. Tests start it in-process; main() starts it for the start command.
 */
package stub.server;

import com.corundumstudio.socketio.AckMode;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static final int DS_PORT = 3010;
    /** The key the app sets as vimoKey (VimoApplication). */
    public static final String APP_KEY = "YOUR_16_CHAR_KEY";

    public final Backend backend;
    public final String key;
    public final int clientEdgePort, authorizationPort, callManagerPort, httpsPort;
    private final ObjectMapper json = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
    private final List<SocketIOServer> sockets = new ArrayList<>();
    private HttpsServer https;

    public StubServer() {
        this(APP_KEY, 3011, 3012, 3013, 443);
    }

    public StubServer(String key, int clientEdgePort, int authorizationPort, int callManagerPort, int httpsPort) {
        this.key = key;
        this.clientEdgePort = clientEdgePort;
        this.authorizationPort = authorizationPort;
        this.callManagerPort = callManagerPort;
        this.httpsPort = httpsPort;
        backend = new Backend(clientEdgePort, authorizationPort, callManagerPort);
    }

    public synchronized void start() throws Exception {
        try {
            socket(DS_PORT, "directory");
            socket(clientEdgePort, "clientedge");
            socket(authorizationPort, "authorization");
            socket(callManagerPort, "callmanager");
            https();
        } catch (Exception e) {
            stop();
            throw e;
        }
        Backend.log("directory " + DS_PORT + ", clientedge " + clientEdgePort + ", authorization " + authorizationPort
                + ", call manager " + callManagerPort + ", https " + httpsPort);
    }

    public synchronized void stop() {
        List<Thread> stopping = new ArrayList<>();
        for (SocketIOServer s : sockets) {
            Thread t = new Thread(s::stop);
            t.start();
            stopping.add(t);
        }
        for (Thread t : stopping) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        sockets.clear();
        if (https != null) https.stop(0);
        https = null;
    }

    /** Billing answers paid only after this is set true; only tests call it. */
    public void setPaid(boolean paid) {
        backend.setPaid(paid);
    }

    private void socket(int port, String component) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true); // ports left in TIME_WAIT by an earlier run
        config.setAckMode(AckMode.MANUAL); // an rpc left unanswered gets no acknowledgement
        config.setTransports(Transport.POLLING); // a reply sent while the client upgrades to websocket is lost
        SocketIOServer server = new SocketIOServer(config);
        for (String rpc : backend.rpcsOf(component))
            server.addEventListener(rpc, Object.class, (client, data, ack) -> {
                if (backend.unanswered.contains(rpc)) return;
                Map<String, Object> reply = Map.of("response", encrypt(json.writeValueAsString(backend.call(rpc, params(data)))));
                if (ack.isAckRequested()) ack.sendAckData(reply);
                else client.sendEvent(rpc, reply);
            });
        server.start();
        sockets.add(server);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> params(Object data) throws IOException {
        if (data instanceof Map) return (Map<String, Object>) data;
        if (data instanceof String && !((String) data).isEmpty()) return json.readValue((String) data, Map.class);
        return new HashMap<>();
    }

    /** The reply text as the app's VimoEncryption.decrypt reads it: lowercase hex of AES/ECB/PKCS5, key MD5(key). */
    public String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5")
                .digest(key.getBytes(StandardCharsets.UTF_8)), "AES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // ---------------------------------------------------------------- HTTPS

    private void https() throws Exception {
        String path = System.getProperty("stub.keystore", "stubs/server/stub-keystore.p12");
        char[] password = System.getProperty("stub.keystorePassword", "stubpass").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/api/upload", ex -> {
            Map<String, String> form = form(ex);
            String file = form.get("file");
            try {
                send(ex, 200, json.writeValueAsString(backend.upload(form.get("userId"), form.get("fullExtension"),
                        file == null ? 0 : file.length())));
            } catch (Backend.Fail f) {
                send(ex, 200, json.writeValueAsString(Map.of("status", f.status, "msg", f.getMessage())));
            }
        });
        https.createContext("/save-feedback", ex -> {
            Map<String, String> form = form(ex);
            String file = form.get("file");
            backend.feedback(form.get("subject"), form.get("content"), form.get("file.name"), file == null ? 0 : file.length());
            send(ex, 200, "{\"status\":200}");
        });
        Path images = Paths.get(path).resolveSibling("images");
        https.createContext("/images/", ex -> {
            Path file = images.resolve(Paths.get(ex.getRequestURI().getPath()).getFileName().toString());
            if (!Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().add("Content-Type", "image/png");
            send(ex, 200, Files.readAllBytes(file)); // with a Content-Length: ImageDownloader reads only such a reply
        });
        https.createContext("/gateway", ex -> {
            String page = ex.getRequestURI().getPath();
            if (page.endsWith("/return-url") || page.endsWith("/cancel-url")) {
                send(ex, 200, "<html><body>" + (page.endsWith("/return-url") ? "Paid" : "Not paid") + "</body></html>");
                return;
            }
            String query = ex.getRequestURI().getQuery();
            Matcher id = Pattern.compile("transactionId=([^&]+)").matcher(query == null ? "" : query);
            ex.getResponseHeaders().add("Location", backend.gatewayLanding(id.find() ? id.group(1) : ""));
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        https.start();
    }

    /** The fields of a multipart/form-data body (ISO-8859-1 text); a file part also gives "<name>.name". */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Matcher b = Pattern.compile("boundary=([^;\\s]+)").matcher(type == null ? "" : type);
        if (!b.find()) return fields;
        for (String part : body.split(Pattern.quote("--" + b.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String head = part.substring(0, end), value = part.substring(end + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            boolean isFile = file.find();
            if (isFile) fields.put(name.group(1) + ".name", file.group(1));
            fields.put(name.group(1), isFile ? value : value.trim());
        }
        return fields;
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** The start command: the stand-in backend until the JVM ends. */
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer();
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
