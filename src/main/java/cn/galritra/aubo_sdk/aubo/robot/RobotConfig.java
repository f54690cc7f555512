package cn.galritra.aubo_sdk.aubo.robot;

import cn.galritra.aubo_sdk.aubo.enums.SafeguedStopType;
import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * 机械臂参数配置类
 */
public class RobotConfig {

    /**
     * Every method forwards through this client and catches nothing, so a failed request reaches
     * the caller as ExecutionException and an interrupted wait as InterruptedException.
     */
    private Rpc.RpcRemote rpcClient;
    /**
     * This is the prefix of every remote method name. For a robot name "rob1", getDof calls
     * "rob1.RobotConfig.getDof". Neither field is reassigned after construction, so one instance
     * always addresses the same robot.
     */
    private String robotName;

    /**
     * Neither argument is checked. A null robotName is concatenated as the text "null" into every
     * method name.
     */
    public RobotConfig(Rpc.RpcRemote rpcClient, String robotName) {
        this.rpcClient = rpcClient;
        this.robotName = robotName;
    }
    /**
     * 获取机器人的自由度
     * @return 当前机器人的自由度
     */
    public Integer getDof() throws ExecutionException, InterruptedException {
        // Calls without arguments pass null instead of an empty array. Results are boxed, so
        // unboxing one into a primitive throws NullPointerException if the call yields null.
        return  rpcClient.request(robotName+".RobotConfig.getDof",null,Integer.class);
    }
    /**
     * 获取当前机器人的名字
     * @return 当前机器人的名字
     */
    public String getName() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getName",null,String.class);
    }
    /**
     * 获取当前控制周期
     * @return 当前控制周期
     */
    public Double getCycletime() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getCycletime",null,Double.class);
    }
    /**
     * 设置机械臂速度减缓因子
     * @param level 等级（1 ~ dof）
     * @param fraction 缩减因子，范围(0， 1]
     * @return 0成功
     */
    public Integer setSlowDownFraction(Integer level, Double fraction) throws ExecutionException, InterruptedException {
        // The array order is the remote parameter order: level first, then fraction. Both are held
        // as Object, so swapping them still compiles.
        Object  os[] = {level, fraction};
        // The returned code is handed back unchanged. Per the doc 0 means success, and nothing
        // here turns another value into an exception.
        return  rpcClient.request(robotName+".RobotConfig.setSlowDownFraction",os,Integer.class);
    }
    /**
     * 获取机械臂速度减缓因子
     * @param level 等级（1 ~ dof）
     * @return fraction 缩减因子
     */
    public Double getSlowDownFraction(Integer level) throws ExecutionException, InterruptedException {
        Object  os[] = {level};
        return  rpcClient.request(robotName+".RobotConfig.getSlowDownFraction",os,Double.class);
    }
    /**
     * 获取机器人品牌
     * @return 机器人品牌
     */
    public String getRobotType() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getRobotType",null,String.class);
    }
    /**
     * 获取机械臂类型
     * @return 机械臂类型
     */
    public String getRobotSubType() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getRobotSubType",null,String.class);
    }
    /**
     * 获取控制柜类型
     * @return 控制柜类型
     */
    public String getControlBoxType() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getControlBoxType",null,String.class);
    }

    /**
     * 获取默认工具加速度
     * @return 默认工具加速度
     */
    public Double getDefaultToolAcc() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getDefaultToolAcc",null,Double.class);
    }
    /**
     * 获取默认工具速度
     * @return 默认工具速度
     */
    public Double getDefaultToolSpeed() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getDefaultToolSpeed",null,Double.class);
    }
    /**
     * 获取默认关节加速度
     * @return 默认关节加速度
     */
    public Double getDefaultJointAcc() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getDefaultJointAcc",null,Double.class);
    }
    /**
     * 获取默认关节速度
     * @return 默认关节速度
     */
    public Double getDefaultJointSpeed() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getDefaultJointSpeed",null,Double.class);
    }
    /**
     * 设置机械臂安装姿态, 设置成功之后会影响机械臂允许的速度，
     * 倾斜的角度越大，速度限制越严格
     * @param pose rpy(rx, ry, rz)单位: 弧度
     * @return 0成功
     */
    public Integer setMountingPose(List<Double> pose) throws ExecutionException, InterruptedException {
        // The whole list travels as one argument, a single array element, not spread over several
        // parameters. Its length is not checked here.
        Object  os[] = {pose};
        return  rpcClient.request(robotName+".RobotConfig.setMountingPose",os,Integer.class);
    }
    /**
     * 获取机械臂安装姿态
     * @return rpy(rx, ry, rz)单位: 弧度
     */
    public List<Double> getMountingPose() throws ExecutionException, InterruptedException {
        // List.class is raw, so List<Double> is an unchecked conversion. This call does not verify
        // the element type, and a mismatched element fails with ClassCastException only where it
        // is read as a Double.
        return  rpcClient.request(robotName+".RobotConfig.getMountingPose",null,List.class);
    }
    /**
     * 设置碰撞等级
     * @param level 碰撞等级 0(取消碰撞检测), 1(0-10), 2(10-20), 3(20-30), 4(30-40), 5(40-50)
     * @return 0成功
     */
    public Integer setCollisionLevel(Integer level) throws ExecutionException, InterruptedException {
        Object  os[] = {level};
        return  rpcClient.request(robotName+".RobotConfig.setCollisionLevel",os,Integer.class);
    }
    /**
     * 获取碰撞等级
     * @return 碰撞等级 0(取消碰撞检测), 1(0-10), 2(10-20), 3(20-30), 4(30-40), 5(40-50)
     */
    public Integer getCollisionLevel() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getCollisionLevel",null,Integer.class);
    }
    /**
     * 设置碰撞停止类型
     * @param type 碰撞停止类型 0(急停并恢复), 1(断开抱闸并将其置于自由驱动模式)
     * @return 0成功
     */
    public Integer setCollisionStopType(Integer type) throws ExecutionException, InterruptedException {
        Object  os[] = {type};
        return  rpcClient.request(robotName+".RobotConfig.setCollisionStopType",os,Integer.class);
    }
    /**
     * 获取碰撞停止类型
     * @return 碰撞停止类型 0(急停并恢复), 1(断开抱闸并将其置于自由驱动模式)
     */
    public Integer getCollisionStopType() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getCollisionStopType",null,Integer.class);
    }
    /**
     * 设置回零位置
     * @param positions 关节空间逻辑位置（弧度）
     * @return 0成功
     */
    public Integer setHomePosition(List<Double> positions) throws ExecutionException, InterruptedException {
        Object  os[] = {positions};
        return  rpcClient.request(robotName+".RobotConfig.setHomePosition",os,Integer.class);
    }
    /**
     * 获取回零位置
     * @return 关节空间逻辑位置（弧度）
     */
    public List<Double> getHomePosition() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getHomePosition",null,List.class);
    }
    /**
     * 设置自由驱动阻尼 （使用moveAPDefineOrdinaryMove运动方式有效）
     * @param damp 6个关节的阻尼值
     * @return 0成功
     */
    public Integer setFreedriveDamp(List<Double> damp) throws ExecutionException, InterruptedException {
        Object  os[] = {damp};
        return  rpcClient.request(robotName+".RobotConfig.setFreedriveDamp",os,Integer.class);
    }

    /**
     * 获取自由驱动阻尼
     * @return 6个轴的阻尼值
     */
    public List<Double> getFreedriveDamp() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getFreedriveDamp",null,List.class);
    }
    /**
     * 设置拖动阻尼 （使用moveAPDefineOrdinaryMove运动方式有效）
     * @param damp 拖动阻尼数组，size6，范围：0 to 1000
     * @return 0成功
     */
    public Integer setHandguidDamp(List<Double> damp) throws ExecutionException, InterruptedException {
        Object  os[] = {damp};
        return  rpcClient.request(robotName+".RobotConfig.setHandguidDamp",os,Integer.class);
    }
    /**
     * 获取拖动阻尼
     * @return 拖动阻尼数组，size6，范围：0 to 1000
     */
    public List<Double> getHandguidDamp() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getHandguidDamp",null,List.class);
    }
    /**
     * 获取已存在的末端（TCP）力传感器名称
     * @return 力传感器名称列表
     */
    public List<String> getTcpForceSensorNames() throws ExecutionException, InterruptedException {
        // The same raw-List caveat applies to these String names.
        return  rpcClient.request(robotName+".RobotConfig.getTcpForceSensorNames",null,List.class);
    }
    /**
     * 选择末端（TCP）力传感器名称
     * @param name 力传感器名称
     * @return 0成功
     */
    public Integer selectTcpForceSensor(String name) throws ExecutionException, InterruptedException {
        Object  os[] = {name};
        return  rpcClient.request(robotName+".RobotConfig.selectTcpForceSensor",os,Integer.class);
    }
    /**
     * 检查是否有末端（TCP）力传感器
     * @return 返回true表示有力传感器，否则false
     */
    public Boolean hasTcpForceSensor() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.hasTcpForceSensor",null,Boolean.class);
    }
    /**
     * 设置TCP力传感器偏移量
     * @param force_offset 6维矩阵，分别为X,Y,Z,RX,RY,RZ的偏移量
     * @return 0设置成功
     */
    public Integer setTcpForceOffset(List<Double> force_offset) throws ExecutionException, InterruptedException {
        Object  os[] = {force_offset};
        return  rpcClient.request(robotName+".RobotConfig.setTcpForceOffset",os,Integer.class);
    }
    /**
     * 获取TCP力传感器偏移量
     * @return 6维矩阵，分别为X,Y,Z,RX,RY,RZ的偏移量
     */
    public List<Double> getTcpForceOffset() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getTcpForceOffset",null,List.class);
    }
    /**
     * 获取已存在的基座（BASE）力传感器名称
     * @return 力传感器名称列表
     */

    public List<String> getBaseForceSensorNames() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getBaseForceSensorNames",null,List.class);
    }
    /**
     * 选择基座（BASE）力传感器名称
     * @param name 力传感器名称
     * @return 0成功
     */
    public Integer selectBaseForceSensor(String name) throws ExecutionException, InterruptedException {
        Object  os[] = {name};
        return  rpcClient.request(robotName+".RobotConfig.selectBaseForceSensor",os,Integer.class);
    }
    /**
     * 检查是否有基座（BASE）力传感器
     * @return 返回true表示有力传感器，否则false
     */
    public Boolean hasBaseForceSensor() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.hasBaseForceSensor",null,Boolean.class);
    }
    /**
     * 设置基座（BASE）力传感器偏移量
     * @param force_offset 6维矩阵，分别为X,Y,Z,RX,RY,RZ的偏移量
     * @return 0设置成功
     */
    public Integer setBaseForceOffset(List<Double> force_offset) throws ExecutionException, InterruptedException {
        Object  os[] = {force_offset};
        return  rpcClient.request(robotName+".RobotConfig.setBaseForceOffset",os,Integer.class);
    }
    /**
     * 获取基座（BASE）力传感器偏移量
     * @return 6维矩阵，分别为X,Y,Z,RX,RY,RZ的偏移量
     */
    public List<Double> getBaseForceOffset() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getBaseForceOffset",null,List.class);
    }
    /**
     * 设置机械臂持久化参数（Json参数）
     * @param param json string 格式
     * @return 0设置成功
     */
    public Integer setPersistentParameters(String param) throws ExecutionException, InterruptedException {
        // The JSON text is sent as an opaque string. Nothing here parses or validates it.
        Object  os[] = {param};
        return  rpcClient.request(robotName+".RobotConfig.setPersistentParameters",os,Integer.class);
    }
    /**
     * 设置机械臂运动学补偿参数 (推荐使用软件设置该参数，如果使用SDK配置，需要断电重启才能生效)
     * @param param map数据
     *      {'Kp1':[joint 1,...,joint 6]},
     *      {'Kp2':[joint 1,...,joint 6]},
     *      {'Km3':[joint 1,...,joint 6]},
     *      {'Kd1':[joint 1,...,joint 6]},
     *      {'Kd2':[joint 1,...,joint 6]},
     *      {'Kd3':[joint 1,...,joint 6]},
     *      {'Kd4':[joint 1,...,joint 6]},
     *      Kp1,Kp2: 表示关节间两连杆连接处的转角误差，单位：弧度
     *      Kd1,Kd2,Kd3,Kd4: 表示关节间两连杆连接处的转角误差，单位：弧度
     *      Km3: 表示运动模型中7,8的联合轴的碟簧刚度（N*m/rad）,8-7节点偏差
     * @return 0设置成功
     */
    public Integer setKinematicsCompensate(Map<String,List<Double>> param) throws ExecutionException, InterruptedException {
        // The map goes as one argument, and keys such as "Kp1" are forwarded exactly as given.
        Object  os[] = {param};
        return  rpcClient.request(robotName+".RobotConfig.setKinematicsCompensate",os,Integer.class);
    }
    /**
     * 设置机械臂硬件（Json参数）
     * @param param json string 格式
     * @return 0设置成功
     */
    public Integer setHardwareCustomParameters(String param) throws ExecutionException, InterruptedException {
        Object  os[] = {param};
        return  rpcClient.request(robotName+".RobotConfig.setHardwareCustomParameters",os,Integer.class);
    }

    /**
     * 获取机械臂硬件参数
     * @param type json string 格式
     * @return json string
     */
    public String getHardwareCustomParameters(String type) throws ExecutionException, InterruptedException {
        // The type string is forwarded as is. The reply is returned as plain text and not parsed
        // here.
        Object  os[] = {type};
        return  rpcClient.request(robotName+".RobotConfig.getHardwareCustomParameters",os,String.class);
    }

    /**
     * 设置机械臂零位
     * @return 0成功
     */
    public Integer setRobotZero() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.setRobotZero",null,Integer.class);
    }
    /**
     * 获取机械臂运动学参数
     * @param real true 获取真实运动学参数， false 获取理论运动学参数
     * @return  map格式参数
     *      {'D1':[joint 1,...,joint 6]},
     *      {'D2':[joint 1,...,joint 6]},
     *      {'D3':[joint 1,...,joint 6]},
     *      {'D4':[joint 1,...,joint 6]},
     *      {'D5':[joint 1,...,joint 6]},
     *      {'D6':[joint 1,...,joint 6]},
     *      {'A2':[joint 1,...,joint 6]},
     *      {'A3':[joint 1,...,joint 6]},
     *      {'A5':[joint 1,...,joint 6]},
     *      {'A6':[joint 1,...,joint 6]},
     *      {'Alpha1':[joint 1,...,joint 6]},
     *      {'Alpha2':[joint 1,...,joint 6]},
     *      {'Alpha3':[joint 1,...,joint 6]},
     *      {'Alpha5':[joint 1,...,joint 6]},
     *      {'Alpha6':[joint 1,...,joint 6]},
     *      {'ReducRatio':[joint 1,...,joint 6]}
     *      ...
     *      单位均为弧度
     */
    public Map<String,List<Double>>  getKinematicsParam(Boolean real) throws ExecutionException, InterruptedException {
        Object  os[] = {real};
        // Map.class is raw, so this call checks neither the key nor the value types. The lists are
        // typed List<Double> only by the signature.
        return  rpcClient.request(robotName+".RobotConfig.getKinematicsParam",os,Map.class);
    }

    /**
     * 获取机械臂运动补偿参数
     * @param ref_temperature 参考温度
     * @return  map格式参数
     *      {'Kp1':[joint 1,...,joint 6]},
     *      {'Kp2':[joint 1,...,joint 6]},
     *      {'Km3':[joint 1,...,joint 6]},
     *      {'Kd1':[joint 1,...,joint 6]},
     *      {'Kd2':[joint 1,...,joint 6]},
     *      {'Kd3':[joint 1,...,joint 6]},
     *      {'Kd4':[joint 1,...,joint 6]},
     *      ...
     *      单位均为弧度
     */
    public Map<String,List<Double>>  getKinematicsCompensate(Double ref_temperature) throws ExecutionException, InterruptedException {
        Object  os[] = {ref_temperature};
        return  rpcClient.request(robotName+".RobotConfig.getKinematicsCompensate",os,Map.class);
    }
    /**
     * 获取安全配置参数校验码
     * @return  安全配置参数校验码
     */
    public Long getSafetyParametersCheckSum() throws ExecutionException, InterruptedException {
        // The checksum comes back as Long. confirmSafetyParameters takes Object, so this Long can
        // be passed to it directly.
        return  rpcClient.request(robotName+".RobotConfig.getSafetyParametersCheckSum",null,Long.class);
    }
    /**
     * 确认安全参数已配置
     * @param check_sum 校验和
     * @return  0成功
     */
    public Integer confirmSafetyParameters(Object check_sum) throws ExecutionException, InterruptedException {
        // Because check_sum is Object, any value compiles. It is forwarded without conversion.
        Object  os[] = {check_sum};
        return  rpcClient.request(robotName+".RobotConfig.confirmSafetyParameters",os,Integer.class);
    }
    /**
     * 计算安全配置参数校验码
     * @param saftyParameters 安全配参数
     *        [[true, false, true],
     *         [safety param],
     *         [{444:[array]},
     *          {100: 55.23467},
     *          ...,
     *          ]
     *        ]
     * @return  安全配置参数校验码
     */
    public Long calcSafetyParametersCheckSum(Object saftyParameters) throws ExecutionException, InterruptedException {
        // The nested structure is forwarded as a single argument, and nothing here converts or
        // checks its shape.
        Object  os[] = {saftyParameters};
        return  rpcClient.request(robotName+".RobotConfig.calcSafetyParametersCheckSum",os,Long.class);
    }
    /**
     * 获取关节最大位置
     * @return 关节最大位置
     */
    public List<Double> getJointMaxPositions() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getJointMaxPositions",null,List.class);
    }
    /**
     * 获取关节最小位置
     * @return 关节最小位置
     */
    public List<Double> getJointMinPositions() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getJointMinPositions",null,List.class);
    }
    /**
     * 获取关节最大速度
     * @return 关节最大速度
     */
    public List<Double> getJointMaxSpeeds() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getJointMaxSpeeds",null,List.class);
    }
    /**
     * 获取关节最大加速度
     * @return 关节最大加速度
     */
    public List<Double> getJointMaxAccelerations() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getJointMaxAccelerations",null,List.class);
    }
    /**
     * 获取TCP（末端或工具）最大速度
     * @return TCP（末端或工具）最大速度
     */
    public List<Double> getTcpMaxSpeeds() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getTcpMaxSpeeds",null,List.class);
    }
    /**
     * 获取TCP（末端或工具）最大加速度
     * @return TCP（末端或工具）最大加速度
     */
    public List<Double> getTcpMaxAccelerations() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getTcpMaxAccelerations",null,List.class);
    }
    /**
     * 判断位置是否可达
     * @return 位置是否可达
     */
    public Boolean toolSpaceInRange(List<Double> pose) throws ExecutionException, InterruptedException {
        Object  os[] = {pose};
        return  rpcClient.request(robotName+".RobotConfig.toolSpaceInRange",os,Boolean.class);
    }
    /**
     * 设置机械臂负载（注意，需确认安装后，再设置负载，否则会产生力控误判）
     * @return 0成功
     * @param m    负载重量
     * @param center_of_mass    负载质心位置（在TCP坐标系下，x,y,z，单位：米）
     * @param Aom  轴角位姿 (rx, ry, rz)单位：弧度
     * @param inertia   负载惯量 (ix, iy, iz, ixy, ixz, iyz)单位：kg*m^2
     */
    public Integer setPayload(Double m, List<Double> center_of_mass, List<Double> Aom, List<Double> inertia) throws ExecutionException, InterruptedException {
        // The order is m, center_of_mass, Aom, inertia. The three lists share one type, so
        // swapping any two compiles silently. Per the doc their lengths are 3, 3 and 6.
        Object  os[] = {m, center_of_mass, Aom, inertia};
        return  rpcClient.request(robotName+".RobotConfig.setPayload",os,Integer.class);
    }
    /**
     * 获取负载
     * @return m   负载重量
     *         center_of_mass 负载质心位置（在TCP坐标系下，x,y,z，单位：米）
     *         Aom    轴角位姿 (rx, ry, rz)单位：弧度
     *         inertia    负载惯量 (ix, iy, iz, ixy, ixz, iyz)单位：kg*m^2
     */
    public Object getPayload() throws ExecutionException, InterruptedException {
        // This is declared Object because the payload has several parts. The caller has to inspect
        // the structure it receives.
        return  rpcClient.request(robotName+".RobotConfig.getPayload",null,Object.class);
    }
    /**
     * 获取末端偏移量
     * @return 末端偏移量(x, y, z, rx, ry, rz)(以米为单位，角度以弧度为单位)
     */
    public List<Double> getTcpOffset() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getTcpOffset",null,List.class);
    }
    /**
     * 获取重力加速度
     * @return 重力加速度[gx, gy, gz]
     */
    public List<Double> getGravity() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getGravity",null,List.class);
    }
    /**
     * 设置重力加速度
     * @param gravity 重力加速度[gx, gy, gz]
     * @return 0成功
     */
    public Integer setGravity(List<Double> gravity) throws ExecutionException, InterruptedException {
        Object  os[] = {gravity};
        return  rpcClient.request(robotName+".RobotConfig.setGravity",os,Integer.class);
    }

    /**
     * 设置末端偏移量
     * @return 0成功
     * @param offset 末端偏移量(x, y, z, rx, ry, rz)(以米为单位，角度以弧度为单位)
     */
    public Integer setTcpOffset(List<Double> offset) throws ExecutionException, InterruptedException {
        Object  os[] = {offset};
        return  rpcClient.request(robotName+".RobotConfig.setTcpOffset",os,Integer.class);
    }

    /**
     * 设置工具惯性参数
     * @param m 负载重量
     * @param com 负载质心位置（在TCP坐标上，x,y,z，单位：米）
     * @param inertial 负载惯量（ix, iy, iz, ixy, ixz, iyz, 单位：m*kg^2）
     * @return 0成功
     */

    public Integer setToolInertial(Double m, List<Double> com, List<Double> inertial) throws ExecutionException, InterruptedException {
        // The order is m, com, inertial. Both lists are List<Double>, so swapping them compiles
        // silently.
        Object  os[] = {m, com, inertial};
        return  rpcClient.request(robotName+".RobotConfig.setToolInertial",os,Integer.class);
    }
    /**
     * 固件升级
     * @return 0请求成功 其他：失败
     */
    public Integer firmwareUpdate(String fw) throws ExecutionException, InterruptedException {
        // The firmware argument is forwarded unchanged. Per the doc, 0 only means the request was
        // accepted. Progress is read through getFirmwareUpdateProcess.
        Object  os[] = {fw};
        return  rpcClient.request(robotName+".RobotConfig.firmwareUpdate",os,Integer.class);
    }
    /**
     * 获取固件升级进度
     * return 进度数据（0-100）这里返回整数 例如: 55，代表 55%  100， 升级完成
     * -1 当前不在升级状态
     */
    public Object getFirmwareUpdateProcess() throws ExecutionException, InterruptedException {
        // This is declared Object even though the doc describes an integer, so the caller converts
        // the number itself. For example, 55 means 55%, 100 means done and -1 means no update is
        // running.
        return  rpcClient.request(robotName+".RobotConfig.getFirmwareUpdateProcess",null,Object.class);
    }

    /**
     * 设置力传感器安装位姿
     * @param sensor_pose 力传感器相对于机械臂末端坐标系的安装位姿
     * @return 0设置成功
     */
    public Integer setTcpForceSensorPose(List<Double> sensor_pose) throws ExecutionException, InterruptedException {
        // The pose list is forwarded unchanged, and its length is not checked here.
        Object  os[] = {sensor_pose};
        return  rpcClient.request(robotName+".RobotConfig.setTcpForceSensorPose",os,Integer.class);
    }

    /**
     * @return 力传感器相对于机械臂末端坐标系的安装位姿
     */
    public List<Double> getTcpForceSensorPose() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getTcpForceSensorPose",null,List.class);
    }

    /**
     * 获取限位关节最大位置
     * @return 关节最大位置
     */
    public List<Double> getLimitJointMaxPositions() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getLimitJointMaxPositions",null,List.class);
    }
    /**
     * 获取限位下关节最小位置
     * @return 关节最小位置
     */
    public List<Double> getLimitJointMinPositions() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getLimitJointMinPositions",null,List.class);
    }
    /**
     * 获取限位下关节最大速度
     * @return 关节最大速度
     */
    public List<Double> getLimitJointMaxSpeeds() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getLimitJointMaxSpeeds",null,List.class);
    }
    /**
     * 获取限位下关节最大加速度
     * @return 关节最大加速度
     */
    public List<Double> getLimitJointMaxAccelerations() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getLimitJointMaxAccelerations",null,List.class);
    }

    /**
     * 获取限位下法兰中心末端速度
     */
    public Double getLimitTcpMaxSpeed() throws ExecutionException, InterruptedException {
        // This returns a single Double, unlike getTcpMaxSpeeds, which returns a list.
        return  rpcClient.request(robotName+".RobotConfig.getLimitTcpMaxSpeed",null,Double.class);
    }

    /**
     * 获取安全停带策略结果
     */
    public SafeguedStopType getSafeguardStopType() throws ExecutionException, InterruptedException {
        // The client maps the reply directly into the SafeguedStopType enum. Nothing here converts
        // it.
        return  rpcClient.request(robotName+".RobotConfig.getSafeguardStopType",null,SafeguedStopType.class);
    }

    /**
     * 获取安全停止信号来源
     */
    public Integer getSafeguardStopSource() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getSafeguardStopSource",null,Integer.class);
    }

    /**
     * 将机械臂基座附着到较为常用的链接上，例如：BASE，TOOL，work_object TCP
     * @param frame string类型，选择的坐标系
     */
    public Integer attachRobotBaseTo(String frame) throws ExecutionException, InterruptedException {
        // The frame name is forwarded exactly as given and not validated here.
        Object os[] = {frame};
        return  rpcClient.request(robotName+".RobotConfig.attachRobotBaseTo",os,Integer.class);
    }

    /**
     * 获取机械臂基座所附着坐标系的父坐标系
     */
    public String getRobotBaseParent() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getRobotBaseParent",null,String.class);
    }

    /**
     * 设置WorkObject配置信息
     */
    public Integer setWorkObjectData(Object data) throws ExecutionException, InterruptedException {
        // Because data is Object, any value compiles. It is forwarded as one argument.
        Object os[] = {data};
        return  rpcClient.request(robotName+".RobotConfig.setWorkObjectData",os,Integer.class);
    }

    /**
     * 获取机械臂紧急停止来源
     * 来自独立安全IO接口的停止信号	0x008000 = 32768
     * 独立安全IO接口发出的急停信号。
     * 来自Maint.GPIO接口的停止信号 0x00040000 = 262144
     * 连接控制器的GPIO ENG3用于接收外部停止信号。
     * 来自控制器上可控急停触发按钮的停止信号  0x00002000 = 8192
     * 控制器内部的配备的急停触发接口发出的急停信号。
     * 通过节点设备接口接收到的停止信号	0x00008000 = 32768
     * 机械臂安全监控系统内部发出的急停信号。
     * 控制器上方或侧面的急停信号	0x00080000 = 524288
     * 机械臂侧面或是上面的急停按钮被按下。
     * 来自集成急停触发接口的停止信号	0x00000001
     * 位于机械臂内部的急停信号。
     * 扬声器错误	0xFF800000
     * 控制柜扬声器发生错误。
     * 通过外部设备接口接收到的停止信号	0x00100000
     * 连接控制器的DCSA接口用于接收外部停止信号。
     * 教练机上的停止信号	0x00400000
     * 教练机的急停信号。
     * 使用MCBA故障自检接口返回的停止信号	0x020000
     * MCBA是安全检测板
     * @return 发出的急停信号
     */
    public Integer getRobotEmergencyStopSource() throws ExecutionException, InterruptedException {
        // The result is a signed 32-bit Integer, so codes above 0x7FFFFFFF come back negative. The
        // hex literal 0xFF800000 is the int -8388608, not 4286578688, so compare against the hex
        // literal.
        return  rpcClient.request(robotName+".RobotConfig.getRobotEmergencyStopSource",null,Integer.class);
    }

    /**
     * 获取已选择的TCP力传感器名称
     * @return 已选择的TCP力传感器名称
     */
    public String getSelectedTcpForceSensorName() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getSelectedTcpForceSensorName",null,String.class);
    }

    /**
     * 设置工具信息，配置和property文件一致
     * @param m 负载重量
     * @param com   负载质心位置（在TCP坐标上，x,y,z，单位：米）
     * @param inertial  负载惯量（ix, iy, iz, ixy, ixz, iyz, 单位：m*kg^2）
     * @return  0成功
     */
    public Integer attachWeldingGun(Double m, List<Double> com, List<Double> inertial) throws ExecutionException, InterruptedException {
        // This uses the same argument order as setToolInertial: m, com, inertial.
        Object os[] = {m, com, inertial};
        return  rpcClient.request(robotName+".RobotConfig.attachWeldingGun",os,Integer.class);
    }

    /**
     * 设置奇异领域碰撞阈值 (专业人员使用)
     * @param threshold 阈值 数量dof + 扭矩 + 电流
     * @return 0成功
     */
    public Integer setCollisionThreshold(List<Double> threshold) throws ExecutionException, InterruptedException {
        // Per the doc the list holds dof entries plus torque and current values. Nothing here
        // checks its length.
        Object os[] = {threshold};
        return  rpcClient.request(robotName+".RobotConfig.setCollisionThreshold",os,Integer.class);
    }

    /**
     * 获取奇异碰撞阈值 (专业人员使用)
     * @return 阈值 数量dof + 扭矩 + 电流
     */
    public List<Double> getCollisionThreshold() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getCollisionThreshold",null,List.class);
    }
    /**
     * 开启轴组（阿波罗系列）
     * @param config_file 位于/$INSTALLPATH/etc/xxx_xxx_xxx.json
     */
    public Integer enableAxisGroup(String config_file) throws ExecutionException, InterruptedException {
        // The path is sent as a string and is not resolved or checked on this side.
        Object os[] = {config_file};
        return  rpcClient.request(robotName+".RobotConfig.enableAxisGroup",os,Integer.class);
    }

    /**
     * 关闭轴组
     */
    public Integer disableAxisGroup() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.disableAxisGroup",null,Integer.class);
    }

    /**
     * 使能末端碰撞检测
     * @param enable true：开启 false：关闭
     */
    public Integer enableEndCollisionCheck(Boolean enable) throws ExecutionException, InterruptedException {
        // The flag is forwarded as a Boolean. A null is sent as null, not as false.
        Object os[] = {enable};
        return  rpcClient.request(robotName+".RobotConfig.enableEndCollisionCheck",os,Integer.class);
    }

    /**
     * 检查是否开启末端碰撞检测
     */
    public Boolean isEndCollisionCheckEnabled() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.isEndCollisionCheckEnabled",null,Boolean.class);
    }

    /**
     * 获取当前TCP力传感器名称的供应商
     */
    public String getTcpForceSensorVendorCode() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getTcpForceSensorVendorCode",null,String.class);
    }

    /**
     * 获取所选TCP力传感器力测量范围
     */
    public List<Double> getTcpForceSensorRange() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.getTcpForceSensorRange",null,List.class);
    }

    /**
     * 检查是否具有关节扭矩传感器
     */
    public Boolean hasJointTorqueSensor() throws ExecutionException, InterruptedException {
        return  rpcClient.request(robotName+".RobotConfig.hasJointTorqueSensor",null,Boolean.class);
    }
}
