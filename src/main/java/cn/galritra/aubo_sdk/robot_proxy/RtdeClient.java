package cn.galritra.aubo_sdk.robot_proxy;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the controller's real-time data (RTDE): a WebSocket on the RTDE port, no path, with
 * one JSON object per text frame.
 * <ul>
 * <li>Subscribe: {"subscribe":["actual_q","target_q"],"robot":"rob1","frequency":50}. "robot" is
 * the robot's name, or its index while the names are unknown, and is left out for controller-wide
 * topics; "frequency" is in Hz. The controller then pushes every listed topic at that frequency.
 * A topic subscribed again for the same robot replaces the earlier subscription.</li>
 * <li>Push: {"topic":"actual_q","robot":"rob1","data":[...]}, "robot" as given in the
 * subscription.</li>
 * <li>Events: the pseudo-topics ProgramScriptErrorTopic and ProgramScriptVariableChangeTopic are
 * subscribed without robot and frequency, and pushed when they happen.</li>
 * <li>The controller reports a subscription it cannot serve as {"error":"..."}.</li>
 * </ul>
 * Subscriptions are kept here and sent again after every connect, so a reconnect restores them.
 */
final class RtdeClient {
    private static final Logger log = LoggerFactory.getLogger(RtdeClient.class);

    /** One topic of one robot (robot null for controller-wide topics and events). */
    static final class Subscription {
        final Object robot;
        final String topic;
        final int frequency;
        final Consumer<Object> callback;
        /** Told when the stream stops with the connection; may be null. */
        final Consumer<Throwable> onError;

        Subscription(Object robot, String topic, int frequency, Consumer<Object> callback, Consumer<Throwable> onError) {
            this.robot = robot;
            this.topic = topic;
            this.frequency = frequency;
            this.callback = callback;
            this.onError = onError;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private volatile WebSocketClient wsClient;

    private static String key(Object robot, String topic) {
        return robot + "/" + topic;
    }

    /**
     * Opens the socket unless it is already open to this address, then sends every kept
     * subscription.
     * @return false when the socket did not open within timeoutMs
     */
    synchronized boolean connect(String host, int port, int timeoutMs) throws InterruptedException {
        URI uri = URI.create(String.format("ws://%s:%d", host, port));
        if (isOpen() && wsClient.getURI().equals(uri)) {
            return true;
        }
        close();
        WebSocketClient client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                log.info("RTDE client connected: {}", uri);
            }

            @Override
            public void onMessage(String message) {
                dispatch(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                log.info("RTDE client closed: code={}, reason={}, remote={}", code, reason, remote);
                // Every stream stops with the socket; each subscriber hears it once per close.
                IOException closed = new IOException("RTDE connection closed: " + reason);
                for (Subscription s : subscriptions.values()) {
                    if (s.onError != null) {
                        s.onError.accept(closed);
                    }
                }
            }

            @Override
            public void onError(Exception ex) {
                log.warn("RTDE client error: {}", ex.getMessage());
            }
        };
        if (!client.connectBlocking(timeoutMs, TimeUnit.MILLISECONDS)) {
            return false;
        }
        wsClient = client;
        send(subscriptions.values());
        return true;
    }

    boolean isOpen() {
        WebSocketClient client = wsClient;
        return client != null && client.isOpen();
    }

    /** Closes the socket; the subscriptions are kept for the next connect. */
    synchronized void close() {
        if (wsClient != null) {
            wsClient.close();
            wsClient = null;
        }
    }

    /**
     * Keeps the subscriptions, each replacing an earlier one of the same robot and topic, and
     * sends them if the socket is open.
     */
    void subscribe(List<Subscription> subs) {
        for (Subscription s : subs) {
            subscriptions.put(key(s.robot, s.topic), s);
        }
        send(subs);
    }

    /**
     * Drops the subscriptions of a topic, for every robot: its pushes are no longer handed on, and
     * a reconnect does not send it again.
     */
    void unsubscribe(String topic) {
        subscriptions.values().removeIf(s -> s.topic.equals(topic));
    }

    /** One subscribe message per robot and frequency. */
    private void send(Collection<Subscription> subs) {
        WebSocketClient client = wsClient;
        if (client == null || !client.isOpen()) {
            return;
        }
        Map<List<Object>, List<String>> groups = new LinkedHashMap<>();
        for (Subscription s : subs) {
            groups.computeIfAbsent(Arrays.asList(s.robot, s.frequency), k -> new ArrayList<>()).add(s.topic);
        }
        groups.forEach((group, topics) -> {
            JsonObject msg = new JsonObject();
            msg.add("subscribe", gson.toJsonTree(topics));
            if (group.get(0) != null) {
                msg.add("robot", gson.toJsonTree(group.get(0)));
            }
            if ((Integer) group.get(1) > 0) {
                msg.addProperty("frequency", (Integer) group.get(1));
            }
            client.send(gson.toJson(msg));
        });
    }

    private void dispatch(String message) {
        try {
            JsonObject msg = gson.fromJson(message, JsonObject.class);
            if (msg.has("error")) {
                log.warn("RTDE subscription refused: {}", msg.get("error"));
                return;
            }
            Object robot = msg.has("robot") ? gson.fromJson(msg.get("robot"), Object.class) : null;
            // Numbers parse as Double, so an index robot 0 comes back as 0.0; narrow it to match.
            if (robot instanceof Double) {
                robot = ((Double) robot).intValue();
            }
            Subscription s = subscriptions.get(key(robot, msg.get("topic").getAsString()));
            if (s != null) {
                s.callback.accept(gson.fromJson(msg.get("data"), Object.class));
            }
        } catch (RuntimeException e) {
            // A failing callback must not stop the socket's reading thread.
            log.error("Failed to handle RTDE message: {}", message, e);
        }
    }
}
