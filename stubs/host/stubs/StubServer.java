// Test stand-in for the app's HTTPS hosts: account API, server lists, CA files and the store page.
package stubs;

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
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage: StubServer <keystore.p12> <data dir>; listens on 127.0.0.1:443 and routes by Host header.
 * Sign-in and billing are not rebuilt: every user is unpaid (subscription ended yesterday) unless a
 * test marks it paid. Control calls, made only by tests, on any host:
 *   POST /stub/paid           body = user name  -> that user is paid from now on (in memory)
 *   POST /stub/store-version  body = version    -> store page shows it; empty body = back to data file
 *   POST /stub/list-error     body = list name  -> that server list answers 500; empty body = none
 */
public class StubServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    private final Path data;
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> user name
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private volatile String storeVersionOverride;
    private volatile String failingList;

    StubServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        StubServer stub = new StubServer(Path.of(args[1]));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("StubServer listening on 127.0.0.1:443, data " + args[1]);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code;
        try {
            code = route(ex);
        } catch (Exception e) {
            code = send(ex, 500, "text/plain", "error: " + e + "\n");
        }
        System.out.println(ex.getRequestMethod() + " https://" + ex.getRequestHeaders().getFirst("Host")
                + ex.getRequestURI() + " -> " + code);
        ex.close();
    }

    private int route(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String query = String.valueOf(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean get = method.equals("GET"), post = method.equals("POST");

        if (post && path.equals("/stub/paid") && !body.isBlank()) {
            paid.add(body.trim());
            return send(ex, 200, "text/plain", "paid: " + body.trim() + "\n");
        }
        if (post && path.equals("/stub/store-version")) {
            storeVersionOverride = body.isBlank() ? null : body.trim();
            return send(ex, 200, "text/plain", "store version: " + storeVersion() + "\n");
        }
        if (post && path.equals("/stub/list-error")) {
            failingList = body.isBlank() ? null : body.trim();
            return send(ex, 200, "text/plain", "failing list: " + failingList + "\n");
        }
        if (host.equals("www.server-lists.example") && get && (path.equals("/conf/udp.xml") || path.equals("/conf/tcp.xml"))) {
            String name = path.substring("/conf/".length());
            return name.equals(failingList) ? send(ex, 500, "text/plain", "list unavailable\n") : sendFile(ex, name);
        }
        if (host.equals("www.northwind.example") && get && path.startsWith("/conf/")) {
            return sendFile(ex, path.substring("/conf/".length()));
        }
        // Answers only when the query names this id, with a bare page holding just the version
        // element; the store's real details page carries far more markup around it.
        if (host.equals("play.google.com") && get && path.equals("/store/apps/details")
                && ("&" + query + "&").contains("&id=com.dorlenia&")) {
            return send(ex, 200, "text/html", "<!DOCTYPE html>\n<html><head><title>App details</title></head><body>\n"
                    + "<div itemprop=\"softwareVersion\">" + storeVersion() + "</div>\n</body></html>\n");
        }
        if (host.equals("northwind.example") && path.startsWith("/api/")) {
            return api(ex, method, path.replaceFirst("/+$", ""), body);
        }
        return notFound(ex);
    }

    private int api(HttpExchange ex, String method, String path, String body) throws IOException {
        if (method.equals("POST") && path.equals("/api/token")) {
            String user = jsonField(body, "username"), pass = jsonField(body, "password");
            if (user == null || user.isEmpty() || pass == null || pass.isEmpty()) {
                return send(ex, 400, "application/json", "{\"error\":\"username and password required\"}\n");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            return send(ex, 200, "application/json", "{\"token\":\"" + token + "\"}\n");
        }
        boolean known = path.equals("/api/mobile/LoginAction") || path.equals("/api/mobile/NtpDateTime")
                || path.equals("/api/mobile/CheckMachine");
        if (!known) {
            return notFound(ex);
        }
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String user = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (user == null) {
            return send(ex, 401, "application/json", "{\"error\":\"unknown token\"}\n");
        }
        boolean isPaid = paid.contains(user);
        if (method.equals("POST") && path.equals("/api/mobile/LoginAction")) {
            LocalDate end = isPaid ? LocalDate.now().plusYears(1) : LocalDate.now().minusDays(1);
            return send(ex, 200, "application/json", "{\"user_end_date\":\"" + end + "T00:00:00\"}\n");
        }
        if (method.equals("GET") && path.equals("/api/mobile/NtpDateTime")) {
            String now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(STAMP);
            return send(ex, 200, "application/json", "{\"serverDateTime\":\"" + now + "\"}\n");
        }
        if (method.equals("POST") && path.equals("/api/mobile/CheckMachine")) {
            return isPaid ? send(ex, 200, "application/json", "{\"status\":\"ok\"}\n")
                    : send(ex, 400, "application/json", "{\"status\":\"no active subscription\"}\n");
        }
        return notFound(ex);
    }

    /** Value of a string field in a flat JSON object, with simple escapes undone; null if absent. */
    private static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private String storeVersion() throws IOException {
        String v = storeVersionOverride;
        return v != null ? v : Files.readString(data.resolve("store-version")).replaceAll("(?m)^#.*$", "").trim();
    }

    private int sendFile(HttpExchange ex, String name) throws IOException {
        Path file = data.resolve(name);
        if (!PLAIN_NAME.matcher(name).matches() || !Files.isRegularFile(file)) {
            return notFound(ex);
        }
        String type = name.endsWith(".xml") ? "application/xml" : "text/plain";
        return send(ex, 200, type, Files.readAllBytes(file));
    }

    private static int notFound(HttpExchange ex) throws IOException {
        return send(ex, 404, "text/plain", "not found\n");
    }

    private static int send(HttpExchange ex, int code, String type, String body) throws IOException {
        return send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, body.length); // every body is non-empty, so Content-Length is sent
        ex.getResponseBody().write(body);
        return code;
    }
}
