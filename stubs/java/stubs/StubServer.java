// Stand-in for the catalogue server, for tests and local runs: HTTPS on 127.0.0.1 answering the app's API
// from catalog.json and serving the images, media and update file it links. A second listener is the separate
// read host (https://localhost:PORT/). Run: java -cp <test classpath> stubs.StubServer [port]
package stubs;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Supplier;
import java.util.regex.*;
import javax.net.ssl.*;
import okhttp3.tls.*;

public final class StubServer {
    record Reply(int code, String type, byte[] body) {}

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final HeldCertificate cert = certificate();
    private final HttpsServer main, read;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final List<String> requests = new ArrayList<>();
    private final List<Object[]> failures = new ArrayList<>();
    private volatile boolean readFailing;
    final Api api;

    private StubServer(Path catalog, int port) throws IOException {
        main = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        read = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (HttpsServer s : new HttpsServer[] {main, read}) {
            s.setHttpsConfigurator(new HttpsConfigurator(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext()));
            s.createContext("/", ex -> handle(ex, s == read));
            s.setExecutor(pool);
        }
        try (Reader in = Files.newBufferedReader(catalog, StandardCharsets.UTF_8)) {
            api = new Api(new Catalog(JsonParser.parseReader(in).getAsJsonObject(), baseUrl()),
                    Integer.getInteger("stub.versionCode", 19), Boolean.getBoolean("stub.forceUpdate"));
        }
        main.start();
        read.start();
    }

    /** Free port; catalogue from -Dstub.catalog, else stubs/catalog.json or catalog.json under the working directory. */
    public static StubServer start() throws IOException {
        return start(catalog(), 0);
    }

    static Path catalog() {
        String p = System.getProperty("stub.catalog");
        Path sub = Paths.get("stubs", "catalog.json");
        return p != null ? Paths.get(p) : Files.exists(sub) ? sub : Paths.get("catalog.json");
    }

    public static StubServer start(Path catalog, int port) throws IOException {
        return new StubServer(catalog, port);
    }

    /** CN/SAN localhost, SAN 127.0.0.1; one per JVM (kept in a system property) so clients built earlier trust later servers. */
    private static synchronized HeldCertificate certificate() {
        String pem = System.getProperty("stub.certificatePem");
        if (pem != null) return HeldCertificate.decode(pem);
        HeldCertificate c = new HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1").duration(7, TimeUnit.DAYS).build();
        System.setProperty("stub.certificatePem", c.certificatePem() + c.privateKeyPkcs8Pem());
        return c;
    }

    /** For app_config/dynamic_base_url. */
    public String baseUrl() {
        return "https://127.0.0.1:" + main.getAddress().getPort() + "/";
    }

    /** For app_config/dynamic_read_base_url: same answers, other host name. */
    public String readBaseUrl() {
        return "https://localhost:" + read.getAddress().getPort() + "/";
    }

    /** Call before the app builds OkHttp clients: javax.net.ssl.trustStore* (read by OkHttp's platform trust manager) name a
     *  PKCS12 file holding the certificate; SSLContext and HttpsURLConnection defaults trust it too. */
    public void trustInThisJvm() throws Exception {
        HandshakeCertificates client = new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate())
                .addPlatformTrustedCertificates().build();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("stub-server", cert.certificate());
        Path file = Files.createTempFile("stub-truststore", ".p12");
        file.toFile().deleteOnExit();
        try (OutputStream out = Files.newOutputStream(file)) {
            ks.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SSLContext.setDefault(client.sslContext());
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
    }

    public void stop() {
        main.stop(0);
        read.stop(0);
        pool.shutdownNow();
    }

    private <T> T locked(Supplier<T> s) {
        synchronized (api) {
            return s.get();
        }
    }

    // ---- knobs for tests ----

    public void setReadHostFailing(boolean on) {
        readFailing = on;
    }

