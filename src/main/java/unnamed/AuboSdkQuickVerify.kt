/*
 * Runs a one-shot check of a robot controller through RobotProxy: connect, log in, require at
 * least one robot name, select robot 0, then confirm the link, logging each step. The steps are
 * chained with && so the first false skips the rest; an exception from any blocking get is logged
 * and becomes false, and a disconnect is attempted in every case.
 */
package unnamed

import android.content.Context
import cn.galritra.aubo_sdk.robot_proxy.RobotProxy
import cn.galritra.baseframe.util.Logger
import java.util.concurrent.TimeUnit

/**
 * SDK 快速自检：用 [RobotProxy] 连接 [host] 上的控制器，登录、选择第一台机器人、检查连接，
 * 每一步写日志，最后断开。
 */
class AuboSdkQuickVerify(private val context: Context, private val host: String) {

    /** 全部步骤成功时返回 true。 */
    fun verify(): Boolean {
        val proxy = RobotProxy()
        return try {
            step("connectServer") { proxy.connectServer(host, 9012, 9013, 30003).get(5, TimeUnit.SECONDS) }
                && step("login") { proxy.login("aubo_studio_app", "123456").get(5, TimeUnit.SECONDS) }
                && step("getRobotNames") { proxy.robotNames.isNotEmpty() }
                && step("selectRobot") { proxy.selectRobot(0) == 0 }
                && step("hasConnect") { proxy.hasConnect(3000).get(3500, TimeUnit.MILLISECONDS) }
        } catch (e: Exception) {
            Logger.e(TAG, "verify $host failed: ${e.message}", e)
            false
        } finally {
            // A failing disconnect is swallowed here so it can neither replace the result nor
            // escape the finally block.
            runCatching { proxy.disConnectFromServer().get(5, TimeUnit.SECONDS) }
        }
    }

    private fun step(name: String, block: () -> Boolean): Boolean {
        val ok = block()
        Logger.i(TAG, "$name on $host: ${if (ok) "ok" else "failed"}")
        return ok
    }

    private companion object {
        const val TAG = "AuboSdkQuickVerify"
    }
}
