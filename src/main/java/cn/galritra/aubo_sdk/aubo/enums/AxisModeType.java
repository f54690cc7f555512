package cn.galritra.aubo_sdk.aubo.enums;

/**
 * Position mode of an external axis, as returned by AxisInterface.getAxisModeType: relative to
 * absolute or absolute to relative. The controller sends the constant's name.
 */
public enum AxisModeType {
    RelativeToAbsolute,
    AbsoluteToRelative,
}
