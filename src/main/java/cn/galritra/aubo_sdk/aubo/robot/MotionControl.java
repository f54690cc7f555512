package cn.galritra.aubo_sdk.aubo.robot;

import cn.galritra.aubo_sdk.aubo.enums.RobotIOType;
import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Thin client for the controller's motion interface. Every method makes one remote call named
 * robotName + ".MotionControl." + the method name, passes its arguments positionally as an Object
 * array and asks the RPC client for a result of the stated class. Nothing is checked, converted or
 * cached on this side. Ranges given in the method docs are enforced only by the controller and
 * show up only in its returned code.
 */
public class MotionControl {

    /**
     * All calls from this instance share this client. This class sets it only in the
     * constructor and never reassigns it.
     */
    private Rpc.RpcRemote rpcClient;

    /**
     * This is the prefix of every remote method name, so one instance addresses exactly one robot.
     * It is set only in the constructor.
     */
    private String robotName;

    /**
     * Neither argument is checked. A null robotName is not rejected: string concatenation turns it
     * into the text "null", as in "null.MotionControl.getEqradius", so the problem appears only
     * when the first request is made.
     */
    public MotionControl(Rpc.RpcRemote rpcClient, String robotName) {
        this.rpcClient = rpcClient;
        this.robotName = robotName;
    }

    /**
     * Get eqradius
     *
     * @return eqradius
     */
    public Double getEqradius() throws ExecutionException, InterruptedException {
        // Methods without parameters pass null instead of an argument array. Example of a built
        // name: with robotName "rob1" this requests "rob1.MotionControl.getEqradius".
        // ExecutionException and InterruptedException from the client are not caught in this
        // class; they reach the caller.
        return this.rpcClient.request(robotName+".MotionControl.getEqradius",null, Double.class);
    }

    /**
     * Set eqradius
     *
     * @param eqradius eqradius
     * @return error code
     */
    public Integer setEqradius(Double eqradius) throws ExecutionException, InterruptedException {
        // The array always has one slot per parameter, in declaration order. A null argument is
        // stored as a null element, not dropped, so the remote side still receives one argument.
        Object[] os = {eqradius};
        // The returned Integer is the controller's error code. This class never inspects it, so a
        // rejected value is visible only to a caller that checks the result.
        return this.rpcClient.request(robotName+".MotionControl.setEqradius",os, Integer.class);
    }

