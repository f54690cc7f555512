package cn.galritra.aubo_sdk.aubo.enums;

/**
 * Action bound to a digital input, set and read by IoControl per input group. Default means the
 * input has no action; setDigitalInputActionDefault puts every input back to it.
 */
public enum StandardInputAction {
    Default,
    Handguide,
    GoHome,
    Pause,
    Resume,
    Stop,
}
