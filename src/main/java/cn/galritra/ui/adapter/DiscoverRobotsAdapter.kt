package cn.galritra.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import cn.galritra.R
import cn.galritra.connect.CommonInfo
import cn.galritra.connect.observedIpOrNull

/** 局域网发现的机器人列表：每项显示名称、IP、序列号、状态与运行状态。 */
class DiscoverRobotsAdapter : RecyclerView.Adapter<DiscoverRobotsAdapter.RobotViewHolder>() {

    private val items = ArrayList<CommonInfo>()

    /** 点击一行：该行显示的 IP（连接时再向控制器查询其当前信息）。 */
    var onItemClick: ((ip: String) -> Unit)? = null

    class RobotViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = ViewCompat.requireViewById(view, R.id.tv_robot_discover_name)
        val ip: TextView = ViewCompat.requireViewById(view, R.id.tv_robot_discover_ip)
        val serialNumber: TextView = ViewCompat.requireViewById(view, R.id.tv_robot_discover_serial_number)
        val state: TextView = ViewCompat.requireViewById(view, R.id.tv_robot_discover_state)
        val runtimeStatus: TextView = ViewCompat.requireViewById(view, R.id.tv_robot_discover_robot_runtime_status)
    }

    /** 用新列表整体替换当前列表。 */
    fun setList(list: ArrayList<CommonInfo>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RobotViewHolder =
        RobotViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_discover_robots, parent, false))

    override fun onBindViewHolder(holder: RobotViewHolder, position: Int) {
        val info = items[position]
        val ctx = holder.itemView.context
        holder.name.text = info.name
        val ip = observedIpOrNull(info) ?: info.serverIp.orEmpty()
        holder.ip.text = ip
        holder.itemView.setOnClickListener { onItemClick?.invoke(ip) }
        holder.serialNumber.text = "${ctx.getString(R.string.arm_serial_number_label)}: ${info.id}"
        holder.state.text = "${ctx.getString(R.string.arm_status_label)}: ${ctx.getString(stateText(info.status))}"
        holder.runtimeStatus.text = runStatusText(info.runStatus)?.let { ctx.getString(it) } ?: info.runStatus
    }

    /** 控制器状态：0 空闲，1 使用中，其他为不可用。 */
    private fun stateText(status: Int): Int = when (status) {
        0 -> R.string.idle
        1 -> R.string.in_use
        else -> R.string.disabled
    }

    /** 运行状态文字；未知状态返回 null，直接显示原文。 */
    private fun runStatusText(runStatus: String): Int? = when (runStatus.lowercase()) {
        "" -> R.string.state_no_controller
        "running" -> R.string.state_running
        "paused" -> R.string.state_paused
        "stopped" -> R.string.state_stopped
        else -> null
    }
}
