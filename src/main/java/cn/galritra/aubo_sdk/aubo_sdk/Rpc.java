/*
 * Runs a JSON-RPC 2.0 client over a websocket and hands it to the AuboApi base class, whose
 * wrappers send their calls through it. Rpc.connect checks whether the same address already
 * answers a ping, and otherwise opens a socket through RpcRemote.connect, marks the wrappers
 * initialized, reads the server's interface version and maps the outcome to AuboErrorCodes values.
 * RpcRemote.request gives each call a rising id, stores its future and timeout task in requestMap,
 * sends the frame and blocks until the reply, the timeout or a cleanup completes that future.
 * Incoming frames are split between ping replies, matched through pingPongMap, and call replies,
 * matched by id. Both maps and a two-thread scheduler are shared by the caller threads, the
 * socket's callback thread and the timeout tasks, so each entry is completed by whichever of them
 * removes it first.
 */
package cn.galritra.aubo_sdk.aubo_sdk;

import cn.galritra.aubo_sdk.aubo.AuboApi;
import cn.galritra.aubo_sdk.aubo.enums.AuboErrorCodes;
import cn.galritra.aubo_sdk.aubo.exceptions.RobotException;
import cn.galritra.aubo_sdk.aubo.exceptions.RpcRemoteException;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rpc class encapsulates the RPC client based on websocket
 */
public final class Rpc extends AuboApi {
    private static final Logger log = LoggerFactory.getLogger(Rpc.class);
    /**
     * Default call timeout in ms, kept equal to rpcClient's by connectRpcServer(ip, port, timeout)
     * and setRequestTimeout.
     */
    private int callTimeout = 2000;
    /**
     * Volatile so the unlocked read in isApiInitialized sees the write made inside the
     * synchronized initializer.
     */
    private volatile boolean apiInitialized = false; // Whether the API wrappers have been initialized
    /**
     * The one client this object uses for connect, disconnect, pings and isRpcSocketOpen.
     */
    private final RpcRemote rpcClient;

    /**
     * Because the wrappers are initialized here and nothing resets the flag, the later check in
     * connectRpcServer finds them already initialized and does no work.
     */
    public Rpc() {
        rpcClient = new RpcRemote();
        // Initialized API interface
        initializeApiWrappers(rpcClient);
    }

    public RpcRemote getWsClient() {
        return rpcClient;
    }

    public boolean isApiInitialized() {
        return apiInitialized;
    }

    /**
     * Passes the given client to the base class; the rpcClient field is not replaced, so connect,
     * disconnect and isRpcSocketOpen keep using the client made in the constructor.
     */
    @Override
    public synchronized void init(RpcRemote wsClient) { //special case initializeApiWrappers,but still under lock
        initializeApiWrappers(wsClient);
    }

    /**
     * Checks only the socket's ready state, with no round trip, unlike hasConnected, which waits
     * for a ping reply.
     */
    public boolean isRpcSocketOpen() {
        WebSocketClient client = rpcClient.getWsClient();
        return  client!= null && client.getReadyState() == ReadyState.OPEN;
    }

    /**
     * Shares the object's monitor with init, so two initializations run one after the other; a
     * null client throws before the base class is touched.
     */
    private synchronized void initializeApiWrappers(RpcRemote newWsClient) {
        if (newWsClient == null) {
            throw new IllegalArgumentException("rpc client must not be null");
        }

        super.init(newWsClient);
        // Set after super.init, so an exception there leaves the flag false.
        apiInitialized=true;
    }
    /**
     * The check is made without the lock, so two racing callers may both initialize, though the
     * lock makes them take turns.
     */
    private void initApiWrappersIfNeeded() {
        if (isApiInitialized()) {
            return;
        }
        initializeApiWrappers(rpcClient);
    }

    public CompletableFuture<Boolean> connectRpcServer(String ip, int port) {
        return connectRpcServer(ip, port, callTimeout);
    }

