/*
 * Wraps remote procedure calls for grippers: each method packs its arguments, in the order the
 * remote call expects, into an Object array and sends it through the one shared RPC client under a
 * fixed method name of the form "GripperInterface.<method>", then returns the reply converted to
 * the requested class. Methods with no arguments pass null instead of an empty array. Every
 * name-keyed call sends the device name as the first array element, the same string that
 * gripperAdd registers and that gripperRename and gripperDelete act on. Exceptions from the RPC
 * client (ExecutionException, InterruptedException) are not caught and reach the caller unchanged.
 */
package cn.galritra.aubo_sdk.aubo;

import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * GripperInterface 类提供了对夹爪的控制和状态查询。
 * 为用户提供了连接、配置和操作夹爪的接口，包括夹爪的模型添加、连接管理、位置控制、力控制以及状态查询等功能。
 */
public class GripperInterface {
    /**
     * The only state, shared by every call on this object. Unlike the external-axis wrapper, no
     * name prefix is stored, so method names are sent exactly as written.
     */
    private Rpc.RpcRemote rpcClient;

    /**
     * Holds the given client as is; a null client is not rejected here and only fails on the first
     * request.
     */
    public GripperInterface(Rpc.RpcRemote client){
        rpcClient = client;
    }

    /**夹爪支持的模型查询*/
    public List<String> gripperGetSupportedModels() throws ExecutionException, InterruptedException {
        // The reply is requested as a raw List.class, so the List<String> type is an unchecked
        // conversion: the element types are whatever the client builds and are not checked until
        // an element is used.
        return rpcClient.request("GripperInterface.gripperGetSupportedModels", null, List.class);
    }

    /**
     * 夹爪扫描，或创建网关
     * @param model 夹爪模组名
     * @param device_name 设备名
     */
    public Object gripperScanDevices(String model, String device_name) throws ExecutionException, InterruptedException {
        // Arguments are positional: model goes first and device_name second, and swapping them
        // changes the request without any compile-time error.
        Object[] os = new Object[]{model, device_name};
        // The result type is Object because no specific class is asked for, so the caller must
        // inspect or cast whatever the client returns.
        return rpcClient.request("GripperInterface.gripperScanDevices", os, Object.class);
    }

    /**获取夹爪名称*/
    public List<String> gripperGetNames() throws ExecutionException, InterruptedException {
        return rpcClient.request("GripperInterface.gripperGetNames", null, List.class);
    }

    /**
     * 添加夹爪
     * @param name 设备名
     * @param model 设备模组名
     */
    public Integer gripperAdd(String name, String model) throws ExecutionException, InterruptedException {
        // The name comes before the model here, the reverse of gripperScanDevices, so take care
        // when passing values from one call to the other.
        Object[] os = new Object[]{name, model};
        return rpcClient.request("GripperInterface.gripperAdd", os, Integer.class);
    }

    /**
     * 删除夹爪
     * @param name 设备名
     */
    public Integer gripperDelete(String name) throws ExecutionException, InterruptedException {
        // Even a single argument is wrapped in an array, because request takes its parameters as
        // one Object array.
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperDelete", os, Integer.class);
    }

    /**
     * 删除所有夹爪
     */
    public Integer gripperDeleteAll() throws ExecutionException, InterruptedException{
        // No parameters, so null is passed rather than an empty array, the same convention as
        // gripperGetSupportedModels and gripperGetNames.
        return rpcClient.request("GripperInterface.gripperDeleteAll", null, Integer.class);
    }

    /**
     * 重命名夹爪
     * @param name
     * @param new_name
     */
    public Integer gripperRename(String name, String new_name) throws ExecutionException, InterruptedException {
        // The old name goes first and the new name second; later name-keyed calls should use
        // new_name once this succeeds.
        Object[] os = new Object[]{name, new_name};
        return rpcClient.request("GripperInterface.gripperRename", os, Integer.class);
    }

    /**
     * 设置通信端口
     * @param name
     * @param device_name
     */
    public Integer gripperConnect(String name,String device_name) throws ExecutionException, InterruptedException {
        // device_name is the same kind of value that gripperScanDevices takes as its second
        // argument, and it is sent here after the gripper's own name.
        Object[] os = new Object[]{name, device_name};
        return rpcClient.request("GripperInterface.gripperConnect",os, Integer.class);
    }

