package cn.galritra.voicewake

import android.app.Activity
import android.webkit.PermissionRequest
import cn.galritra.baseframe.util.Logger

/**
 * Answers the page's permission requests: the microphone is granted once the app holds
 * RECORD_AUDIO, every other resource is denied. Each answer reports whether the page now captures
 * audio.
 */
class WebAudioPermissionDelegate(
    private val activity: Activity,
    private val requestRecordAudioPermission: ((Boolean) -> Unit) -> Unit,
    private val onAudioCaptureStateChanged: (Boolean) -> Unit,
) {

    companion object {
        private const val TAG = "WebAudioPermission"
    }

    // Requests waiting for the RECORD_AUDIO answer; touched on the UI thread only. A request the
    // page cancels meanwhile is dropped, so its late answer changes nothing.
    private val pending = mutableSetOf<PermissionRequest>()

    fun onPermissionRequest(request: PermissionRequest) {
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE !in request.resources) {
            Logger.w(TAG, "deny ${request.resources.joinToString()} for ${request.origin}")
            request.deny()
            return
        }
        pending += request
        requestRecordAudioPermission { granted ->
            activity.runOnUiThread {
                if (!pending.remove(request)) return@runOnUiThread
                Logger.i(TAG, "audio capture for ${request.origin}: granted=$granted")
                // The state goes first, so voice wake lets go of the microphone before the page
                // opens it.
                onAudioCaptureStateChanged(granted)
                if (granted) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                } else {
                    request.deny()
                }
            }
        }
    }

    fun onPermissionRequestCanceled(request: PermissionRequest) {
        pending.remove(request)
        onAudioCaptureStateChanged(false)
    }
}
