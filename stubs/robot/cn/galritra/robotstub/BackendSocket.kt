// Part of the robot-controller stand-in (stubs/robot), for runs and tests on this machine only
// (not the real controller): the backend WebSocket on the backend port.
package cn.galritra.robotstub

import com.google.gson.JsonParser
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake

/**
 * On connect a client gets `{"type":0,"data":<its client id>}` and `{"type":3,"data":<server id>}`;
 * every second a heartbeat `{"type":1,"data":<time>}`, which the client echoes back. Any other text
 * from a client is echoed to it; [push] sends text to every client, [close] closes them with a code.
 */
class BackendSocket(private val settings: StandInSettings) : StandInPart {
    private var server: StandInSocketServer? = null
    private var heartbeat: ScheduledExecutorService? = null

    /** Texts received from clients, heartbeat echoes left out. */
    val received = CopyOnWriteArrayList<String>()

    /** Heartbeats the clients echoed back. */
    @Volatile var heartbeatEchoes = 0
        private set

    override fun start() {
        val s = object : StandInSocketServer(settings.host, settings.backendPort) {
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
                send(conn, """{"type":0,"data":"${UUID.randomUUID()}"}""")
                send(conn, """{"type":3,"data":"${settings.serverId}"}""")
            }

            override fun onMessage(conn: WebSocket, message: String) {
                val type = runCatching { JsonParser.parseString(message).asJsonObject.get("type")?.asInt }.getOrNull()
                if (type == 1) {
                    heartbeatEchoes++
                } else {
                    received += message
                    send(conn, message)
                }
            }
        }
        server = s.listen()
        heartbeat = Executors.newSingleThreadScheduledExecutor { Thread(it, "backend-heartbeat").apply { isDaemon = true } }.apply {
            scheduleWithFixedDelay({ push("""{"type":1,"data":${System.currentTimeMillis()}}""") }, 1, 1, TimeUnit.SECONDS)
        }
    }

    fun push(text: String) {
        val s = server ?: return
        s.connections.forEach { s.send(it, text) }
    }

    fun close(code: Int, reason: String) {
        server?.connections?.forEach { it.close(code, reason) }
    }

    override fun stop() {
        heartbeat?.shutdownNow()
        server?.stop(1000)
    }
}
