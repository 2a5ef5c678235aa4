/*
 * Stand-in for the app's update server (https://updates.example), which can't be had here. It
 * answers GET /version_check from releases.tsv beside it, in the format AppUpdateChecker reads,
 * and serves the files under downloads/ so that a download from it succeeds.
 *
 *   java stubs/update-server/UpdateServer.java [releases.tsv] [keystore.jks] [port]
 *
 * tools/update-standin.sh makes the certificate, hosts file and trust store and starts it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Path releases = Paths.get(args.length > 0 ? args[0] : "stubs/update-server/releases.tsv").toAbsolutePath();
        String keystore = args.length > 1 ? args[1] : "target/update-server/server.jks";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;

        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/version_check", exchange -> versionCheck(exchange, releases));
        server.createContext("/downloads/", exchange -> download(exchange, releases.getParent().resolve("downloads")));
        server.start();
        System.out.println("update stand-in on https://127.0.0.1:" + port + " from " + releases);
    }

    /** The newest release of the asked package; code 1 for an unknown package, 2 for another platform. */
    private static void versionCheck(HttpExchange exchange, Path releases) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String[] newest = null;
        for (String line : Files.readAllLines(releases, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] release = line.split("\t", 4);
            if (release.length >= 3 && release[0].equals(query.get("package_name"))
                    && (newest == null || compare(release[1], newest[1]) > 0)) {
                newest = release;
            }
        }
        String body;
        if (!"android_tv".equals(query.get("platform"))) {
            body = "{\"code\":2,\"message\":\"unsupported platform\"}";
        } else if (newest == null) {
            body = "{\"code\":1,\"message\":\"unknown package\"}";
        } else {
            String url = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/downloads/" + newest[2];
            body = "{\"code\":0,\"data\":{\"latest_version_name\":" + json(newest[1]) + ",\"download_url\":" + json(url)
                    + ",\"release_notes\":" + json(newest.length > 3 ? newest[3] : "") + "}}";
        }
        System.out.println("GET " + exchange.getRequestURI() + " -> " + body);
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void download(HttpExchange exchange, Path folder) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/downloads/".length());
        Path file = folder.resolve(name).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        System.out.println("GET " + exchange.getRequestURI() + " -> " + Files.size(file) + " bytes");
        send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
    }

    private static int compare(String left, String right) {
        String[] a = left.split("\\."), b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String json(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
