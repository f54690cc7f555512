// Part of the robot-controller stand-in (stubs/robot), for runs and tests on this machine only
// (not the real controller): the script port, a plain TCP listener.
package cn.galritra.robotstub

import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Accepts connections on the script port and reads what they send until they close; nothing runs it. */
class ScriptPortListener(private val settings: StandInSettings) : StandInPart {
    private var serverSocket: ServerSocket? = null
    private val clients = CopyOnWriteArrayList<Socket>()

    override fun start() {
        val listener = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(settings.host, settings.scriptPort))
        }
        serverSocket = listener
        thread(isDaemon = true, name = "script-port-stand-in") {
            while (true) {
                val client = runCatching { listener.accept() }.getOrNull() ?: break
                clients += client
                thread(isDaemon = true) {
                    runCatching { client.use { it.getInputStream().copyTo(OutputStream.nullOutputStream()) } }
                    clients -= client
                }
            }
        }
    }

    override fun stop() {
        serverSocket?.close()
        clients.forEach { runCatching { it.close() } }
    }
}