    /**
     * 取消设置通信端口
     * @param name
     */
    public Integer gripperDisconnect(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperDisconnect", os, Integer.class);
    }

    /**
     * 检测通信端口是否连接
     * @param name
     */
    public Boolean gripperIsConnected(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        // The reply is converted to Boolean; a boxed null that reaches an if or an unboxing
        // assignment would throw a NullPointerException in the caller.
        return rpcClient.request("GripperInterface.gripperIsConnected", os, Boolean.class);
    }

    /**
     * 夹爪的模式设置
     * @param name 设备名
     * @param work_mode 模式索引
     */
    public Integer gripperSetWorkMode(String name, Integer work_mode) throws ExecutionException, InterruptedException {
        // work_mode is sent as a bare index; no range is checked on this side.
        Object[] os = new Object[]{name, work_mode};
        return rpcClient.request("GripperInterface.gripperSetWorkMode", os, Integer.class);
    }

    /**
     * 获取夹爪的模式设置
     * @param name 设备名
     */
    public Integer gripperGetWorkMode(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetWorkMode", os, Integer.class);
    }

    /**
     * 设置夹爪安装位姿
     * @param name
     * @param pose 长度为6的夹爪位姿XYZABC
     * @param enable_collision 是否启用碰撞检测
     */
    public Integer gripperSetMountPose(String name, List<Double> pose, Boolean enable_collision) throws ExecutionException, InterruptedException {
        // The pose list goes in as one element of the array, not spread into six values, so the
        // remote call receives three parameters; its length of 6 (XYZABC) is not checked here.
        Object[] os = new Object[]{name, pose, enable_collision};
        return rpcClient.request("GripperInterface.gripperSetMountPose", os, Integer.class);
    }

    /**
     * 获取夹爪安装位姿
     * @param name
     */
    public List<Double> gripperGetMountPose(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        // As with the other list replies, List<Double> is an unchecked view of a raw List.
        return rpcClient.request("GripperInterface.gripperGetMountPose", os, List.class);
    }

