/*
 * Serves a WebView's web pages by passing their permission requests and cancellations to a
 * WebAudioPermissionDelegate and by opening the system content picker for file inputs.
 * onShowFileChooser stores the page's callback and starts the picker. The host activity must
 * forward its onActivityResult here so that the chosen URIs, or null on cancel, reach that
 * callback, which is then cleared.
 */
package cn.galritra.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import cn.galritra.auboweb.WebChromeClient
import cn.galritra.voicewake.WebAudioPermissionDelegate

class AuboWebChromeCLient(
    private val activity: Activity,
    requestRecordAudioPermission: ((Boolean) -> Unit) -> Unit = {},
    private val onAudioCaptureStateChanged: (Boolean) -> Unit = {},
) : WebChromeClient() {

    companion object {
        const val REQUEST_SELECT_FILE = 1001
    }

    // Holds the callback of the open chooser; a later chooser overwrites it.
    private var uploadCallback: ValueCallback<Array<Uri>>? = null
    private val webAudioPermissionDelegate = WebAudioPermissionDelegate(
        activity = activity,
        requestRecordAudioPermission = requestRecordAudioPermission,
        onAudioCaptureStateChanged = onAudioCaptureStateChanged,
    )

    override fun onPermissionRequest(request: PermissionRequest) {
        webAudioPermissionDelegate.onPermissionRequest(request)
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        webAudioPermissionDelegate.onPermissionRequestCanceled(request)
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        uploadCallback = filePathCallback

        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = fileChooserParams.acceptTypes
                .takeIf { it.isNotEmpty() && it[0].isNotEmpty() }
                ?.get(0)
                ?: "*/*"
            putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE
            )
        }
        activity.startActivityForResult(intent, REQUEST_SELECT_FILE)
        // Returning true tells WebView that this client will answer filePathCallback.
        return true
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_SELECT_FILE) {
            return
        }

        // A multi-select result carries its URIs in clipData; otherwise the single data URI
        // becomes a one-item array.
        val results = if (resultCode == Activity.RESULT_OK && data != null) {
            data.clipData?.let { clipData ->
                Array(clipData.itemCount) { index ->
                    clipData.getItemAt(index).uri
                }
            } ?: arrayOf(data.data!!)
        } else {
            null
        }

        uploadCallback?.onReceiveValue(results)
        // Clearing the callback means a later result for this request code finds no callback and
        // delivers nothing.
        uploadCallback = null
    }
}
