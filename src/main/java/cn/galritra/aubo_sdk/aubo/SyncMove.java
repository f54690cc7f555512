/*
 * Forwards synchronized-motion, coordinate-frame and axis-group operations to a remote robot
 * service through an RPC client. Each method packs its arguments into an Object array in declared
 * order, or passes null when it takes none. It builds the remote method name by putting robotName
 * and ".SyncMove." in front of its own name, and returns the reply converted to the class it asks
 * for. Besides the client and robot name given at construction, the class holds no state. Each
 * call is therefore a single independent request, and any required order between calls is left to
 * the caller and the remote side.
 */
package cn.galritra.aubo_sdk.aubo;

import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class SyncMove {
    /**
     * Every method sends its request through this client. It is set once in the constructor and
     * never reassigned in this class.
     */
    private Rpc.RpcRemote rpcClient;
    /**
     * Prefix of each remote method name. With robotName "rob1", syncMoveOn calls
     * "rob1.SyncMove.syncMoveOn". A null name would produce "null.SyncMove..." through Java string
     * concatenation.
     */
    private String robotName;
    /**
     * Neither argument is checked. A null client only fails at the first request, with a
     * NullPointerException.
     */
    public SyncMove(Rpc.RpcRemote rpcClient, String robotName) {
        this.rpcClient = rpcClient;
        this.robotName = robotName;
    }
    /**
     * Sends the identifier and the task set as two positional parameters. The Set object is passed
     * as given, and the reply is requested as Integer.
     */
    public Integer syncMoveOn(String syncident, Set<String> taskset) throws ExecutionException, InterruptedException {Object[] os ={syncident,taskset};return this.rpcClient.request(robotName + ".SyncMove.syncMoveOn", os, Integer.class);}
    /**
     * Only the segment id is sent, and the reply is requested as Boolean.
     */
    public Boolean syncMoveSegment(Integer id) throws ExecutionException, InterruptedException {Object[] os ={id};return this.rpcClient.request(robotName + ".SyncMove.syncMoveSegment", os, Boolean.class);}
    public Integer syncMoveOff(String syncident) throws ExecutionException, InterruptedException {Object[] os ={syncident};return this.rpcClient.request(robotName + ".SyncMove.syncMoveOff", os, Integer.class);}
    /**
     * Methods without parameters pass null rather than an empty array. How that null is encoded is
     * decided inside request.
     */
    public Integer syncMoveUndo() throws ExecutionException, InterruptedException {return this.rpcClient.request(robotName + ".SyncMove.syncMoveUndo", null, Integer.class);}
    /**
     * Same argument shape as syncMoveOn: identifier first, then task set. The array order is the
     * parameter order the remote side receives.
     */
    public Integer waitSyncTasks(String syncident, Set<String> taskset) throws ExecutionException, InterruptedException {Object[] os ={syncident,taskset};return this.rpcClient.request(robotName + ".SyncMove.waitSyncTasks", os, Integer.class);}
    public Boolean isSyncMoveOn() throws ExecutionException, InterruptedException {return this.rpcClient.request(robotName + ".SyncMove.isSyncMoveOn", null, Boolean.class);}
    public Integer syncMoveSuspend() throws ExecutionException, InterruptedException {return this.rpcClient.request(robotName + ".SyncMove.syncMoveSuspend", null, Integer.class);}
    public Integer syncMoveResume() throws ExecutionException, InterruptedException {return this.rpcClient.request(robotName + ".SyncMove.syncMoveResume", null, Integer.class);}
    /**
     * pose is handed over as given, and its length is not checked here. The frame name goes first,
     * then the pose, then ref_name.
     */
    public Integer frameAdd(String name, List<Double> pose, String ref_name) throws ExecutionException, InterruptedException {Object[] os ={name,pose,ref_name};return this.rpcClient.request(robotName + ".SyncMove.frameAdd", os, Integer.class);}
    public Integer frameAttach(String child, String parent) throws ExecutionException, InterruptedException {Object[] os ={child,parent};return this.rpcClient.request(robotName + ".SyncMove.frameAttach", os, Integer.class);}
    public Integer frameDeleteAll() throws ExecutionException, InterruptedException {return this.rpcClient.request(robotName + ".SyncMove.frameDeleteAll", null, Integer.class);}
    public Integer frameDelete(String name) throws ExecutionException, InterruptedException {Object[] os ={name};return this.rpcClient.request(robotName + ".SyncMove.frameDelete", os, Integer.class);}
    public Integer frameMove(String name, List<Double> pose, String ref_name) throws ExecutionException, InterruptedException {Object[] os ={name,pose,ref_name};return this.rpcClient.request(robotName + ".SyncMove.frameMove", os, Integer.class);}
    /**
     * Passes List.class, so the Double element type is not verified at this call. The list comes
     * back under an unchecked conversion, and a non-numeric element would only fail when it is
     * read as a Double.
     */
    public List<Double> frameGetPose(String name, String rel_frame, String ref_frame) throws ExecutionException, InterruptedException {Object[] os ={name,rel_frame,ref_frame};return this.rpcClient.request(robotName + ".SyncMove.frameGetPose", os, List.class);}
    /**
     * Sends pose first, then the source and target frame names. The returned list has the same
     * unchecked element type as in frameGetPose.
     */
    public List<Double> frameConvertPose(List<Double> pose, String from_frame, String to_frame) throws ExecutionException, InterruptedException {Object[] os ={pose,from_frame,to_frame};return this.rpcClient.request(robotName + ".SyncMove.frameConvertPose", os, List.class);}
    public Boolean frameExist(String name) throws ExecutionException, InterruptedException {Object[] os ={name};return this.rpcClient.request(robotName + ".SyncMove.frameExist", os, Boolean.class);}
    public String frameGetParent(String name) throws ExecutionException, InterruptedException {Object[] os ={name};return this.rpcClient.request(robotName + ".SyncMove.frameGetParent", os, String.class);}
    /**
     * Same unchecked List conversion as the pose getters, here with String elements.
     */
    public List<String> frameGetChildren(String name) throws ExecutionException, InterruptedException {Object[] os ={name};return this.rpcClient.request(robotName + ".SyncMove.frameGetChildren", os, List.class);}
    /**
     * wobj is typed Object, so any value reaches the request unchanged. Its encoding is left to
     * the client.
     */
    public Integer axisGroupSetWorkpiece(Object wobj) throws ExecutionException, InterruptedException {Object[] os ={wobj};return this.rpcClient.request(robotName + ".SyncMove.axisGroupSetWorkpiece", os, Integer.class);}
    public Integer axisGroupAdd(String name, List<Double> pose, String ref_frame) throws ExecutionException, InterruptedException {Object[] os ={name,pose,ref_frame};return this.rpcClient.request(robotName + ".SyncMove.axisGroupAdd", os, Integer.class);}
    public Integer axisGroupDelete(String name) throws ExecutionException, InterruptedException {Object[] os ={name};return this.rpcClient.request(robotName + ".SyncMove.axisGroupDelete", os, Integer.class);}
    /**
     * Sends four parameters in this order: group, axis name, parent, pose. Swapping the three
     * strings would still compile but send them in the wrong positions.
     */
    public Integer axisGroupAddAxis(String group_name, String name, String parent, List<Double> pose) throws ExecutionException, InterruptedException {Object[] os ={group_name,name,parent,pose};return this.rpcClient.request(robotName + ".SyncMove.axisGroupAddAxis", os, Integer.class);}
    public Integer axisGroupUpdateAxis(String name, List<Double> pose) throws ExecutionException, InterruptedException {Object[] os ={name,pose};return this.rpcClient.request(robotName + ".SyncMove.axisGroupUpdateAxis", os, Integer.class);}
    public Integer axisGroupGetAxisIndex(String name) throws ExecutionException, InterruptedException {Object[] os ={name};return this.rpcClient.request(robotName + ".SyncMove.axisGroupGetAxisIndex", os, Integer.class);}
    /**
     * Takes a numeric index and asks for the reply as a String.
     */
    public String axisGroupGetAxisName(Integer index) throws ExecutionException, InterruptedException {Object[] os ={index};return this.rpcClient.request(robotName + ".SyncMove.axisGroupGetAxisName", os, String.class);}
    public List<Double> axisGroupGetTargetPositions(String group_name) throws ExecutionException, InterruptedException {Object[] os ={group_name};return this.rpcClient.request(robotName + ".SyncMove.axisGroupGetTargetPositions", os, List.class);}
    public List<Double> axisGroupGetActualPositions(String group_name) throws ExecutionException, InterruptedException {Object[] os ={group_name};return this.rpcClient.request(robotName + ".SyncMove.axisGroupGetActualPositions", os, List.class);}
    /**
     * The group name goes first and the offset list second. The list's length is not checked here.
     */
    public Integer axisGroupOffsetPositions(String group_name, List<Double> offset) throws ExecutionException, InterruptedException {Object[] os ={group_name,offset};return this.rpcClient.request(robotName + ".SyncMove.axisGroupOffsetPositions", os, Integer.class);}
    /**
     * a and v are boxed Doubles, so a null value is passed on to request unchanged rather than
     * failing here.
     */
    public Integer axisGroupMoveJoint(String group_name, List<Double> q, Double a, Double v) throws ExecutionException, InterruptedException {Object[] os ={group_name,q,a,v};return this.rpcClient.request(robotName + ".SyncMove.axisGroupMoveJoint", os, Integer.class);}
    /**
     * Same shape as axisGroupMoveJoint, with qd in place of q and t in place of v.
     */
    public Integer axisGroupSpeedJoint(String group_name, List<Double> qd, Double a, Double t) throws ExecutionException, InterruptedException {Object[] os ={group_name,qd,a,t};return this.rpcClient.request(robotName + ".SyncMove.axisGroupSpeedJoint", os, Integer.class);}
}