    /**
     * 设置夹爪是否启用
     * @param name 设备名
     * @param enable 是否启用
     */
    public Integer gripperEnable(String name, Boolean enable) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, enable};
        return rpcClient.request("GripperInterface.gripperEnable", os, Integer.class);
    }

    /**
     * 获取夹爪是否启用
     * @param name 设备名
     */
    public Boolean gripperIsEnabled(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperIsEnabled", os, Boolean.class);
    }

    /**
     * 设置夹爪位置
     * @param name 设备名
     * @param position 位置
     */
    public Integer gripperSetPosition(String name, Double position) throws ExecutionException, InterruptedException {
        // Position, velocity, force, angle, rotation speed and torque setters all share this
        // two-element shape of name then value, and none of them validates the value locally.
        Object[] os = new Object[]{name, position};
        return rpcClient.request("GripperInterface.gripperSetPosition", os, Integer.class);
    }

    /**
     * 设置夹爪移动速度
     * @param name 设备名
     * @param velocity_percent 速度百分比
     */
    public Integer gripperSetVelocity(String name, Double velocity_percent) throws ExecutionException, InterruptedException {
        // velocity_percent is passed unchanged; there is no clamping to a percentage range on this
        // side.
        Object[] os = new Object[]{name, velocity_percent};
        return rpcClient.request("GripperInterface.gripperSetVelocity", os, Integer.class);
    }

    /**
     * 设置夹爪移动最大力矩
     * @param name 设备名
     * @param force 作用力
     */
    public Integer gripperSetForce(String name, Double force) throws ExecutionException, InterruptedException {
        // The force value is sent as is; its unit is not converted here.
        Object[] os = new Object[]{name, force};
        return rpcClient.request("GripperInterface.gripperSetForce", os, Integer.class);
    }

    /**
     * 设置夹爪旋转角度
     * @param name 设备名
     * @param angle 角度
     */
    public Integer gripperSetAngle(String name, Double angle) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, angle};
        return rpcClient.request("GripperInterface.gripperSetAngle", os, Integer.class);
    }

    /**
     * 设置夹爪旋转速度
     * @param name 设备名
     * @param r_velocity_percent 旋转速度百分比
     */
    public Integer gripperSetRVelocity(String name, Double r_velocity_percent) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, r_velocity_percent};
        return rpcClient.request("GripperInterface.gripperSetRVelocity", os, Integer.class);
    }

    /**
     * 设置夹爪旋转最大力矩
     * @param name 设备名
     * @param torque_percent 旋转力矩百分比
     */
    public Integer gripperSetTorque(String name, Double torque_percent) throws ExecutionException, InterruptedException {
        // torque_percent is sent as given, with no local range check.
        Object[] os = new Object[]{name, torque_percent};
        return rpcClient.request("GripperInterface.gripperSetTorque", os, Integer.class);
    }

    /**
     * 启动夹爪
     * @param name 设备名
     */
    public Integer gripperMove(String name) throws ExecutionException, InterruptedException {
        // Only the name is sent; the target values come from the earlier setter calls such as
        // gripperSetPosition and gripperSetVelocity.
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperMove", os, Integer.class);
    }

    /**
     * 停止夹爪
     * @param name 设备名
     */
    public Integer gripperStop(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        // Sends only the device name and returns the remote call's integer result.
        return rpcClient.request("GripperInterface.gripperStop", os, Integer.class);
    }

    /**
     * 获取硬件版本
     * @param name 设备名
     */
    public String gripperGetHardwareVersion(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        // The reply is converted to String; the software-version call below uses the same shape.
        return rpcClient.request("GripperInterface.gripperGetHardwareVersion", os, String.class);
    }

    /**
     * 获取软件版本
     * @param name 设备名
     */
    public String gripperGetSoftwareVersion(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetSoftwareVersion", os, String.class);
    }

    /**
     * 获取夹爪当前位置
     * @param name 设备名
     */
    public Double gripperGetPosition(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        // Returns the reading converted to Double; the other getters that follow take the same
        // name-only argument.
        return rpcClient.request("GripperInterface.gripperGetPosition", os, Double.class);
    }

    /**
     * 获取夹爪移动速度
     * @param name 设备名
     */
    public Double gripperGetVelocity(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetVelocity", os, Double.class);
    }

    /**
     * 获取夹爪移动最大力矩
     * @param name 设备名
     */
    public Double gripperGetForce(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetForce", os, Double.class);
    }

    /**
     * 获取夹爪当前旋转角度
     * @param name 设备名
     */
    public Double gripperGetAngle(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetAngle", os, Double.class);
    }

    /**
     * 获取夹爪旋转速度
     * @param name 设备名
     */
    public Double gripperGetRVelocity(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetRVelocity", os, Double.class);
    }

    /**
     * 获取夹爪旋转力矩
     * @param name 设备名
     */
    public Double gripperGetTorque(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetTorque", os, Double.class);
    }

    /**
     * 获取夹爪检测状态
     * @param name 设备名
     */
    public Boolean gripperGetObjectDetection(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        // Returns the remote Boolean directly; no retry or polling happens here.
        return rpcClient.request("GripperInterface.gripperGetObjectDetection", os, Boolean.class);
    }

    /**
     * 获取夹爪运动状态
     * @param name 设备名
     */
    public Boolean gripperGetMotionState(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        // A single query; callers that wait for motion to end must poll it themselves.
        return rpcClient.request("GripperInterface.gripperGetMotionState", os, Boolean.class);
    }

    /**
     * 获取夹爪电压
     * @param name 设备名
     */
    public Double gripperGetVoltage(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetVoltage", os, Double.class);
    }

    /**
     * 获取夹爪温度
     * @param name 设备名
     */
    public Double gripperGetTemperature(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetTemperature", os, Double.class);
    }

    /**
     *  重置夹爪id
     * @param name 设备名
     * @param slave_id 从站id
     */
    public Integer gripperResetSlaveId(String name, Integer slave_id) throws ExecutionException, InterruptedException {
        // The new slave_id is sent after the name; the value is passed through without any range
        // check.
        Object[] os = new Object[]{name,slave_id};
        return rpcClient.request("GripperInterface.gripperResetSlaveId", os, Integer.class);
    }

    /**
     * 获取夹爪状态码
     * @param name 设备名
     */
    public Integer gripperGetStatusCode(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetStatusCode", os, Integer.class);
    }

    /**
     * 等待夹爪稳定返回使能状态码
     * @param name 设备名
     */
    public Integer gripperWaitEnableFinished(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        // Blocks in request until the remote reply arrives; interruption while waiting surfaces as
        // InterruptedException.
        return rpcClient.request("GripperInterface.gripperWaitEnableFinished", os, Integer.class);
    }

}
