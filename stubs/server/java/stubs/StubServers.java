package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts and stops the stand-in servers (not the vendor's): one HTTPS server on this machine's
 * port 443 answering for the host names the app's URLs name, mapped to 127.0.0.1 by stubs/hosts
 * (-Djdk.net.hosts.file). Its certificate is made at build time by keytool; the test JVM trusts
 * it through -Djavax.net.ssl.trustStore (see pom.xml).
 * <pre>
 * www.vendor.example       content: getIndexDB.php, getTocDB.php, getToc.php, content/...
 * api.vendor.example       API and sign-in
 * www.protocols.example    sig/capture
 * </pre>
 * System properties (paths relative to the working directory, the project folder under Maven):
 * stubs.content (stubs/content), stubs.users (stubs/users.txt), stubs.keystore
 * (target/stubs/server.p12), stubs.keystore.password (changeit), stubs.updates (true serves the
 * releases in content/updates/).
 */
public final class StubServers {
    private static HttpsServer server;
    private static ExecutorService executor;
    private static final List<String> requests = new ArrayList<>();

    private StubServers() {
    }

    /** Starts the servers; does nothing when they already run. */
    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null)
            return;
        File content = new File(System.getProperty("stubs.content", "stubs/content"));
        File users = new File(System.getProperty("stubs.users", "stubs/users.txt"));
        if (!new File(content, "index.txt").isFile())
            throw new IOException("no content data at " + content.getAbsolutePath());
        ContentService contentService = new ContentService(content);
        ApiService apiService = new ApiService(users, contentService);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", exchange -> {
            try {
                serve(exchange, contentService, apiService);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        // Daemon threads keep a JVM that never calls stop() from hanging at exit.
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        https.setExecutor(executor);
        https.start();
        server = https;
        synchronized (requests) {
            requests.clear();
        }
    }

    /** Stops the servers; does nothing when they do not run. */
    public static synchronized void stop() {
        if (server == null)
            return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    /**
     * true: the index and the tocs serve the newer releases in content/updates/ (the system
     * property stubs.updates); false: the releases in content/sets/ only.
     */
    public static void publishUpdates(boolean published) {
        System.setProperty("stubs.updates", String.valueOf(published));
    }

    static boolean updatesPublished() {
        return Boolean.getBoolean("stubs.updates");
    }

    /** The POSTs received since start(), each "host/path body". */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        File file = new File(System.getProperty("stubs.keystore", "target/stubs/server.p12"));
        char[] password = System.getProperty("stubs.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void serve(HttpExchange exchange, ContentService content, ApiService api) throws IOException {
        // A missing Host header becomes "null", which matches no case and ends in the 404. The
        // port is cut off, so "api.vendor.example:443" matches too.
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (method.equals("POST")) {
            synchronized (requests) {
                requests.add(host + path + " " + body);
            }
        }
        switch (host) {
            case "www.vendor.example":
                serveContent(exchange, content, method, path, query(exchange.getRequestURI().getRawQuery()));
                return;
            case "api.vendor.example":
                reply(exchange, api.handle(method, path, exchange.getRequestHeaders().getFirst("X-Auth-Token"), body));
                return;
            case "www.protocols.example":
                if (path.equals("/sig/capture")) {
                    reply(exchange, api.capture(method, ApiService.json(body)));
                    return;
                }
                break;
            default:
                break;
        }
        send(exchange, 404, "text/plain", ("no such page: " + host + path).getBytes(StandardCharsets.UTF_8));
    }

    private static void serveContent(HttpExchange exchange, ContentService content, String method, String path,
                                     Map<String, String> query) throws IOException {
        if (!method.equals("GET")) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        String baseUrl = "https://www.vendor.example";
        ContentService.SetFolder folder = null;
        switch (path) {
            case "/getIndexDB.php":
                send(exchange, 200, "application/xml", content.index().getBytes(StandardCharsets.UTF_8));
                return;
            case "/getTocDB.php":
                folder = content.releaseByPk(intParam(query, "setPK"));
                break;
            case "/getToc.php":
                folder = content.currentSet(intParam(query, "protocol"));
                break;
            default:
                File file = path.startsWith("/content/") ? content.file(path.substring("/content/".length())) : null;
                if (file != null) {
                    send(exchange, 200, path.endsWith(".pdf") ? "application/pdf" : "application/octet-stream",
                            java.nio.file.Files.readAllBytes(file.toPath()));
                    return;
                }
                send(exchange, 404, "text/plain", ("no such file: " + path).getBytes(StandardCharsets.UTF_8));
                return;
        }
        if (folder == null) {
            send(exchange, 404, "text/plain", "no such protocol set".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/xml", content.toc(folder, baseUrl).getBytes(StandardCharsets.UTF_8));
    }

    private static int intParam(Map<String, String> query, String name) {
        try {
            // A missing or non-numeric parameter gives -1, which goes on to the lookup instead of
            // an exception.
            return Integer.parseInt(query.getOrDefault(name, ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null)
            return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            // URLDecoder also turns '+' into a space, as in form encoding.
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void reply(HttpExchange exchange, ApiService.Reply reply) throws IOException {
        send(exchange, reply.code, "application/json", reply.body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // sendResponseHeaders takes -1 for no body; 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
