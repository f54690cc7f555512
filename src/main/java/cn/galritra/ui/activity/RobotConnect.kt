package cn.galritra.ui.activity

import android.app.Activity
import android.content.Intent
import cn.galritra.api.NetUrl
import cn.galritra.baseframe.util.Logger
import cn.galritra.baseframe.util.NetUtil
import cn.galritra.connect.CommonInfo
import cn.galritra.connect.HttpDiscovery
import cn.galritra.data.repository.ApiResponse
import cn.galritra.data.repository.OccupyData
import cn.galritra.data.repository.OccupyResultData
import cn.galritra.ui.widget.AccessControlPopupView
import cn.galritra.util.GsonUtil
import cn.galritra.util.LocalNet
import cn.galritra.viewmodel.AccessControlViewModel
import com.google.gson.reflect.TypeToken
import com.hjq.toast.ToastUtils
import com.lxj.xpopup.XPopup
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** accessControl 取这些值时控制器被其他客户端占用，需先经过控制权弹窗。 */
private val OCCUPIED_MODES = setOf(2, 3, 4, 6)

/**
 * 连接 [ip] 上的机器人：无人占用时直接打开主界面；被其他客户端占用时弹出控制权弹窗
 * （每次新建弹窗与 ViewModel），申请被同意或管理员密码正确后再打开主界面。
 */
fun connectRobot(activity: Activity, ip: String, info: CommonInfo) {
    NetUrl.updateRobotBaseUrl(ip)
    if (info.accessControl !in OCCUPIED_MODES) {
        openRobotMain(activity, ip, info)
        return
    }
    val deviceKey = info.serverId.ifBlank { info.id }.ifBlank { ip }
    val popup = AccessControlPopupView(activity, info, deviceKey, AccessControlViewModel()) {
        OccupyData(ip = NetUtil.getPreferredIpAddress(activity).orEmpty(), name = LocalNet.getDeviceName(activity))
    }
    popup.setOnPopupActionListener(object : AccessControlPopupView.OnPopupActionListener {
        override fun onConfirm(type: AccessControlPopupView.AccessType, result: OccupyResultData?) {
            openRobotMain(activity, ip, info)
        }

        override fun onCancel() = Unit

        override fun onRequestFailed(message: String) {
            ToastUtils.show(message)
        }
    })
    XPopup.Builder(activity)
        .dismissOnBackPressed(false)
        .dismissOnTouchOutside(false)
        .asCustom(popup)
        .show()
}

/** 向 [ip] 查询控制器信息（与局域网扫描同一接口）；查不到时返回 null。在后台线程调用。 */
fun fetchRobotInfo(ip: String): CommonInfo? = runCatching {
    val request = Request.Builder().url("http://$ip:${NetUrl.ROBOT_HTTP_PORT}${HttpDiscovery.path}").get().build()
    infoClient.newCall(request).execute().use { resp ->
        val type = TypeToken.getParameterized(ApiResponse::class.java, CommonInfo::class.java).type
        GsonUtil.getGsonInstance().fromJson<ApiResponse<CommonInfo>>(resp.body?.string(), type)?.data
    }
}.onFailure { Logger.e("RobotConnect", "fetchRobotInfo $ip failed: ${it.message}") }.getOrNull()

private val infoClient = OkHttpClient.Builder().callTimeout(3, TimeUnit.SECONDS).build()

private fun openRobotMain(activity: Activity, ip: String, info: CommonInfo) {
    Logger.i("RobotConnect", "open robot $ip (${info.name})")
    activity.startActivity(
        Intent(activity, RobotMainActivity::class.java)
            .putExtra("extra_robot_ip", ip)
            .putExtra("commonServerInfo", info)
    )
}
