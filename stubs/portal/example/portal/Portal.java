package example.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the portal (portal.example, mod.portal.example), a sign-in and subscription server
 * that can't be had here. It listens on 127.0.0.1; the app reaches it as an HTTP proxy
 * (http.proxyHost/http.proxyPort), so the URLs in the app stay as written. Everything it sends is
 * computed from its data file of channels and from the request. Nobody is subscribed unless a
 * test's own call to subscribe() says so.
 */
public class Portal {
    private static final String IV = "fedcba9876543210";
    private static final String SECRET_KEY = "0123456789abcdef";

    /** Every request received, in order. */
    public final List<URI> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> subscribers = new ConcurrentHashMap<>();
    private final Path data;
    private HttpServer server;

    public Portal(Path data) {
        this.data = data;
    }

    /** Starts on a free port of 127.0.0.1 and returns it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void subscribe(String username, String password) {
        subscribers.put(username, password);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(uri);
        Map<String, String> query = query(uri);
        String page = uri.getPath().substring(1);
        byte[] body;
        try {
            switch (page) {
                case "check_login.php":
                    String password = subscribers.get(String.valueOf(query.get("username")));
                    body = (password != null && password.equals(query.get("password")) ? "1" : "0").getBytes(StandardCharsets.UTF_8);
                    break;
                case "checkstmp.php":
                    body = String.valueOf(Files.getLastModifiedTime(data).toMillis()).getBytes(StandardCharsets.UTF_8);
                    break;
                case "txrx1412.php":
                    body = gzip(encrypt(Files.readAllBytes(data)));
                    break;
                case "subscribe.php":
                case "register.php":
                case "login_forget.php":
                    body = ("<html><body><h1>" + page + "</h1><p>mac: " + escape(query.get("mac"))
                            + "</p><p>androidid: " + escape(query.get("androidid")) + "</p></body></html>")
                            .getBytes(StandardCharsets.UTF_8);
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;");
    }

    /** AES/CBC/PKCS5Padding with the portal's key, sent as lower-case hex. */
    private static String encrypt(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(plain)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The list goes out as a gzip file in the body, which GZipRequest unzips itself. */
    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
