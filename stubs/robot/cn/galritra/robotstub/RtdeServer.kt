// Part of the robot-controller stand-in (stubs/robot), for runs and tests on this machine only
// (not the real controller): the real-time data (RTDE) server, a WebSocket on the RTDE port.
package cn.galritra.robotstub

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.java_websocket.WebSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Speaks the SDK's RTDE format (JSON text frames). A client sends
 * {"subscribe":[topics],"robot":<name or index, left out for controller-wide topics>,"frequency":hz}
 * and gets {"topic":t,"robot":<as sent>,"data":<value>} for each topic at that frequency, valued
 * from the state now; subscribing a topic of the same robot again replaces its stream. The
 * pseudo-topics ProgramScriptErrorTopic and ProgramScriptVariableChangeTopic are pushed when the
 * state raises them. A request it cannot serve gets {"error":"..."}.
 */
class RtdeServer(private val settings: StandInSettings, private val state: RobotState) : StandInPart {
    private val gson = GsonBuilder().serializeNulls().create()
    private var server: StandInSocketServer? = null
    private var timer: ScheduledExecutorService? = null
    /** Per connection, its streams by robot and topic. */
    private val streams = ConcurrentHashMap<WebSocket, ConcurrentHashMap<String, ScheduledFuture<*>>>()
    /** Per connection, the event pseudo-topics it subscribed. */
    private val events = ConcurrentHashMap<WebSocket, MutableSet<String>>()
    private val eventListener = { topic: String, data: Any? ->
        events.forEach { (conn, topics) -> if (topic in topics) push(conn, topic, null, data) }
    }

    override fun start() {
        timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "rtde-stand-in").apply { isDaemon = true } }
        server = object : StandInSocketServer(settings.host, settings.rtdePort) {
            override fun onMessage(conn: WebSocket, message: String) {
                runCatching { subscribe(conn, JsonParser.parseString(message).asJsonObject) }
                    .onFailure { send(conn, gson.toJson(mapOf("error" to "Bad subscription: ${it.message}"))) }
            }

            override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
                streams.remove(conn)?.values?.forEach { it.cancel(false) }
                events.remove(conn)
            }
        }.listen()
        state.onEvent(eventListener)
    }

    override fun stop() {
        state.removeEventListener(eventListener)
        server?.stop(1000)
        timer?.shutdownNow()
        streams.clear()
        events.clear()
    }

    private fun subscribe(conn: WebSocket, request: JsonObject) {
        val robotRef = request["robot"]
        val robot = robotRef?.let { if (it.asJsonPrimitive.isNumber) state.robotNames.getOrNull(it.asInt) else it.asString }
        require(robotRef == null || robot in state.robotNames) { "unknown robot $robotRef" }
        val periodUs = 1_000_000L / (request["frequency"]?.asInt ?: 1).coerceIn(1, 1000)
        for (topic in request.getAsJsonArray("subscribe").map { it.asString }) {
            if (topic in EVENT_TOPICS) {
                events.getOrPut(conn) { ConcurrentHashMap.newKeySet() } += topic
                continue
            }
            val stream = timer!!.scheduleAtFixedRate({ push(conn, topic, robotRef, state.topicValue(robot, topic)) }, 0, periodUs, TimeUnit.MICROSECONDS)
            streams.getOrPut(conn) { ConcurrentHashMap() }.put("$robotRef/$topic", stream)?.cancel(false)
        }
    }

    private fun push(conn: WebSocket, topic: String, robotRef: JsonElement?, data: Any?) {
        if (!conn.isOpen) return
        val message = JsonObject().apply {
            addProperty("topic", topic)
            robotRef?.let { add("robot", it) }
            add("data", gson.toJsonTree(data))
        }
        server?.send(conn, gson.toJson(message))
    }

    private companion object {
        val EVENT_TOPICS = setOf("ProgramScriptErrorTopic", "ProgramScriptVariableChangeTopic")
    }
}
