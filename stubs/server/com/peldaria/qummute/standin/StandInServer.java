// Part of the stand-in for the Qummute server (https://<app_domain>/nuride-api/api/...) and the outside web
// services the app calls by fixed URL: a small working replacement on this machine, answering on 127.0.0.1:443.
package com.peldaria.qummute.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in server. Areas of the API live in their own classes (listed in AREAS), each adding its routes
 * with {@link #route(String, String, Handler)}. A handler gets the parsed {@link Request} and returns what
 * goes into {"data": ...} (or a {@link Reply} for any other shape); it throws {@link Failure} for an error status.
 *
 * Settings (system properties): standin.port (443), standin.keystore (target/tls/standin.p12),
 * standin.keystore.password (changeit), standin.data (stubs/data).
 */
public class StandInServer {
    // The areas of the API; each one adds its routes when the server starts.
    private static final Area[] AREAS = {
            new BrandRoutes(),
            new MemberRoutes(),
            new OrganizationRoutes(),
            new UspsRoutes(),
            new AccountRoutes(),
            new FuelEconomyRoutes(),
            new TripRoutes(),
            new RideRoutes(),
            new DirectionsRoutes(),
            new RewardRoutes(),
            new MoreRoutes(),
    };

    // Path prefix of the Qummute API.
    public static final String API = "/nuride-api/api";

    // Session cookie set at sign-in.
    public static final String SESSION_COOKIE = "QMSESSION";

    // Writes JSON, keeping nulls (the app's parsers read JSON null as "no value").
    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    // Test control, not an app call: drops every session, so that tests see the app sign in again by itself.
    private static final String DROP_SESSIONS_PATH = "/standin/sessions/drop";

    private static HttpsServer sServer;
    private static final List<Route> sRoutes = new ArrayList<>();

    /** One area of the API (brand, members, trips, ...): adds its routes. */
    public interface Area {
        void register();
    }

    /** Answers a request: returns the value of "data", or a {@link Reply}. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** An error status (and message) to answer with. */
    public static class Failure extends RuntimeException {
        private final int mStatus;

        public Failure(int status, String message) {
            super(message);
            mStatus = status;
        }

        public int getStatus() {
            return mStatus;
        }
    }

    private static class Route {
        final String mMethod;
        final Pattern mPattern;
        final Handler mHandler;

        Route(String method, String regex, Handler handler) {
            mMethod = method;
            mPattern = Pattern.compile(regex);
            mHandler = handler;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in server answering on https://127.0.0.1:" + port());
        Thread.currentThread().join();
    }

    /** Starts the server once; does nothing if its port is already served (by this JVM or another). */
    public static synchronized void start() {
        if (sServer != null || answering(port())) {
            return;
        }
        try {
            SSLContext sslContext = sslContext();
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "StandInServer");
                thread.setDaemon(true);
                return thread;
            }));
            server.createContext("/", StandInServer::exchange);

            sRoutes.clear();
            route("POST", DROP_SESSIONS_PATH, request -> {
                Members.dropSessions();
                return true;
            });
            for (Area area : AREAS) {
                area.register();
            }

            server.start();
            sServer = server;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the stand-in server on port " + port(), e);
        }
    }

    /** Adds a route: an HTTP method and a regular expression for the whole path (groups go to the handler). */
    public static synchronized void route(String method, String regex, Handler handler) {
        sRoutes.add(new Route(method, regex, handler));
    }

    /** Drops every session, as a server restart would; the app must sign in again. */
    public static void dropSessions() {
        synchronized (StandInServer.class) {
            if (sServer != null) {
                Members.dropSessions();
                return;
            }
        }
        // Served by another class loader or process: ask it.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost:" + port() + DROP_SESSIONS_PATH).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.getOutputStream().close();
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("Dropping sessions answered " + connection.getResponseCode());
            }
            connection.disconnect();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot reach the stand-in server", e);
        }
    }

    /** Reads a JSON file of the stand-in's own content from the data directory (a fresh copy each time). */
    public static JsonElement data(String fileName) {
        Path path = Paths.get(System.getProperty("standin.data", "stubs/data"), fileName);
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read stand-in data " + path, e);
        }
    }

    /** The time now, in ms (the JDK's clock, not the Android one that tests may pause). */
    public static long now() {
        return Instant.now().toEpochMilli();
    }

    /** https://host, with the port when it is not 443. */
    public static String origin(String host) {
        return "https://" + host + (port() == 443 ? "" : ":" + port());
    }

    public static int port() {
        return Integer.getInteger("standin.port", 443);
    }

    private static boolean answering(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("standin.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/tls/standin.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        Provider conscrypt = conscrypt();
        SSLContext context = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    // Under Robolectric, Conscrypt becomes the first security provider once a test runs, and the JDK's own TLS
    // classes then fail to initialize (they ask it for EC curves it lacks): so the server uses Conscrypt whenever
    // it is on the class path, as the app's connections do.
    private static Provider conscrypt() {
        try {
            return (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    private static void exchange(HttpExchange exchange) {
        Reply reply;
        try {
            Request request = new Request(exchange);
            synchronized (StandInServer.class) {
                reply = dispatch(request);
            }
        } catch (Failure failure) {
            reply = failed(failure.getStatus(), failure.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
            reply = failed(500, String.valueOf(t));
        }
        try {
            send(exchange, reply);
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private static Reply dispatch(Request request) throws Exception {
        // every /member/... path needs a session (its absence is what makes the app sign in again)
        String path = request.getPath();
        if ((path.equals(API + "/member") || path.startsWith(API + "/member/")) && request.memberOrNull() == null) {
            return failed(401, "Not signed in");
        }
        boolean pathFound = false;
        for (Route route : sRoutes) {
            Matcher matcher = route.mPattern.matcher(request.getPath());
            if (matcher.matches()) {
                pathFound = true;
                if (route.mMethod.equalsIgnoreCase(request.getMethod())) {
                    request.setMatch(matcher);
                    Object result = route.mHandler.handle(request);
                    Reply reply = result instanceof Reply ? (Reply) result : Reply.data(result);
                    reply.addHeaders(request.getReplyHeaders());
                    return reply;
                }
            }
        }
        if (pathFound) {
            return failed(405, "Method " + request.getMethod() + " not allowed for " + request.getPath());
        }
        return failed(404, "No such resource: " + request.getPath());
    }

    private static Reply failed(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("message", message);
        return Reply.data(error).status(status);
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        for (Map.Entry<String, List<String>> header : reply.getHeaders().entrySet()) {
            for (String value : header.getValue()) {
                exchange.getResponseHeaders().add(header.getKey(), value);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", reply.getContentType());
        byte[] body = reply.getBody();
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.getStatus(), head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
