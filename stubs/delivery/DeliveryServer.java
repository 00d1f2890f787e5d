// Stand-in for the delivery server's location endpoint, which no machine here can reach: a small
// working replacement on the JDK's own HTTP server, listening on 127.0.0.1.
// Run alone: java stubs/delivery/DeliveryServer.java PORT SESSION CSRF [pending]
package delivery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class DeliveryServer {

    private final HttpServer server;
    private final String session;
    private final String csrf;
    private final boolean pending;
    /** Accepted fixes as "LAT LON", in arrival order. */
    public final List<String> fixes = new CopyOnWriteArrayList<>();
    /** Every POST to the location endpoint, accepted or not. */
    public final AtomicInteger requests = new AtomicInteger();

    public DeliveryServer(int port, String session, String csrf, boolean pending) throws IOException {
        this.session = session;
        this.csrf = csrf;
        this.pending = pending;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/delivery-network/location", this::location);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void location(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "Solo POST.");
                return;
            }
            requests.incrementAndGet();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!hasSession(exchange.getRequestHeaders().getFirst("Cookie"))) {
                answer(exchange, 401, "Sesión no válida.");
            } else if (!csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) {
                answer(exchange, 403, "Solicitud vencida. Recarga la página.");
            } else if (pending) {
                answer(exchange, 403, "La cuenta delivery no está aprobada.");
            } else {
                Map<String, String> form = form(body);
                double lat = number(form.get("lat"));
                double lon = number(form.get("lon"));
                if (!(lat >= -90 && lat <= 90) || !(lon >= -180 && lon <= 180)) {
                    answer(exchange, 400, "lat o lon no válidos.");
                    return;
                }
                fixes.add(lat + " " + lon);
                System.out.println("fix " + lat + " " + lon);
                exchange.sendResponseHeaders(204, -1);
            }
        }
    }

    private boolean hasSession(String cookie) {
        if (cookie == null) return false;
        for (String part : cookie.split(";")) {
            if (part.trim().equals("c360_network_delivery=" + session)) return true;
        }
        return false;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** NaN for a missing or non-numeric value, which no range check passes. */
    private static double number(String value) {
        try {
            return value == null ? Double.NaN : Double.parseDouble(value);
        } catch (NumberFormatException error) {
            return Double.NaN;
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        DeliveryServer server = new DeliveryServer(Integer.parseInt(args[0]), args[1], args[2],
            args.length > 3 && "pending".equals(args[3]));
        System.out.println("delivery server on http://127.0.0.1:" + server.port());
    }
}
