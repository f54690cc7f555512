package cn.galritra.ui.activity

import cn.galritra.data.bridge.AuboSdkBridgeManager

/**
 * Applies [enabled] to the RTDE JS bridge, unless a newer bridge lifecycle generation
 * has started since [generation] was taken.
 */
internal fun RobotMainActivity.updateRtdeJsBridgeEnabled(
    generation: Int,
    enabled: Boolean,
) {
    // A newer generation already owns the bridge state, so this stale update is dropped.
    if (generation != rtdeBridgeLifecycleGeneration) {
        return
    }
    AuboSdkBridgeManager.getInstance().setRtdeJsBridgeEnabled(enabled)
}
