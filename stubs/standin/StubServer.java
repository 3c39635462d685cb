package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the servers the SDK talks to, on 127.0.0.1. It is not the real service: each
 * handler answers what the SDK's calls need, from what they send.
 * Run: java stubs/standin/StubServer.java [port], default 8765.
 */
public class StubServer {

    /** The messages the landing zone received, oldest first. */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    /** The tasks the landing zone hands on with each answer: the JSON objects of its "tasks". */
    public static final List<String> tasks = new CopyOnWriteArrayList<>();

    /** The last device info received from each installation id. */
    public static final Map<String, String> devices = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final Set<String> tokens = ConcurrentHashMap.newKeySet();
        // Stands in for the com.obrazo sign-in service: a multipart request whose JSON part has a
        // mobileClientId and an sdkClientKey, and a part holding the same key, gets a new token.
        server.createContext("/auth", exchange -> {
            String body = read(exchange);
            Matcher id = Pattern.compile("\"mobileClientId\":\"([^\"]+)\"").matcher(body);
            Matcher key = Pattern.compile("\"sdkClientKey\":\"([^\"]+)\"").matcher(body);
            if (id.find() && key.find() && body.contains("\r\n\r\n" + key.group(1) + "\r\n--")) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                reply(exchange, 200, token);
            } else {
                reply(exchange, 400, "malformed auth request");
            }
        });
        // Stands in for the com.obrazo device-info endpoint: needs a token issued by /auth and
        // keeps the info under its installationId.
        server.createContext("/device-info", exchange -> {
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            if (token == null || !tokens.contains(token)) {
                reply(exchange, 401, "no valid token");
                return;
            }
            String body = read(exchange);
            Matcher id = Pattern.compile("\"installationId\":\"([^\"]+)\"").matcher(body);
            if (!id.find()) {
                reply(exchange, 400, "no installationId");
                return;
            }
            devices.put(id.group(1), body);
            reply(exchange, 200, body);
        });
        // Stands in for the landing zone: keeps each message and answers the status, the length
        // it received and the tasks it was given.
        server.createContext("/lz/Services/StoreMessage/", exchange -> {
            String body = read(exchange);
            messages.add(body);
            reply(exchange, 200, "{\"status\":200,\"length\":" + body.getBytes(StandardCharsets.UTF_8).length
                    + ",\"serverTime\":" + System.currentTimeMillis() + ",\"tasks\":[" + String.join(",", tasks) + "]}");
        });
        // Stands in for the connection-test target (core.conntest.url): answers each request with
        // what it received, its request line, headers and body, as text.
        server.createContext("/conntest", exchange -> {
            StringBuilder text = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n");
            exchange.getRequestHeaders().forEach((name, values) -> text.append(name).append(": ").append(String.join(",", values)).append('\n'));
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            reply(exchange, 200, text.append(read(exchange)).toString());
        });
        // Stands in for the speed-test server: bytes to download, an upload sink that answers how
        // many bytes it received, a ping target (also the TCP ping's), a small web page and a
        // "video" file.
        server.createContext("/st/download", exchange -> reply(exchange, 200, "0".repeat(1 << 20)));
        server.createContext("/st/upload", exchange ->
                reply(exchange, 200, String.valueOf(exchange.getRequestBody().transferTo(OutputStream.nullOutputStream()))));
        server.createContext("/st/ping", exchange -> reply(exchange, 200, "pong"));
        server.createContext("/st/web", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            reply(exchange, 200, "<html><head><title>Speed test</title></head><body><p>Speed test page</p></body></html>");
        });
        server.createContext("/st/video", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            reply(exchange, 200, "0".repeat(1 << 19));
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Stand-in servers on 127.0.0.1:" + port);
    }
}