    /**
     * Completes true once the socket opens, false when the wait of callTimeout ms runs out, and
     * exceptionally when the socket reports an error first; an exception skips thenApply and
     * reaches the caller unchanged.
     */
    public CompletableFuture<Boolean> connectRpcServer(String ip, int port,int callTimeout) { //create rpc connection
        // Kept for the two-argument overload, and handed to the client for the connect wait and
        // the request timeouts.
        this.callTimeout=callTimeout;
        rpcClient.setCallTimeout(callTimeout);
        return rpcClient.connect(ip, port).thenApply(connectRes -> {
            if (connectRes) {
                initApiWrappersIfNeeded();
                return true;
            }else{
                return false;
            }
        });
    }

    /**
     * Blocks the calling thread despite the future it returns, which is always already complete:
     * AUBO_OK on success, or a negated error code, for example -AUBO_CONN_REFUSED when the attempt
     * fails or times out.
     */
    public CompletableFuture<Integer> connect(String ip, int port) throws ExecutionException, InterruptedException, IOException, RpcRemoteException {
        // A connection to this address whose ping is answered within 1000 ms counts as already
        // connected, and OK is returned without reconnecting.
        if  (rpcClient.getUrl().equals(String.format("ws://%s:%d", ip, port)) && hasConnected().get()) {
            return CompletableFuture.completedFuture(AuboErrorCodes.AUBO_OK.getCode());
        }
        // Blocks until the connect attempt finishes. An attempt that failed with an exception,
        // such as a refused connection, counts as not connected.
        Boolean res=connectRpcServer(ip, port).exceptionally(e -> false).get();
        // exceptionally maps every failure to false, so res is never null here.
        if  (!res) {
            return CompletableFuture.completedFuture(-AuboErrorCodes.AUBO_CONN_REFUSED.getCode());
        } else {
            //check the interface version compatibility with the server
            if (!checkVersionCompatibility()) {
                // The disconnect future is not waited on, so the socket may still be closing when
                // the error code is returned.
                disconnectRpcServer();
                return CompletableFuture.completedFuture(-AuboErrorCodes.AUBO_VERSION_INCOMPAT.getCode());
            } else {
                return CompletableFuture.completedFuture(AuboErrorCodes.AUBO_OK.getCode());
            }
        }
    }
    /**
     * The version code packs three parts as major*1000000 + minor*1000 + patch; for 2003004 that
     * gives major 2, minor 3 and patch 4. The code is read by an RPC call, so a failed or
     * timed-out call throws out of connect.
     */
    private boolean checkVersionCompatibility() throws ExecutionException, InterruptedException {
        Integer interfaceVersionCode = getSystemInfo().getInterfaceVersionCode();
        int major = interfaceVersionCode / 1000000;
        int minor = (interfaceVersionCode % 1000000) / 1000;
        int patch = interfaceVersionCode % 1000;

        // The version components are currently not compared
        return true;
    }

    /**
     * The future from RpcRemote.disconnect completes with true or fails, so a socket that is not
     * open arrives here as an IllegalStateException, which thenApply passes on unchanged.
     */
    public CompletableFuture<Integer> disconnect() {
        return disconnectRpcServer().thenApply(disconnectRes -> {
            if (disconnectRes) {
                return AuboErrorCodes.AUBO_OK.getCode();
            }else{
                return -AuboErrorCodes.AUBO_BAD_STATE.getCode();
            }
        });
    }

    public CompletableFuture<Boolean> hasConnected() {
        int hasConnectedTimeOut = 1000;
        return hasConnected(hasConnectedTimeOut);
    }

    /**
     * Completes false at once when the socket is not open; otherwise it waits for a pong to a
     * ping, up to timeOut ms.
     */
    public CompletableFuture<Boolean> hasConnected(int timeOut) {
        return rpcClient.hasConnected(timeOut);
    }

