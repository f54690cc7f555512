// Part of the robot-controller stand-in (stubs/robot), for runs and tests on this machine only
// (not the real controller): the controller's state that its SDK servers read and change.
package cn.galritra.robotstub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the stand-in controller knows: its robots and external axes, their positions, and every
 * setter or action called over the SDK with its arguments, so a value set is the value read back.
 * Script events raised here go to every listener (the RTDE server pushes them).
 */
class RobotState(
    val settings: StandInSettings,
    val robotNames: List<String> = listOf("rob1"),
    val axisNames: List<String> = listOf("axis1"),
    dof: Int = 6,
) {
    private val joints = ConcurrentHashMap(robotNames.associateWith { List(dof) { 0.0 } })
    private val axisPositions = ConcurrentHashMap(axisNames.associateWith { 0.0 })
    /** Per full method name, the argument lists of its calls, oldest first. */
    private val calls = HashMap<String, MutableList<JsonArray>>()
    private val eventListeners = CopyOnWriteArrayList<(topic: String, data: Any?) -> Unit>()

    /** What getSystemInfo answers; the code is major * 1000000 + minor * 1000 + patch of the settings' version. */
    val systemInfo: Map<String, Any>
        get() {
            val (major, minor, patch) = (settings.interfaceVersion.split('.').map { it.toIntOrNull() ?: 0 } + listOf(0, 0, 0)).take(3)
            return mapOf("interfaceVersion" to settings.interfaceVersion, "interfaceVersionCode" to major * 1_000_000 + minor * 1_000 + patch)
        }

    fun jointPositions(robot: String): List<Double> = joints.getValue(robot)

    /** A move ends at once: the robot stands at q from now on. */
    fun moveJoints(robot: String, q: List<Double>) {
        require(q.size == jointPositions(robot).size) { "$robot has ${jointPositions(robot).size} joints, not ${q.size}" }
        joints[robot] = q.toList()
    }

    fun axisPosition(axis: String): Double = axisPositions.getValue(axis)

    fun moveAxis(axis: String, position: Double) {
        axisPositions[axis] = position
    }

    /** Keeps a call; it replaces an earlier call of the method whose arguments differ in the last one only. */
    @Synchronized
    fun store(method: String, args: JsonArray) {
        val list = calls.getOrPut(method) { mutableListOf() }
        list.removeAll { it.size() == args.size() && (0 until args.size() - 1).all { i -> it[i] == args[i] } }
        list += args
    }

    /**
     * The newest call of setter whose first arguments are keys: its remaining argument, or all
     * remaining ones as an array; JSON null when the setter was never called so.
     */
    @Synchronized
    fun read(setter: String, keys: JsonArray): JsonElement {
        val args = calls[setter]?.lastOrNull { it.size() > keys.size() && (0 until keys.size()).all { i -> it[i] == keys[i] } }
            ?: return JsonNull.INSTANCE
        val rest = JsonArray().apply { (keys.size() until args.size()).forEach { add(args[it]) } }
        return if (rest.size() == 1) rest[0] else rest
    }

    /** Value of a real-time topic now: the robot's joints for actual_q and target_q, the clock for timestamp. */
    fun topicValue(robot: String?, topic: String): Any? = when (topic) {
        "actual_q", "target_q" -> jointPositions(robot ?: robotNames.first())
        "axis_actual_positions" -> axisNames.map { axisPositions[it] }
        "timestamp" -> System.currentTimeMillis()
        else -> null
    }

    fun onEvent(listener: (topic: String, data: Any?) -> Unit) = eventListeners.add(listener)

    fun removeEventListener(listener: (topic: String, data: Any?) -> Unit) = eventListeners.remove(listener)

    /** Raises a script error, e.g. from a test: data is what the SDK's registerScriptError callback receives. */
    fun scriptError(data: Any?) = eventListeners.forEach { it("ProgramScriptErrorTopic", data) }

    /** Raises a script variable change, received by registerVariableChangeEvent as (scope, name, value). */
    fun variableChanged(scope: String, name: String, value: Any?) =
        eventListeners.forEach { it("ProgramScriptVariableChangeTopic", listOf(scope, name, value)) }
}
