package cn.galritra.aubo_sdk.aubo;

import cn.galritra.aubo_sdk.aubo.enums.AxisModeType;
import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * AxisInterface 类提供了对外部轴的控制和状态查询。
 */

public class AxisInterface {

    /**
     * Every call goes through this one client. Nothing is cached in this class, so each getter
     * sends a new request.
     */
    private Rpc.RpcRemote rpcClient;
    /**
     * This is the prefix of every remote method name. For example "axis1" gives
     * "axis1.AxisInterface.poweronExtAxis". There is no setter, so one instance always addresses
     * the same axis.
     */
    private String axisName;

    /**
     * Constructor, defines the external axis interface
     * 基于连接在主控上的控制器创建，属于对象内联，因此只需要在控制器对象创建后传入即可创建，并且无需手动析构
     * @param rpcClient 注意，此处需要传入客户连接
     * @param axisName 外部轴名称，作为请求方法名的前缀
     */
    public AxisInterface(Rpc.RpcRemote rpcClient, String axisName) {
        // Neither argument is checked here. A null axisName is concatenated as the text "null", so
        // requests go to "null.AxisInterface..." instead of failing at construction.
        this.rpcClient = rpcClient;
        this.axisName = axisName;
    }

    /***power on external axis*/
    public Integer poweronExtAxis() throws ExecutionException, InterruptedException {
        // Calls without arguments pass null as the parameter array, not an empty array. Any
        // exception raised by the client reaches the caller unchanged.
        return rpcClient.request(axisName + ".AxisInterface.poweronExtAxis", null, Integer.class);
    }

