// Part of the robot-controller stand-in (stubs/robot), for runs and tests on this machine only
// (not the real controller): the SDK's JSON-RPC 2.0 server, a WebSocket on the RPC port.
package cn.galritra.robotstub

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import org.java_websocket.WebSocket
import org.java_websocket.WebSocketImpl
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** A WebSocket server on one stand-in port; listen() returns once the port is bound. */
internal abstract class StandInSocketServer(host: String, port: Int) : WebSocketServer(InetSocketAddress(host, port)) {
    private val bound = CountDownLatch(1)
    @Volatile private var failure: Exception? = null
    private val flusher = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in-flush").apply { isDaemon = true } }

    init {
        isReuseAddr = true
    }

    fun listen(): StandInSocketServer {
        start()
        check(bound.await(5, TimeUnit.SECONDS)) { "$address did not bind" }
        failure?.let { throw it }
        return this
    }

    /**
     * Sends text to conn. Java-WebSocket's selector thread can set a connection back to read-only
     * just after another thread queued a frame (WebSocketServer.doWrite), and the frame then waits
     * for the next event; a frame still queued 20 ms later is pushed out by a ping.
     */
    fun send(conn: WebSocket, text: String) {
        conn.send(text)
        flushLater(conn)
    }

    private fun flushLater(conn: WebSocket) {
        runCatching {
            flusher.schedule({
                if (conn.isOpen && conn.hasBufferedData()) {
                    conn.sendPing()
                    flushLater(conn)
                }
            }, 20, TimeUnit.MILLISECONDS)
        }
    }

    /** Stopping is the controller going away (switched off, cable pulled): its connections drop without a closing handshake. */
    override fun stop(timeout: Int, closeMessage: String) {
        connections.forEach { (it as WebSocketImpl).closeConnection(CloseFrame.ABNORMAL_CLOSE, "stand-in stopped") }
        super.stop(timeout, closeMessage)
        flusher.shutdownNow()
    }

    override fun onStart() = bound.countDown()
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
    override fun onError(conn: WebSocket?, ex: Exception) {
        // Without a connection the server itself failed, e.g. the port is taken.
        if (conn == null) {
            failure = ex
            bound.countDown()
        }
    }
}

/**
 * Answers the SDK's calls from the state. Method names are "getRobotNames", "getAxisNames",
 * "getSystemInfo" and "login", or "<robot>.<MotionControl|IoControl|RobotConfig|SyncMove|RobotState>.<m>",
 * "<axis>.AxisInterface.<m>" and "GripperInterface.<m>". Joint moves set the joints, a getter reads
 * back the newest call of its setter (setterOf), any other method is kept as called and answers 0.
 * Anything else is -32601. The text frame "__ping${id}__" is answered "__pong${id}__".
 */
class RpcServer(private val settings: StandInSettings, private val state: RobotState) : StandInPart {
    private val gson = GsonBuilder().serializeNulls().create()
    private var server: WebSocketServer? = null

    /** A JSON-RPC error reply. */
    private class RpcError(val code: Int, message: String) : Exception(message)

    override fun start() {
        server = object : StandInSocketServer(settings.host, settings.rpcPort) {
            override fun onMessage(conn: WebSocket, message: String) {
                send(conn, answer(message))
            }
        }.listen()
    }

    override fun stop() {
        server?.stop(1000)
        server = null
    }

    private fun answer(message: String): String {
        if (message.startsWith("__ping")) return "__pong" + message.removePrefix("__ping")
        val reply = JsonObject().apply { addProperty("jsonrpc", "2.0") }
        try {
            val request = runCatching { JsonParser.parseString(message).asJsonObject }.getOrElse { throw RpcError(-32700, "Parse error") }
            reply.add("id", request["id"] ?: JsonNull.INSTANCE)
            val method = request["method"]?.takeIf { it.isJsonPrimitive }?.asString ?: throw RpcError(-32600, "Invalid Request")
            val params = request["params"] ?: JsonArray()
            if (!params.isJsonArray) throw RpcError(-32602, "Invalid params: not an array")
            reply.add("result", call(method, params.asJsonArray))
        } catch (e: RpcError) {
            reply.add("error", JsonObject().apply { addProperty("code", e.code); addProperty("message", e.message) })
        } catch (e: RuntimeException) {
            reply.add("error", JsonObject().apply { addProperty("code", -32602); addProperty("message", "Invalid params: ${e.message}") })
        }
        return gson.toJson(reply)
    }

    private fun call(method: String, params: JsonArray): JsonElement {
        when (method) {
            "getRobotNames" -> return gson.toJsonTree(state.robotNames)
            "getAxisNames" -> return gson.toJsonTree(state.axisNames)
            "getSystemInfo" -> return gson.toJsonTree(state.systemInfo)
            "login" -> return JsonPrimitive(params[0].asString.isNotEmpty())
        }
        val parts = method.split('.')
        val (owner, group, name) = if (parts.size == 2) listOf("", parts[0], parts[1]) else parts + listOf("", "")
        val known = parts.size in 2..3 && when (group) {
            "MotionControl", "IoControl", "RobotConfig", "SyncMove", "RobotState" -> owner in state.robotNames
            "AxisInterface" -> owner in state.axisNames
            "GripperInterface" -> owner.isEmpty()
            else -> false
        }
        if (!known) throw RpcError(-32601, "Method not found: $method")
        when {
            group == "MotionControl" && name in JOINT_MOVES -> state.moveJoints(owner, params[0].asJsonArray.map { it.asDouble })
            group == "RobotState" && name == "getJointPositions" -> return gson.toJsonTree(state.jointPositions(owner))
            group == "RobotConfig" && name == "getDof" -> return JsonPrimitive(state.jointPositions(owner).size)
            group == "AxisInterface" && name == "moveExtJoint" -> state.moveAxis(owner, params[0].asDouble)
            group == "AxisInterface" && name == "getExtAxisPosition" -> return JsonPrimitive(state.axisPosition(owner))
            setterOf(name) != null -> return state.read(method.substringBeforeLast('.') + "." + setterOf(name), params)
        }
        state.store(method, params)
        return JsonPrimitive(0)
    }

    /** The setter a getter reads back: getX and isX read setX, gripperGetX reads gripperSetX. */
    private fun setterOf(name: String): String? = when {
        name.startsWith("get") -> "set" + name.removePrefix("get")
        name.startsWith("is") -> "set" + name.removePrefix("is")
        "Get" in name -> name.replaceFirst("Get", "Set")
        else -> null
    }

    private companion object {
        /** Moves whose first argument is the joint target. */
        val JOINT_MOVES = setOf(
            "moveJoint", "moveJointWithAxisGroup", "resumeMoveJoint", "moveSpline",
            "servoJoint", "servoJointWithAxes", "servoJointWithAxisGroup", "trackJoint", "followJoint",
        )
    }
}
