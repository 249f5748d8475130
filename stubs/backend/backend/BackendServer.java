/*
 * Stand-in for the app's web services: every *.example host that the app calls (see stubs/hosts)
 * is answered by this one server, on 127.0.0.1, HTTP port 80 and HTTPS port 443, whatever the
 * Host header says. Not part of the app; used by the tests and the start (test class path).
 *
 * - Routes: each feature keeps its paths in its own class with a static register(Router)
 *   (StartRoutes, ...), listed in {@link #routes(Router)}; see Router for prefix/pattern matching.
 * - Data: backend.State, in memory, seeded from the JSON files in stubs/backend/data
 *   (advertisers.json, config.json, languages.json, users.json; their "_comment" keys say what
 *   they are and are dropped on reading).
 * - HTTPS key: keystore from system property backend.keystore, else target/backend.jks (password
 *   changeit), made by stubs/backend/make-keystore.sh with a SAN for each host in stubs/hosts.
 * - The JVM that calls the server needs -Djdk.net.hosts.file=stubs/hosts and
 *   -Djavax.net.ssl.trustStore=target/backend-trust.jks (-Djavax.net.ssl.trustStorePassword=changeit).
 * - Optional: -Dbackend.http.port / -Dbackend.https.port (defaults 80 / 443), -Dbackend.data,
 *   -Dbackend.log=true prints each request and its status.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService pool;
    private static Router router;

    private BackendServer() {
    }

    /** The feature route classes; add each new one here. */
    static void routes(Router r) {
        StartRoutes.register(r);
        NotificationRoutes.register(r);
        RegistrationRoutes.register(r);
        BookingRoutes.register(r);
        MapRoutes.register(r);
        MediaRoutes.register(r);
        ChatRoutes.register(r);
        PushRoutes.register(r);
        SurveyRoutes.register(r);
        PointsRoutes.register(r);
        ShopRoutes.register(r);
        ShopPsRoutes.register(r);
        ShopMagWooRoutes.register(r);
    }

    /** Starts both listeners, once; later calls while running do nothing. */
    public static synchronized void start() {
        if (http != null) {
            return;
        }
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        State.get();
        Router r = new Router();
        routes(r);
        router = r;
        pool = Executors.newCachedThreadPool(runnable -> {
            Thread t = new Thread(runnable, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        try {
            InetAddress loopback = InetAddress.getByName(System.getProperty("backend.bind", "127.0.0.1"));
            int httpPort = Integer.getInteger("backend.http.port", 80);
            int httpsPort = Integer.getInteger("backend.https.port", 443);

            HttpServer h = HttpServer.create(new InetSocketAddress(loopback, httpPort), 100);
            h.createContext("/", exchange -> handle(exchange, false));
            h.setExecutor(pool);

            HttpsServer s = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 100);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            s.createContext("/", exchange -> handle(exchange, true));
            s.setExecutor(pool);

            h.start();
            try {
                s.start();
            } catch (RuntimeException e) {
                h.stop(0);
                throw e;
            }
            http = h;
            https = s;
        } catch (Exception e) {
            pool.shutdownNow();
            pool = null;
            throw new IllegalStateException("Backend stand-in could not start: " + e, e);
        }
    }

    /** Stops both listeners; does nothing when not running. The State is kept (see State.reset). */
    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (https != null) {
            https.stop(0);
            https = null;
        }
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
    }

    public static synchronized boolean isRunning() {
        return http != null;
    }

    /** Runs the server until the JVM is stopped (for trying it by hand). */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend stand-in listening on 127.0.0.1 (HTTP " + Integer.getInteger("backend.http.port", 80)
                + ", HTTPS " + Integer.getInteger("backend.https.port", 443) + ")");
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws Exception {
        File file = new File(System.getProperty("backend.keystore", "target/backend.jks"));
        if (!file.isFile()) {
            throw new IllegalStateException("No keystore at " + file.getAbsolutePath()
                    + " (make it with stubs/backend/make-keystore.sh, or set -Dbackend.keystore)");
        }
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void handle(HttpExchange exchange, boolean secure) throws IOException {
        Response response;
        String what = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        try {
            Request request = new Request(exchange, secure);
            what = request.toString();
            State.get().requests.add(what);
            response = router.dispatch(request);
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.error(500, "Stand-in failed: " + e);
        }
        try {
            for (Map.Entry<String, String> h : response.headers.entrySet()) {
                exchange.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
            if (head || response.body.length == 0) {
                exchange.sendResponseHeaders(response.status, -1);
            } else {
                exchange.sendResponseHeaders(response.status, response.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(response.body);
                }
            }
            if (Boolean.getBoolean("backend.log")) {
                System.out.println("[backend] " + what + " -> " + response.status);
            }
        } finally {
            exchange.close();
        }
    }
}