    /***power down the external axis;Suitable for external axis control, power along with the robot power on, power along with the robot power down*/
    public Integer poweroffExtAxis() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.poweroffExtAxis", null, Integer.class);
    }

    /**
     * enable the external axis
     * This function can only be called after the robot software has been run,
     * so the setExtAxisParameter function is recommended for use after the robot is powered on
     * 启动外部轴，在上电/掉电后无需使用此函数
     */
    public Integer enableExtAxis() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.enableExtAxis", null, Integer.class);
    }

    /**
     * set the installation position of the external axis
     * @param pose position and posture
     * 安装位姿，用于确保外部轴和机器人的碰撞检测能准确进行。
     * 默认情况下，安装位姿为(0,0,0,0,0,0)
     */
    public Integer setExtAxisMountingPose(List<Double> pose) throws ExecutionException, InterruptedException {
        // The whole list goes out as one parameter, not as six separate values. Its length is not
        // checked before sending.
        Object[] os = new Object[]{pose};
        return rpcClient.request(axisName + ".AxisInterface.setExtAxisMountingPose", os, Integer.class);
    }

    /**
     * moves the external axis to the specified position
     * 移动外部轴关节到指定的位置；对应的值：Position单位是m或rad/s，Velocity（0，100）,Acc（0，100）；
     * @param pos 绝对位置，双精度浮点数
     * @param v 最大角速度，范围为0-100的双精度浮点数
     * @param a 最大加速度，范围为0-100的双精度浮点数
     * @param duration 运行用时
     */
    public Integer moveExtJoint(Double pos, Double v, Double a, Double duration) throws ExecutionException, InterruptedException {
        // Parameters are positional. The order pos, v, a, duration must match the remote
        // signature. All four are Doubles, so a swap still compiles and, for example, sends a
        // velocity as a position.
        Object[] os = new Object[]{pos, v, a, duration};
        return rpcClient.request(axisName + ".AxisInterface.moveExtJoint", os, Integer.class);
    }

    /**
     * The external axis is rotated at the specified speed
     * @param v speed
     * @param a Maximum acceleration
     * @param duration run time
     * 并不改变外部轴移动到指定位置的轨迹，而是改变了外部轴的移动速度。对应的值：Velocity（0，100）；Acc（0，100）
     */
	public Integer speedExtJoint(Double v, Double a, Double duration) throws ExecutionException, InterruptedException {
        // This uses the same positional rule as moveExtJoint minus the position: v, then a, then
        // duration.
        Object[] os = new Object[]{v, a, duration};
        return rpcClient.request(axisName + ".AxisInterface.speedExtJoint", os, Integer.class);
	}

	/**
     * stop the movement of the external axis
     * @param a Maximum acceleration
     */
	public Integer stopExtJoint(Double a) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{a};
        return rpcClient.request(axisName + ".AxisInterface.stopExtJoint", os, Integer.class);
	}

	/**
     * get external axis mode
     * @return
     * Relative to absolute or absolute to relative
     */
    public AxisModeType getAxisModeType() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.getAxisModeType", null, AxisModeType.class);
    }

    /**
     * get external axis type
     * 获取外部轴类型，此函数适用于使用从站模式，在连接外部轴后，手动标定后类型会自组织
     * @return 0：移动类（移轨-直线） 1：转动类 2：升降类
     */
    public Integer getExtAxisType() throws ExecutionException, InterruptedException {
        // The documented values are 0, 1 and 2, but the reply is returned as given without a range
        // check.
        return rpcClient.request(axisName + ".AxisInterface.getExtAxisType", null, Integer.class);
    }

    /**
     * Setting the Type of External Axis
     * @param type 0：移动类（移轨-直线) 1：转动类 2：升降类
     * 设置外部轴类型，此函数适用于使用从站模式，在连接外部轴后，手动标定后类型会自组织
     */
    public Integer setExtAxisType(Integer type) throws ExecutionException, InterruptedException {
        // The type is sent unchecked. A null, or a value outside 0..2, reaches the remote side
        // unchanged.
        Object[] os = new Object[]{type};
        return rpcClient.request(axisName + ".AxisInterface.setExtAxisType", os, Integer.class);
    }

    /**
     * get position and posture
     * 获取外部轴安装位置，请参考setExtAxisMountingPose
     */
	public List<Double> getExtAxisMountingPose() throws ExecutionException, InterruptedException {
        // List.class is the raw type, so assigning to List<Double> is an unchecked conversion.
        // Elements are not verified here. A non-Double element fails with ClassCastException only
        // where a caller reads it.
        return rpcClient.request(axisName + ".AxisInterface.getExtAxisMountingPose", null, List.class);
	}

	/**
     * get the Cartesian position of the external axis
     * @return (x,y,z,rx,ry,rz)
     */
    public List<Double> getExtAxisPose() throws ExecutionException, InterruptedException {
        // This has the same unchecked conversion as getExtAxisMountingPose. Six values
        // x,y,z,rx,ry,rz are documented, but the size is not checked.
        return rpcClient.request(axisName + ".AxisInterface.getExtAxisPose", null, List.class);
    }

    /**
     * get Cartesian position
     * 此函数和getExtAxisPose区别在于此函数只获取外部轴直向的位置（用于移轨）
     */
    public Double getExtAxisPosition() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.getExtAxisPosition", null, Double.class);
    }

    /**get external axis speed*/
    public Double getExtAxisVelocity() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.getExtAxisVelocity", null, Double.class);
    }

    /**
     * set external axis speed
     * 设置外部轴的速度，设置在21-100之间生效
     * @param velocity
     */
    public Integer setExtAxisVelocity(Double velocity) throws ExecutionException, InterruptedException {
        // This wrapper does not clamp to 21-100. A value such as 10 is sent unchanged.
        Object[] os = new Object[]{velocity};
        return rpcClient.request(axisName + ".AxisInterface.setExtAxisVelocity", os, Integer.class);
    }

    /**get external axis acceleration*/
    public Double getExtAxisAcceleration() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.getExtAxisAcceleration", null, Double.class);
    }

    /**
     * set external axis acceleration
     * 设置外部轴的加速度，设置在21-100之间生效
     * @param acc
     */
    public Integer setExtAxisAcceleration(Double acc) throws ExecutionException, InterruptedException {
        // No clamp to 21-100 is applied here either. For example, 5.0 is sent as is.
        Object[] os = new Object[]{acc};
        return rpcClient.request(axisName + ".AxisInterface.setExtAxisAcceleration", os, Integer.class);
    }

    /**
     * get the external axis current
     * 获取外部轴现在的电流
     */
    public Double getExtAxisCurrent() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.getExtAxisCurrent", null, Double.class);
    }

    /**
     * get the temperature of the external axis
     * 获取外部轴的温度
     */
    public Double getExtAxisTemperature() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.getExtAxisTemperature", null, Double.class);
    }

    /**
     * get the bus voltage of the external axis
     * 获取外部轴的电压
     */
    public Double getExtAxisBusVoltage() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.getExtAxisBusVoltage", null, Double.class);
    }

    /**
     * get the bus current of the external axis
     * 获取外部轴的母线电流
     */
    public Double getExtAxisBusCurrent() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.getExtAxisBusCurrent", null, Double.class);
    }

    /**
     * get the maximum motion range of the external axis
     * Returns the maximum motion range of the external axis, units are meters or radians
     * 获取外部轴允许的最大运动行程位置，如距参考点3米，此值为3；当类型为旋转模式，此值是外部轴软限制最大的弧度值
     */
    public Double getExtAxisMaxPosition() throws ExecutionException, InterruptedException {
        // getExtAxisMaxPosition and getExtAxisMaxPositionLimit are different remote methods. Only
        // the Limit variant has a matching setter in this class.
        return rpcClient.request(axisName + ".AxisInterface.getExtAxisMaxPosition", null, Double.class);
    }

    /**
     * set the maximum movement range of the external axis
     * @param q
     * 设置外部轴轴软限制运动行程最大值 ，当类型为旋转模式，此值是外部轴软限制最大的弧度值
     */
    public Integer setExtAxisMaxPositionLimit(Double q) throws ExecutionException, InterruptedException {
        // The minimum and maximum limits are set by separate calls. Nothing here checks that min
        // stays below max, so min 2.0 with max 1.0 is sent as given.
        Object[] os = new Object[]{q};
        return rpcClient.request(axisName + ".AxisInterface.setExtAxisMaxPositionLimit", os, Integer.class);
    }

    /**
     * get the maximum movement range of the external axis
     * 获取外部轴轴软限制运动行程最大值 ，当类型为旋转模式，此值是外部轴软限制最大的弧度值
     */
    public Double getExtAxisMaxPositionLimit() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.getExtAxisMaxPositionLimit", null, Double.class);
    }

    /**
     * get the minimum motion range of the external axis
     * 获取外部轴允许的最小运动行程位置
     */
    public Double getExtMinPosition() throws ExecutionException, InterruptedException {
        // This remote name has no "Axis" after "Ext", unlike its neighbours. The string must keep
        // that exact spelling to reach the method.
        return rpcClient.request(axisName + ".AxisInterface.getExtMinPosition", null, Double.class);
    }

    /**
     * set the minimum motion range of the external axis
     * @param q
     * 设置外部轴轴软限制运动行程最小值 ，当类型为旋转模式，此值是外部轴软限制最小的弧度值
     */
    public Integer setExtMinPositionLimit(Double q) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{q};
        return rpcClient.request(axisName + ".AxisInterface.setExtMinPositionLimit", os, Integer.class);
    }

    /**
     * get the minimum motion range of the external axis
     * 获取外部轴轴软限制运动行程最小值 ，当类型为旋转模式，此值是外部轴软限制最小的弧度值
     */
    public Double getExtMinPositionLimit() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.getExtMinPositionLimit", null, Double.class);
    }

    /**
     * get the maximum speed allowed by the external axis
     * 获取外部轴允许的最大运动速度
     */
    public Double getExtAxisMaxVelocity() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.getExtAxisMaxVelocity", null, Double.class);
    }

    /**
     * set the maximum speed allowed by the external axis
     * @param velocity
     * 设置外部轴的最大速度限制 ， 当类型为旋转模式，此值是外部轴软限制最大的角速度
     */
    public Integer setExtAxisMaxVelocityLimit(Double velocity) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{velocity};
        return rpcClient.request(axisName + ".AxisInterface.setExtAxisMaxVelocityLimit", os, Integer.class);
    }

    /**
     * get the maximum speed allowed by the external axis
     * 获取外部轴允许的最大运动速度限制
     */
    public Double getExtAxisMaxVelocityLimit() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.getExtAxisMaxVelocityLimit", null, Double.class);
    }

    /**
     * get the maximum acceleration allowed by the external axis
     * 获取外部轴允许的最大运动加速度
     */
    public Double getExtAxisMaxAcceleration() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.getExtAxisMaxAcceleration", null, Double.class);
    }

    /**
     * set the maximum acceleration allowed by the external axis
     * @param acc
     * 设置外部轴的最大加速度
     */
    public Integer setExtAxisMaxAccelerationLimit(Double acc) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{acc};
        return rpcClient.request(axisName + ".AxisInterface.setExtAxisMaxAccelerationLimit", os, Integer.class);
    }

    /**
     * get the maximum acceleration allowed by the external axis
     * 获取外部轴允许的最大运动加速度限制
     */
    public Double getExtAxisMaxAccelerationLimit() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.getExtAxisMaxAccelerationLimit", null, Double.class);
    }

    /**
     * The current axis follows another axis to synchronize motion
     * @param target_name Other axis socket names
     * @param phase 当前轴和主轴的相位差
     * @param err 当前轴和主轴的误差范围
     * 运行后当前轴不能在做其他位移行为，除非调用了stopFollowAnotherAxis
     */
    public Integer followAnotherAxis(String target_name, Double phase, Double err) throws ExecutionException, InterruptedException {
        // The arguments go out in the order target_name, phase, err. target_name is passed as text
        // and is not checked against known axes here.
        Object[] os = new Object[]{target_name, phase, err};
        return rpcClient.request(axisName + ".AxisInterface.followAnotherAxis", os, Integer.class);
    }

    /**Stopping the axis following another axis's movement*/
    public Integer stopFollowAnotherAxis() throws ExecutionException, InterruptedException {
        // This takes no target name, so it ends following for this axis whichever axis
        // followAnotherAxis named.
        return rpcClient.request(axisName + ".AxisInterface.stopFollowAnotherAxis", null, Integer.class);
    }

    /**get axis error code*/
    public Integer getErrorCode() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.getErrorCode", null, Integer.class);
    }

    /**Clearing external axis error codes*/
    public Integer clearAxisError() throws ExecutionException, InterruptedException {
        // Clearing does not read the error code first. Call getErrorCode beforehand if the value
        // is needed.
        return rpcClient.request(axisName + ".AxisInterface.clearAxisError", null, Integer.class);
    }

    /**set external axis zero*/
    public Integer setExtAxisZero() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.setExtAxisZero", null, Integer.class);
    }

    /**
     * set reduction ratio
     * 设置外部轴的减速比
     */
    public Integer setReductionRatio(Double ratio) throws ExecutionException, InterruptedException {
        // The ratio is sent unchecked, so zero or a negative value reaches the remote side as
        // given.
        Object[] os = new Object[]{ratio};
        return rpcClient.request(axisName + ".AxisInterface.setReductionRatio", os, Integer.class);
    }

    /**
     * get reduction ratio
     * 获取外部轴的机构减速比
     */
    public Double getReductionRatio() throws ExecutionException, InterruptedException {
        return rpcClient.request(axisName + ".AxisInterface.getReductionRatio", null, Double.class);
    }
}
