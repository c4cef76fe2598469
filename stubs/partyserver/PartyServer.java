// Stand-in for the party server: the five party API paths the app calls, served from memory on
// 127.0.0.1 with Bearer tokens, plus a Java API for the start and the tests.
package partyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PartyServer {
    private final HttpServer server;
    private final Map<String, Long> users = new HashMap<>();
    private final Map<String, String> titles = new HashMap<>();
    private final Map<String, Set<Long>> members = new HashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<JSONObject> subscriptions = new ArrayList<>();
    // held notifications by "<user id>/<message id>"
    private final Map<String, JSONObject> held = new HashMap<>();

    /**
     * Listens on any free port of 127.0.0.1.
     */
    public PartyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/party/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addUser(String token, long userId) {
        users.put(token, userId);
    }

    public synchronized void addRoom(String roomId, String title, Long... userIds) {
        titles.put(roomId, title);
        members.put(roomId, new HashSet<>(Arrays.asList(userIds)));
    }

    /**
     * Stores a message from userId and holds a notification of it for every other member, to be
     * claimed after a push; returns the message id.
     */
    public synchronized long addMessage(String roomId, long userId, String app, String body) throws JSONException {
        return post(roomId, userId, new JSONObject().put("app", app).put("kind", "text").put("body", body)).getLong("id");
    }

    public synchronized List<JSONObject> getSubscriptions() {
        return new ArrayList<>(subscriptions);
    }

    public synchronized List<JSONObject> getMessages() {
        return new ArrayList<>(messages);
    }

    /**
     * The notification held for the user, with "received" once the app reported it; null if none.
     */
    public synchronized JSONObject getNotification(long userId, long messageId) {
        return held.get(userId + "/" + messageId);
    }

    private JSONObject post(String roomId, long userId, JSONObject body) throws JSONException {
        long id = messages.size() + 1;
        JSONObject message = new JSONObject(body.toString()).put("id", id).put("room_id", roomId).put("user_id", userId);
        messages.add(message);
        for (long member : members.get(roomId)) {
            if (member != userId) {
                held.put(member + "/" + id, new JSONObject().put("room_id", roomId).put("message_id", id).put("user_id", member).put("app", body.optString("app")).put("title", titles.get(roomId)).put("body", body.optString("body")).put("received", false));
            }
        }
        return message;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer = new JSONObject();
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Long user = auth != null && auth.startsWith("Bearer ") ? users.get(auth.substring(7)) : null;
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String[] parts = path.split("/");
            if (user == null) {
                status = 401;
            } else if (path.equals("/api/party/fcm/subscriptions") && method.equals("POST")) {
                removeSubscription(user, body.getString("token"));
                JSONObject subscription = new JSONObject().put("user_id", user).put("app", body.getString("app")).put("receiver", body.getString("receiver")).put("token", body.getString("token")).put("cursor", body.getLong("cursor")).put("foreground", body.getBoolean("foreground"));
                subscriptions.add(subscription);
                status = 200;
                answer.put("subscription", subscription);
            } else if (path.equals("/api/party/fcm/subscriptions") && method.equals("DELETE")) {
                status = removeSubscription(user, body.getString("token")) ? 200 : 404;
            } else if (path.equals("/api/party/fcm/claim") && method.equals("POST")) {
                JSONObject notification = held.get(user + "/" + body.getLong("id"));
                status = notification == null ? 404 : 200;
                if (notification != null) {
                    answer.put("notification", new JSONObject(notification.toString()).put("id", body.getLong("id")));
                }
            } else if (path.equals("/api/party/notifications/received") && method.equals("POST")) {
                JSONArray ids = body.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject notification = held.get(user + "/" + ids.getLong(i));
                    if (notification != null) {
                        notification.put("received", true);
                    }
                }
                status = 200;
            } else if (parts.length == 6 && path.startsWith("/api/party/rooms/") && parts[5].equals("messages") && method.equals("POST")) {
                if (!members.containsKey(parts[4])) {
                    status = 404;
                } else if (!members.get(parts[4]).contains(user)) {
                    status = 403;
                } else {
                    // A nonce already stored for this room and user gives back that message.
                    JSONObject message = null;
                    for (JSONObject stored : messages) {
                        if (stored.getString("room_id").equals(parts[4]) && stored.getLong("user_id") == user && stored.optString("nonce").equals(body.getString("nonce"))) {
                            message = stored;
                        }
                    }
                    status = message == null ? 201 : 200;
                    answer.put("message", message == null ? post(parts[4], user, body) : message);
                }
            } else {
                status = 404;
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean removeSubscription(long user, String token) throws JSONException {
        for (Iterator<JSONObject> it = subscriptions.iterator(); it.hasNext(); ) {
            JSONObject subscription = it.next();
            if (subscription.getLong("user_id") == user && subscription.getString("token").equals(token)) {
                it.remove();
                return true;
            }
        }
        return false;
    }
}
