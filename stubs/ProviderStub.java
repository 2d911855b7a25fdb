/*
 * Stand-in for the two servers that the update screens call and that can't be had here: the IPTV
 * provider's player API (player_api.php, xmltv.php) and the app maker's panel (ApiIPTV.php).
 * Plain JDK code on com.sun.net.httpserver, bound to 127.0.0.1, serving a data folder:
 *   account.properties  the one account it knows (username, password)
 *   NAME.json           the list that player_api.php?action=get_NAME answers
 *   epg.xml             the XMLTV guide that xmltv.php answers
 *   panel.properties    the customerid and appid it knows, and their category filter (a JSON array)
 * Alone: java stubs/ProviderStub.java PORT DATA_DIR. The tests and the start run it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class ProviderStub {
    private static final Set<String> LISTS = Set.of("live_streams", "live_categories", "vod_streams",
            "vod_categories", "series", "series_categories");
    private static final String JSON = "application/json";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path dataDir) throws IOException {
        // Only the one account and the one customer and app pair read here are recognised, whereas
        // a real provider and panel check many accounts of their own.
        Properties account = load(dataDir.resolve("account.properties"));
        Properties panel = load(dataDir.resolve("panel.properties"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/player_api.php", exchange -> {
            Map<String, String> query = query(exchange);
            String action = query.getOrDefault("action", "");
            if (!loggedIn(account, query)) {
                // What a provider answers a wrong login: an object, not the list asked for.
                send(exchange, 200, JSON, "{\"user_info\":{\"auth\":0}}".getBytes(StandardCharsets.UTF_8));
            } else if (action.startsWith("get_") && LISTS.contains(action.substring(4))) {
                send(exchange, 200, JSON, Files.readAllBytes(dataDir.resolve(action.substring(4) + ".json")));
            } else {
                send(exchange, 404, JSON, new byte[0]);
            }
        });
        server.createContext("/xmltv.php", exchange -> {
            if (loggedIn(account, query(exchange))) {
                send(exchange, 200, "application/xml", Files.readAllBytes(dataDir.resolve("epg.xml")));
            } else {
                send(exchange, 401, JSON, new byte[0]);
            }
        });
        server.createContext("/ApiIPTV.php", exchange -> {
            Map<String, String> query = query(exchange);
            if (!"gfilter_n".equals(query.get("tag"))) {
                send(exchange, 404, JSON, new byte[0]);
            } else if (panel.getProperty("customerid").equals(query.get("userid"))
                    && panel.getProperty("appid").equals(query.get("aid"))) {
                // The filter list travels as a JSON array written into a string.
                String filter = panel.getProperty("filter").replace("\\", "\\\\").replace("\"", "\\\"");
                send(exchange, 200, JSON, ("{\"status\":\"true\",\"filter\":\"" + filter + "\"}").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, JSON, "{\"status\":\"false\"}".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static boolean loggedIn(Properties account, Map<String, String> query) {
        return account.getProperty("username").equals(query.get("username"))
                && account.getProperty("password").equals(query.get("password"));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** Sends the body with its Content-Length; an empty body goes with none. */
    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return properties;
    }
}
