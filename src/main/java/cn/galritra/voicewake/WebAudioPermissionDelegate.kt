// Placeholder until issue 8 lands.
package cn.galritra.voicewake

import android.app.Activity
import android.webkit.PermissionRequest

class WebAudioPermissionDelegate(
    activity: Activity,
    requestRecordAudioPermission: ((Boolean) -> Unit) -> Unit,
    onAudioCaptureStateChanged: (Boolean) -> Unit,
) {
    fun onPermissionRequest(request: PermissionRequest) = Unit

    fun onPermissionRequestCanceled(request: PermissionRequest) = Unit
}
