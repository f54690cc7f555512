package cn.galritra.aubo_sdk.robot_proxy;

import cn.galritra.aubo_sdk.aubo.AxisInterface;
import cn.galritra.aubo_sdk.aubo.GripperInterface;
import cn.galritra.aubo_sdk.aubo.SyncMove;
import cn.galritra.aubo_sdk.aubo.entity.RtdeTopic;
import cn.galritra.aubo_sdk.aubo.enums.AuboErrorCodes;
import cn.galritra.aubo_sdk.aubo.robot.IoControl;
import cn.galritra.aubo_sdk.aubo.robot.MotionControl;
import cn.galritra.aubo_sdk.aubo.robot.RobotConfig;
import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's handle on one robot controller: the JSON-RPC connection (Rpc, on the RPC port), the
 * real-time data (RtdeClient, on the RTDE port) and the robot chosen with selectRobot. The getters
 * hand out that robot's call wrappers; AuboSdkBridgeManager.executeSdkCall starts its reflective
 * call chains here, e.g. getRobotConfig() then setCollisionLevel(3).
 */
public class RobotProxy {
    private static final Logger log = LoggerFactory.getLogger(RobotProxy.class);
    /** Pseudo-topics that are pushed when they happen rather than at a frequency. */
    public static final String SCRIPT_ERROR_TOPIC = "ProgramScriptErrorTopic";
    public static final String VARIABLE_CHANGE_TOPIC = "ProgramScriptVariableChangeTopic";
    private static final int CONNECT_TIMEOUT_MS = 2000;

    /** Receives a changed script variable: the runtime scope it lives in, its name, its new value. */
    @FunctionalInterface
    public interface VariableChangeListener {
        void onChange(String scope, String name, Object value);
    }

    private final Rpc rpc = new Rpc();
    private final RtdeClient rtde = new RtdeClient();
    private volatile String selectedRobot;

