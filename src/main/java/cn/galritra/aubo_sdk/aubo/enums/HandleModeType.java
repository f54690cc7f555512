/*
 * Declares three handle mode constants, None, Default and MultiFuncG1, whose ordinals follow this
 * order.
 */
package cn.galritra.aubo_sdk.aubo.enums;

public enum HandleModeType {
    None,
    Default,
    MultiFuncG1,
}
