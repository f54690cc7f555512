package cn.galritra

import android.content.Intent
import cn.galritra.connect.CommonInfo
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.ui.activity.RobotMainActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * The robot main screen as its page drives it: requests go in through the activity's `auboJsBridge`
 * object, replies and events are read from what the app evaluated in the WebView. Needs
 * `@Config(shadows = [RecordingWebView::class])`.
 */
class MainScreen private constructor(val controller: ActivityController<RobotMainActivity>) {
    val activity: RobotMainActivity get() = controller.get()
    private var seq = 0

    /** Sends one bridge request as the page does and returns its id. */
    fun send(method: String, params: Any? = null, id: String = "web_${++seq}"): String {
        val request = JSONObject().put("request", true).put("id", id).put("method", method)
        if (params != null) request.put("params", params)
        bridge().webToNativeRpcBridge(request.toString())
        ShadowLooper.idleMainLooper()
        return id
    }

    /** Sends a request and returns the params of its reply (null when the reply has none). */
    fun call(method: String, params: Any? = null): JSONObject? {
        val id = send(method, params)
        val reply = reply(id) ?: throw AssertionError("no reply to $method")
        check(reply.getString("method") == method)
        return reply.optJSONObject("params")
    }

    fun bridge() = shadowOf(activity.mWebView).getJavascriptInterface("auboJsBridge") as RobotMainActivity

    fun reply(id: String) = messages().lastOrNull { !it.getBoolean("request") && it.getString("id") == id }

    /** Everything sent to the page: replies (`request:false`) and events (`request:true`). */
    fun messages() = RecordingWebView.rpcMessages()

    fun events(name: String) = messages().filter { it.getBoolean("request") && it.getString("method") == name }

    /** Prints the screen's views, the page it loaded and what the page was sent. */
    fun print(name: String = "robot-main"): List<String> {
        val lines = ScreenPrinter.describe(activity, name)
        println("page: ${shadowOf(activity.mWebView).lastLoadedUrl}")
        messages().forEach { println("to page: $it") }
        return lines
    }

    companion object {
        private var open: MainScreen? = null

        /** Starts RobotMainActivity with the extras it reads, as the launcher does. */
        fun launch(robotIp: String = "127.0.0.1", commonInfo: CommonInfo? = null, splashImagePath: String? = null): MainScreen {
            // A screen an earlier test left open would go on connecting to its robot.
            open?.activity?.takeUnless { it.isFinishing }?.finish()
            RecordingWebView.scripts.clear()
            // Robolectric clears the main looper between tests, which drops the bridge's token refill
            // loop; a fresh, empty bucket keeps later tests from queueing forever.
            JsBridgeManager::class.java.getDeclaredField("tokens").apply { isAccessible = true }.set(null, 50)
            (JsBridgeManager::class.java.getDeclaredField("queue").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
            val intent = Intent(RuntimeEnvironment.getApplication(), RobotMainActivity::class.java)
                .putExtra("extra_robot_ip", robotIp)
                .putExtra("commonServerInfo", commonInfo)
                .putExtra("extra_seamless_bg_path", splashImagePath)
            val controller = Robolectric.buildActivity(RobotMainActivity::class.java, intent).setup()
            ShadowLooper.idleMainLooper()
            return MainScreen(controller).also { open = it }
        }
    }
}