    /** The next {@code times} requests (either host) whose path contains pathPart answer status. */
    public void failNext(String pathPart, int status, int times) {
        locked(() -> failures.add(new Object[] {pathPart, status, times}));
    }

    /** Default 19 (-Dstub.versionCode, -Dstub.forceUpdate). */
    public void setAppVersion(int versionCode, boolean forceUpdate) {
        locked(() -> api.versionCode = versionCode);
        locked(() -> api.forceUpdate = forceUpdate);
    }

    /** Refresh tokens still work; to make a refresh fail use failNext("token/refresh", 401, 1). */
    public void expireAccessTokens() {
        locked(() -> { api.access.clear(); return null; });
    }

    // ---- read-only hooks (a user by username, email or mobile; unknown: empty list) ----

    /** Oldest first: "METHOD /path?query" ("METHOD [read] /path?query" on the read host). */
    public List<String> requests() {
        return locked(() -> new ArrayList<>(requests));
    }

    /** Also printed to System.out. */
    public String lastOtp(String mobile) {
        return locked(() -> api.lastOtp.get(mobile));
    }

    public int notificationCategoryId() {
        return api.cat.data.get("notification_category").getAsInt();
    }

    /** {id, username, email, mobile, devices, favorites, history, comments} as kept (lists oldest or newest first as
     *  the API gives them; favorites/history hold media_id), or null for an unknown user. */
    public JsonObject user(String name) {
        return locked(() -> api.snapshot(name));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex, boolean readHost) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath().substring(1), query = ex.getRequestURI().getRawQuery();
            locked(() -> requests.add(method + (readHost ? " [read] /" : " /") + path + (query == null ? "" : "?" + query)));
            Reply r = readHost && readFailing ? Api.error(503, "unavailable", "read host down") : injectedFailure(path);
            if (r == null && path.startsWith("api/v1/")) {
                JsonElement body;
                try (Reader in = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
                    body = JsonParser.parseReader(in);
                } catch (JsonParseException e) {
                    body = null;
                }
                JsonObject b = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
                Map<String, String> q = new HashMap<>();
                for (String kv : query == null ? new String[0] : query.split("&")) if (kv.indexOf('=') > 0)
                    q.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
                r = locked(() -> api.route(method, path.substring(7), q, b, ex.getRequestHeaders().getFirst("Authorization")));
            } else if (r == null) {
                r = method.equals("GET") ? Media.serve(path) : null;
                if (r == null) r = Api.error(404, "not_found", "not found");
            }
            send(ex, r);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, Api.error(500, "internal", String.valueOf(e)));
        }
    }

    private Reply injectedFailure(String path) {
        synchronized (api) {
            for (Iterator<Object[]> it = failures.iterator(); it.hasNext(); ) {
                Object[] f = it.next();
                if (!path.contains((String) f[0])) continue;
                f[2] = (Integer) f[2] - 1;
                if ((Integer) f[2] <= 0) it.remove();
                return Api.error((Integer) f[1], "injected", "injected failure");
            }
        }
        return null;
    }

    /** Binary bodies honour "Range: bytes=a-[b]" (ExoPlayer seeks with it). */
    private static void send(HttpExchange ex, Reply r) throws IOException {
        byte[] b = r.body();
        int code = r.code(), from = 0, to = b.length - 1;
        ex.getResponseHeaders().set("Content-Type", r.type());
        Matcher m = RANGE.matcher(Objects.toString(ex.getRequestHeaders().getFirst("Range"), ""));
        if (code == 200 && !r.type().startsWith("application/json") && m.matches() && Integer.parseInt(m.group(1)) <= to) {
            code = 206;
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        }
        ex.sendResponseHeaders(code, to < from ? -1 : to - from + 1);
        if (to >= from) ex.getResponseBody().write(b, from, to - from + 1);
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(catalog(), args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.trustInThisJvm();
        System.out.println("[stub] base URL " + s.baseUrl() + "  read host " + s.readBaseUrl());
        Thread.currentThread().join();
    }
}
