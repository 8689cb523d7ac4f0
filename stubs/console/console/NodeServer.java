// Stand-in for the node server's notification endpoints, which can't be had here: pending rows
// (GET /api/v1/notifications/pending), their acknowledgement (POST /api/v1/notifications/ack) and
// the wake long poll (GET /api/v1/notifications/wait), all behind "Authorization: Bearer <token>".
// The node's other clients are played by POST /api/v1/notifications: a row JSON adds a row and
// queues a "message" wake, {"call":"<conversation id>"} queues a "call" wake.
// Start: java -cp <test class path> console.NodeServer <port> <token>
package console;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class NodeServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final String token;
    private final List<Map<String, Object>> rows = Collections.synchronizedList(new ArrayList<>());
    private final BlockingQueue<Map<String, Object>> wakes = new LinkedBlockingQueue<>();

    private NodeServer(String token) {
        this.token = token;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        NodeServer node = new NodeServer(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/notifications", node::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("node server on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, Map.of("error", "unauthorized"));
                return;
            }
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.equals("/api/v1/notifications/pending")) {
                List<Map<String, Object>> copy;
                synchronized (rows) {
                    copy = new ArrayList<>(rows);
                }
                send(ex, 200, Map.of("data", copy));
            } else if (method.equals("POST") && path.equals("/api/v1/notifications/ack")) {
                Set<String> ids = new HashSet<>();
                for (Object id : (List<?>) body(ex).getOrDefault("ids", List.of())) {
                    ids.add(String.valueOf(id));
                }
                rows.removeIf(row -> ids.contains(String.valueOf(row.get("id"))));
                send(ex, 200, Map.of("ok", true));
            } else if (method.equals("GET") && path.equals("/api/v1/notifications/wait")) {
                Map<String, Object> wake = wakes.poll(25, TimeUnit.SECONDS);
                send(ex, 200, wake == null ? Map.of() : Map.of("wake", wake));
            } else if (method.equals("POST") && path.equals("/api/v1/notifications")) {
                Map<String, Object> row = body(ex);
                Map<String, Object> wake = new LinkedHashMap<>();
                if (row.containsKey("call")) {
                    wake.put("type", "call");
                    wake.put("conversation_id", row.get("call"));
                } else {
                    rows.add(row);
                    wake.put("type", "message");
                    wake.put("conversation_id", row.get("target_id"));
                }
                wakes.add(wake);
                send(ex, 200, Map.of("ok", true));
            } else {
                send(ex, 404, Map.of("error", "not found"));
            }
        } catch (Exception e) {
            send(ex, 500, Map.of("error", String.valueOf(e)));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        byte[] bytes = ex.getRequestBody().readAllBytes();
        return bytes.length == 0 ? Map.of() : JSON.readValue(bytes, Map.class);
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
