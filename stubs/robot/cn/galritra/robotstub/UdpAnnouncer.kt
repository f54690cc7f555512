// Part of the robot-controller stand-in (stubs/robot), for runs and tests on this machine only
// (not the real controller): announces the controller to the app's UDP listener.
package cn.galritra.robotstub

import com.google.gson.Gson
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Sends `{"serverId":…,"commonInfo":{…}}` from the controller's own address every announce interval. */
class UdpAnnouncer(private val settings: StandInSettings, private val info: ControllerInfo) : StandInPart {
    private var socket: DatagramSocket? = null
    private var timer: ScheduledExecutorService? = null

    override fun start() {
        val s = DatagramSocket(InetSocketAddress(settings.host, 0))
        val target = InetSocketAddress(settings.announceTo, settings.announcePort)
        socket = s
        timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "udp-announcer-${settings.id}").apply { isDaemon = true } }.apply {
            scheduleWithFixedDelay({
                val bytes = Gson().toJson(mapOf("serverId" to settings.serverId, "commonInfo" to info.commonInfo())).toByteArray()
                check(bytes.size <= 1024) { "announcement of ${bytes.size} bytes exceeds the app's 1024-byte buffer" }
                runCatching { s.send(DatagramPacket(bytes, bytes.size, target)) }
            }, 0, settings.announceIntervalMs, TimeUnit.MILLISECONDS)
        }
    }

    override fun stop() {
        timer?.shutdownNow()
        socket?.close()
    }
}
