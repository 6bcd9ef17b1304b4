/*
 * Runs a local HTTP server on the given port with three paths: signup, signin and purchase. Each
 * request is counted per path and unwrapped from {"request":"<json>"}, and the answer is wrapped
 * as {"response":"<json>"}. Signup makes playerN with a random password and user id 100000+N.
 * Signin checks that password and opens a session. Purchase removes the session, so each session
 * works once, and answers with a new session id; a non-empty signature gives status 1 for the
 * productId and clear_transaction true, otherwise status 2.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.arnx.jsonic.JSON;

import org.robolectric.RuntimeEnvironment;

import com.galratix.games.oshirore.R;

/**
 * Stand-in for the game's server (not available here): plain HTTP on this machine, answering
 * signup, signin and purchase in the app's envelope ({"request":"<json>"} in,
 * {"response":"<json>"} out). Accounts and sessions live in its memory.
 */
public class GameServer {
    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> userIds = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger accounts = new AtomicInteger();
    private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        handle("signup", this::signUp);
        handle("signin", this::signIn);
        handle("purchase", this::purchase);
        server.start();
    }

    /** A server at the port of the app's endpoint setting. */
    public static GameServer atAppEndpoint() throws IOException {
        String endpoint = RuntimeEnvironment.getApplication().getString(R.string.api_endpoint);
        return new GameServer(URI.create(endpoint).getPort());
    }

    public void stop() {
        server.stop(0);
    }

    /** How many requests a path has had. */
    public int calls(String path) {
        return calls.getOrDefault(path, new AtomicInteger()).get();
    }

    private void handle(String path, Function<Map<String, Object>, Map<String, Object>> answer) {
        server.createContext("/" + path, exchange -> {
            calls.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
            Map<String, Object> envelope = JSON.decode(exchange.getRequestBody());
            Map<String, Object> request = JSON.decode((String) envelope.get("request"));
            reply(exchange, Collections.singletonMap("response", JSON.encode(answer.apply(request))));
        });
    }

    private static void reply(HttpExchange exchange, Object body) throws IOException {
        byte[] bytes = JSON.encode(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, Object> signUp(Map<String, Object> request) {
        int number = accounts.incrementAndGet();
        String userName = "player" + number;
        passwords.put(userName, UUID.randomUUID().toString());
        userIds.put(userName, String.valueOf(100000 + number));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", "1");
        answer.put("user_name", userName);
        answer.put("password", passwords.get(userName));
        return answer;
    }

    private Map<String, Object> signIn(Map<String, Object> request) {
        String userName = (String) request.get("user_name");
        Map<String, Object> answer = new LinkedHashMap<>();
        if (userName == null || !String.valueOf(request.get("password")).equals(passwords.get(userName))) {
            answer.put("result", "2");
            answer.put("error_message", "unknown user name or wrong password");
            return answer;
        }
        answer.put("result", "1");
        answer.put("user_name", userName);
        answer.put("user_id", userIds.get(userName));
        answer.put("session_id", newSession(userName));
        answer.put("environment", "standin");
        return answer;
    }

    /** A known session gets a status for the product and a new session; another gets an error. */
    private Map<String, Object> purchase(Map<String, Object> request) {
        String userName = sessions.remove(String.valueOf(request.get("session_id")));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (userName == null) {
            answer.put("error_message", "unknown session");
            return answer;
        }
        Map<String, Object> receipt = JSON.decode((String) request.get("signed_data"));
        boolean signed = request.get("signature") != null && !request.get("signature").toString().isEmpty();
        answer.put("purchase_statuses", Collections.singletonList(Collections.singletonMap(receipt.get("productId"), signed ? 1 : 2)));
        answer.put("session_id", newSession(userName));
        answer.put("clear_transaction", signed);
        return answer;
    }

    private String newSession(String userName) {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, userName);
        return sessionId;
    }
}
