// Stand-in for the app's forecast/community server. It listens on 127.0.0.1 only and answers the
// app's controller/action calls (query string and urlencoded POST body, merged; encrypted calls
// carry them in wsk_key), the account pages (POST /blog/register, POST / for the Facebook log-in),
// webcam pictures, and an S3-like object store for uploads (PUT /s3/<bucket>/<key>, GET it back).
// Start: main [port] (0 or none = a free port; the port is printed), or Server.start(port) in-process.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cryptonode.jncryptor.AES256JNCryptor;

public final class Server {
    /** The protocol's password, the same literal the app's WkUtilities uses. */
    private static final String PASSWORD = "PLACEHOLDER_ENCRYPTION_PASSWORD";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    final Store store;
    private final Map<String, byte[]> objects = new HashMap<>();
    private final Map<String, String> objectTypes = new HashMap<>();

    private Server(int port, Path data) throws IOException {
        store = new Store(new World(data.resolve("world.json")));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on the port (0 = a free one), with data from the system property standin.data. */
    public static Server start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return new Server(port, Paths.get(System.getProperty("standin.data", "stubs/server/data")));
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.getPort());
    }

    // ------------------------------------------------------------------ crypto

    static String decrypt(String base64) {
        try {
            byte[] plain = new AES256JNCryptor().decryptData(Base64.getDecoder().decode(base64), PASSWORD.toCharArray());
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Store.Fail("Can't decrypt.");
        }
    }

    static String encrypt(String text) {
        try {
            return Base64.getEncoder().encodeToString(
                    new AES256JNCryptor().encryptData(text.getBytes(StandardCharsets.UTF_8), PASSWORD.toCharArray()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return into;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return into;
    }

    static String enc(String v) { return URLEncoder.encode(v, StandardCharsets.UTF_8); }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            if (method.equals("PUT")) {
                store(ex, path, body);
                return;
            }
            if (objects.containsKey(key(path))) {
                synchronized (objects) {
                    // Unlike S3, a GET here returns only the body and Content-Type, with no ETag,
                    // Last-Modified or other object headers, and any request method reaches a
                    // stored key.
                    send(ex, 200, objectTypes.get(key(path)), objects.get(key(path)));
                }
                return;
            }
            if (path.startsWith("/webcam/")) {
                webcamPage(ex, path, base);
                return;
            }
            Map<String, String> p = form(ex.getRequestURI().getRawQuery(), new LinkedHashMap<>());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded"))
                form(new String(body, StandardCharsets.UTF_8), p);
            p.put("_base", base);
            Object answer;
            synchronized (store) {
                if (path.equals("/blog/register")) answer = store.answer("blog/register", p);
                else if (!path.equals("/")) answer = null;
                else if ("android_social_login".equals(p.get("action")) && !p.containsKey("controller"))
                    answer = store.answer("social/login", p);
                else {
                    if (!p.containsKey("controller") && p.containsKey("wsk_key")) form(decrypt(p.get("wsk_key")), p);
                    answer = store.answer(p.get("controller") + "/" + p.get("action"), p);
                }
            }
            if (answer == null) send(ex, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
            else if (answer instanceof byte[]) send(ex, 200, p.getOrDefault("_type", "application/octet-stream"), (byte[]) answer);
            else send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String key(String path) {
        return path.startsWith("/s3/") ? path.substring(3) : path;
    }

    /** S3-like PUT: stores the bytes under the path and answers the MD5 ETag the S3 SDK checks. */
    private void store(HttpExchange ex, String path, byte[] body) throws Exception {
        synchronized (objects) {
            // Unlike S3, no Authorization signature is checked, any PUT path is accepted, and
            // objects are kept only in this process's memory, so they are lost on stop or restart.
            objects.put(key(path), body);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            objectTypes.put(key(path), type == null ? "application/octet-stream" : type);
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) md5.append(String.format("%02x", b));
        ex.getResponseHeaders().add("ETag", "\"" + md5 + "\"");
        send(ex, 200, "text/plain", new byte[0]);
    }

    /** /webcam/<id>.jpg is the camera's current picture; /webcam/<id>.html embeds it. */
    private void webcamPage(HttpExchange ex, String path, String base) throws IOException {
        String name = path.substring("/webcam/".length());
        World.Webcam w = store.world.webcams.get(Integer.parseInt(name.replaceAll("\\..*", "")));
        if (w == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else if (name.endsWith(".html")) {
            String html = "<html><body style=\"margin:0\"><img src=\"" + base + "webcam/" + w.id
                    + ".jpg\" style=\"width:100%\"/></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/jpeg", store.world.picture(w, w.width, w.height, System.currentTimeMillis() / 1000));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
