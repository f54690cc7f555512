package cn.galritra.aubo_sdk.aubo.enums;

/**
 * IO group of a signal, as MotionControl.setConveyorItemTrigIO takes it. It goes on the wire as
 * the constant's name, while IoControl passes the same choice as an Integer io_type.
 */
public enum RobotIOType {
    Standard,
    Tool,
    Configurable,
}
