// Placeholder until issue 8 lands.
package cn.galritra.voicewake

class VoiceAudioArbitrator(
    testMode: Boolean,
    stopElementVoiceTest: (String) -> Unit,
    isVoiceWakeRunning: () -> Boolean,
    stopTts: () -> Boolean,
) {
    val voiceWakeEnabled: Boolean = false
    val webAudioCaptureActive: Boolean = false
    val pageInForeground: Boolean = false

    fun updateMediaModeForceAsset(forceAsset: Boolean) = Unit

    fun setVoiceWakeEnabled(enabled: Boolean) = Unit

    fun setWebAudioCaptureActive(active: Boolean) = Unit

    fun setPageInForeground(foreground: Boolean) = Unit

    fun release() = Unit
}
