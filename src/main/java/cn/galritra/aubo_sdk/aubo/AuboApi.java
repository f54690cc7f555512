package cn.galritra.aubo_sdk.aubo;

import cn.galritra.aubo_sdk.aubo.entity.SystemInfo;
import cn.galritra.aubo_sdk.aubo.exceptions.RobotException;
import cn.galritra.aubo_sdk.aubo.robot.IoControl;
import cn.galritra.aubo_sdk.aubo.robot.MotionControl;
import cn.galritra.aubo_sdk.aubo.robot.RobotConfig;
import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.java_websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the RPC client. It keeps the controller's robot and external-axis names and one set of
 * call wrappers per name, all on the client given to init: MotionControl, IoControl, RobotConfig
 * and SyncMove per robot, AxisInterface per axis, and one GripperInterface. The names are read
 * from the controller ("getRobotNames", "getAxisNames"), so the wrappers exist only once a
 * connected client has been through init or updateRobotNames.
 */
public class AuboApi {
    private static final Logger log = LoggerFactory.getLogger(AuboApi.class);

    /** The four per-robot wrappers of one robot name. */
    private static class RobotWrappers {
        final MotionControl motionControl;
        final IoControl ioControl;
        final RobotConfig robotConfig;
        final SyncMove syncMove;

        RobotWrappers(Rpc.RpcRemote client, String robotName) {
            motionControl = new MotionControl(client, robotName);
            ioControl = new IoControl(client, robotName);
            robotConfig = new RobotConfig(client, robotName);
            syncMove = new SyncMove(client, robotName);
        }
    }

    private volatile Rpc.RpcRemote client;
    private volatile boolean logined = false;
    /** Both lists and both maps are replaced whole, never changed in place. */
    private volatile List<String> robotNames = Collections.emptyList();
    private volatile List<String> axisNames = Collections.emptyList();
    private volatile Map<String, RobotWrappers> robots = Collections.emptyMap();
    private volatile Map<String, AxisInterface> axes = Collections.emptyMap();
    private volatile GripperInterface gripperInterface;

    /**
     * Builds the wrappers on this client. When the client is open the names are read from the
     * controller first; otherwise the names already known are used, none before the first login.
     * A failed read is only logged, since updateRobotNames reads them again at login.
     */
    public void init(Rpc.RpcRemote client) {
        this.client = client;
        gripperInterface = new GripperInterface(client);
        WebSocketClient ws = client.getWsClient();
        try {
            if (ws != null && ws.isOpen()) {
                readNames();
            }
        } catch (ExecutionException | RobotException e) {
            log.warn("Failed to read the robot and axis names", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        buildWrappers();
    }

    /**
     * Reads the robot and axis names again and rebuilds the wrappers.
     * @return true when the controller has at least one robot; this is also what hasLogined
     * reports from now on
     * @throws RobotException when the controller sends no robot list
     */
    public boolean updateRobotNames() throws IOException, ExecutionException, InterruptedException, RobotException {
        readNames();
        buildWrappers();
        logined = !robotNames.isEmpty();
        return logined;
    }

    @SuppressWarnings("unchecked")
    private void readNames() throws ExecutionException, InterruptedException, RobotException {
        List<String> robotList = client.request("getRobotNames", null, List.class);
        if (robotList == null) {
            throw new RobotException("The controller sent no robot names");
        }
        // A controller without external axes answers "getAxisNames" with -32601, which Rpc turns
        // into an empty list.
        List<String> axisList = client.request("getAxisNames", null, List.class);
        robotNames = Collections.unmodifiableList(new ArrayList<>(robotList));
        axisNames = axisList == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(axisList));
    }

    private void buildWrappers() {
        Map<String, RobotWrappers> robotMap = new HashMap<>();
        for (String name : robotNames) {
            robotMap.put(name, new RobotWrappers(client, name));
        }
        Map<String, AxisInterface> axisMap = new HashMap<>();
        for (String name : axisNames) {
            axisMap.put(name, new AxisInterface(client, name));
        }
        robots = robotMap;
        axes = axisMap;
    }

    public boolean hasLogined() {
        return logined;
    }

    /**
     * Forgets the names and drops their wrappers; nothing is sent to the controller. The next
     * login reads the names again.
     */
    public boolean logout() {
        logined = false;
        robotNames = Collections.emptyList();
        axisNames = Collections.emptyList();
        buildWrappers();
        return true;
    }

    /**
     * The controller's system information; Rpc reads the interface version from it when it
     * connects.
     */
    public SystemInfo getSystemInfo() throws ExecutionException, InterruptedException {
        return client.request("getSystemInfo", null, SystemInfo.class);
    }

    /** Robot names as last read, in the controller's order; empty before the login. */
    public List<String> getRobotNames() {
        return robotNames;
    }

    /** External axis names as last read; empty when the controller has none. */
    public List<String> getAxisNames() {
        return axisNames;
    }

    /** The wrapper of the named robot, or null for a name the controller did not list. */
    public MotionControl getMotionControl(String robotName) {
        RobotWrappers wrappers = robots.get(robotName);
        return wrappers == null ? null : wrappers.motionControl;
    }

    public IoControl getIoControl(String robotName) {
        RobotWrappers wrappers = robots.get(robotName);
        return wrappers == null ? null : wrappers.ioControl;
    }

    public RobotConfig getRobotConfig(String robotName) {
        RobotWrappers wrappers = robots.get(robotName);
        return wrappers == null ? null : wrappers.robotConfig;
    }

    public SyncMove getSyncMove(String robotName) {
        RobotWrappers wrappers = robots.get(robotName);
        return wrappers == null ? null : wrappers.syncMove;
    }

    /** The wrapper of the named external axis, or null for a name the controller did not list. */
    public AxisInterface getAxisInterface(String axisName) {
        return axes.get(axisName);
    }

    public GripperInterface getGripperInterface() {
        return gripperInterface;
    }
}
