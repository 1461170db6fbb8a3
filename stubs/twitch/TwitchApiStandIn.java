// Stand-in for Twitch's servers, which cannot be reached from here: a small HTTP server on
// 127.0.0.1 that holds one channel (its user token, scopes, followers and subscribers) and answers
// the ID service's /oauth2/validate and the two Helix lookups from that data, in Helix's JSON shape.
package twitch;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public final class TwitchApiStandIn {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String broadcasterId;
    private final String login;
    private final String token;
    private final List<String> scopes;
    private final List<String> followers;
    private final List<String> subscribers;
    private final AtomicInteger helixRequests = new AtomicInteger();
    private final HttpServer server;

    public TwitchApiStandIn(final int port, final String broadcasterId, final String login, final String token,
                            final List<String> scopes, final List<String> followers, final List<String> subscribers)
            throws IOException {
        this.broadcasterId = broadcasterId;
        this.login = login;
        this.token = token;
        this.scopes = scopes;
        this.followers = followers;
        this.subscribers = subscribers;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/oauth2/validate", this::validate);
        this.server.createContext("/helix/channels/followers", exchange -> this.helix(exchange, this::followers));
        this.server.createContext("/helix/subscriptions", exchange -> this.helix(exchange, this::subscriptions));
        this.server.start();
    }

    /** Usage: port broadcasterId login token scopes followerIds subscriberIds (lists comma-separated). */
    public static void main(final String[] args) throws IOException {
        final TwitchApiStandIn standIn = new TwitchApiStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3],
                list(args[4]), list(args[5]), list(args[6]));
        System.out.println("Twitch stand-in listening on http://127.0.0.1:" + standIn.port());
    }

    public int port() {
        return this.server.getAddress().getPort();
    }

    /** The Helix requests answered so far, failed ones included. */
    public int helixRequests() {
        return this.helixRequests.get();
    }

    private void validate(final HttpExchange exchange) throws IOException {
        if (!("OAuth " + this.token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, Map.of("status", 401, "message", "invalid access token"));
            return;
        }
        send(exchange, 200, Map.of("client_id", "standinclient" + this.broadcasterId, "login", this.login,
                "user_id", this.broadcasterId, "scopes", this.scopes, "expires_in", 3600));
    }

    private void helix(final HttpExchange exchange,
                       final Function<Map<String, List<String>>, Map<String, Object>> lookup) throws IOException {
        this.helixRequests.incrementAndGet();
        final Map<String, List<String>> query = query(exchange);
        // Only the bearer token and broadcaster_id are checked; Helix also rejects a request
        // without a matching Client-Id header.
        if (!("Bearer " + this.token).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                || !query.getOrDefault("broadcaster_id", List.of()).contains(this.broadcasterId)) {
            send(exchange, 401, Map.of("error", "Unauthorized", "status", 401,
                    "message", "the token is not the broadcaster's"));
            return;
        }
        send(exchange, 200, lookup.apply(query));
    }

    private Map<String, Object> followers(final Map<String, List<String>> query) {
        final List<String> asked = query.get("user_id");
        final List<String> matching = this.followers.stream()
                .filter(id -> asked == null || asked.contains(id)).toList();
        final int first = Integer.parseInt(query.getOrDefault("first", List.of("20")).getFirst());
        final List<Map<String, Object>> data = matching.stream().limit(first)
                .<Map<String, Object>>map(id -> Map.of("user_id", id, "user_login", "user" + id,
                        "user_name", "User" + id, "followed_at", "2024-01-01T00:00:00Z"))
                .toList();
        // Any after cursor is ignored and pagination is always empty, whereas Helix returns a
        // cursor while more followers remain.
        return Map.of("total", matching.size(), "data", data, "pagination", Map.of());
    }

    private Map<String, Object> subscriptions(final Map<String, List<String>> query) {
        // Without user_id this returns no data, while Helix then lists the channel's subscribers
        // page by page; the body also lacks Helix's total and points fields.
        final List<Map<String, Object>> data = query.getOrDefault("user_id", List.of()).stream()
                .filter(this.subscribers::contains)
                .<Map<String, Object>>map(id -> Map.of("broadcaster_id", this.broadcasterId, "user_id", id,
                        "tier", "1000", "is_gift", false))
                .toList();
        return Map.of("data", data, "pagination", Map.of());
    }

    private static Map<String, List<String>> query(final HttpExchange exchange) {
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final String raw = exchange.getRequestURI().getRawQuery();
        for (final String pair : raw == null ? new String[0] : raw.split("&")) {
            final String[] parts = pair.split("=", 2);
            query.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), name -> new ArrayList<>())
                    .add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void send(final HttpExchange exchange, final int status, final Object body) throws IOException {
        final byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // No Ratelimit headers are sent, unlike Helix, so a client gets no rate-limit state from
        // these responses.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static List<String> list(final String commaSeparated) {
        return commaSeparated.isBlank() ? List.of() : Arrays.asList(commaSeparated.split(","));
    }
}
