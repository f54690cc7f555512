package cn.galritra

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * A ShadowWebView that keeps every script evaluated in any WebView, so a test can read all that the
 * app sent to its page (ShadowWebView keeps only the last one). Use with
 * `@Config(shadows = [RecordingWebView::class])`.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
        private val RPC = Regex("""nativeToWebRpcBridge\(("(?:[^"\\]|\\.)*")\)""")

        /** The messages passed to window.auboJsBridge.nativeToWebRpcBridge, in the order sent. */
        fun rpcMessages(): List<JSONObject> = scripts.mapNotNull { script ->
            RPC.find(script)?.let { JSONObject(JSONTokener(it.groupValues[1]).nextValue() as String) }
        }
    }
}