    /**
     * The result is whatever updateRobotNames returns; IOException and RobotException become
     * false, while execution and interrupt failures are rethrown unchecked.
     */
    public CompletableFuture<Boolean> login(String usrName, String passwd) {
        try {
            return CompletableFuture.completedFuture(super.updateRobotNames());
        } catch (IOException | RobotException e) {
            return CompletableFuture.completedFuture(false);
        } catch (ExecutionException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Throws IllegalStateException when the socket is not open.
     */
    public void sendMsg2Server(String msg) {
        rpcClient.sendMsg2Server(msg);
    }

    @Override
    public boolean hasLogined() {
        return super.hasLogined();
    }

    @Override
    public boolean logout() {
        return super.logout();
    }

    /**
     * Applies to calls and connect waits started afterwards; calls already pending keep the
     * timeouts scheduled when they were sent.
     */
    public int setRequestTimeout(int timeout) { //set timeout for the response
        this.callTimeout = timeout;
        rpcClient.setCallTimeout(timeout);
        return AuboErrorCodes.AUBO_OK.getCode();
    }


    public CompletableFuture<Boolean> disconnectRpcServer() {
        return rpcClient.disconnect();
    }

    /**
     * WebSocket RPC client, used to send and receive RPC messages.
     */
    public static class RpcRemote {
        private static final Logger log = LoggerFactory.getLogger(RpcRemote.class);

        /*
         * Event Interface
         * */
        @FunctionalInterface
        public interface DisconnectListener {
            /**
             * Callback the disconnection event
             * @param isDisconnectByProgram true: by program such as call disconnect(); false: by other reasons such as exception, disconnected on server side
             */
            void onDisconnect(boolean isDisconnectByProgram);
        }

        /**
         * When set, it is called directly on the thread that sees the close, before the registered
         * listeners, which run on the scheduler.
         */
        private DisconnectListener disconnectedEvent; // Disconnect event
        private WebSocketClient webSocketClient;
        /**
         * Empty until a socket opens; onOpen sets it, and a close or disconnect of the current
         * socket resets it to empty.
         */
        private String url = "";
        /**
         * Used both as the connectBlocking wait and as the default limit for request.
         */
        private int callTimeout = 2000; // Time limit in function call ms

        /**
         * One pending call, completed by its reply, its timeout task or cleanupPendingRequests,
         * whichever removes it from requestMap first.
         */
        private static class RequestContext<T> {
            final CompletableFuture<T> future;
            final Class<T> returnType;
            final ScheduledFuture<?> timeout;
            final long timestamp;
            final String method;

            RequestContext(ScheduledFuture<?> timeout, CompletableFuture<T> future, Class<T> returnType, String method) {
                this.timeout = timeout;
                this.future = future;
                this.returnType = returnType;
                this.timestamp = System.currentTimeMillis();
                this.method = method;
            }
        }

        /**
         * One pending ping, completed true by its pong or false by its timeout or a cleanup.
         */
        private static class PingPongResolve {
            final CompletableFuture<Boolean> future;
            final ScheduledFuture<?> timeout;

            PingPongResolve(CompletableFuture<Boolean> future, ScheduledFuture<?> timeout) {
                this.future = future;
                this.timeout = timeout;
            }
        }

        private final Map<String, PingPongResolve> pingPongMap = new ConcurrentHashMap<>();
        /**
         * Keyed by the JSON-RPC id; an entry is removed by whoever completes its future, so a late
         * reply finds nothing.
         */
        private final Map<Long, RequestContext> requestMap = new ConcurrentHashMap<>();
        /**
         * getAndIncrement hands out 1, 2, 3 and so on, so ids are unique within this client.
         */
        private final AtomicLong rpcId = new AtomicLong(1); // Atomic increment for the RPC ID, starting from 1
        private final Gson gson = new Gson();

        private final List<DisconnectListener> disconnectListeners = new CopyOnWriteArrayList<>();
        private final Object disconnectLock = new Object(); // Thread-safe access lock
        private final ScheduledExecutorService scheduler;
        {
            // Two daemon threads run request and ping timeouts and listener callbacks, and do not
            // keep the JVM alive.
            scheduler = Executors.newScheduledThreadPool(2, r -> {
                Thread t = new Thread(r, "RpcClient-Scheduler");
                t.setDaemon(true);
                return t;
            });
        }

        /**
         * An open socket to the same address is reused; any other socket is closed and replaced by
         * a new one whose callbacks complete the returned future.
         */
        public CompletableFuture<Boolean> connect(String ip, int port) {
            String targetUrl = String.format("ws://%s:%d", ip, port);

            // Check if it is the same url
            if (webSocketClient != null &&
                    webSocketClient.getReadyState() == ReadyState.OPEN &&
                    url.equals(targetUrl)) {
                return CompletableFuture.completedFuture(true);
            }

            // Asynchronous connection
            CompletableFuture<Boolean> future = new CompletableFuture<>();

            try {
                // A socket to another address is closed, and its calls fail now rather than at
                // their timeouts.
                if (webSocketClient != null) {
                    webSocketClient.close();
                    // Pending pings are resolved false here too.
                    cleanupPendingRequests("Connection closed");
                }
                // The callbacks below run on the library's own thread, not on the caller's.
                this.webSocketClient = new WebSocketClient(URI.create(targetUrl)) {
                    @Override
                    public void onOpen(ServerHandshake handshake) {
                        log.info("RPC ws client connected: {}", targetUrl);
                        // Written only on open, so while a new socket is still connecting this
                        // keeps the previous address; hasConnected checks the new socket's state,
                        // so that stale address does not count as connected.
                        url = targetUrl;
                        initEventHandleFnc();
                        // When the wait has already completed the future with false, this complete
                        // has no effect.
                        future.complete(true);
                    }

                    @Override
                    public void onMessage(String message) {
                        handleWebSocketMessage(message);
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        log.info("RPC ws client of closed: code={}, reason={}, remote={}", code, reason, remote);
                        // A socket already replaced by a newer one leaves the shared state alone.
                        if (webSocketClient != this) {
                            return;
                        }
                        url = "";
                        if (disconnectedEvent != null) {
                            // false marks a close not requested through disconnect.
                            disconnectedEvent.onDisconnect(false);
                        }
                        fireDisconnectEvent(false);
                        cleanupPendingRequests("Connection closed");
                    }

                    @Override
                    public void onError(Exception ex) {
                        log.error("Failed to RPC ws client: {}", ex.getMessage(), ex);
                        // Errors after the socket has opened are only logged, because the future
                        // is already done.
                        if (!future.isDone()) {
                            future.completeExceptionally(ex);
                        }
                    }
                };

                // connectBlocking runs on the common pool so the caller is not blocked; with
                // callTimeout 2000 and a silent server the future completes false after about 2000
                // ms, while a success is left to onOpen.
                CompletableFuture.runAsync(() -> {
                    try {
                        boolean connected = this.webSocketClient.connectBlocking(this.callTimeout, TimeUnit.MILLISECONDS);
                        if (!connected && !future.isDone()) {
                            future.complete(false);
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        if (!future.isDone()) {
                            future.completeExceptionally(e);
                        }
                    } catch (Exception e) {
                        if (!future.isDone()) {
                            future.completeExceptionally(e);
                        }
                    }
                });

            } catch (Exception e) {
                // Reached when, for example, URI.create rejects the address, which ends the
                // attempt before any socket is made.
                future.completeExceptionally(new RuntimeException("Connection failed: " + e.getMessage(), e));
            }

            return future;
        }

        public void setCallTimeout(int timeout) {
            this.callTimeout = timeout;
        }

        /**
         * Duplicates are found by equals, so the same listener object is stored once, while each
         * new lambda counts as a new listener.
         */
        public void registerDisconnectEvent(DisconnectListener listener) {
            if (listener == null) return;

            synchronized (disconnectLock) {
                if (!disconnectListeners.contains(listener)) {
                    disconnectListeners.add(listener);
                    log.debug("Disconnect listeners are registered, current number of listeners: {}",
                            disconnectListeners.size());
                }
            }
        }

        public void registerDisconnectEvent(DisconnectListener listener, Object thisObj) {
            registerDisconnectEvent(listener); // thisObj is ignored
        }

        public void unregisterDisconnectEvent(DisconnectListener listener) {
            if (listener == null) return;

            synchronized (disconnectLock) {
                disconnectListeners.remove(listener);
                log.debug("Disconnect listeners are registered, current number of listeners: {}",
                        disconnectListeners.size());
            }
        }

        // Notifies all registered listeners
        private void fireDisconnectEvent(boolean isDisconnectByProgram) {
            // Create local copy to avoid holding locks
            List<DisconnectListener> listenersToNotify;

            // The copy is taken under the lock so that listeners added or removed during
            // notification do not change this round.
            synchronized (disconnectLock) {
                if (disconnectListeners.isEmpty()) return;
                listenersToNotify = new ArrayList<>(disconnectListeners);
            }

            // Asynchronous execution of all listener callbacks
            scheduler.execute(() -> {
                for (DisconnectListener listener : listenersToNotify) {
                    try {
                        listener.onDisconnect(isDisconnectByProgram);
                    } catch (Exception e) {
                        log.error("Disconnect event listener execution is exceptional", e);
                    }
                }
            });
        }

        public void clearDisconnectEvents() {
            synchronized (disconnectLock) {
                disconnectListeners.clear();
                log.debug("Cleared all disconnected listeners");
            }
        }

        /**
         * The ping frame is "__ping${id}__"; the server is expected to answer with the same id
         * inside "__pong${" and "}__".
         */
        public CompletableFuture<Boolean> hasConnected(int timeOut) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            if (webSocketClient == null || webSocketClient.getReadyState() != ReadyState.OPEN) {
                future.complete(false);
                return future;
            }

            try {
                // The id is the clock millis followed by a random number below 10000; millis 1000
                // and 42 give "100042".
                String pingId = String.format("%d%d", System.currentTimeMillis(), ThreadLocalRandom.current().nextInt(10000));

                // The timeout removes the entry and completes false; if the pong has already
                // removed it, this does nothing.
                ScheduledFuture<?> timeout = scheduler.schedule(() -> {
                    PingPongResolve resolve = pingPongMap.remove(pingId);
                    if (resolve != null && !resolve.future.isDone()) {
                        resolve.future.complete(false);
                        log.warn("Ping timeout: {}", pingId);
                    }
                }, timeOut, TimeUnit.MILLISECONDS);

                // Stored before the send so that a fast pong finds its entry.
                pingPongMap.put(pingId, new PingPongResolve(future, timeout));
                webSocketClient.send("__ping${" + pingId + "}__");

            } catch (Exception e) {
                log.error("Failed to check the connection status", e);
                future.complete(false);
            }

            return future;
        }

        /**
         * Fails with IllegalStateException when the socket is not open; otherwise it closes on the
         * common pool and completes true once the close has finished.
         */
        public CompletableFuture<Boolean> disconnect() {
            CompletableFuture<Boolean> future = new CompletableFuture<>();

            if (webSocketClient == null || webSocketClient.getReadyState() != ReadyState.OPEN) {
                future.completeExceptionally(new IllegalStateException("The RPC client is not open"));
                return future;
            }

            initEventHandleFnc();
            // 0 turns off the library's lost-connection checks while the socket closes.
            webSocketClient.setConnectionLostTimeout(0);

            CompletableFuture.runAsync(() -> {
                try {
                    // This socket's onClose also runs, since it is still the current socket, and
                    // there it resets the address, notifies the listeners with false and fails
                    // pending calls; the lines below then notify them with true.
                    webSocketClient.closeBlocking();
                    url = "";

                    if (disconnectedEvent != null) {
                        disconnectedEvent.onDisconnect(true);
                    }
                    fireDisconnectEvent(true);

                    future.complete(true);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    future.completeExceptionally(e);
                } catch (Exception e) {
                    future.completeExceptionally(e);
                }
            });

            return future;
        }

        private void checkClientConnectionStatus() {
            if (webSocketClient == null || webSocketClient.getReadyState() != ReadyState.OPEN) {
                throw new IllegalStateException("The RPC client is not currently open");
            }
        }

        public WebSocketClient getWsClient() {
            return webSocketClient;
        }

        public String getUrl() {
            return url;
        }

        private void handleWebSocketMessage(String message) {
            // Any frame containing the pong marker is treated as a ping reply; every other frame
            // is parsed as a JSON-RPC reply.
            if (message.contains("__pong${")) {
                handlePongMessage(message);
            } else {
                analysisReceiveData(message);
            }
        }

        private void handlePongMessage(String message) {
            try {
                // Removing both markers recovers the id, so "__pong${100042}__" gives "100042"; an
                // id with no entry, for example one whose ping already timed out, is ignored.
                String pingId = message.replace("__pong${", "").replace("}__", "");
                PingPongResolve resolve = pingPongMap.remove(pingId);
                if (resolve != null) {
                    resolve.timeout.cancel(false);
                    if (!resolve.future.isDone()) {
                        resolve.future.complete(true);
                    }
                }
            } catch (Exception e) {
                log.error("Failed to process Pong messages", e);
            }
        }


        public void sendMsg2Server(String msg) {
            checkClientConnectionStatus();
            webSocketClient.send(msg);
        }

        /**
         * Uses the client's current callTimeout as the limit.
         */
        public <T> T request(String method, Object[] params, Class<T> returnType)
                throws ExecutionException, InterruptedException {
            return request(method, params, returnType, callTimeout);
        }

        /**
         * Blocks the caller until the reply, the timeout or a failure; get wraps a
         * TimeoutException, an "RPC error" RuntimeException, or an IllegalStateException from a
         * closed socket in ExecutionException. A call with no params is sent as, for example,
         * {"jsonrpc":"2.0","method":"m","params":[],"id":7}.
         */
        @SuppressWarnings("unchecked")
        public <T> T request(String method, Object[] params, Class<T> returnType, int timeOutMs)
                throws ExecutionException, InterruptedException {
            CompletableFuture<T> requestFuture = new CompletableFuture<>();

            try {
                long rpcIdValue = rpcId.getAndIncrement();

                // Construct the JSON-RPC request body
                JsonObject requestObj = new JsonObject();
                requestObj.addProperty("jsonrpc", "2.0");
                requestObj.addProperty("method", method);
                requestObj.add("params", gson.toJsonTree(params == null ? new ArrayList<>() : params));
                requestObj.addProperty("id", rpcIdValue);

                String requestMsg = gson.toJson(requestObj);

                // Setting timeout
                ScheduledFuture<?> timeout = scheduler.schedule(() -> {
                    RequestContext context = requestMap.remove(rpcIdValue);
                    if (context != null && !context.future.isDone()) {
                        context.future.completeExceptionally(
                                new TimeoutException("Invoke " + method + " timeout")
                        );
                    }
                }, timeOutMs, TimeUnit.MILLISECONDS);
                // Stored request context
                requestMap.put(rpcIdValue, new RequestContext<>(timeout, requestFuture, returnType, method));
                // Sent after the entry is stored, so a fast reply finds it; if this throws, the
                // entry stays until its timeout task removes it and finds the future already done.
                sendMsg2Server(requestMsg);
            } catch (Exception e) {
                requestFuture.completeExceptionally(e);
            }

            return requestFuture.get();
        }

        @SuppressWarnings("unchecked")
        private <T> T convertResult(Object result, RequestContext<T> context) {
            if (result == null) {
                return null;
            }

            Class<T> returnType = context.returnType;

            // Compare the returned type first
            if (returnType.isInstance(result)) {
                return (T) result;
            }

            // Attempt type conversion
            try {
                String json = gson.toJson(result);
                return gson.fromJson(json, returnType);
            } catch (Exception e) {
                throw new RuntimeException(
                        "Result type conversion failed: " + result.getClass() + " -> " + returnType,
                        e
                );
            }
        }


        /**
         * Gson reads the frame into a Map whose numbers are Double, so an id of 7 arrives as 7.0
         * and longValue gives 7.
         */
        @SuppressWarnings("unchecked")
        private void analysisReceiveData(String messageStr) {
            try {
                // Parsing JSON responses
                Map<String, Object> response = gson.fromJson(messageStr, Map.class);

                if (!response.containsKey("id")) {
                    log.warn("Received an RPC message without an ID: {}", messageStr);
                    return;
                }

                long rpcIdValue = ((Number) response.get("id")).longValue();
                // Removing the entry here means a later timeout or cleanup finds nothing and
                // cannot complete the future a second time.
                RequestContext context = requestMap.remove(rpcIdValue);

                if (context == null) {
                    log.debug("Received an RPC response with an unknown ID: {}", rpcIdValue);
                    return;
                }

                // Cancel the timeout task
                context.timeout.cancel(false);

                if (response.containsKey("error")) {
                    Object errorValue = response.get("error");
                    if (errorValue instanceof Map) {
                        Map<String, Object> errorMap = (Map<String, Object>) errorValue;
                        Object codeObj = errorMap.get("code");
                        if (codeObj instanceof Number) {
                            int code = ((Number) codeObj).intValue();
                            // "Method not found" for getAxisNames yields an empty list
                            if ("getAxisNames".equals(context.method) && code == -32601) {
                                // The raw context type lets the future be completed with a list
                                // whatever type was requested.
                                context.future.complete(new ArrayList<>());
                                return;
                            }
                        }
                    }
                    // Any other error, including one whose code is missing or not a number, fails
                    // the call with the whole error value in the message.
                    context.future.completeExceptionally(new RuntimeException("RPC error: " + errorValue));

                } else if (response.containsKey("result")) {
                    try {
                        // A null result completes the call with null.
                        context.future.complete(convertResult(response.get("result"), context));
                        log.debug("RPC call succeeds: {}", context.method);
                    } catch (Exception e) {
                        String errorMsg = String.format("RPC response parsing failed: %s", context.method);
                        log.error(errorMsg, e);
                        context.future.completeExceptionally(new RuntimeException(errorMsg, e));
                    }
                } else {
                    context.future.completeExceptionally(new RuntimeException("Invalid RPC response"));
                }

            } catch (Exception e) {
                // A frame that cannot be parsed is only logged, so the call waiting for it ends at
                // its timeout.
                log.error("Analysis of received data failed: {}", messageStr, e);
            }
        }

        private void initEventHandleFnc() {
        }


        /**
         * Cleaning up unfinished requests
         */
        private void cleanupPendingRequests(String reason) {
            // Each entry is removed as it is failed, so one registered during the loop is either
            // failed here or left for its answer or timeout, never dropped unanswered.
            for (Long id : requestMap.keySet()) {
                RequestContext context = requestMap.remove(id);
                if (context == null) {
                    continue;
                }
                context.timeout.cancel(false);
                if (!context.future.isDone()) {
                    context.future.completeExceptionally(new RuntimeException(reason));
                }
            }

            // Pending pings are resolved false, as on their timeout, not failed.
            for (String id : pingPongMap.keySet()) {
                PingPongResolve resolve = pingPongMap.remove(id);
                if (resolve == null) {
                    continue;
                }
                resolve.timeout.cancel(false);
                if (!resolve.future.isDone()) {
                    resolve.future.complete(false);
                }
            }
        }

        /**
         * Lets scheduled tasks finish for up to 5 seconds before forcing the shutdown, then starts
         * the socket close without waiting for it.
         */
        public void close() {
            try {
                if (scheduler != null && !scheduler.isShutdown()) {
                    scheduler.shutdown();
                    if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                        scheduler.shutdownNow();
                    }
                }

                if (webSocketClient != null) {
                    webSocketClient.close();
                }
            } catch (Exception e) {
                log.error("Failed to close the RPC client", e);
            }
        }
    }
}
