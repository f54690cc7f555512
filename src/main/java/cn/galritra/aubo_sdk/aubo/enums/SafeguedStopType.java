package cn.galritra.aubo_sdk.aubo.enums;

/**
 * Stop strategy in force after a safeguard stop, as RobotConfig.getSafeguardStopType returns it.
 * The controller sends the constant's name.
 */
public enum SafeguedStopType {
    None,
    Stop0,
    Stop1,
    Stop2,
}
