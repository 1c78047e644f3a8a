/*
 * AppServerStub: a small stand-in for the app's server, for tests and local runs.
 *
 * It answers the app's form POSTs to /app_php/<name>.php (addUser, incrementUses, setLastAction,
 * setChannelCodeUsed, fetchChannelDetails, addSub) and serves GETs of files (channel logos,
 * channel zips, word files) from a data folder. The host name in the URL is ignored. What the app
 * tells it is kept in memory only and can be read back by tests.
 *
 * Channel codes are read from <data folder>/channel_codes.tsv on every lookup (UTF-8, lines
 * starting with # are comments, tab-separated columns: code, state, details; state is
 * active|expired|used).
 *
 * Uses only the JDK (com.sun.net.httpserver). Run on its own with the single-file launcher:
 *   java stubs/server/stubserver/AppServerStub.java <keystore.p12> <password> <data folder>
 * It then listens on https://127.0.0.1:443 until killed.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServerStub {

    private static final Pattern PHP_PATH = Pattern.compile("^/app_php/([A-Za-z0-9_]+)\\.php$");

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Path dataDir;

    // What the app has told the server, per userid.
    private final Set<String> users = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> uses = new ConcurrentHashMap<>();
    private final Map<String, String> lastActions = new ConcurrentHashMap<>();
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
    private final Set<String> subs = ConcurrentHashMap.newKeySet();      // "userid\tlanguage"
    private final Set<String> flagged = ConcurrentHashMap.newKeySet();   // users to nuke

    private AppServerStub(HttpsServer server, ExecutorService executor, Path dataDir) {
        this.server = server;
        this.executor = executor;
        this.dataDir = dataDir;
    }

    /** Starts an HTTPS server on 127.0.0.1:443 with the key in the PKCS12 key store. */
    public static AppServerStub start(String keystorePath, String password, String dataDir) throws Exception {
        char[] pw = password.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystorePath))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "AppServerStub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        AppServerStub stub = new AppServerStub(server, executor,
                Paths.get(dataDir).toAbsolutePath().normalize());
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    /** Stops the server at once and frees the port. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- what tests can read ----

    public boolean hasUser(String userid) {
        return users.contains(userid);
    }

    public int uses(String userid) {
        return uses.getOrDefault(userid, 0);
    }

    /** "lastaction=lastactionvalue" from the user's latest setLastAction, or null. */
    public String lastAction(String userid) {
        return lastActions.get(userid);
    }

    public boolean codeUsed(String code) {
        return usedCodes.contains(code);
    }

    public boolean hasSub(String userid, String language) {
        return subs.contains(userid + "\t" + language);
    }

    /** The user's next setLastAction is answered with "!!!nukeme!!!" (once). */
    public void flagAnomaly(String userid) {
        flagged.add(userid);
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Matcher m = PHP_PATH.matcher(path);
            if ("POST".equals(method) && m.matches()) {
                byte[] body = ex.getRequestBody().readAllBytes();
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                String reply = php(m.group(1), form);
                if (reply == null) {
                    sendText(ex, 404, "not found");
                } else {
                    sendText(ex, 200, reply);
                }
            } else if ("GET".equals(method)) {
                serveFile(ex, path);
            } else {
                sendText(ex, 404, "not found");
            }
        } catch (Exception e) {
            try {
                sendText(ex, 500, "error");
            } catch (IOException | RuntimeException ignored) {
                // the reply had already started
            }
        } finally {
            ex.close();
        }
    }

    /** Answers one PHP call, or null for an unknown script. */
    private String php(String name, Map<String, String> f) throws IOException {
        String userid = f.getOrDefault("userid", "");
        switch (name) {
            case "addUser":
                users.add(userid);
                return "ok";
            case "incrementUses":
                uses.merge(userid, 1, Integer::sum);
                return "ok";
            case "setLastAction":
                lastActions.put(userid,
                        f.getOrDefault("lastaction", "") + "=" + f.getOrDefault("lastactionvalue", ""));
                return flagged.remove(userid) ? "!!!nukeme!!!" : "ok";
            case "setChannelCodeUsed":
                usedCodes.add(f.getOrDefault("code", ""));
                return "ok";
            case "addSub":
                subs.add(userid + "\t" + f.getOrDefault("language", ""));
                return "ok";
            case "fetchChannelDetails":
                return channelDetails(f.getOrDefault("code", ""));
            default:
                return null;
        }
    }

    private String channelDetails(String code) throws IOException {
        code = code.trim();
        Path tsv = dataDir.resolve("channel_codes.tsv");
        if (code.isEmpty() || !Files.isRegularFile(tsv)) {
            return "code_not_found";
        }
        List<String> lines = Files.readAllLines(tsv, StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.startsWith("#") || line.isBlank()) {
                continue;
            }
            String[] cols = line.split("\t", 3);
            if (!cols[0].trim().equals(code)) {
                continue;
            }
            String state = cols.length > 1 ? cols[1].trim() : "";
            if ("expired".equals(state)) {
                return "code_expired";
            }
            if ("used".equals(state) || usedCodes.contains(code)) {
                return "code_consumed";
            }
            return "ok@@@@" + (cols.length > 2 ? cols[2] : "");
        }
        return "code_not_found";
    }

    private void serveFile(HttpExchange ex, String urlPath) throws IOException {
        if (urlPath == null || urlPath.contains("..")) {
            sendText(ex, 404, "not found");
            return;
        }
        Path file = dataDir.resolve(urlPath.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            sendText(ex, 404, "not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(ex, 200, bytes);
    }

    /**
     * Splits a form body on & and the first =. Some of the app's posts do not encode their values,
     * so each part is URL-decoded if that works and otherwise kept as it came.
     */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(decode(key), decode(value));
        }
        return form;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(ex, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        // A length of -1 means an empty body (still sent with Content-Length: 0).
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java AppServerStub.java <keystore.p12> <password> <data folder>");
            System.exit(2);
        }
        start(args[0], args[1], args[2]);
        System.out.println("AppServerStub listening on https://127.0.0.1:443, serving " + args[2]);
        Thread.currentThread().join();
    }
}
