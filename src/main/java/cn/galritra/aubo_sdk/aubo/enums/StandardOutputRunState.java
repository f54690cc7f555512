package cn.galritra.aubo_sdk.aubo.enums;

/**
 * Robot state that a digital or analog output follows, set and read by IoControl per output group.
 * None means the output is driven only by the program; setDigitalOutputRunstateDefault puts every
 * digital output back to it.
 */
public enum StandardOutputRunState {
    None,
    Running,
    Paused,
    Stopped,
    Error,
}
