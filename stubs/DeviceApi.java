/*
 * A plain stand-in for the device's HTTP API, not the device itself: it listens on 127.0.0.1:80
 * (root is needed for port 80), prints each POST to /sony/system and /sony/appControl with its
 * X-Auth-PSK header and body, and answers with an empty JSON-RPC result carrying the request's id.
 * Run it as: java stubs/DeviceApi.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceApi {

    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/sony/system", DeviceApi::answer);
        server.createContext("/sony/appControl", DeviceApi::answer);
        server.start();
        System.out.println("Device API stand-in on http://127.0.0.1:80/sony/");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.printf("%s %s X-Auth-PSK: %s%n  %s%n", exchange.getRequestMethod(),
                exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("X-Auth-PSK"), body);

        Matcher id = ID.matcher(body);
        byte[] reply = String.format("{\"result\":[],\"id\":%s}", id.find() ? id.group(1) : "null")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