    /**
     * Get speed fraction
     *
     * @return speed fraction
     */
    public Double getSpeedFraction() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.getSpeedFraction",null, Double.class);
    }

    /**
     * Set speed fraction
     *
     * @param fraction speed fraction
     * @return error code
     */
    public Integer setSpeedFraction(Double fraction) throws ExecutionException, InterruptedException {
        Object[] os = {fraction};
        // The fraction is forwarded exactly as given. No clamping or range check is applied before
        // the call.
        return this.rpcClient.request(robotName+".MotionControl.setSpeedFraction",os, Integer.class);
    }

    /**
     * Get acceleration fraction
     *
     * @return acceleration fraction
     */
    public Double getAccelerationFraction() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.getAccelerationFraction",null, Double.class);
    }

    /**
     * Set acceleration fraction
     *
     * @param fraction acceleration fraction
     * @return error code
     */
    public Integer setAccelerationFraction(Double fraction) throws ExecutionException, InterruptedException {
        Object[] os = {fraction};
        return this.rpcClient.request(robotName+".MotionControl.setAccelerationFraction",os, Integer.class);
    }

    /**
     * Enable velocity fraction calibrate
     *
     * @param enable true or flase
     * @return error code
     */
    public Integer speedFractionCritical(Boolean enable) throws ExecutionException, InterruptedException {
        Object[] os = {enable};
        // speedFractionCritical and speedFractionCritical1 differ only in the remote name they
        // call. They share identical argument and result handling.
        return this.rpcClient.request(robotName+".MotionControl.speedFractionCritical",os, Integer.class);
    }

    /**
     * Enable velocity fraction calibrate
     *
     * @param enable true or flase
     * @return error code
     */
    public Integer speedFractionCritical1(Boolean enable) throws ExecutionException, InterruptedException {
        Object[] os = {enable};
        return this.rpcClient.request(robotName+".MotionControl.speedFractionCritical1",os, Integer.class);
    }

    /**
     * Check if velocity fraction calibrate is enabled
     */
    public Boolean isSpeedFractionCritical() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.isSpeedFractionCritical",null, Boolean.class);
    }

    /**
     * Check if path smoothing enabled
     */
    public Boolean isBlending() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.isBlending",null, Boolean.class);
    }

    /**
     * Enable path offset
     * @return error code
     */
    public Integer pathOffsetEnable() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.pathOffsetEnable",null, Integer.class);
    }

    /**
     * Set path offset
     *
     * @param offset pose
     * @param type coordinate type
     * @return error code
     */
    public Integer pathOffsetSet(List<Double> offset, Integer type) throws ExecutionException, InterruptedException {
        // The offset list and the coordinate type are sent as two separate arguments in this
        // order.
        Object[] os = {offset, type};
        return this.rpcClient.request(robotName+".MotionControl.pathOffsetSet",os, Integer.class);
    }

    /**
     * Disable payh offset
     *
     * @return error code
     */
    public Integer pathOffsetDisable() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.pathOffsetDisable",null, Integer.class);
    }


    /**
     * Enable joint offset
     *
     * @return error code
     */
    public Integer jointOffsetEnable() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.jointOffsetEnable",null, Integer.class);
    }

    /**
     * Set joint offset
     *
     * @param offset joint offset
     * @param type offset type
     * @return error code
     */
    public Integer jointOffsetSet(List<Double> offset, Integer type) throws ExecutionException, InterruptedException {
        // This has the same layout as pathOffsetSet: the list comes first, then the Integer type.
        Object[] os = {offset, type};
        return this.rpcClient.request(robotName+".MotionControl.jointOffsetSet",os, Integer.class);
    }

    /**
     * Disable joint offset
     *
     * @return error code
     */
    public Integer jointOffsetDisable() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.jointOffsetDisable",null, Integer.class);
    }


    /**
     * Get size of joint trajectory queue
     *
     * @return queue size
     */
    public Integer getTrajectoryQueueSize() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.getTrajectoryQueueSize",null, Integer.class);
    }


    /**
     * Get size of pose trajectory queue
     *
     * @return queue size
     */
    public Integer getQueueSize() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.getQueueSize",null, Integer.class);
    }


    /**
     * Get current trajectory id
     *
     * @return execution id
     */
    public Integer getExecId() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.getExecId",null, Integer.class);
    }


    /**
     * Get total estimated duration for trajectory
     *
     * @param id trajectory id
     * @return duration
     */
    public Double getDuration(Integer id) throws ExecutionException, InterruptedException {
        // The id is forwarded as given. A null id is sent as a null argument, not omitted.
        Object[] os = {id};
        return this.rpcClient.request(robotName+".MotionControl.getDuration",os, Double.class);
    }


    /**
     * Get estimated remaining time for a queued trajectory
     *
     * @param id trajectory id
     * @return left time
     */
    public Double getMotionLeftTime(Integer id) throws ExecutionException, InterruptedException {
        Object[] os = {id};
        return this.rpcClient.request(robotName+".MotionControl.getMotionLeftTime",os, Double.class);
    }


    /**
     * Get current trajectory progress
     *
     * @return progress
     */
    public Double getProgress() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.getProgress",null, Double.class);
    }


    /**
     * Set work object to holding configuration
     *
     * @param module_name module_name of work object
     * @param mounting_pose mounting_pose of work object
     * @return error code
     */
    public Integer setWorkObjectHold(String module_name, List<Double> mounting_pose) throws ExecutionException, InterruptedException {
        Object[] os = {module_name, mounting_pose};
        return this.rpcClient.request(robotName+".MotionControl.setWorkObjectHold",os, Integer.class);
    }


    /**
     * @return work object state
     */
    public Object getWorkObjectHold() throws ExecutionException, InterruptedException {
        // The result is requested as Object.class and has no static type. Callers must cast it to
        // whatever structure the RPC client produced for this reply.
        return this.rpcClient.request(robotName+".MotionControl.getWorkObjectHold",null, Object.class);
    }


    /**
     * Get Motion paused joint positions
     *
     * @return joint positions
     */
    public List<Double> getPauseJointPositions() throws ExecutionException, InterruptedException {
        // The request uses the raw List.class, so returning it as List<Double> is an unchecked
        // conversion. Element types are not verified here, and a mismatch appears only when an
        // element is read as a Double.
        return this.rpcClient.request(robotName+".MotionControl.getPauseJointPositions",null, List.class);
    }


    /**
     * Set root start point of resume move
     *
     * @param q target joint
     * @param move_type move type for bridge, 0:moveJoint; 1:moveCircle; 2:moveLine; others:disable bridge move
     * @param blend_radius blend radius for bridge move
     * @param qdmax Joint velocity limit for bridge move
     * @param qddmax Joint acceleration limit for bridge move (only for moveJoint bridge)
     * @param vmax Speed limit for bridge move (only for moveCircle and moveLine bridge)
     * @param amax Acc limit for bridge move (only for moveCircle and moveLine bridge)
     */
    public Integer setResumeStartPoint(List<Double> q, Integer move_type, Double blend_radius, List<Double> qdmax, List<Double> qddmax, List<Double> vmax, List<Double> amax) throws ExecutionException, InterruptedException {
        // All seven values are always sent, including limits that the docs tie to a single bridge
        // type (qddmax only to moveJoint, vmax and amax only to moveCircle and moveLine).
        // Positions are fixed, so an unused limit still occupies its slot and the later arguments
        // stay where the remote side expects them.
        Object[] os = {q, move_type, blend_radius, qdmax, qddmax, vmax, amax};
        return this.rpcClient.request(robotName+".MotionControl.setResumeStartPoint",os, Integer.class);
    }


    /**
     * Get resume mode
     *
     * @return resume mode, @see ResumeModeType
     */
    public Integer getResumeMode() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.getResumeMode",null, Integer.class);
    }


    /**
     * Enable servo mode
     *
     * @param enable servo mode, true for enable, false for disable
     * @return error code
     */
    public Integer setServoMode(Boolean enable) throws ExecutionException, InterruptedException {
        // This Boolean switch and the Integer mode of setServoModeSelect call different remote
        // methods. Neither one calls the other in this class.
        Object[] os = {enable};
        return this.rpcClient.request(robotName+".MotionControl.setServoMode",os, Integer.class);
    }


    /**
     * Check if servo mode is enabled
     */
    public Boolean isServoModeEnabled() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.isServoModeEnabled",null, Boolean.class);
    }


    /**
     * Enable servo mode
     *
     * @param mode servo mode, @see ServoMode
     * @return error code
     */
    public Integer setServoModeSelect(Integer mode) throws ExecutionException, InterruptedException {
        Object[] os = {mode};
        return this.rpcClient.request(robotName+".MotionControl.setServoModeSelect",os, Integer.class);
    }


    /**
     * @return servo mode, @see ServoMode
     */
    public Integer getServoModeSelect() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.getServoModeSelect",null, Integer.class);
    }


    /**
     * Servo to target joint, all single-axis motion must share same end time
     *
     * @param q target joint
     * @param a acc (rad/s^2)
     * @param v speed (rad/s)
     * @param t time
     * @param lookahead_time interpolate time
     * @param gain proportional gain for following target position
     * @return error code
     */
    public Integer servoJoint(List<Double> q, Double a, Double v, Double t, Double lookahead_time, Double gain) throws ExecutionException, InterruptedException {
        // The order is q, a, v, t, lookahead_time, gain. These scalars are all Double, so a
        // misplaced one still compiles.
        Object[] os = {q, a, v, t, lookahead_time, gain};
        return this.rpcClient.request(robotName+".MotionControl.servoJoint",os, Integer.class);
    }


    /**
     * Servo to target cartesian pose
     *
     * @param pose target pose
     * @param a acc (m/s^2)
     * @param v speed (m/s)
     * @param t time
     * @param lookahead_time interpolate time
     * @param gain proportional gain for following target position
     * @return error code
     */
    public Integer servoCartesian(List<Double> pose, Double a, Double v, Double t, Double lookahead_time, Double gain) throws ExecutionException, InterruptedException {
        Object[] os = {pose, a, v, t, lookahead_time, gain};
        return this.rpcClient.request(robotName+".MotionControl.servoCartesian",os, Integer.class);
    }


    /**
     * Servo to target joint include axes
     *
     * @param q target joint
     * @param extq axes target joint
     * @param a acc (rad/s^2)
     * @param v speed (rad/s)
     * @param t time
     * @param lookahead_time lookahead time
     * @param gain proportional gain for following target position
     * @return error code
     */
    public Integer servoJointWithAxes(List<Double> q, List<Double> extq, Double a, Double v, Double t, Double lookahead_time, Double gain )throws ExecutionException, InterruptedException{
        // In this variant extq comes second, right after q and before the scalar limits. Keep it
        // there even if the Java parameters are reordered, because the array order, not the
        // parameter order, is what the remote side sees.
        Object[] os = {q, extq, a, v, t, lookahead_time, gain};
        return this.rpcClient.request(robotName+".MotionControl.servoJointWithAxes",os, Integer.class);
    }


    /**
     * Servo to target joint include axes
     *
     * @param q target joint
     * @param extq axes target joint
     * @param a acc (rad/s^2)
     * @param v speed (rad/s)
     * @param t time
     * @param lookahead_time lookahead time
     * @param gain proportional gain for following target position
     * @param group_name group name of axis group
     * @return error code
     */
    public Integer servoJointWithAxisGroup(List<Double> q, Double a, Double v, Double t, Double lookahead_time, Double gain,String group_name, List<Double> extq)throws ExecutionException, InterruptedException{
        // Unlike servoJointWithAxes, group_name and extq come last here, after gain, in the same
        // order as this method's Java parameters. The remote side matches arguments by position
        // only, so the two variants cannot share one argument layout, and copying one array into
        // the other would hand extq to the a slot.
        Object[] os = {q, a, v, t, lookahead_time, gain, group_name, extq};
        return this.rpcClient.request(robotName+".MotionControl.servoJointWithAxisGroup",os, Integer.class);
    }


    /**
     * Servo to target cartesian pose
     *
     * @param pose target pose
     * @param a acc (m/s^2)
     * @param v speed (m/s)
     * @param t time
     * @param lookahead_time interpolate time
     * @param gain proportional gain for following target position
     * @return error code
     */
    public Integer servoCartesianWithAxes(List<Double> pose, List<Double> extq, Double a, Double v, Double t, Double lookahead_time, Double gain)throws ExecutionException, InterruptedException{
        Object[] os = {pose, extq, a, v, t, lookahead_time, gain};
        return this.rpcClient.request(robotName+".MotionControl.servoCartesianWithAxes",os, Integer.class);
    }

    /**
     * Servo to target cartesian pose
     *
     * @param pose target pose
     * @param a acc (m/s^2)
     * @param v speed (m/s)
     * @param t time
     * @param lookahead_time interpolate time
     * @param gain proportional gain for following target position
     * @param group_name group name of axis group
     * @return error code
     */
    public Integer servoCartesianWithAxisGroup(List<Double> pose, Double a, Double v, Double t, Double lookahead_time, Double gain, String group_name,List<Double> extq)throws ExecutionException, InterruptedException{
        // As in servoJointWithAxisGroup, group_name and extq are appended after gain. This differs
        // from servoCartesianWithAxes, where extq follows pose.
        Object[] os = {pose, a, v, t, lookahead_time, gain, group_name, extq};
        return this.rpcClient.request(robotName+".MotionControl.servoCartesianWithAxisGroup",os, Integer.class);
    }


    /**
     * Track to target joint with smooth on next waypoint
     * @param q target joint
     * @param t interpolate time for next position
     * @param smooth_scale Overshoot ratio on next waypoint [0, 1], from no overshoot to use full speed
     * @param delay_sacle Delay ratio on next waypoint [0, 1], from no delay to use full interpolation time
     * @return error code
     */
    public Integer trackJoint(List<Double> q, Double t, Double smooth_scale, Double delay_sacle) throws ExecutionException, InterruptedException {
        // The [0, 1] ranges documented for smooth_scale and delay_sacle are not checked before
        // sending.
        Object[] os = {q, t, smooth_scale, delay_sacle};
        return this.rpcClient.request(robotName+".MotionControl.trackJoint",os, Integer.class);
    }


    /**
     * Track to target cartesian pose with smooth on next waypoint
     *
     * @param pose target pose
     * @param t interpolate time for next position
     * @param smooth_scale Overshoot ratio on next waypoint
     * @param delay_sacle Delay ratio on next waypoint
     * @return error code
     */
    public Integer trackCartesian(List<Double> pose, Double t, Double smooth_scale, Double delay_sacle) throws ExecutionException, InterruptedException {
        Object[] os = {pose, t, smooth_scale, delay_sacle};
        return this.rpcClient.request(robotName+".MotionControl.trackCartesian",os, Integer.class);
    }


    /**
     * Continuously follow node target joint, start/stop in smooth motion
     *
     * @param q target joint
     * @return error code
     */
    public Integer followJoint(List<Double> q) throws ExecutionException, InterruptedException {
        Object[] os = {q};
        return this.rpcClient.request(robotName+".MotionControl.followJoint",os, Integer.class);
    }


    /**
     * Continuously follow node target pose line, start/stop in smooth motion
     *
     * @param pose target end position, rotation
     * @return error code
     */
    public Integer followLine(List<Double> pose) throws ExecutionException, InterruptedException {
        Object[] os = {pose};
        return this.rpcClient.request(robotName+".MotionControl.followLine",os, Integer.class);
    }


    /**
     * Set joint speed
     *
     * @param qd joint speed
     * @param a acc (rad/s^2)
     * @param t overide motion time if t > 0
     * @return error code
     */
    public Integer speedJoint(List<Double> qd, Double a, Double t) throws ExecutionException, InterruptedException {
        // t is always sent, including zero or negative values. The t > 0 test is not made on this
        // side.
        Object[] os = {qd, a, t};
        return this.rpcClient.request(robotName+".MotionControl.speedJoint",os, Integer.class);
    }


    /**
     * Set speed for joints and axes
     *
     * @param qd joint speed
     * @param a acc (rad/s^2 and m/s^2)
     * @param t overide motion time if t > 0
     * @param group_name group name of axis group
     * @param axis_qd axis speed list set by axis protocol
     * @return error code
     */
    public Integer speedJointWithAxisGroup(List<Double> qd, Double a, Double t, String group_name, List<Double> axis_qd) throws ExecutionException, InterruptedException {
        // axis_qd is the last argument, after group_name.
        Object[] os = {qd, a, t, group_name, axis_qd};
        return this.rpcClient.request(robotName+".MotionControl.speedJointWithAxisGroup",os, Integer.class);
    }


    /**
     * Set joint speed of resume move stop
     *
     * @param qd joint target speed
     * @param a acc (rad/s^2)
     * @param t overide motion time if t > 0
     * @return error code
     */
    public Integer resumeSpeedJoint(List<Double> qd, Double a, Double t) throws ExecutionException, InterruptedException {
        Object[] os = {qd, a, t};
        return this.rpcClient.request(robotName+".MotionControl.resumeSpeedJoint",os, Integer.class);
    }


    /**
     * Set target cartesian speed for line motion
     *
     * @param xd target speed, [vx, vy, vz, wx, wy, wz]
     * @param a acc (m/s^2)
     * @param t overide motion time if t > 0
     * @return error code
     */
    public Integer speedLine(List<Double> xd, Double a, Double t) throws ExecutionException, InterruptedException {
        Object[] os = {xd, a, t};
        return this.rpcClient.request(robotName+".MotionControl.speedLine",os, Integer.class);
    }


    /**
     * Set cartesian speed of resume move stop
     *
     * @param xd target speed, [vx, vy, vz, wx, wy, wz]
     * @param a acc (m/s^2)
     * @param t overide motion time if t > 0
     * @return error code
     */
    public Integer resumeSpeedLine(List<Double> xd, Double a, Double t) throws ExecutionException, InterruptedException {
        Object[] os = {xd, a, t};
        return this.rpcClient.request(robotName+".MotionControl.resumeSpeedLine",os, Integer.class);
    }


    /**
     * Set robot motion to input target position
     *
     * @param q target joint
     * @param a acc (m/s^2)
     * @param v speed (m/s)
     * @param duration movel motion time if t > 0
     * @return error code
     */
    public Integer moveSpline(List<Double> q, Double a, Double v, Double duration) throws ExecutionException, InterruptedException {
        // Unlike moveJoint and moveLine, this sends no blend radius, so the array has four
        // entries.
        Object[] os = {q, a, v, duration};
        return this.rpcClient.request(robotName+".MotionControl.moveSpline",os, Integer.class);
    }


    /**
     * Set robot motion to input joint position with movej command
     *
     * @param q target joint
     * @param a acc (rad/s^2)
     * @param v speed (rad/s)
     * @param blend_radius blend radius
     * @param duration movej motion time if t > 0
     * @return error code
     */
    public Integer moveJoint(List<Double> q, Double a, Double v, Double blend_radius, Double duration) throws ExecutionException, InterruptedException {
        // blend_radius sits between v and duration. All four scalars are Double, so their order is
        // not checked by the compiler.
        Object[] os = {q, a, v, blend_radius, duration};
        return this.rpcClient.request(robotName+".MotionControl.moveJoint",os, Integer.class);
    }


    /**
     * Set robot and axes motion to input joint position with movej command
     *
     * @param q target joint
     * @param a acc (rad/s^2 and m/s^2)
     * @param v speed (rad/s and m/s)
     * @param blend_radius blend radius
     * @param duration movej motion time if t > 0
     * @param group_name group name of axis group
     * @param extq axis position list set by axis protocol)
     * @return error code
     */
    public Integer moveJointWithAxisGroup(List<Double> q, Double a, Double v, Double blend_radius, Double duration, String group_name, List<Double> extq) throws ExecutionException, InterruptedException {
        // This keeps moveJoint's first five arguments in the same order and appends group_name and
        // extq.
        Object[] os = {q, a, v, blend_radius, duration, group_name, extq};
        return this.rpcClient.request(robotName+".MotionControl.moveJointWithAxisGroup",os, Integer.class);
    }


    /**
     * Set resume joint target of resume move stop
     *
     * @param q target joint
     * @param a acc (rad/s^2)
     * @param v speed (rad/s)
     * @param duration movej motion time if t > 0
     * @return error code
     */
    public Integer resumeMoveJoint(List<Double> q, Double a, Double v, Double duration) throws ExecutionException, InterruptedException {
        Object[] os = {q, a, v, duration};
        return this.rpcClient.request(robotName+".MotionControl.resumeMoveJoint",os, Integer.class);
    }


    /**
     * Set robot motion to input line position with moveline command
     *
     * @param pose target pose (position, rotation), [x, y, z, Rx, Ry, Rz]
     * @param a acc (m/s^2)
     * @param v speed (m/s)
     * @param blend_radius blend radius
     * @param duration movej motion time if t > 0
     * @return error code
     */
    public Integer moveLine(List<Double> pose, Double a, Double v, Double blend_radius, Double duration) throws ExecutionException, InterruptedException {
        // pose gets no length check. A list with more or fewer than six entries is sent unchanged.
        Object[] os = {pose, a, v, blend_radius, duration};
        return this.rpcClient.request(robotName+".MotionControl.moveLine",os, Integer.class);
    }


    /**
     * Set robot and axis motion to input line position with movel command
     *
     * @param pose target pose (position, rotation)
     * @param a acc (rad/s^2 and m/s^2)
     * @param v speed (rad/s and m/s)
     * @param blend_radius blend radius
     * @param duration movej motion time if t > 0
     * @param group_name group name of axis group
     * @param extq axis target joint or pose (point list set by axis protocol)
     * @return error code
     */
    public Integer moveLineWithAxisGroup(List<Double> pose, Double a, Double v, Double blend_radius, Double duration, String group_name, List<Double> extq) throws ExecutionException, InterruptedException {
        // This keeps moveLine's first five arguments and appends group_name and extq.
        Object[] os = {pose, a, v, blend_radius, duration, group_name, extq};
        return this.rpcClient.request(robotName+".MotionControl.moveLineWithAxisGroup",os, Integer.class);
    }


    /**
     * Set robot and axes motion to input line position with move pl command
     *
     * @param pose target pose
     * @param a acc (rad/s^2)
     * @param v speed (m/s)
     * @param blend_radius blend radius
     * @return error code
     */
    public Integer moveProcess(List<Double> pose, Double a, Double v, Double blend_radius) throws ExecutionException, InterruptedException {
        // No duration is sent, so the array has four entries.
        Object[] os = {pose, a, v, blend_radius};
        return this.rpcClient.request(robotName+".MotionControl.moveProcess",os, Integer.class);
    }


    /**
     * Set root line target of resume move stop
     *
     * @param pose target pose (position, rotation), [x, y, z, Rx, Ry, Rz]
     * @param a acc (m/s^2)
     * @param v speed (m/s)
     * @param duration movej motion time if t > 0
     * @return error code
     */
    public Integer resumeMoveLine(List<Double> pose, Double a, Double v, Double duration) throws ExecutionException, InterruptedException {
        Object[] os = {pose, a, v, duration};
        return this.rpcClient.request(robotName+".MotionControl.resumeMoveLine",os, Integer.class);
    }


    /**
     * Set robot motion to input circle position with movec command
     *
     * @param via_pose via pose
     * @param end_pose end pose
     * @param a acc (rad/s^2)
     * @param v speed (rad/s)
     * @param blend_radius blend radius
     * @param duration movec motion time if t > 0
     * @return error code
     */
    public Integer moveCircle(List<Double> via_pose, List<Double> end_pose, Double a, Double v, Double blend_radius, Double duration) throws ExecutionException, InterruptedException {
        // via_pose comes before end_pose. Both are List<Double>, so swapping them compiles and
        // makes the target the via point.
        Object[] os = {via_pose, end_pose, a, v, blend_radius, duration};
        return this.rpcClient.request(robotName+".MotionControl.moveCircle",os, Integer.class);
    }


    /**
     * Set robot and axes motion to input circle position with movec command
     *
     * @param via_pose via pose
     * @param end_pose end pose
     * @param a acc (rad/s^2 and m/s^2)
     * @param v speed (rad/s and m/s)
     * @param blend_radius blend radius
     * @param duration movej motion time if t > 0
     * @param group_name group name of axis group
     * @param extq axis target joint or pose (point list set by axis protocol)
     * @return error code
     */
    public Integer moveCircleWithAxisGroup(List<Double> via_pose, List<Double> end_pose, Double a, Double v, Double blend_radius, Double duration, String group_name, List<Double> extq) throws ExecutionException, InterruptedException {
        // This keeps moveCircle's six arguments and appends group_name and extq.
        Object[] os = {via_pose, end_pose, a, v, blend_radius, duration, group_name, extq};
        return this.rpcClient.request(robotName+".MotionControl.moveCircleWithAxisGroup",os, Integer.class);
    }


    /**
     * Set circle path mode
     *
     * @param mode @see CirclePathMode
     * @return error code
     */
    public Integer setCirclePathMode(Integer mode) throws ExecutionException, InterruptedException {
        Object[] os = {mode};
        return this.rpcClient.request(robotName+".MotionControl.setCirclePathMode",os, Integer.class);
    }


    /**
     * Exec special circle
     *
     * @param param param of circle, include special_mode(@see CircleSpecialMode), start_position, target_position, coord_affine
     * @return error code
     */
    public Integer moveCircle2(Object param) throws ExecutionException, InterruptedException {
        // param is sent as one opaque argument. Its fields are neither built nor validated here,
        // so what the controller receives depends entirely on how the RPC client serializes the
        // object.
        Object[] os = {param};
        return this.rpcClient.request(robotName+".MotionControl.moveCircle2",os, Integer.class);
    }


    /**
     * Allocate a new waypoints buffer
     *
     * @param name name of buffer
     * @param type type of buffer
     * @param size size of buffer
     * @return error code
     */
    public Integer pathBufferAlloc(String name, Integer type, Integer size) throws ExecutionException, InterruptedException {
        // size is forwarded without a lower bound, so zero or negative sizes reach the controller.
        Object[] os = {name, type, size};
        return this.rpcClient.request(robotName+".MotionControl.pathBufferAlloc",os, Integer.class);
    }


    /**
     * Append waypoints to buffer
     *
     * @param name name of buffer
     * @param waypoints waypoint list
     * @return error code
     */
    public Integer pathBufferAppend(String name, List<List<Double>> waypoints) throws ExecutionException, InterruptedException {
        // The whole nested list is a single argument. Waypoints are not split across calls, so a
        // large list goes out in one request.
        Object[] os = {name, waypoints};
        return this.rpcClient.request(robotName+".MotionControl.pathBufferAppend",os, Integer.class);
    }


    /**
     * Evaluate buffer by parameter
     *
     * @param name name of buffer
     * @param a acceleration scale factor for acceleration
     * @param v velocity scale factor for velocity
     * @param t computed time or be used for planning
     * @return error code
     */
    public Integer pathBufferEval(String name, List<Double> a, List<Double> v, Double t) throws ExecutionException, InterruptedException {
        // a and v are lists while t is a single Double. They are sent in that order.
        Object[] os = {name, a, v, t};
        return this.rpcClient.request(robotName+".MotionControl.pathBufferEval",os, Integer.class);
    }


    /**
     * Check if valid trajectory is selected
     */
    public Boolean pathBufferValid(String name) throws ExecutionException, InterruptedException {
        // Unlike most calls that take a buffer name, this returns a Boolean, not an error code.
        Object[] os = {name};
        return this.rpcClient.request(robotName+".MotionControl.pathBufferValid",os, Boolean.class);
    }


    /**
     * Free a waypoint buffer
     *
     * @param name name of buffer
     * @return error code
     */
    public Integer pathBufferFree(String name) throws ExecutionException, InterruptedException {
        Object[] os = {name};
        return this.rpcClient.request(robotName+".MotionControl.pathBufferFree",os, Integer.class);
    }


    /**
     * @return list name of buffers
     */
    public List<String> pathBufferList() throws ExecutionException, InterruptedException {
        // This is an unchecked conversion from the raw List.class to List<String>. Element types
        // are not verified when the list is returned.
        return this.rpcClient.request(robotName+".MotionControl.pathBufferList",null, List.class);
    }


    /**
     * Set selected trajectory to move
     *
     * @param name name of buffer
     * @return error code
     */
    public Integer movePathBuffer(String name) throws ExecutionException, InterruptedException {
        Object[] os = {name};
        return this.rpcClient.request(robotName+".MotionControl.movePathBuffer",os, Integer.class);
    }


    /**
     * @brief moveIntersection: Move tool to position from free space into a pipe and prepare for workpiece shape tracking
     *
     * @param poses all tool poses keypoints
     * @param a acc (m/s^2)
     * @param v speed (m/s)
     * @param main_pipe_radius main pipe radius (m)
     * @param sub_pipe_radius sub pipe radius (m)
     * @param normal_distance distance between tool to pipe wall when tracking pipe
     * @param normal_alpha normal alpha of tool when tracking pipe
     * @return error code
     */
    public Integer moveIntersection(List<List<Double>> poses, Double a, Double v,
                                    Double main_pipe_radius, Double sub_pipe_radius, Double normal_distance, Double normal_alpha) throws ExecutionException, InterruptedException {
        // poses is one nested-list argument, followed by six scalars in parameter order.
        Object[] os = {poses, a, v, main_pipe_radius, sub_pipe_radius, normal_distance, normal_alpha};
        return this.rpcClient.request(robotName+".MotionControl.moveIntersection",os, Integer.class);
    }


    /**
     * Decelerate joint to stop
     *
     * @param acc deceleration (rad/s^2)
     * @return error code
     */
    public Integer stopJoint(Double acc) throws ExecutionException, InterruptedException {
        Object[] os = {acc};
        return this.rpcClient.request(robotName+".MotionControl.stopJoint",os, Integer.class);
    }


    /**
     * Soft stop joint for resume
     *
     * @param acc acceleration (rad/s^2)
     * @return error code
     */
    public Integer resumeStopJoint(Double acc) throws ExecutionException, InterruptedException {
        Object[] os = {acc};
        return this.rpcClient.request(robotName+".MotionControl.resumeStopJoint",os, Integer.class);
    }


    /**
     * Decelerate line to stop
     *
     * @param acc deceleration position (m/s^2)
     * @param acc_rot deceleration rotation (rad/s^2)
     * @return error code
     */
    public Integer stopLine(Double acc, Double acc_rot) throws ExecutionException, InterruptedException {
        // The position deceleration comes before the rotation deceleration. Both are Double, so a
        // swap compiles.
        Object[] os = {acc, acc_rot};
        return this.rpcClient.request(robotName+".MotionControl.stopLine",os, Integer.class);
    }


    /**
     * Soft stop for resuming
     *
     * @param acc acceleration of position (m/s^2)
     * @param acc_rot acceleration of rotation (rad/s^2)
     * @return error code
     */
    public Integer resumeStopLine(Double acc, Double acc_rot) throws ExecutionException, InterruptedException {
        Object[] os = {acc, acc_rot};
        return this.rpcClient.request(robotName+".MotionControl.resumeStopLine",os, Integer.class);
    }


    /**
     * Start to weave
     *
     * @param params param of weave, 'type'(@see WeaveType), 'frame'(@see WeaveWorldFrame), 'number'(weave number), 'period', 'amplitude', 'left_stay_time',
     * 'right_stay_time', 'direction'(@see WeaveDirection)
     * @return error code
     */
    public Integer weaveStart(String params) throws ExecutionException, InterruptedException {
        // params travels as a single string. The keys listed in the doc are not parsed or checked
        // on this side, so a malformed string is reported only through the returned code.
        Object[] os = {params};
        return this.rpcClient.request(robotName+".MotionControl.weaveStart",os, Integer.class);
    }


    /**
     * Stop weave
     *
     * @return error code
     */
    public Integer weaveEnd() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.weaveEnd",null, Integer.class);
    }


    /**
     * Save current path, only used for trajectory replay
     *
     * @param keep_sync keep synchornize
     * @return error code
     */
    public Integer storePath(Boolean keep_sync) throws ExecutionException, InterruptedException {
        Object[] os = {keep_sync};
        return this.rpcClient.request(robotName+".MotionControl.storePath",os, Integer.class);
    }


    /**
     * Stop joint move for trajectory replay
     *
     * @param quick true for stop now, false for stop when this line is executed
     * @param all_tasks whether to stop all tasks
     * @return error code
     */
    public Integer stopMove(Boolean quick, Boolean all_tasks) throws ExecutionException, InterruptedException {
        // quick comes before all_tasks. Both are Boolean, so swapping them in the array compiles
        // and silently changes which behaviour is requested.
        Object[] os = {quick, all_tasks};
        return this.rpcClient.request(robotName+".MotionControl.stopMove",os, Integer.class);
    }


    /**
     * Active joint move for trajectory replay
     *
     * @return error code
     */
    public Integer startMove() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.startMove",null, Integer.class);
    }


    /**
     * Clear recorded path for trajectory replay
     *
     * @return error code
     */
    public Integer clearPath() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.clearPath",null, Integer.class);
    }


    /**
     * Restore recorded path for trajectory replay
     *
     * @return error code
     */
    public Integer restoPath() throws ExecutionException, InterruptedException {
        // The request string repeats this method's name exactly. Only the string selects the
        // remote method, so renaming the Java method has no effect on the call, and editing the
        // string changes which remote method runs.
        return this.rpcClient.request(robotName+".MotionControl.restoPath",null, Integer.class);
    }


    /**
     * Set trajectory sample period
     *
     * @param sample_time sample time.
     * @return error code
     */
    public Integer setFuturePointSamplePeriod(Double sample_time) throws ExecutionException, InterruptedException {
        Object[] os = {sample_time};
        return this.rpcClient.request(robotName+".MotionControl.setFuturePointSamplePeriod",os, Integer.class);
    }


    /**
     * Get future path points of joints [j1, j2, j3, j4, j5, j6] etc
     *
     * @return joint list of motion trajectory in next sample_time
     */
    public List<List<Double>> getFuturePathPointsJoint() throws ExecutionException, InterruptedException {
        // This is an unchecked conversion from the raw List.class to List<List<Double>>. Neither
        // the outer nor the inner lists are type-checked here.
        return this.rpcClient.request(robotName+".MotionControl.getFuturePathPointsJoint",null, List.class);
    }


    /**
     * Track circle by encoder with anti-clockwise
     *
     * @param encoder_id encoder_id
     * @param center center coord of circle
     * @param rotate_tool keep tool orientation
     * @return error code
     */
    public Integer conveyorTrackCircle(Integer encoder_id, List<Double> center, Boolean rotate_tool) throws ExecutionException, InterruptedException {
        // encoder_id is the first argument in every conveyor call in this class.
        Object[] os = {encoder_id, center, rotate_tool};
        return this.rpcClient.request(robotName+".MotionControl.conveyorTrackCircle",os, Integer.class);
    }


    /**
     * Track by encoder along straight line
     *
     * @param encoder_id encoder_id
     * @param direction direction, [dx, dy, dz, dRx, dRy, dRz], motion direction and orientation switch
     * @return error code
     */
    public Integer conveyorTrackLine(Integer encoder_id, List<Double> direction) throws ExecutionException, InterruptedException {
        Object[] os = {encoder_id, direction};
        return this.rpcClient.request(robotName+".MotionControl.conveyorTrackLine",os, Integer.class);
    }


    /**
     * Stop conveyor tracking
     *
     * @param encoder_id encoder_id
     * @param a deceleration (m/s^2), less than zero to disable stop motion
     * @return error code
     */
    public Integer conveyorTrackStop(Integer encoder_id, Double a) throws ExecutionException, InterruptedException {
        Object[] os = {encoder_id, a};
        return this.rpcClient.request(robotName+".MotionControl.conveyorTrackStop",os, Integer.class);
    }


    /**
     * Enable/disable conveyor tracking
     *
     * @param encoder_id encoder_id
     * @return bool swithced tracking encoder
     */
    public Boolean conveyorTrackSwitch(Integer encoder_id) throws ExecutionException, InterruptedException {
        Object[] os = {encoder_id};
        return this.rpcClient.request(robotName+".MotionControl.conveyorTrackSwitch",os, Boolean.class);
    }


    /**
     * Has items on conveyor to track
     *
     * @param encoder_id encoder_id
     * @return bool has items
     */
    public Boolean hasItemOnConveyorToTrack(Integer encoder_id)throws ExecutionException, InterruptedException{
        Object[] os = {encoder_id};
        return this.rpcClient.request(robotName+".MotionControl.hasItemOnConveyorToTrack",os, Boolean.class);
    }


    /**
     * Creat track object
     *
     * @param encoder_id encoder_id
     * @param item_id item_id
     * @param offset item offset
     * @return error code
     */
    public Integer conveyorTrackCreatItem(Integer encoder_id, Integer item_id, List<Double> offset)throws ExecutionException, InterruptedException{
        Object[] os = {encoder_id, item_id, offset};
        return this.rpcClient.request(robotName+".MotionControl.conveyorTrackCreatItem",os, Integer.class);
    }


    /**
     * Set encoder ticks for 1m movement
     *
     * @param encoder_id encoder_id
     * @param tick_per_unit tick_per_unit
     * @return error code
     */
    public Integer setConveyorTrackEncoder(Integer encoder_id, Integer tick_per_unit)throws ExecutionException, InterruptedException{
        Object[] os = {encoder_id, tick_per_unit};
        // tick_per_unit is an Integer, so fractional ticks per unit cannot be passed through this
        // method.
        return this.rpcClient.request(robotName+".MotionControl.setConveyorTrackEncoder",os, Integer.class);
    }


    /**
     * @brief setConveyorTrackType
     * @param encoder_id encoder_id
     * @param type 0 for line, 1 for circle
     * @return error code
     */
    public Integer setConveyorTrackType(Integer encoder_id, Integer type)throws ExecutionException, InterruptedException{
        Object[] os = {encoder_id, type};
        return this.rpcClient.request(robotName+".MotionControl.setConveyorTrackType",os, Integer.class);
    }


    /**
     * @brief setConveyorTrackCompensate
     * @param encoder_id encoder_id
     * @param comp velocity compensate value (0. ~ 1.)
     * @return error code
     */
    public Integer setConveyorTrackCompensate(Integer encoder_id, Double comp)throws ExecutionException, InterruptedException{
        Object[] os = {encoder_id, comp};
        return this.rpcClient.request(robotName+".MotionControl.setConveyorTrackCompensate",os, Integer.class);
    }


    /**
     * Set conveyor tracking limit
     *
     * @param encoder_id encoder_id
     * @param limit tracking limit
     * @return error code
     */
    public Integer setConveyorTrackLimit(Integer encoder_id, Double limit)throws ExecutionException, InterruptedException{
        Object[] os = {encoder_id, limit};
        return this.rpcClient.request(robotName+".MotionControl.setConveyorTrackLimit",os, Integer.class);
    }


    /**
     * Set conveyor tracking start window
     *
     * @param encoder_id encoder_id
     * @param window_min start window min
     * @param window_max start window max
     * @return error code
     */
    public Integer setConveyorTrackStartWindow(Integer encoder_id, Double window_min, Double window_max)throws ExecutionException, InterruptedException{
        // window_min comes before window_max. Both are Double, and no min-not-above-max check is
        // made here.
        Object[] os = {encoder_id, window_min, window_max};
        return this.rpcClient.request(robotName+".MotionControl.setConveyorTrackStartWindow",os, Integer.class);
    }


    /**
     * Set tracking sensor offset value
     *
     * @param encoder_id encoder_id
     * @param offset sensor offset (m)
     * @return error code
     */
    public Integer setConveyorTrackSensorOffset(Integer encoder_id, Double offset)throws ExecutionException, InterruptedException{
        Object[] os = {encoder_id, offset};
        return this.rpcClient.request(robotName+".MotionControl.setConveyorTrackSensorOffset",os, Integer.class);
    }


    /**
     * Set conveyor tracking synchornize separation
     *
     * @param encoder_id encoder_id
     * @param distance distance threshold
     * @param time time threshold
     * @return error code
     */
    public Integer setConveyorTrackSyncSeparation(Integer encoder_id, Double distance, Double time)throws ExecutionException, InterruptedException{
        // distance comes before time. Both are Double, so a swap compiles.
        Object[] os = {encoder_id, distance, time};
        return this.rpcClient.request(robotName+".MotionControl.setConveyorTrackSyncSeparation",os, Integer.class);
    }


    /**
     * Set velocity threshold for conveyor tracking task(static)
     *
     * @param encoder_id encoder_id
     * @param threshold velocity threshold
     * @return error code
     */
    public Integer setConveyorTrackVelThreshold(Integer encoder_id, Double threshold) throws ExecutionException, InterruptedException{
        Object[] os = {encoder_id, threshold};
        return this.rpcClient.request(robotName+".MotionControl.setConveyorTrackVelThreshold",os, Integer.class);
    }


    /**
     * Set conveyor item trigger IO
     *
     * @param encoder_id encoder_id
     * @param io_type IO type
     * @param io_index IO index
     * @param trig_edge trigger edge
     * @return error code
     */
    public Integer setConveyorItemTrigIO(Integer encoder_id, RobotIOType io_type, Integer io_index, Boolean trig_edge)throws ExecutionException, InterruptedException{
        // io_type is placed in the array as the enum constant itself, not as its ordinal or name.
        // How it is encoded is left to the RPC client.
        Object[] os = {encoder_id, io_type, io_index, trig_edge};
        return this.rpcClient.request(robotName+".MotionControl.setConveyorItemTrigIO",os, Integer.class);
    }


    /**
     * Judge whether conveyor exceed limit
     *
     * @param encoder_id encoder_id
     * @return wether conveyor exceed
     */
    public Boolean isConveyorTrackExceed(Integer encoder_id)throws ExecutionException, InterruptedException{
        Object[] os = {encoder_id};
        return this.rpcClient.request(robotName+".MotionControl.isConveyorTrackExceed",os, Boolean.class);
    }


    /**
     * Judge whether conveyor sync
     *
     * @param encoder_id encoder_id
     * @return bool whether conveyor sync
     */
    public Boolean isConveyorTrackSync(Integer encoder_id)throws ExecutionException, InterruptedException{
        Object[] os = {encoder_id};
        return this.rpcClient.request(robotName+".MotionControl.isConveyorTrackSync",os, Boolean.class);
    }

    /**
     * Clear tracking items
     *
     * @param encoder_id encoder_id
     * @return error code
     */
    public Integer conveyorTrackClearItems(Integer encoder_id)throws ExecutionException, InterruptedException{
        Object[] os = {encoder_id};
        return this.rpcClient.request(robotName+".MotionControl.conveyorTrackClearItems",os, Integer.class);
    }


    /**
     * @return waiting tracking item id list
     */
    public List<Integer> getConveyorTrackQueue(Integer encoder_id)throws ExecutionException, InterruptedException{
        Object[] os = {encoder_id};
        // This is an unchecked conversion from the raw List.class to List<Integer>. If the client
        // decodes the ids as another numeric type, reading an element as an Integer throws
        // ClassCastException at the point of use, not here.
        return this.rpcClient.request(robotName+".MotionControl.getConveyorTrackQueue",os, List.class);
    }


    /**
     * @return next tracking item id
     */
    public Integer getConveyorTrackNextItem(Integer encoder_id)throws ExecutionException, InterruptedException{
        Object[] os = {encoder_id};
        return this.rpcClient.request(robotName+".MotionControl.getConveyorTrackNextItem",os, Integer.class);
    }


    /**
     * move a cirle arc path define by pathcirle variable, unlike the standard moveCirle ,the path is not a complete circle arc path, it is a helical path
     *
     * @param param spiral path parameters
     * @param blend_radius the radius of the rounding at the movement target point
     * @param v The maximum linear velocity of the robot arm moving during this motion.(m/s)
     * @param a The maximum linear acceleration of the robot arm moving during this motion.(m/s^2)
     * @param t Optimize speed, not used
     * @return error code
     */
    public Integer moveSpiral(Object param, Double blend_radius, Double v, Double a, Double t) throws ExecutionException, InterruptedException{
        // t is documented as not used but is still sent, so the call always has five arguments;
        // dropping it changes the arity the remote side receives. As in pathOffsetLimits, v
        // precedes a here, unlike moveJoint and moveLine.
        Object []os = {param, blend_radius, v, a, t};
        return this.rpcClient.request(robotName+".MotionControl.moveSpiral",os, Integer.class);
    }


    /**
     * pose path supervise
     *
     * @param v vel limit
     * @param a acc limit
     * @return error code
     */
    public Integer pathOffsetLimits(Double v, Double a)throws ExecutionException, InterruptedException{
        Object []os = {v, a};
        // v comes before a here, the reverse of the a-before-v order used by the move and servo
        // methods. Both are Double, so swapping them compiles without any warning and silently
        // exchanges the two limits.
        return this.rpcClient.request(robotName+".MotionControl.pathOffsetLimits",os, Integer.class);
    }


    /**
     * set offset reference coord for path offset
     *
     * @param ref_coord reference coord
     * @return error code@see ErrorCode
     */
    public Integer pathOffsetCoordinate(Integer ref_coord)throws ExecutionException, InterruptedException{
        Object []os = {ref_coord};
        return this.rpcClient.request(robotName+".MotionControl.pathOffsetCoordinate",os, Integer.class);
    }


    /**
     * get LookAhead queue size
     *
     * @return size
     */
    public Integer getLookAheadSize()throws ExecutionException, InterruptedException{
        return this.rpcClient.request(robotName+".MotionControl.getLookAheadSize",null, Integer.class);
    }


    /**
     * set LookAhead queue size
     *
     * @param size integer [1--- 30]*
     * @return error code
     */
    public Integer setLookAheadSize(Integer size)throws ExecutionException, InterruptedException{
        Object []os = {size};
        // The [1, 30] range is not enforced here, so out-of-range sizes are forwarded.
        return this.rpcClient.request(robotName+".MotionControl.setLookAheadSize",os, Integer.class);
    }


    /**
     * set offset supervise
     *
     * @param min offset min value
     * @param max offset max value
     * @param strategy supervise strategy, @see OffsetSupviseType
     * @return error code
     */
    public Integer pathOffsetSupv(List<Double> min, List<Double> max, Integer strategy)throws ExecutionException, InterruptedException{
        // min and max are both List<Double>. Their lengths and their order relative to each other
        // are not checked.
        Object []os = {min, max, strategy};
        return this.rpcClient.request(robotName+".MotionControl.pathOffsetSupv",os, Integer.class);
    }


    /**
     * filter buffer
     *
     * @param name name of buffer
     * @return error code
     */
    public Integer pathBufferFilter(String name, Integer order, Double fd, Double fs)throws ExecutionException, InterruptedException{
        // order, fd and fs are forwarded without interpretation, after the buffer name.
        Object []os = {name, order, fd, fs};
        return this.rpcClient.request(robotName+".MotionControl.pathBufferFilter",os, Integer.class);
    }


    /**
     * @brief weaveUpdateParameters
     * @param params param of weave, 'type'(@see WeaveType), 'frame'(@see WeaveWorldFrame), 'arc', 'period', 'up_width', 'down_width', 'center_stay_time', 'dwell_time',
     * @return error code
     */
    public Integer weaveUpdateParameters(String params)throws ExecutionException, InterruptedException{
        Object []os = {params};
        return this.rpcClient.request(robotName+".MotionControl.weaveUpdateParameters",os, Integer.class);
    }


    /**
     * enable joint soft servo mode, the controller will limit the torque of joints
     *
     * @param stiffness vector in joint space, each value [0--- 1]*
     */
    public Integer enableJointSoftServo(List<Double> stiffness)throws ExecutionException, InterruptedException{
        Object []os = {stiffness};
        // The stiffness values are not clamped to [0, 1] before sending.
        return this.rpcClient.request(robotName+".MotionControl.enableJointSoftServo",os, Integer.class);
    }


    /**
     * disable joint soft servo mode
     */
    public Integer disableJointSoftServo()throws ExecutionException, InterruptedException{
        return this.rpcClient.request(robotName+".MotionControl.disableJointSoftServo", null, Integer.class);
    }


    /**
     * whether joint soft servo mode is enabled
     *
     * @return whether enabled
     */
    public Boolean isJointSoftServoEnabled()throws ExecutionException, InterruptedException{
        return this.rpcClient.request(robotName+".MotionControl.isJointSoftServoEnabled",null, Boolean.class);
    }


    /**
     * start vibration suppression, only joint motion move/speed commands are supported on successful enabling
     *
     * @param omega the vibrate frequency estimation at each joint, [0 --- 30] rad/s
     * @param zeta the corresponding damping ratio, [0 --- 1]
     * @param level the speed curve of suppression, 1 for only acceleration curve is adjusted, 3 for first and third order are adjusted
     * @return error code
     */
    public Integer enableVibrationSuppress(List<Double> omega, List<Double> zeta, Integer level)throws ExecutionException, InterruptedException{
        Object []os = {omega, zeta, level};
        // The ranges for omega and zeta, and the documented level values 1 and 3, are not checked
        // here. Any Integer level is forwarded.
        return this.rpcClient.request(robotName+".MotionControl.enableVibrationSuppress",os, Integer.class);
    }


    /**
     * stop vibration suppression
     *
     * @return error code
     */
    public Integer disbaleVibrationSuppress()throws ExecutionException, InterruptedException{
        return this.rpcClient.request(robotName+".MotionControl.disbaleVibrationSuppress",null, Integer.class);
    }


    /**
     * set whether to enable global time optimal
     *
     * @param enable whether enable
     * @return error code
     */
    public Integer setTimeOptimalEnable(Boolean enable)throws ExecutionException, InterruptedException{
        Object []os = {enable};
        return this.rpcClient.request(robotName+".MotionControl.setTimeOptimalEnable",os, Integer.class);
    }


    /**
     * whether global time optimal is enabled
     *
     * @return enabled state
     */
    public Boolean isTimeOptimalEnabled()throws ExecutionException, InterruptedException{
        return this.rpcClient.request(robotName+".MotionControl.isTimeOptimalEnabled",null, Boolean.class);
    }


    /**
     * whether global time optimal is supported
     *
     * @return supported state
     */
    public Boolean isSupportedTimeOptimal()throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.isSupportedTimeOptimal", null, Boolean.class);
    }


    /**
     * set the max linear velocity of tcp
     *
     * @param v the max linear velocity of tcp
     * @return error code
     */
    public Integer setTcpMaxLinearVelocity(Double v) throws ExecutionException, InterruptedException {
        Object []os = {v};
        return this.rpcClient.request(robotName+".MotionControl.setTcpMaxLinearVelocity",os, Integer.class);
    }


    /**
     * get the max linear velocity of tcp
     *
     * @return max linear velocity
     */
    public Double getTcpMaxLinearVelocity() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.getTcpMaxLinearVelocity", null, Double.class);
    }


    /**
     * reset the max linear velocity of tcp
     *
     * @return error code
     */
    public Integer resetTcpMaxLinearVelocity()throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.resetTcpMaxLinearVelocity", null, Integer.class);
    }


    /**
     * set end path
     *
     * @return error code
     */
    public Integer setEndPath()throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.setEndPath", null, Integer.class);
    }


    /**
     * get weave direction
     *
     * @return weave direction
     */
    public Integer getWeaveDirection()throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.getWeaveDirection", null, Integer.class);
    }


    /**
     * whether advanced blendradius is enabled
     *
     * @return enabled
     */
    public Boolean isAdaptiveBlendRadiusEnabled()throws ExecutionException, InterruptedException {
        return this.rpcClient.request(robotName+".MotionControl.isAdaptiveBlendRadiusEnabled", null, Boolean.class);
    }


    /**
     * enable or disable advanced blendradius
     *
     * @param enable whether enable
     * @return error code
     */
    public Integer setAdaptiveBlendRadiusEnable(Boolean enable)throws ExecutionException, InterruptedException {
        Object []os = {enable};
        return this.rpcClient.request(robotName+".MotionControl.setAdaptiveBlendRadiusEnable",os, Integer.class);
    }

}
