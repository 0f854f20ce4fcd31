/*
 * Stand-in for the glucose server that the app reads. It listens on localhost only and serves
 * GET /api/v1/entries.json: the api-secret header must equal the key given at its start (else 401);
 * the entries (sgv, delta, direction, mills, device, dateString) come from a JSON array file given
 * at its start, read anew on each request, and the answer holds the newest `count` of them (1 when
 * the query gives none), newest first.
 *
 * Usage: GlucoseServer PORT ENTRIES_JSON API_KEY
 */
package glucoseserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class GlucoseServer {
    private final HttpServer server;
    private final Path entriesFile;
    private final String apiKey;

    /** Port 0 takes a free port; port() tells which. */
    public GlucoseServer(int port, Path entriesFile, String apiKey) throws IOException {
        this.entriesFile = entriesFile;
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/entries.json", this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{\"status\":405,\"message\":\"Method Not Allowed\"}");
            } else if (!apiKey.equals(exchange.getRequestHeaders().getFirst("api-secret"))) {
                send(exchange, 401, "{\"status\":401,\"message\":\"Unauthorized\"}");
            } else {
                send(exchange, 200, newest(count(exchange.getRequestURI().getQuery())).toString());
            }
        }
    }

    private static int count(String query) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("count=")) {
                    return Integer.parseInt(pair.substring("count=".length()));
                }
            }
        }
        return 1;
    }

    private JsonArray newest(int count) throws IOException {
        List<JsonElement> entries = new ArrayList<>();
        JsonParser.parseString(Files.readString(entriesFile)).getAsJsonArray().forEach(entries::add);
        entries.sort(Comparator.comparingLong(
                (JsonElement entry) -> entry.getAsJsonObject().get("mills").getAsLong()).reversed());
        JsonArray answer = new JsonArray();
        entries.stream().limit(count).forEach(answer::add);
        return answer;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        GlucoseServer server = new GlucoseServer(Integer.parseInt(args[0]), Path.of(args[1]), args[2]);
        server.start();
        System.out.println("Glucose server on http://localhost:" + server.port() + "/");
    }
}
