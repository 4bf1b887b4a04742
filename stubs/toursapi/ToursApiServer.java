// Stand-in for the tours web API that the app's content update calls (webservice/WebService.kt,
// Updater.kt), which cannot be had here: serves a data folder on 127.0.0.1 with the JDK's HttpServer.
//   java stubs/toursapi/ToursApiServer.java [dataDir [port [key]]]
// Defaults (config.json's api_base_url and api_key): stubs/toursapi/data, 8765, sample-api-key.
// The base URL is http://127.0.0.1:<port>/api:
//   POST /api/data/auth {"key": ...}                    -> {"token": ...}, 401 for another key
//   HEAD, GET /api/localisation                         -> X-Last-Modified (newest file of the data folder),
//                                                          GET's body: <data>/bundles.json
//   GET /api/localisation/translations/data/<language>  -> <data>/translations/<language>.json
//   GET /api/media/<name>                               -> <data>/media/<name>
// The localisation calls need "authorization: Bearer <token>" (401 otherwise). In the JSON files,
// {base} stands for the base URL, so the media URLs they name point at this server.
package toursapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class ToursApiServer {
    public static final String DEFAULT_DATA = "stubs/toursapi/data";
    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_KEY = "sample-api-key";

    private static final Pattern KEY = Pattern.compile("\"key\"\\s*:\\s*\"([^\"]*)\"");
    private static final String TRANSLATIONS = "/api/localisation/translations/data/";

    private final HttpServer server;
    private final File dataDir;
    private final String key;
    private final String token = UUID.randomUUID().toString();

    public static void main(String[] args) throws IOException {
        ToursApiServer server = start(new File(args.length > 0 ? args[0] : DEFAULT_DATA),
                args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT,
                args.length > 2 ? args[2] : DEFAULT_KEY);
        System.out.println("Tours API stand-in: " + server.dataDir + " at " + server.baseUrl() + " (Ctrl-C stops it)");
    }

    /** Starts serving dataDir on 127.0.0.1:port (0: a free port) for the given API key. */
    public static ToursApiServer start(File dataDir, int port, String key) throws IOException {
        if (!new File(dataDir, "bundles.json").isFile()) {
            throw new IOException("No bundles.json in " + dataDir.getAbsolutePath());
        }
        return new ToursApiServer(dataDir, port, key);
    }

    private ToursApiServer(File dataDir, int port, String key) throws IOException {
        this.dataDir = dataDir;
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/data/auth", this::auth);
        server.createContext("/api/localisation", this::localisation);
        server.createContext("/api/media/", this::media);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    private void auth(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher matcher = KEY.matcher(body);
        if (!exchange.getRequestMethod().equals("POST") || !matcher.find() || !matcher.group(1).equals(key)) {
            send(exchange, 401, "{\"error\": \"invalid key\"}");
        } else {
            send(exchange, 200, "{\"token\": \"" + token + "\"}");
        }
    }

    private void localisation(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("authorization"))) {
            send(exchange, 401, "{\"error\": \"invalid token\"}");
        } else if (path.equals("/api/localisation") && method.equals("HEAD")) {
            exchange.getResponseHeaders().set("X-Last-Modified", lastModified());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else if (path.equals("/api/localisation") && method.equals("GET")) {
            exchange.getResponseHeaders().set("X-Last-Modified", lastModified());
            sendJson(exchange, new File(dataDir, "bundles.json"));
        } else if (path.startsWith(TRANSLATIONS) && method.equals("GET")) {
            sendJson(exchange, new File(dataDir, "translations/" + path.substring(TRANSLATIONS.length()) + ".json"));
        } else {
            send(exchange, 404, "{\"error\": \"not found\"}");
        }
    }

    private void media(HttpExchange exchange) throws IOException {
        File file = new File(dataDir, "media/" + new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            send(exchange, 404, "not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // RFC 1123, the first format WebService.lastModifiedFromHeaders tries
    private String lastModified() throws IOException {
        long newest;
        try (Stream<Path> files = Files.walk(dataDir.toPath())) {
            newest = files.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(newest));
    }

    private void sendJson(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "{\"error\": \"not found\"}");
            return;
        }
        send(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{base}", baseUrl()));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
