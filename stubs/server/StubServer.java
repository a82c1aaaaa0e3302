/*
 * StubServer: a small stand-in for the app's backend, which cannot be reached from here.
 *
 * The app keeps its own URLs; a hosts file (stubs/hosts, given to the JVM as
 * -Djdk.net.hosts.file) points their hosts at 127.0.0.1, where this server listens on port 80
 * (HTTP) and 443 (HTTPS) and routes by the Host header:
 *
 *   appserver.example  the account/token web API: POST /api/token, GET+POST /api/account/profile,
 *                      POST /api/account/register, GET /api/account/obtainLocalAccessToken,
 *                      POST /api/location/update, GET /api/location/around
 *   app.example        GET /api/user/{id}
 *   api.example        GET /api/device/register?token=..&platform=..
 *   forum.example      GET /api/category
 *   any host           GET /files/{name}  (seed pictures from stubs/server/files, uploaded photos)
 *   any host           /__stub/reset, /__stub/state  (used by other copies of this class)
 *
 * It does the work for real on in-memory data seeded from <stub.dir>/server/data.json
 * (stub.dir defaults to "stubs"): password logins issue random bearer tokens, registrations and
 * profile edits change the accounts, uploaded photos are kept and served back, locations are
 * stored and distances computed with the haversine formula. Nothing is written back to the file.
 *
 * TLS: on start it makes <stub.work>/server.p12 (its key and certificate, for all the hosts above)
 * and <stub.work>/truststore.p12 (that certificate as a trusted entry; give it to client JVMs as
 * javax.net.ssl.trustStore, password "changeit") with keytool, unless both already exist.
 * stub.work defaults to target/stub-server.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request on both ports goes through handle, which runs route, turns any exception into a
 * 500 JSON message and has send write the Reply. Route tries the /files/ and /__stub/ prefixes on
 * any host first, then the Host and path, and answers 404 otherwise. Handlers that need a caller
 * find it through the bearer token, and they touch the shared maps only while holding LOCK; start
 * and reset take the class lock before LOCK, never the reverse. The read accessors fall back to
 * this copy's own data when no owner answers.
 */
public final class StubServer {

    private static final String APP_HOST = "appserver.example";
    private static final String USER_HOST = "app.example";
    private static final String DEVICE_HOST = "api.example";
    private static final String FORUM_HOST = "forum.example";
    private static final String STORE_PASSWORD = "changeit";
    /**
     * expires_in is only reported: caller never checks a token's age, so a token stays valid until
     * loadSeed clears it, whereas an OAuth 2.0 bearer token lapses after that many seconds.
     */
    private static final long TOKEN_LIFETIME_SECONDS = 1209599L; // 14 days
    private static final double EARTH_RADIUS_KM = 6371.0;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    // server lifecycle, guarded by StubServer.class
    private static boolean started;
    private static boolean owner;

    // data, guarded by LOCK
    private static final Object LOCK = new Object();
    private static final TreeMap<Integer, Account> accounts = new TreeMap<>();
    private static final Map<String, Integer> tokens = new HashMap<>();
    private static final TreeMap<Integer, String> deviceTokens = new TreeMap<>();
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