    /**
     * Connects the RPC and the RTDE sockets; a connection already open to another address is
     * closed first. The script port is not opened: no call of this SDK sends scripts.
     * @return completes with true when both sockets are open and the RPC interface fits
     */
    public CompletableFuture<Boolean> connectServer(String host, int rpcPort, int rtdePort, int scriptPort) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Rpc.connect itself closes a connection open to another address.
                if (rpc.connect(host, rpcPort).get() != AuboErrorCodes.AUBO_OK.getCode().intValue()) {
                    return false;
                }
                return rtde.connect(host, rtdePort, CONNECT_TIMEOUT_MS);
            } catch (Exception e) {
                log.warn("Failed to connect to {}: {}", host, e.toString());
                return false;
            }
        });
    }

    /**
     * Logs in with "login" and then reads the robot and axis names.
     * @return completes with true when the controller took the login and lists at least one robot
     */
    public CompletableFuture<Boolean> login(String usrName, String passwd) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Object[] os = {usrName, passwd};
                if (!Boolean.TRUE.equals(rpc.getWsClient().request("login", os, Boolean.class))) {
                    return false;
                }
            } catch (Exception e) {
                log.warn("Login failed: {}", e.toString());
                return false;
            }
            return rpc.login(usrName, passwd).join();
        });
    }

    /** Robot names as read at the last login; empty before it. */
    public List<String> getRobotNames() {
        return new ArrayList<>(rpc.getRobotNames());
    }

    /**
     * Chooses the robot whose wrappers the getters return.
     * @return 0, or -AUBO_BAD_STATE before the login, or -AUBO_INVL_ARGUMENT for an index past
     * the robot list
     */
    public int selectRobot(int index) {
        List<String> names = rpc.getRobotNames();
        if (names.isEmpty()) {
            return -AuboErrorCodes.AUBO_BAD_STATE.getCode();
        }
        if (index < 0 || index >= names.size()) {
            return -AuboErrorCodes.AUBO_INVL_ARGUMENT.getCode();
        }
        selectedRobot = names.get(index);
        return AuboErrorCodes.AUBO_OK.getCode();
    }

    /** Completes with true when the RPC answers a ping within timeOutMs and the RTDE socket is open. */
    public CompletableFuture<Boolean> hasConnect(int timeOutMs) {
        return rpc.hasConnected(timeOutMs).thenApply(rpcUp -> rpcUp && rtde.isOpen());
    }

    /** Closes both sockets and forgets the login; the RTDE subscriptions are kept for the next connect. */
    public CompletableFuture<Boolean> disConnectFromServer() {
        rtde.close();
        rpc.logout();
        selectedRobot = null;
        return rpc.isRpcSocketOpen() ? rpc.disconnectRpcServer() : CompletableFuture.completedFuture(true);
    }

    /** Script errors as the controller pushes them; a later call replaces the callback. */
    public void registerScriptError(Consumer<Object> callback) {
        rtde.subscribe(Collections.singletonList(new RtdeClient.Subscription(null, SCRIPT_ERROR_TOPIC, 0, callback, null)));
    }

    /** Script variable changes as the controller pushes them; a later call replaces the listener. */
    public void registerVariableChangeEvent(VariableChangeListener listener) {
        Consumer<Object> callback = data -> {
            List<?> change = (List<?>) data;
            listener.onChange((String) change.get(0), (String) change.get(1), change.get(2));
        };
        rtde.subscribe(Collections.singletonList(new RtdeClient.Subscription(null, VARIABLE_CHANGE_TOPIC, 0, callback, null)));
    }

    /**
     * Subscribes one RTDE topic; see batchAddRtdeTopicCallbacks.
     * @param onError may be null
     */
    public void addRtdeTopicCallback(int robotIndex, String topicName, Consumer<Object> callback, int frequency, Consumer<Throwable> onError) {
        batchAddRtdeTopicCallbacks(robotIndex, Collections.singletonList(topicName), Collections.singletonList(callback),
                frequency, Collections.singletonList(onError));
    }

    /**
     * Subscribes RTDE topics, callbacks.get(i) receiving topicNames.get(i) frequency times a
     * second. Per-robot topics are those of the robot at robotIndex; subscribing a topic of that
     * robot again replaces its callback.
     * @param onErrors per topic, told when the stream stops with the connection; may be shorter
     * than topicNames or hold nulls
     * @throws IllegalArgumentException for a name that is not in RtdeTopic's pool
     */
    public void batchAddRtdeTopicCallbacks(int robotIndex, List<String> topicNames, List<Consumer<Object>> callbacks, int frequency, List<Consumer<Throwable>> onErrors) {
        Map<String, RtdeTopic> pool = RtdeTopic.getTopicPool();
        List<String> names = rpc.getRobotNames();
        // The robot goes by name once the names are known, by index before.
        Object robot = robotIndex >= 0 && robotIndex < names.size() ? names.get(robotIndex) : Integer.valueOf(robotIndex);
        List<RtdeClient.Subscription> subs = new ArrayList<>();
        for (int i = 0; i < topicNames.size(); i++) {
            RtdeTopic topic = pool.get(topicNames.get(i));
            if (topic == null) {
                throw new IllegalArgumentException("Unknown RTDE topic: " + topicNames.get(i));
            }
            Consumer<Throwable> onError = onErrors != null && i < onErrors.size() ? onErrors.get(i) : null;
            subs.add(new RtdeClient.Subscription(topic.getNeedPrefix() ? robot : null, topic.getTopicName(), frequency, callbacks.get(i), onError));
        }
        rtde.subscribe(subs);
    }

    /** Drops the callbacks of an RTDE topic, for every robot. */
    public void removeRtdeTopicCallback(String topicName) {
        rtde.unsubscribe(topicName);
    }

    public MotionControl getMotionControl() {
        return rpc.getMotionControl(selectedRobot);
    }

    public IoControl getIoControl() {
        return rpc.getIoControl(selectedRobot);
    }

    public RobotConfig getRobotConfig() {
        return rpc.getRobotConfig(selectedRobot);
    }

    public SyncMove getSyncMove() {
        return rpc.getSyncMove(selectedRobot);
    }

    /** External axis names as read at the last login. */
    public List<String> getAxisNames() {
        return new ArrayList<>(rpc.getAxisNames());
    }

    public AxisInterface getAxisInterface(String axisName) {
        return rpc.getAxisInterface(axisName);
    }

    public GripperInterface getGripperInterface() {
        return rpc.getGripperInterface();
    }
}
