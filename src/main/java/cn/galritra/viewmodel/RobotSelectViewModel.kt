/*
 * Mirrors discovered devices into a StateFlow of list rows and connects to a typed-in IP.
 * startFetchingRobotList suspends while it collects DeviceManager's flow and replaces the whole
 * list on each emission. connectDevice looks up the controller on IO, then connects or shows a
 * toast on the main thread.
 */
package cn.galritra.viewmodel

import android.app.Activity
import android.content.Context
import androidx.lifecycle.viewModelScope
import cn.galritra.R
import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.connect.DeviceManager
import cn.galritra.data.bridge.AuboBridgeData.DeviceInfoByUDP
import cn.galritra.ui.activity.connectRobot
import cn.galritra.ui.activity.fetchRobotInfo
import com.hjq.toast.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** IP 输入页：UDP 发现的机器人列表，以及按 IP 连接。 */
class RobotSelectViewModel : BaseViewModel() {
    private val _listData = MutableStateFlow<List<DeviceInfoByUDP>>(emptyList())
    /**
     * Read-only view of the list for the UI to collect.
     */
    val listData: StateFlow<List<DeviceInfoByUDP>> = _listData.asStateFlow()

    /** 最近选中的 IP。 */
    var selectIP: String = ""
        /**
         * Only setSelectIP writes this.
         */
        private set

    fun setSelectIP(ip: String) {
        selectIP = ip
    }

    /** 持续把 UDP 发现的设备转成列表项，直到调用方协程取消。 */
    suspend fun startFetchingRobotList() {
        DeviceManager.devicesFlow.collect { devices ->
            _listData.value = devices.map { (ip, data) ->
                val info = data.commonInfo
                // serverId prefers the device entry's value and falls back to commonInfo's when
                // that one is blank.
                DeviceInfoByUDP(
                    ip = ip,
                    id = info.id,
                    name = info.name,
                    status = info.status,
                    runStatus = info.runStatus,
                    interfaceVersion = info.interfaceVersion,
                    serverId = data.serverId.ifBlank { info.serverId },
                    occupiedIp = info.occupiedIp,
                    lastRobotIndex = info.lastRobotIndex,
                    primaryHmiType = info.primaryHmiType,
                )
            }
        }
    }

    /** 连接 [ip] 上的机器人：先查询其控制器信息，与在列表中点击机器人一样连接；查不到时提示连接失败。 */
    fun connectDevice(ip: String, context: Context) {
        viewModelScope.launch {
            // fetchRobotInfo runs on IO, and null means the lookup failed.
            val info = withContext(Dispatchers.IO) { fetchRobotInfo(ip) }
            when {
                info == null -> ToastUtils.show(context.getString(R.string.connection_failed))
                // Only an Activity context connects; with any other context, a successful lookup
                // does nothing.
                context is Activity -> connectRobot(context, ip, info)
            }
        }
    }
}