        HttpServer http;
        HttpsServer https;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        } catch (IOException e) {
            // another copy of this class runs the server
            started = true;
            return;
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
        Executor pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        https.setExecutor(pool);
        http.createContext("/", StubServer::handle);
        https.createContext("/", StubServer::handle);

        // The dispatcher threads inherit the daemon flag of the thread that starts the servers.
        Thread starter = new Thread(() -> {
            http.start();
            https.start();
        }, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        owner = true;
        started = true;
    }

    /** Reloads the seed data: accounts, categories; drops issued tokens, device tokens, uploads. */
    public static synchronized void reset() {
        if (!owner && remote("/__stub/reset") != null) {
            return;
        }
        synchronized (LOCK) {
            loadSeed();
        }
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
     * The stored account with this id, as JSON: id, name, email, about, photo, address, region,
     * phone, dob, shareLocation, facebookToken, latitude, longitude (null when no location is
     * stored). Null for an unknown id.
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
        uploads.clear();
        categories.clear();
        uploadCounter = 0;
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
            a.dob = u.get("dob").getAsLong();
            a.shareLocation = u.get("shareLocation").getAsBoolean();
            if (u.has("latitude")) {
                a.latitude = u.get("latitude").getAsDouble();
                a.longitude = u.get("longitude").getAsDouble();
            }
            accounts.put(a.id, a);
        }
        for (JsonElement e : root.getAsJsonArray("categories")) {
            categories.add(e.getAsJsonObject());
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
            String body = remote("/__stub/state");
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
            u.addProperty("facebookToken", a.facebookToken);
            u.addProperty("latitude", a.latitude);
            u.addProperty("longitude", a.longitude);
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
    private static String remote(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:80" + path)
                    .openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(5000);
            c.setReadTimeout(30000);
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
        Path pem = work.resolve("server.pem");
        try {
            Files.createDirectories(work);
            for (Path p : new Path[] {keyStore, trustStore, pem}) {
                Files.deleteIfExists(p);
            }
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + APP_HOST,
                    "-ext", "SAN=dns:" + APP_HOST + ",dns:" + USER_HOST + ",dns:" + DEVICE_HOST + ",dns:" + FORUM_HOST,
                    "-keystore", keyStore.toString(), "-storetype", "PKCS12",
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", keyStore.toString(),
                    "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-file", pem.toString());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", pem.toString(),
                    "-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        } catch (IOException e) {
            throw new IllegalStateException("stub server: cannot make certificates in " + work + ": " + e, e);
        }
    }

    private static void keytool(String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool " + args[0] + " failed: " + out.trim());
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
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, password);
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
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
        if (r.body == null) {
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

    private static Reply unauthorized() {
        return json(401, message("Authorization has been denied for this request."));
    }

    private static Reply badRequest(String text) {
        return json(400, message(text));
    }

    private static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        int colon = h.indexOf(':');
        return colon >= 0 ? h.substring(0, colon) : h;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            result.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return result;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Reads the request's fields from a multipart, JSON or url-encoded form body. */
    private static Form readForm(HttpExchange ex) throws IOException {
        byte[] body = readBody(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Form form = new Form();
        if (type.startsWith("multipart/")) {
            for (Part p : parseMultipart(body, headerParam(type, "boundary"))) {
                if (p.filename != null) {
                    form.files.put(p.name, p);
                } else {
                    form.values.put(p.name, new String(p.data, StandardCharsets.UTF_8));
                }
            }
        } else if (type.contains("json")) {
            for (Map.Entry<String, JsonElement> m : JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                    .getAsJsonObject().entrySet()) {
                form.values.put(m.getKey(), m.getValue().getAsString());
            }
        } else {
            form.values.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
        }
        return form;
    }

    /** A parameter of a header value such as {@code multipart/form-data; boundary=xyz}. */
    private static String headerParam(String header, String name) {
        for (String piece : header.split(";")) {
            int eq = piece.indexOf('=');
            if (eq > 0 && piece.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = piece.substring(eq + 1).trim();
                return v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    /** Parses a multipart body: parts between CRLF-delimited boundaries, each headers then content. */
    private static List<Part> parseMultipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (body[pos + delimiter.length] != '-') {
            int p = pos + delimiter.length + 2;
            // headers up to an empty line
            Part part = new Part();
            while (true) {
                int lineEnd = indexOf(body, new byte[] {'\r', '\n'}, p);
                String line = new String(body, p, lineEnd - p, StandardCharsets.UTF_8);
                p = lineEnd + 2;
                if (line.isEmpty()) {
                    break;
                }
                int colon = line.indexOf(':');
                String hName = line.substring(0, colon).trim();
                String hValue = line.substring(colon + 1).trim();
                if (hName.equalsIgnoreCase("Content-Disposition")) {
                    part.name = headerParam(hValue, "name");
                    part.filename = headerParam(hValue, "filename");
                } else if (hName.equalsIgnoreCase("Content-Type")) {
                    part.contentType = hValue;
                }
            }
            // content up to the CRLF before the next delimiter
            int next = indexOf(body, delimiter, p);
            part.data = java.util.Arrays.copyOfRange(body, p, next - 2);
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
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            return file(path.substring("/files/".length()));
        }
        if (path.startsWith("/__stub/")) {
            return admin(path);
        }
        if (host.equals(APP_HOST)) {
            switch (path) {
                case "/api/token":
                    return token(ex);
                case "/api/account/profile":
                    return "GET".equals(method) ? getProfile(ex) : editProfile(ex);
                case "/api/account/register":
                    return register(ex);
                case "/api/account/obtainLocalAccessToken":
                    return obtainLocalAccessToken(ex);
                case "/api/location/update":
                    return updateLocation(ex);
                case "/api/location/around":
                    return around(ex);
                default:
                    break;
            }
        }
        if (host.equals(USER_HOST) && path.startsWith("/api/user/")) {
            return getUser(ex, path.substring("/api/user/".length()));
        }
        if (host.equals(DEVICE_HOST) && path.equals("/api/device/register")) {
            return registerDevice(ex);
        }
        if (host.equals(FORUM_HOST) && path.equals("/api/category")) {
            return categories();
        }
        return notFound();
    }

    /** The user id of the request's bearer token, or null. */
    private static Integer caller(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            return null;
        }
        String token = auth.substring("Bearer ".length());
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
        JsonObject o = publicUserJson(a);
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
        synchronized (LOCK) {
            Account a = byEmail(form.get("username"));
            if (a == null || !a.password.equals(form.get("password"))) {
                // 200 so that the app reads the body and reports wrong credentials
                JsonObject o = new JsonObject();
                o.addProperty("error", "invalid_grant");
                o.addProperty("error_description", "The user name or password is incorrect.");
                // A standard OAuth 2.0 token endpoint sends this error with status 400.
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
            return unauthorized();
        }
        Form form = readForm(ex);
        String scheme = ex instanceof HttpsExchange ? "https" : "http";
        String host = host(ex);
        synchronized (LOCK) {
            Account a = accounts.get(id);
            // validate first, so that a rejected request changes nothing
            String email = form.get("email").trim();
            if (!email.contains("@")) {
                return badRequest("The Email field is not a valid e-mail address.");
            }
            Account other = byEmail(email);
            if (other != null && other.id != a.id) {
                return badRequest("Email '" + email + "' is already taken.");
            }
            a.name = form.get("name").trim();
            a.email = email;
            a.about = form.get("about");
            a.address = form.get("address");
            a.phone = form.get("phone");
            a.region = form.get("region");
            if (!form.get("password").isEmpty()) {
                a.password = form.get("password");
            }
            a.dob = Long.parseLong(form.get("dob"));
            a.shareLocation = Boolean.parseBoolean(form.get("shareLocation"));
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
        String host = host(ex);
        String email = form.get("email").trim();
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
            a.id = accounts.lastKey() + 1;
            a.email = email;
            a.password = form.get("password");
            a.name = form.values.getOrDefault("name", "");
            a.about = form.values.getOrDefault("about", "");
            a.address = form.values.getOrDefault("address", "");
            a.phone = form.values.getOrDefault("phone", "");
            a.region = form.values.getOrDefault("region", "");
            a.facebookToken = facebookToken;
            a.dob = Long.parseLong(form.get("dob"));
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
        String external = parseQuery(ex.getRequestURI().getRawQuery()).get("externalAccessToken");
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

    /** Keeps an uploaded photo part; returns its URL, or null when there is none. */
    private static String storePhoto(Part part, int userId, String scheme, String host) {
        if (part == null) {
            return null;
        }
        uploadCounter++;
        String name = "upload-" + uploadCounter + "-user" + userId + ".jpg";
        uploads.put(name, new Upload(part.data, part.contentType));
        return scheme + "://" + host + "/files/" + name;
    }

    // ---- /api/location/... ----

    private static Reply updateLocation(HttpExchange ex) throws IOException {
        Integer id = caller(ex);
        if (id == null) {
            return unauthorized();
        }
        Form form = readForm(ex);
        double[] point = coordinates(form.get("latitude"), form.get("longitude"));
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
        return json(200, listAround(id, point[0], point[1]));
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
                o.add("user", publicUserJson(a));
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
        return new double[] {Double.parseDouble(latText), Double.parseDouble(lngText)};
    }

    private static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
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
        int id = Integer.parseInt(idText);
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
            return unauthorized();
        }
        Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
        String token = params.get("token");
        synchronized (LOCK) {
            // a device token belongs to one device, so to one user at a time
            deviceTokens.values().removeIf(token::equals);
            deviceTokens.put(id, token);
        }
        JsonObject o = new JsonObject();
        o.addProperty("userId", id);
        o.addProperty("token", token);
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

    private static Reply file(String name) {
        synchronized (LOCK) {
            Upload u = uploads.get(name);
            if (u != null) {
                return new Reply(200, u.contentType, u.data);
            }
        }
        try {
            return new Reply(200, "image/png", Files.readAllBytes(stubDir().resolve("server").resolve("files").resolve(name)));
        } catch (IOException e) {
            return notFound();
        }
    }

    private static Reply admin(String path) {
        synchronized (LOCK) {
            if (path.equals("/__stub/reset")) {
                loadSeed();
            }
            return json(200, snapshot());
        }
    }

    private static String trimmed(String s) {
        return s == null ? "" : s.trim();
    }
}
