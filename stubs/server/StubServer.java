/*
 * StubServer: a small stand-in for the app's backend, which cannot be reached from here.
 *
 * The app keeps its own URLs; a hosts file (stubs/hosts, given to the JVM as
 * -Djdk.net.hosts.file) points their hosts at 127.0.0.1, where this server listens on port 80
 * (HTTP) and 443 (HTTPS) and routes by the Host header:
 *
 *   appserver.example  the account/token web API: POST /api/token, GET+POST /api/account/profile,
 *                      POST /api/account/register, GET /api/account/obtainLocalAccessToken,
 *                      POST /api/location/update, GET /api/location/around, GET /api/location/nearby
 *                      (and, since WebServerConnection names them on this host as well,
 *                      /api/user/{id}, /api/device/register and /api/category)
 *   app.example        GET /api/user/{id}
 *   api.example        GET /api/device/register?token=..&platform=..
 *   forum.example      GET /api/category
 *   any host           GET /files/{name}  (seed pictures from stubs/server/files, uploaded photos)
 *   any host           POST /__stub/reset, GET /__stub/state  (used by other copies of this class)
 *
 * It does the work for real on in-memory data seeded from <stub.dir>/server/data.json
 * (stub.dir defaults to "stubs"): password logins issue random bearer tokens, registrations and
 * profile edits change the accounts, uploaded photos are kept and served back, locations are
 * stored and distances computed with the haversine formula. Nothing is written back to the file.
 *
 * TLS: on start it makes <stub.work>/server.p12 (its key and certificate, for all the hosts above)
 * and <stub.work>/truststore.p12 (that certificate as a trusted entry; give it to client JVMs as
 * javax.net.ssl.trustStore, password "changeit") with keytool, unless both already exist.
 * stub.work defaults to target/stub-server. The certificate is also left as server.pem.
 *
 * Tests call start() (idempotent) and reset() between tests. Under Robolectric each sandbox may
 * load its own copy of this class; only the first copy binds the ports, and the other copies
 * forward reset() and the read accessors to it over HTTP (/__stub/...).
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    private static final String APP_HOST = "appserver.example";
    private static final String USER_HOST = "app.example";
    private static final String DEVICE_HOST = "api.example";
    private static final String FORUM_HOST = "forum.example";
    private static final String[] ALL_HOSTS = {APP_HOST, USER_HOST, DEVICE_HOST, FORUM_HOST, "webapp.example"};
    private static final String STORE_PASSWORD = "changeit";
    private static final long TOKEN_LIFETIME_SECONDS = 1209599L; // 14 days
    private static final double EARTH_RADIUS_KM = 6371.0;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    // server lifecycle, guarded by StubServer.class
    private static boolean started;
    private static boolean owner;
    private static HttpServer httpServer;
    private static HttpsServer httpsServer;
    private static ExecutorService executor;

    // data, guarded by LOCK
    private static final Object LOCK = new Object();
    private static final TreeMap<Integer, Account> accounts = new TreeMap<>();
    private static final Map<String, Integer> tokens = new HashMap<>();
    private static final TreeMap<Integer, String> deviceTokens = new TreeMap<>();
    private static final Map<Integer, String> devicePlatforms = new HashMap<>();
    private static final Map<String, Upload> uploads = new HashMap<>();
    private static final List<JsonObject> categories = new ArrayList<>();
    private static int uploadCounter;
    private static boolean loaded;

    private StubServer() {
    }

    /** One account of the backend. */
    private static final class Account {
        int id;
        String name = "";
        String email = "";
        String password = "";
        String about = "";
        String photo = "";
        String address = "";
        String region = "";
        String phone = "";
        String facebookToken = "";
        long dob;
        boolean shareLocation;
        Double latitude;
        Double longitude;

        boolean hasLocation() {
            return latitude != null && longitude != null;
        }
    }

    private static final class Upload {
        final byte[] data;
        final String contentType;

        Upload(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    /** A status, a content type and a body; a null body sends none. */
    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** A request body's fields: text values, and file parts (multipart parts with a filename). */
    private static final class Form {
        final Map<String, String> values = new LinkedHashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();

        boolean has(String name) {
            return values.containsKey(name);
        }

        String get(String name) {
            return values.get(name);
        }
    }

    private static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] data;
    }

    // ------------------------------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------------------------------

    /**
     * Starts the server on 127.0.0.1:80 and 127.0.0.1:443 with daemon threads. Does nothing when
     * already started, or when the ports are taken (another copy of this class in this JVM runs
     * them).
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        synchronized (LOCK) {
            if (!loaded) {
                loadSeed();
            }
        }
        Path work = workDir();
        ensureCertificates(work);
        SSLContext sslContext = sslContext(work.resolve("server.p12"));

        HttpServer http = null;
        HttpsServer https = null;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        } catch (BindException e) {
            if (http != null) {
                http.stop(0);
            }
            started = true;
            owner = false;
            return;
        } catch (IOException e) {
            if (http != null) {
                http.stop(0);
            }
            throw new IllegalStateException("stub server: cannot bind: " + e, e);
        }
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(com.sun.net.httpserver.HttpsParameters params) {
                // TLS 1.2: the app's Ion (AndroidAsync 1.2.4) hangs in a TLS 1.3 handshake
                javax.net.ssl.SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setProtocols(new String[] {"TLSv1.2"});
                params.setSSLParameters(ssl);
            }
        });

        AtomicInteger count = new AtomicInteger();
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        https.setExecutor(pool);
        http.createContext("/", StubServer::handle);
        https.createContext("/", StubServer::handle);

        // The dispatcher threads inherit the daemon flag of the thread that starts the servers.
        final HttpServer h1 = http;
        final HttpsServer h2 = https;
        Thread starter = new Thread(() -> {
            h1.start();
            h2.start();
        }, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        httpServer = http;
        httpsServer = https;
        executor = pool;
        owner = true;
        started = true;
    }

    /** Reloads the seed data: accounts, categories; drops issued tokens, device tokens, uploads. */
    public static synchronized void reset() {
        if (!owner && remote("POST", "/__stub/reset") != null) {
            return;
        }
        synchronized (LOCK) {
            loadSeed();
        }
    }

    /** Starts the server and keeps running (manual start). */
    public static void main(String[] args) throws InterruptedException {
        start();
        if (!owner) {
            System.err.println("stub server: ports 80/443 are already in use");
            System.exit(1);
        }
        System.out.println("stub server: listening on 127.0.0.1:80 and 127.0.0.1:443; truststore "
                + workDir().resolve("truststore.p12"));
        new CountDownLatch(1).await();
    }

    /** Device tokens that reached /api/device/register: user id to token. */
    public static Map<Integer, String> deviceTokens() {
        JsonObject state = state();
        Map<Integer, String> result = new TreeMap<>();
        JsonObject map = state.getAsJsonObject("deviceTokens");
        for (Map.Entry<String, JsonElement> e : map.entrySet()) {
            result.put(Integer.valueOf(e.getKey()), e.getValue().getAsString());
        }
        return result;
    }

    /**
     * The stored account with this id, as JSON: id, name, email, password, about, photo, address,
     * region, phone, dob, shareLocation, facebookToken, latitude, longitude (null when no location
     * is stored), deviceToken, devicePlatform. Null for an unknown id.
     */
    public static JsonObject user(int id) {
        for (JsonElement e : state().getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("id").getAsInt() == id) {
                return u;
            }
        }
        return null;
    }

    /** The stored location of this user as {latitude, longitude}, or null when there is none. */
    public static double[] location(int id) {
        JsonObject u = user(id);
        if (u == null || u.get("latitude").isJsonNull() || u.get("longitude").isJsonNull()) {
            return null;
        }
        return new double[] {u.get("latitude").getAsDouble(), u.get("longitude").getAsDouble()};
    }

    // ------------------------------------------------------------------------------------------
    // Seed data, state
    // ------------------------------------------------------------------------------------------

    private static Path stubDir() {
        return Paths.get(System.getProperty("stub.dir", "stubs"));
    }

    private static Path workDir() {
        return Paths.get(System.getProperty("stub.work", "target/stub-server")).toAbsolutePath();
    }

    private static void loadSeed() {
        Path file = stubDir().resolve("server").resolve("data.json");
        JsonObject root;
        try {
            root = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("stub server: cannot read " + file.toAbsolutePath() + ": " + e, e);
        }
        accounts.clear();
        tokens.clear();
        deviceTokens.clear();
        devicePlatforms.clear();
        uploads.clear();
        categories.clear();
        uploadCounter = 0;
        if (root.has("users")) {
            for (JsonElement e : root.getAsJsonArray("users")) {
                JsonObject u = e.getAsJsonObject();
                Account a = new Account();
                a.id = u.get("id").getAsInt();
                a.name = str(u, "name");
                a.email = str(u, "email");
                a.password = str(u, "password");
                a.about = str(u, "about");
                a.photo = str(u, "photo");
                a.address = str(u, "address");
                a.region = str(u, "region");
                a.phone = str(u, "phone");
                a.facebookToken = str(u, "facebookToken");
                a.dob = u.has("dob") && !u.get("dob").isJsonNull() ? u.get("dob").getAsLong() : 0L;
                a.shareLocation = u.has("shareLocation") && u.get("shareLocation").getAsBoolean();
                if (u.has("latitude") && !u.get("latitude").isJsonNull()
                        && u.has("longitude") && !u.get("longitude").isJsonNull()) {
                    a.latitude = u.get("latitude").getAsDouble();
                    a.longitude = u.get("longitude").getAsDouble();
                }
                accounts.put(a.id, a);
                String seedToken = str(u, "accessToken");
                if (!seedToken.isEmpty()) {
                    tokens.put(seedToken, a.id);
                }
            }
        }
        if (root.has("categories")) {
            for (JsonElement e : root.getAsJsonArray("categories")) {
                JsonObject c = e.getAsJsonObject();
                JsonObject out = new JsonObject();
                out.addProperty("id", c.get("id").getAsInt());
                out.addProperty("name", str(c, "name"));
                out.addProperty("icon", str(c, "icon"));
                categories.add(out);
            }
        }
        loaded = true;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** The whole state as JSON, from this copy or from the copy that runs the server. */
    private static JsonObject state() {
        boolean local;
        synchronized (StubServer.class) {
            local = owner;
        }
        if (!local) {
            String body = remote("GET", "/__stub/state");
            if (body != null) {
                return JsonParser.parseString(body).getAsJsonObject();
            }
        }
        synchronized (LOCK) {
            if (!loaded) {
                loadSeed();
            }
            return snapshot();
        }
    }

    private static JsonObject snapshot() {
        JsonObject root = new JsonObject();
        JsonArray users = new JsonArray();
        for (Account a : accounts.values()) {
            JsonObject u = profileJson(a);
            u.addProperty("password", a.password);
            u.addProperty("facebookToken", a.facebookToken);
            u.addProperty("latitude", a.latitude);
            u.addProperty("longitude", a.longitude);
            u.addProperty("deviceToken", deviceTokens.get(a.id));
            u.addProperty("devicePlatform", devicePlatforms.get(a.id));
            users.add(u);
        }
        root.add("users", users);
        JsonObject devices = new JsonObject();
        for (Map.Entry<Integer, String> e : deviceTokens.entrySet()) {
            devices.addProperty(String.valueOf(e.getKey()), e.getValue());
        }
        root.add("deviceTokens", devices);
        return root;
    }

    /** Calls the running server's admin path; the body, or null when no server answers. */
    private static String remote(String method, String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:80" + path)
                    .openConnection(Proxy.NO_PROXY);
            c.setRequestMethod(method);
            c.setConnectTimeout(5000);
            c.setReadTimeout(30000);
            if ("POST".equals(method)) {
                c.setDoOutput(true);
                c.getOutputStream().close();
            }
            if (c.getResponseCode() != 200) {
                c.disconnect();
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // TLS
    // ------------------------------------------------------------------------------------------

    private static void ensureCertificates(Path work) {
        Path keyStore = work.resolve("server.p12");
        Path trustStore = work.resolve("truststore.p12");
        if (Files.exists(keyStore) && Files.exists(trustStore)) {
            return;
        }
        Path tmp = null;
        try {
            Files.createDirectories(work);
            tmp = Files.createTempDirectory(work, "keygen");
            Path ks = tmp.resolve("server.p12");
            Path pem = tmp.resolve("server.pem");
            Path ts = tmp.resolve("truststore.p12");
            StringBuilder san = new StringBuilder("SAN=");
            for (int i = 0; i < ALL_HOSTS.length; i++) {
                san.append(i == 0 ? "" : ",").append("dns:").append(ALL_HOSTS[i]);
            }
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + APP_HOST, "-ext", san.toString(),
                    "-keystore", ks.toString(), "-storetype", "PKCS12",
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", ks.toString(),
                    "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-file", pem.toString());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", pem.toString(),
                    "-keystore", ts.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
            move(pem, work.resolve("server.pem"));
            move(ks, keyStore);
            move(ts, trustStore);
        } catch (IOException e) {
            throw new IllegalStateException("stub server: cannot make certificates in " + work + ": " + e, e);
        } finally {
            if (tmp != null) {
                try (var files = Files.list(tmp)) {
                    for (Path p : (Iterable<Path>) files::iterator) {
                        Files.deleteIfExists(p);
                    }
                } catch (IOException ignored) {
                    // best effort
                }
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException ignored) {
                    // best effort
                }
            }
        }
    }

    private static void move(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void keytool(String... args) throws IOException {
        Path exe = Paths.get(System.getProperty("java.home"), "bin", "keytool");
        List<String> cmd = new ArrayList<>();
        cmd.add(Files.isExecutable(exe) ? exe.toString() : "keytool");
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            int rc = p.waitFor();
            if (rc != 0) {
                throw new IOException("keytool " + args[0] + " failed (" + rc + "): " + out.trim());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running keytool", e);
        }
    }

    private static SSLContext sslContext(Path keyStoreFile) {
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            char[] password = STORE_PASSWORD.toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            KeyManagerFactory kmf;
            SSLContext ctx;
            try {
                kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                ctx = SSLContext.getInstance("TLS", "SunJSSE");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                ctx = SSLContext.getInstance("TLS");
            }
            kmf.init(ks, password);
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException("stub server: cannot load " + keyStoreFile + ": " + e, e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // HTTP plumbing
    // ------------------------------------------------------------------------------------------

    private static void handle(HttpExchange ex) {
        try {
            Reply reply;
            try {
                reply = route(ex);
            } catch (Exception e) {
                reply = json(500, message("An error has occurred: " + e));
            }
            send(ex, reply);
        } catch (IOException ignored) {
            // client went away
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        if (r.contentType != null) {
            ex.getResponseHeaders().set("Content-Type", r.contentType);
        }
        for (Map.Entry<String, String> h : r.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        if (r.body == null || r.body.length == 0 || head) {
            ex.sendResponseHeaders(r.status, -1);
        } else {
            ex.sendResponseHeaders(r.status, r.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(r.body);
            }
        }
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static Reply notFound() {
        return json(404, message("No HTTP resource was found that matches the request URI."));
    }

    private static Reply methodNotAllowed(String allowed) {
        Reply r = json(405, message("The requested resource does not support this HTTP method."));
        r.headers.put("Allow", allowed);
        return r;
    }

    private static Reply unauthorized() {
        Reply r = json(401, message("Authorization has been denied for this request."));
        r.headers.put("WWW-Authenticate", "Bearer");
        return r;
    }

    private static Reply badRequest(String text) {
        return json(400, message(text));
    }

    private static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) {
            return "";
        }
        h = h.trim().toLowerCase(Locale.ROOT);
        if (h.startsWith("[")) {
            int end = h.indexOf(']');
            return end > 0 ? h.substring(0, end + 1) : h;
        }
        int colon = h.indexOf(':');
        h = colon >= 0 ? h.substring(0, colon) : h;
        return h.endsWith(".") ? h.substring(0, h.length() - 1) : h;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq >= 0 ? pair.substring(0, eq) : pair;
            String v = eq >= 0 ? pair.substring(eq + 1) : "";
            result.put(decode(k), decode(v));
        }
        return result;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Reads the request's fields from a multipart, JSON or url-encoded form body. */
    private static Form readForm(HttpExchange ex) throws IOException {
        byte[] body = readBody(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
        Form form = new Form();
        if (lower.startsWith("multipart/")) {
            String boundary = headerParam(type, "boundary");
            if (boundary != null && !boundary.isEmpty()) {
                for (Part p : parseMultipart(body, boundary)) {
                    if (p.name == null) {
                        continue;
                    }
                    if (p.filename != null) {
                        form.files.put(p.name, p);
                    } else {
                        form.values.put(p.name, new String(p.data, StandardCharsets.UTF_8));
                    }
                }
            }
        } else {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (lower.contains("json") || text.startsWith("{")) {
                try {
                    JsonElement e = JsonParser.parseString(text);
                    if (e.isJsonObject()) {
                        for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                            if (m.getValue().isJsonPrimitive()) {
                                form.values.put(m.getKey(), m.getValue().getAsString());
                            }
                        }
                    }
                } catch (RuntimeException ignored) {
                    // not JSON: no fields
                }
            } else {
                form.values.putAll(parseQuery(text));
            }
        }
        return form;
    }

    /** A parameter of a header value such as {@code multipart/form-data; boundary=xyz}. */
    private static String headerParam(String header, String name) {
        if (header == null) {
            return null;
        }
        List<String> pieces = splitParams(header);
        for (int i = 1; i < pieces.size(); i++) {
            String piece = pieces.get(i).trim();
            int eq = piece.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            if (piece.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = piece.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
                }
                return v;
            }
        }
        return null;
    }

    /** Splits on ';' outside double quotes. */
    private static List<String> splitParams(String header) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < header.length(); i++) {
            char c = header.charAt(i);
            if (c == '"' && (i == 0 || header.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }

    /**
     * Parses a multipart body. Tolerates LF-only line ends, a missing preamble CRLF, and a missing
     * closing delimiter (the last part then runs to the end of the body).
     */
    private static List<Part> parseMultipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int p = pos + delimiter.length;
            if (p + 1 < body.length && body[p] == '-' && body[p + 1] == '-') {
                break; // closing delimiter
            }
            // skip transport padding and the line end after the delimiter
            while (p < body.length && (body[p] == ' ' || body[p] == '\t')) {
                p++;
            }
            if (p < body.length && body[p] == '\r') {
                p++;
            }
            if (p < body.length && body[p] == '\n') {
                p++;
            }
            // headers up to an empty line
            Part part = new Part();
            while (p < body.length) {
                int lineEnd = p;
                while (lineEnd < body.length && body[lineEnd] != '\n') {
                    lineEnd++;
                }
                int contentEnd = lineEnd;
                if (contentEnd > p && body[contentEnd - 1] == '\r') {
                    contentEnd--;
                }
                String line = new String(body, p, contentEnd - p, StandardCharsets.UTF_8);
                p = Math.min(lineEnd + 1, body.length);
                if (line.isEmpty()) {
                    break;
                }
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String hName = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String hValue = line.substring(colon + 1).trim();
                if (hName.equals("content-disposition")) {
                    part.name = headerParam(hValue, "name");
                    part.filename = headerParam(hValue, "filename");
                } else if (hName.equals("content-type")) {
                    part.contentType = hValue;
                }
            }
            // content up to the next delimiter, less the line end before it
            int next = indexOf(body, delimiter, p);
            int end = next >= 0 ? next : body.length;
            if (next >= 0) {
                if (end > p && body[end - 1] == '\n') {
                    end--;
                }
                if (end > p && body[end - 1] == '\r') {
                    end--;
                }
            }
            part.data = new byte[Math.max(0, end - p)];
            if (end > p) {
                System.arraycopy(body, p, part.data, 0, end - p);
            }
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------------------------------
    // Routing
    // ------------------------------------------------------------------------------------------

    private static Reply route(HttpExchange ex) throws IOException {
        String host = host(ex);
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String rawPath = ex.getRequestURI().getPath();
        if (rawPath == null || rawPath.isEmpty()) {
            rawPath = "/";
        }
        if (rawPath.startsWith("/files/")) {
            return file(ex, method, rawPath.substring("/files/".length()));
        }
        String path = rawPath.toLowerCase(Locale.ROOT);
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.startsWith("/__stub/")) {
            return admin(method, path);
        }

        boolean app = host.equals(APP_HOST);
        if (app) {
            switch (path) {
                case "/api/token":
                    return "POST".equals(method) ? token(ex) : methodNotAllowed("POST");
                case "/api/account/profile":
                    if ("GET".equals(method)) {
                        return getProfile(ex);
                    }
                    return "POST".equals(method) || "PUT".equals(method) ? editProfile(ex) : methodNotAllowed("GET, POST");
                case "/api/account/register":
                    return "POST".equals(method) ? register(ex) : methodNotAllowed("POST");
                case "/api/account/obtainlocalaccesstoken":
                    return "GET".equals(method) ? obtainLocalAccessToken(ex) : methodNotAllowed("GET");
                case "/api/location/update":
                    return "POST".equals(method) || "PUT".equals(method) ? updateLocation(ex) : methodNotAllowed("POST");
                case "/api/location/around":
                    return "GET".equals(method) ? around(ex) : methodNotAllowed("GET");
                case "/api/location/nearby":
                    return "GET".equals(method) ? nearby(ex) : methodNotAllowed("GET");
                default:
                    break;
            }
        }
        if ((app || host.equals(USER_HOST)) && path.startsWith("/api/user/")) {
            return "GET".equals(method) ? getUser(ex, path.substring("/api/user/".length())) : methodNotAllowed("GET");
        }
        if ((app || host.equals(DEVICE_HOST)) && path.equals("/api/device/register")) {
            return "GET".equals(method) || "POST".equals(method) ? registerDevice(ex) : methodNotAllowed("GET");
        }
        if ((app || host.equals(FORUM_HOST)) && path.equals("/api/category")) {
            return "GET".equals(method) ? categories() : methodNotAllowed("GET");
        }
        return notFound();
    }

    /** The user id of the request's bearer token, or null. */
    private static Integer caller(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            return null;
        }
        auth = auth.trim();
        if (auth.length() < 7 || !auth.substring(0, 7).equalsIgnoreCase("bearer ")) {
            return null;
        }
        String token = auth.substring(7).trim();
        synchronized (LOCK) {
            Integer id = tokens.get(token);
            return id != null && accounts.containsKey(id) ? id : null;
        }
    }

    private static String issueToken(int userId) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder("tok-");
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        String token = sb.toString();
        tokens.put(token, userId);
        return token;
    }

    private static JsonObject tokenJson(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("access_token", issueToken(a.id));
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        o.addProperty("userName", a.email);
        return o;
    }

    private static JsonObject profileJson(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("name", a.name);
        o.addProperty("about", a.about);
        o.addProperty("photo", a.photo);
        o.addProperty("email", a.email);
        o.addProperty("address", a.address);
        o.addProperty("region", a.region);
        o.addProperty("phone", a.phone);
        o.addProperty("shareLocation", a.shareLocation);
        o.addProperty("dob", a.dob);
        return o;
    }

    private static JsonObject publicUserJson(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("name", a.name);
        o.addProperty("about", a.about);
        o.addProperty("photo", a.photo);
        return o;
    }

    private static Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    // ---- /api/token ----

    private static Reply token(HttpExchange ex) throws IOException {
        Form form = readForm(ex);
        String grant = form.get("grant_type");
        if (!"password".equals(grant)) {
            JsonObject o = new JsonObject();
            o.addProperty("error", "unsupported_grant_type");
            return json(400, o);
        }
        String username = form.values.getOrDefault("username", "");
        String password = form.values.getOrDefault("password", "");
        synchronized (LOCK) {
            Account a = username.isEmpty() ? null : byEmail(username);
            if (a == null || password.isEmpty() || !a.password.equals(password)) {
                // 200 so that the app reads the body and reports wrong credentials
                JsonObject o = new JsonObject();
                o.addProperty("error", "invalid_grant");
                o.addProperty("error_description", "The user name or password is incorrect.");
                return json(200, o);
            }
            return json(200, tokenJson(a));
        }
    }

    // ---- /api/account/... ----

    private static Reply getProfile(HttpExchange ex) {
        Integer id = caller(ex);
        if (id == null) {
            return unauthorized();
        }
        synchronized (LOCK) {
            return json(200, profileJson(accounts.get(id)));
        }
    }

    private static Reply editProfile(HttpExchange ex) throws IOException {
        Integer id = caller(ex);
        if (id == null) {
            readBody(ex);
            return unauthorized();
        }
        Form form = readForm(ex);
        String scheme = ex instanceof HttpsExchange ? "https" : "http";
        String host = host(ex).isEmpty() ? APP_HOST : host(ex);
        synchronized (LOCK) {
            Account a = accounts.get(id);
            // validate first, so that a rejected request changes nothing
            String email = trimmed(form.get("email"));
            if (!email.isEmpty()) {
                if (!email.contains("@")) {
                    return badRequest("The Email field is not a valid e-mail address.");
                }
                Account other = byEmail(email);
                if (other != null && other.id != a.id) {
                    return badRequest("Email '" + email + "' is already taken.");
                }
            }
            Long dob = null;
            String dobText = trimmed(form.get("dob"));
            if (!dobText.isEmpty()) {
                try {
                    dob = Long.parseLong(dobText);
                } catch (NumberFormatException e) {
                    return badRequest("The dob field must be milliseconds since 1970.");
                }
            }
            Boolean share = null;
            String shareText = trimmed(form.get("shareLocation"));
            if (!shareText.isEmpty()) {
                if (shareText.equalsIgnoreCase("true")) {
                    share = Boolean.TRUE;
                } else if (shareText.equalsIgnoreCase("false")) {
                    share = Boolean.FALSE;
                } else {
                    return badRequest("The shareLocation field must be true or false.");
                }
            }

            String name = trimmed(form.get("name"));
            if (!name.isEmpty()) {
                a.name = name;
            }
            if (form.has("about")) {
                a.about = form.get("about");
            }
            if (form.has("address")) {
                a.address = form.get("address");
            }
            if (form.has("phone")) {
                a.phone = form.get("phone");
            }
            if (form.has("region")) {
                a.region = form.get("region");
            }
            if (!email.isEmpty()) {
                a.email = email;
            }
            String password = form.get("password");
            if (password != null && !password.isEmpty()) {
                a.password = password;
            }
            if (dob != null) {
                a.dob = dob;
            }
            if (share != null) {
                a.shareLocation = share;
            }
            String uploaded = storePhoto(form.files.get("photo"), a.id, scheme, host);
            if (uploaded != null) {
                a.photo = uploaded;
            } else if (!trimmed(form.get("photoUrl")).isEmpty()) {
                a.photo = trimmed(form.get("photoUrl"));
            }
            return json(200, profileJson(a));
        }
    }

    private static Reply register(HttpExchange ex) throws IOException {
        Form form = readForm(ex);
        String scheme = ex instanceof HttpsExchange ? "https" : "http";
        String host = host(ex).isEmpty() ? APP_HOST : host(ex);
        String email = trimmed(form.get("email"));
        String password = form.values.getOrDefault("password", "");
        if (email.isEmpty()) {
            return registerError("The Email field is required.");
        }
        if (!email.contains("@")) {
            return registerError("The Email field is not a valid e-mail address.");
        }
        if (password.isEmpty()) {
            return registerError("The Password field is required.");
        }
        long dob = 0L;
        String dobText = trimmed(form.get("dob"));
        if (!dobText.isEmpty()) {
            try {
                dob = Long.parseLong(dobText);
            } catch (NumberFormatException e) {
                return registerError("The dob field must be milliseconds since 1970.");
            }
        }
        synchronized (LOCK) {
            if (byEmail(email) != null) {
                return registerError("Email '" + email + "' is already taken.");
            }
            String facebookToken = trimmed(form.get("facebookToken"));
            if (!facebookToken.isEmpty()) {
                for (Account other : accounts.values()) {
                    if (facebookToken.equals(other.facebookToken)) {
                        return registerError("This Facebook account is already registered.");
                    }
                }
            }
            Account a = new Account();
            a.id = accounts.isEmpty() ? 1 : accounts.lastKey() + 1;
            a.email = email;
            a.password = password;
            a.name = form.values.getOrDefault("name", "");
            a.about = form.values.getOrDefault("about", "");
            a.address = form.values.getOrDefault("address", "");
            a.phone = form.values.getOrDefault("phone", "");
            a.region = form.values.getOrDefault("region", "");
            a.facebookToken = facebookToken;
            a.dob = dob;
            a.shareLocation = "true".equalsIgnoreCase(trimmed(form.get("shareLocation")));
            String uploaded = storePhoto(form.files.get("photo"), a.id, scheme, host);
            a.photo = uploaded != null ? uploaded : trimmed(form.get("photoUrl"));
            accounts.put(a.id, a);
            return json(200, tokenJson(a));
        }
    }

    private static Reply registerError(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("error", "invalid_request");
        o.addProperty("message", text);
        return json(400, o);
    }

    private static Reply obtainLocalAccessToken(HttpExchange ex) {
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        String provider = trimmed(q.get("provider"));
        String external = trimmed(q.get("externalAccessToken"));
        if (provider.isEmpty() || external.isEmpty()) {
            return badRequest("provider and externalAccessToken are required.");
        }
        if (!provider.equalsIgnoreCase("Facebook")) {
            return badRequest("Provider '" + provider + "' is not supported.");
        }
        synchronized (LOCK) {
            for (Account a : accounts.values()) {
                if (external.equals(a.facebookToken)) {
                    return json(200, tokenJson(a));
                }
            }
        }
        // not registered yet: an empty 200 reply
        return new Reply(200, null, null);
    }

    /** Keeps an uploaded photo part; returns its URL, or null when there is no usable part. */
    private static String storePhoto(Part part, int userId, String scheme, String host) {
        if (part == null || part.data == null || part.data.length == 0) {
            return null;
        }
        String type = part.contentType == null ? "" : part.contentType.toLowerCase(Locale.ROOT);
        String fn = part.filename == null ? "" : part.filename.toLowerCase(Locale.ROOT);
        String ext;
        if (fn.endsWith(".png") || type.contains("png")) {
            ext = ".png";
        } else if (fn.endsWith(".gif") || type.contains("gif")) {
            ext = ".gif";
        } else {
            ext = ".jpg";
        }
        String contentType = type.startsWith("image/") ? part.contentType : contentTypeFor(ext);
        uploadCounter++;
        String name = "upload-" + uploadCounter + "-user" + userId + ext;
        uploads.put(name, new Upload(part.data, contentType));
        return scheme + "://" + host + "/files/" + name;
    }

    // ---- /api/location/... ----

    private static Reply updateLocation(HttpExchange ex) throws IOException {
        Integer id = caller(ex);
        if (id == null) {
            readBody(ex);
            return unauthorized();
        }
        Form form = readForm(ex);
        if (!form.has("latitude") && !form.has("longitude")) {
            form.values.putAll(parseQuery(ex.getRequestURI().getRawQuery()));
        }
        double[] point = coordinates(form.get("latitude"), form.get("longitude"));
        if (point == null) {
            return badRequest("latitude and longitude must be numbers in range.");
        }
        synchronized (LOCK) {
            Account a = accounts.get(id);
            a.latitude = point[0];
            a.longitude = point[1];
        }
        JsonObject o = new JsonObject();
        o.addProperty("latitude", point[0]);
        o.addProperty("longitude", point[1]);
        return json(200, o);
    }

    private static Reply around(HttpExchange ex) {
        Integer id = caller(ex);
        if (id == null) {
            return unauthorized();
        }
        synchronized (LOCK) {
            if (!accounts.get(id).hasLocation()) {
                return json(404, message("No location is stored for this user."));
            }
        }
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        double[] point = coordinates(q.get("latitude"), q.get("longitude"));
        if (point == null) {
            return badRequest("latitude and longitude must be numbers in range.");
        }
        return json(200, listAround(id, point[0], point[1]));
    }

    private static Reply nearby(HttpExchange ex) {
        Integer id = caller(ex);
        if (id == null) {
            return unauthorized();
        }
        double lat;
        double lng;
        synchronized (LOCK) {
            Account me = accounts.get(id);
            if (!me.hasLocation()) {
                return json(404, message("No location is stored for this user."));
            }
            lat = me.latitude;
            lng = me.longitude;
        }
        return json(200, listAround(id, lat, lng));
    }

    private static JsonArray listAround(int callerId, double lat, double lng) {
        List<Object[]> rows = new ArrayList<>();
        synchronized (LOCK) {
            for (Account a : accounts.values()) {
                if (a.id == callerId || !a.shareLocation || !a.hasLocation()) {
                    continue;
                }
                double d = haversineKm(lat, lng, a.latitude, a.longitude);
                JsonObject o = new JsonObject();
                o.addProperty("id", a.id);
                o.addProperty("latitude", a.latitude);
                o.addProperty("longitude", a.longitude);
                o.addProperty("distance", d);
                JsonObject u = new JsonObject();
                u.addProperty("id", a.id);
                u.addProperty("name", a.name);
                u.addProperty("photo", a.photo);
                o.add("user", u);
                rows.add(new Object[] {d, o});
            }
        }
        rows.sort(Comparator.comparingDouble(r -> (Double) r[0]));
        JsonArray out = new JsonArray();
        for (Object[] r : rows) {
            out.add((JsonObject) r[1]);
        }
        return out;
    }

    private static double[] coordinates(String latText, String lngText) {
        try {
            double lat = Double.parseDouble(trimmed(latText));
            double lng = Double.parseDouble(trimmed(lngText));
            if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                return null;
            }
            return new double[] {lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    // ---- other hosts ----

    private static Reply getUser(HttpExchange ex, String idText) {
        if (caller(ex) == null) {
            return unauthorized();
        }
        int id;
        try {
            id = Integer.parseInt(idText);
        } catch (NumberFormatException e) {
            return notFound();
        }
        synchronized (LOCK) {
            Account a = accounts.get(id);
            if (a == null) {
                return json(404, message("User " + idText + " was not found."));
            }
            return json(200, publicUserJson(a));
        }
    }

    private static Reply registerDevice(HttpExchange ex) throws IOException {
        Integer id = caller(ex);
        if (id == null) {
            readBody(ex);
            return unauthorized();
        }
        Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            Form form = readForm(ex);
            for (Map.Entry<String, String> e : form.values.entrySet()) {
                params.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        String token = trimmed(params.get("token"));
        String platform = trimmed(params.get("platform"));
        if (token.isEmpty()) {
            return badRequest("token is required.");
        }
        synchronized (LOCK) {
            // a device token belongs to one device, so to one user at a time
            deviceTokens.values().removeIf(token::equals);
            deviceTokens.put(id, token);
            devicePlatforms.put(id, platform);
        }
        JsonObject o = new JsonObject();
        o.addProperty("userId", id);
        o.addProperty("token", token);
        o.addProperty("platform", platform);
        return json(200, o);
    }

    private static Reply categories() {
        JsonArray out = new JsonArray();
        synchronized (LOCK) {
            for (JsonObject c : categories) {
                out.add(c.deepCopy());
            }
        }
        return json(200, out);
    }

    private static Reply file(HttpExchange ex, String method, String name) {
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            return methodNotAllowed("GET, HEAD");
        }
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")) {
            return notFound();
        }
        synchronized (LOCK) {
            Upload u = uploads.get(name);
            if (u != null) {
                return new Reply(200, u.contentType, u.data);
            }
        }
        Path f = stubDir().resolve("server").resolve("files").resolve(name);
        if (!Files.isRegularFile(f)) {
            return notFound();
        }
        try {
            return new Reply(200, contentTypeFor(name), Files.readAllBytes(f));
        } catch (IOException e) {
            return notFound();
        }
    }

    private static String contentTypeFor(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".gif")) {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    private static Reply admin(String method, String path) {
        if (path.equals("/__stub/reset")) {
            if (!"POST".equals(method)) {
                return methodNotAllowed("POST");
            }
            synchronized (LOCK) {
                loadSeed();
            }
            JsonObject o = new JsonObject();
            o.addProperty("reset", true);
            return json(200, o);
        }
        if (path.equals("/__stub/state")) {
            if (!"GET".equals(method)) {
                return methodNotAllowed("GET");
            }
            synchronized (LOCK) {
                return json(200, snapshot());
            }
        }
        return notFound();
    }

    private static String trimmed(String s) {
        return s == null ? "" : s.trim();
    }
}
