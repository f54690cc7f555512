/*
 * Bridges a web page to the robot SDK proxy: it runs chains of reflective SDK calls, forwards RTDE
 * topic data, script errors and variable changes to the WebView through JsBridgeManager, and keeps
 * the SDK connection alive. A reflective call takes the first public instance method whose name,
 * arity and parameter types accept the arguments, coerces numbers and enum names, and, if the SDK
 * rejects an Object argument with a message naming a type, retries with that argument converted to
 * the named type. Connecting runs connectSdk, then scheduleReconnect (port probes), then
 * executeConnectSdk (connect, login, robot names, select robot), then startConnectPolling. A drop
 * reported to updateSdkConnectState schedules a new reconnect unless disconnectSdk has set
 * manualDisconnect. Connect, disconnect and each poll probe share sdkConnectionMutex, and
 * reconnectJobLock stops a second active reconnect job from being created.
 */
package cn.galritra.data.bridge

import android.webkit.WebView

import cn.galritra.aubo_sdk.robot_proxy.RobotProxy
import cn.galritra.baseframe.util.Logger

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

import kotlin.math.abs
import kotlin.math.round

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 机器人 SDK 桥接管理器
 *
 * 单例模式，负责管理与机器人 SDK 的通信，包括：
 * - SDK 连接管理
 * - 方法调用
 * - RTDE 数据订阅
 *
 */
class AuboSdkBridgeManager private constructor() {

    /**
     * Single proxy used for every SDK operation here; it is also the starting object of each
     * executeSdkCall chain.
     */
    private val proxy = RobotProxy()
    /**
     * All background work (reconnect loop, polling, disconnect) runs here on the IO dispatcher,
     * where the blocking Future.get calls below are acceptable.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    // RTDE 回调映射
    private val rtdeCallbacks = mutableMapOf<String, Consumer<Any?>>()
    /**
     * Topic name to requested frequency in Hz, used by dispatchRtdeToWeb to derive a minimum
     * interval between messages; entries are written on add and dropped on remove or clear.
     */
    private val rtdeTopicFrequencies = ConcurrentHashMap<String, Int>()

    // WebView 引用
    private var webView: WebView? = null
    @Volatile
    private var rtdeJsBridgeEnabled = true

    /**
     * Replaces the target page; until this is called, dispatchRtdeToWeb drops every message
     * because webView is null.
     */
    fun setWebView(webView: WebView) {
        this.webView = webView
    }

    /**
     * On disabling, JsBridgeManager is also asked to drop its pending RTDE messages, so nothing
     * queued before the switch is sent afterwards.
     */
    fun setRtdeJsBridgeEnabled(enabled: Boolean) {
        rtdeJsBridgeEnabled = enabled
        if (!enabled) {
            JsBridgeManager.clearPendingRtdeMessages()
        }
        Logger.i(TAG, "RTDE JsBridge enabled: $enabled")
    }

    /**
     * Single exit for all SDK events to the page. The interval is 1000 / frequency with integer
     * division, so 50 Hz gives 20 ms and 30 Hz gives 33 ms; a missing or non-positive frequency
     * gives 0. Script errors and variable changes pass preserveAllMessages = true, topic data
     * keeps the default false.
     */
    private fun dispatchRtdeToWeb(topic: String, params: Any?, preserveAllMessages: Boolean = false) {
        if (!rtdeJsBridgeEnabled) {
            return
        }
        webView?.let {
            JsBridgeManager.sendRtdeToWeb(
                webView = it,
                topic = topic,
                params = params,
                minIntervalMs = rtdeTopicFrequencies[topic]?.takeIf { it > 0 }?.let { 1000L / it } ?: 0L,
                preserveAllMessages = preserveAllMessages
            )
        }
    }

    companion object {
        private const val TAG = "AuboSdkBridgeManager"
        /**
         * Per-port TCP connect timeout used by isTcpPortReachable.
         */
        private const val SDK_PORT_CONNECT_TIMEOUT_MS = 500
        /**
         * Target length of one reconnect round, padded by waitForNextPortCheck.
         */
        private const val SDK_PORT_CHECK_INTERVAL_MS = 1000L
        /**
         * Tolerance when deciding a Double is a whole number, e.g. 2.0000000001 counts as 2 and
         * 2.5 does not.
         */
        private const val INTEGRAL_NUMBER_EPSILON = 1e-9
        private const val RPC_EXPECTED_TYPE_PART = "(unsigned\\s+)?(integer|int|long|short|byte|boolean|bool|string|str|float|double|number)"
        /**
         * The four type regexes run on the type text captured by RPC_EXPECTED_TYPE_PATTERNS, in
         * the order integer, boolean, string, floating.
         */
        private val RPC_INTEGER_TYPE_REGEX = Regex("""\b(?:unsigned\s+)?(?:integer|int|long|short|byte)\b""")
        private val RPC_BOOLEAN_TYPE_REGEX = Regex("""\b(?:boolean|bool)\b""")
        private val RPC_STRING_TYPE_REGEX = Regex("""\b(?:string|str)\b""")
        private val RPC_FLOATING_TYPE_REGEX = Regex("""\b(?:float|double|number)\b""")
        /**
         * Applied to lowercased exception messages; group 1 captures the type word with an
         * optional unsigned. For a message such as "arg must be int, but is double" group 1 is
         * "int", which maps to INTEGER.
         */
        private val RPC_EXPECTED_TYPE_PATTERNS = listOf(
            Regex("""\bmust\s+be\s+((unsigned\s+)?(integer|int|long|short|byte|boolean|bool|string|str|float|double|number))\b\s*(?:,|;)?\s*but\s+is\b"""),
            Regex("""\bexpected\s+((unsigned\s+)?(integer|int|long|short|byte|boolean|bool|string|str|float|double|number))\b\s*(?:,|;)?\s*(?:but\s+)?(?:got|actual|found)\b"""),
            Regex("""\bexpect\s+((unsigned\s+)?(integer|int|long|short|byte|boolean|bool|string|str|float|double|number))\b\s*(?:,|;)?\s*(?:but\s+)?(?:got|actual|found)\b""")
        )

        // 基本类型与对应包装类型
        private val INT_TYPES = setOf<Class<*>>(Int::class.java, Int::class.javaObjectType)
        private val LONG_TYPES = setOf<Class<*>>(Long::class.java, Long::class.javaObjectType)
        private val FLOAT_TYPES = setOf<Class<*>>(Float::class.java, Float::class.javaObjectType)
        private val DOUBLE_TYPES = setOf<Class<*>>(Double::class.java, Double::class.javaObjectType)
        private val SHORT_TYPES = setOf<Class<*>>(Short::class.java, Short::class.javaObjectType)
        private val BYTE_TYPES = setOf<Class<*>>(Byte::class.java, Byte::class.javaObjectType)
        private val BOOLEAN_TYPES = setOf<Class<*>>(Boolean::class.java, Boolean::class.javaObjectType)
        /**
         * Boolean is left out, so isCompatibleType treats any number as fitting any numeric
         * parameter but never a boolean one.
         */
        private val NUMERIC_TYPES =
            INT_TYPES + LONG_TYPES + FLOAT_TYPES + DOUBLE_TYPES + SHORT_TYPES + BYTE_TYPES

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two threads from each creating one.
         */
        @Volatile
        private var instance: AuboSdkBridgeManager? = null

        fun getInstance(): AuboSdkBridgeManager {
            return instance ?: synchronized(this) {
                instance ?: AuboSdkBridgeManager().also { instance = it }
            }
        }
    }

    /**
     * 获取机器人 SDK 代理
     */
    fun getProxy(): RobotProxy {
        return proxy
    }

    /**
     * 获取当前 SDK 连接状态
     */
    fun isSdkConnected(): Boolean {
        return sdkConnected
    }

    /**
     * 执行 SDK 调用序列
     * 支持链式调用：先调用方法获取返回对象，再对返回对象调用方法
     *
     * 例如：
     * Step 1: { name: "setRobotIndex", args: [0] }
     * Step 2: { name: "getKinematicsRuntime", args: [] }
     */
    fun executeSdkCall(steps: List<AuboBridgeData.SdkCallStep>): Any? {
        // Each step runs on the result of the previous step; for the example above, setRobotIndex
        // is called on the proxy and its return value receives getKinematicsRuntime. With no steps
        // the proxy itself is returned.
        var currentObject: Any? = proxy

        for (step in steps) {
            // 检查当前对象是否为 null
            if (currentObject == null) {
                // A null result ends the chain with an error, unless it came from the last step,
                // in which case null is returned.
                throw IllegalStateException("Previous step returned null, cannot continue")
            }
            // Missing args mean a zero-argument call.
            currentObject = invokeMethod(currentObject, step.name, step.args ?: emptyList())
        }

        return currentObject
    }

    /**
     * 注册脚本错误回调
     */
    fun registerScriptError() {
        Logger.i("registerScriptError")
        // Each error is pushed to the page with every message preserved, then logged.
        proxy.registerScriptError { error ->
            dispatchRtdeToWeb(RobotProxy.SCRIPT_ERROR_TOPIC, error, true)

            Logger.i(error.toString())
        }
    }

    /**
     * 注册脚本变量改变回调
     */
    fun registerVariableChangeEvent() {
        Logger.i("ProgramScriptVariableChangeTopic")
        // The lambda's scope parameter hides the class's coroutine scope field; the page receives
        // a three-item list of scope, name and value.
        proxy.registerVariableChangeEvent { scope, name, value ->
            dispatchRtdeToWeb(RobotProxy.VARIABLE_CHANGE_TOPIC, listOf(scope, name, value), true)
        }
    }

    /**
     * 通过反射调用对象的方法
     * @param obj 要调用方法的对象
     * @param methodName 方法名称
     * @param args 方法参数列表
     * @return 方法返回值
     */
    private fun invokeMethod(obj: Any, methodName: String, args: List<Any?>): Any? {
        // Lookup is by runtime class, so public methods of the concrete returned type are
        // reachable, not only those of its declared type. An IllegalArgumentException or
        // IllegalAccessException from invoke is not caught and reaches the caller.
        val clazz = obj.javaClass

        // 根据方法名和参数类型查找匹配的方法
        val targetMethod = findCompatibleMethod(clazz, methodName, args)
            ?: throw NoSuchMethodException("Method $methodName not found with compatible parameters")

        // 转换参数类型
        val convertedArgs = args.mapIndexed { index, arg ->
            convertToTargetType(arg, targetMethod.parameterTypes[index])
        }

        // Needed when the public method is declared on a non-public class; without it reflective
        // invoke can throw IllegalAccessException.
        targetMethod.isAccessible = true

        return try {
            targetMethod.invoke(obj, *convertedArgs.toTypedArray())
        } catch (e: InvocationTargetException) {
            // InvocationTargetException means the SDK method itself threw; the fallback may retry
            // with converted Object arguments or rethrows.
            invokeWithObjectTypeFallback(obj, targetMethod, methodName, convertedArgs, e)
        }
    }

    /**
     * 转换参数到目标类型
     */
    private fun convertToTargetType(arg: Any?, targetType: Class<*>): Any? {
        // Null is passed through; isCompatibleType has already rejected null for primitive
        // parameters.
        if (arg == null) return null

        // 如果目标类型就是 Object 或其参数类型，直接返回
        if (targetType.isAssignableFrom(arg.javaClass)) {
            return arg
        }

        // 处理枚举类型转换
        if (targetType.isEnum && arg is String) {
            // An unknown name is left as the String, which makes the later invoke fail with
            // IllegalArgumentException.
            return parseEnumValue(targetType, arg) ?: arg
        }

        // 处理基本数值类型转换
        when (arg) {
            is Double -> return when (targetType) {
                in INT_TYPES -> arg.toInt()
                in LONG_TYPES -> arg.toLong()
                in FLOAT_TYPES -> arg.toFloat()
                in DOUBLE_TYPES -> arg
                in SHORT_TYPES -> arg.toInt().toShort()
                in BYTE_TYPES -> arg.toInt().toByte()
                else -> arg
            }
            is Int -> return when (targetType) {
                in LONG_TYPES -> arg.toLong()
                in FLOAT_TYPES -> arg.toFloat()
                in DOUBLE_TYPES -> arg.toDouble()
                in SHORT_TYPES -> arg.toShort()
                in BYTE_TYPES -> arg.toByte()
                else -> arg
            }
            is Long -> return when (targetType) {
                in INT_TYPES -> arg.toInt()
                in FLOAT_TYPES -> arg.toFloat()
                in DOUBLE_TYPES -> arg.toDouble()
                in SHORT_TYPES -> arg.toInt().toShort()
                in BYTE_TYPES -> arg.toInt().toByte()
                else -> arg
            }
        }

        return arg
    }

    /**
     * Breadth-first search over argument variants that change only Object-typed parameters. Each
     * variant converts one Object argument to the type named in the current failure's message; a
     * success is returned at once, and a failure whose message again names a type is queued, so a
     * second Object argument can be converted on top of the first. Visited keys stop any
     * combination being invoked twice.
     */
    private fun invokeWithObjectTypeFallback(
        obj: Any,
        method: Method,
        methodName: String,
        convertedArgs: List<Any?>,
        originalException: InvocationTargetException
    ): Any? {
        // Failures without a recognised "must be / expected X" message are rethrown unchanged.
        if (parseExpectedObjectType(originalException) == null) {
            Logger.w(TAG, "Skip SDK Object arg fallback, no parsable type message: ${getRootCauseMessage(originalException)}")
            throw originalException
        }

        // Only parameters declared exactly as Object are varied; if there are none there is
        // nothing to retry.
        val objectParamIndexes = method.parameterTypes.indices.filter { index ->
            method.parameterTypes[index] == Any::class.java
        }
        if (objectParamIndexes.isEmpty()) {
            throw originalException
        }

        var lastException = originalException
        val queue = mutableListOf<Pair<List<Any?>, InvocationTargetException>>()
        queue.add(convertedArgs to originalException)

        val visited = mutableSetOf(buildArgsStateKey(convertedArgs))
        // Four tries per Object parameter, kept between 6 and 24: one parameter gives 6, three
        // give 12, seven give 24.
        val maxAttempts = (objectParamIndexes.size * 4).coerceIn(6, 24)
        var attempts = 0
        var queueIndex = 0

        while (queueIndex < queue.size && attempts < maxAttempts) {
            val (currentArgs, currentException) = queue[queueIndex++]
            val expectedType = parseExpectedObjectType(currentException) ?: continue
            val nextCandidates = buildObjectTypeRetryArgs(
                parameterTypes = method.parameterTypes,
                args = currentArgs,
                expectedType = expectedType
            )
            for ((changedIndex, nextArgs) in nextCandidates) {
                if (attempts >= maxAttempts) {
                    break
                }

                val argsKey = buildArgsStateKey(nextArgs)
                if (!visited.add(argsKey)) {
                    continue
                }
                // Only invocations actually made count toward maxAttempts; duplicate variants do
                // not.
                attempts++

                try {
                    Logger.w(
                        TAG,
                        "Retry SDK call with Object arg type: $methodName, index=$changedIndex, type=$expectedType"
                    )
                    return method.invoke(obj, *nextArgs.toTypedArray())
                } catch (e: InvocationTargetException) {
                    lastException = e
                    if (parseExpectedObjectType(e) != null) {
                        queue.add(nextArgs to e)
                    }
                } catch (e: IllegalArgumentException) {
                    Logger.w(
                        TAG,
                        "Skip SDK Object arg fallback candidate: $methodName, index=$changedIndex, reason=${e.message}"
                    )
                }
            }
        }

        Logger.w(
            TAG,
            "SDK Object arg fallback exhausted: $methodName, attempts=$attempts, queued=${queue.size}"
        )
        // After any retries this is the newest SDK failure, not the original one.
        throw lastException
    }

    /**
     * Walks the cause chain from the outer exception inward, keeps lowercased non-blank messages
     * that match a pattern, then checks them innermost first, so the root cause's named type wins
     * over a wrapper's.
     */
    private fun parseExpectedObjectType(e: InvocationTargetException): RpcObjectExpectedType? {
        val messages = generateSequence<Throwable>(e) { current -> current.cause }
            .mapNotNull { it.message?.trim().takeIf { message -> !message.isNullOrEmpty() } }
            .map { it.lowercase(Locale.ROOT) }
            .filter { message ->
                RPC_EXPECTED_TYPE_PATTERNS.any { pattern -> pattern.containsMatchIn(message) }
            }
            .toList()

        return messages.asReversed().firstNotNullOfOrNull { message ->
            parseExpectedObjectTypeFromMessage(message)
        }
    }

    /**
     * Patterns are tried in list order and the first one whose captured text maps to a type
     * decides.
     */
    private fun parseExpectedObjectTypeFromMessage(message: String): RpcObjectExpectedType? {
        val normalizedMessage = message.lowercase(Locale.ROOT)
        for (pattern in RPC_EXPECTED_TYPE_PATTERNS) {
            val match = pattern.find(normalizedMessage) ?: continue
            val candidateText = match.groupValues.getOrNull(1) ?: continue
            parseExpectedObjectTypeFromText(candidateText)?.let { return it }
        }
        return null
    }

    /**
     * Order matters only if the text holds several words; "unsigned int" yields INTEGER.
     */
    private fun parseExpectedObjectTypeFromText(text: String): RpcObjectExpectedType? {
        return when {
            RPC_INTEGER_TYPE_REGEX.containsMatchIn(text) -> RpcObjectExpectedType.INTEGER
            RPC_BOOLEAN_TYPE_REGEX.containsMatchIn(text) -> RpcObjectExpectedType.BOOLEAN
            RPC_STRING_TYPE_REGEX.containsMatchIn(text) -> RpcObjectExpectedType.STRING
            RPC_FLOATING_TYPE_REGEX.containsMatchIn(text) -> RpcObjectExpectedType.FLOATING
            else -> null
        }
    }

    /**
     * Produces at most one candidate per Object parameter, each a copy of args with just that
     * index converted. A conversion that fails, or that keeps both class and value, is skipped.
     * With args [1.0, "x"] and INTEGER expected, index 0 gives [1L, "x"] and index 1 is skipped
     * because "x" is not a number. Int 5 becoming Long 5 counts as a change because the class
     * differs.
     */
    private fun buildObjectTypeRetryArgs(
        parameterTypes: Array<Class<*>>,
        args: List<Any?>,
        expectedType: RpcObjectExpectedType
    ): List<Pair<Int, List<Any?>>> {
        val retryArgs = mutableListOf<Pair<Int, List<Any?>>>()
        for (index in parameterTypes.indices) {
            if (parameterTypes[index] != Any::class.java) {
                continue
            }

            val convertedArg = convertObjectArgForExpectedType(args[index], expectedType)
            if (convertedArg == null ||
                (convertedArg.javaClass == args[index]?.javaClass && convertedArg == args[index])
            ) {
                continue
            }

            val nextArgs = args.toMutableList()
            nextArgs[index] = convertedArg
            retryArgs.add(index to nextArgs)
        }
        return retryArgs
    }

    /**
     * A null result means the argument cannot be expressed as the expected type.
     */
    private fun convertObjectArgForExpectedType(arg: Any?, expectedType: RpcObjectExpectedType): Any? {
        return when (expectedType) {
            RpcObjectExpectedType.INTEGER -> normalizeIntegralNumber(arg)
            RpcObjectExpectedType.BOOLEAN -> normalizeBoolean(arg)
            RpcObjectExpectedType.STRING -> normalizeString(arg)
            RpcObjectExpectedType.FLOATING -> normalizeFloatingNumber(arg)
        }
    }

    /**
     * Every integer type is widened to Long. Strings are trimmed and read as Long first, then as a
     * whole-valued Double: "42" gives 42, " 3.0 " gives 3, "3.5" gives null. Booleans and other
     * types give null.
     */
    private fun normalizeIntegralNumber(arg: Any?): Long? {
        when (arg) {
            is Byte -> return arg.toLong()
            is Short -> return arg.toLong()
            is Int -> return arg.toLong()
            is Long -> return arg
            is Double -> return normalizeIntegralDouble(arg)
            is Float -> return normalizeIntegralDouble(arg.toDouble())
            is String -> {
                val text = arg.trim()
                text.toLongOrNull()?.let { return it }
                text.toDoubleOrNull()?.let { return normalizeIntegralDouble(it) }
            }
        }
        return null
    }

    /**
     * NaN, infinities and values outside Long range give null; otherwise the value must lie within
     * INTEGRAL_NUMBER_EPSILON of its rounded value.
     */
    private fun normalizeIntegralDouble(value: Double): Long? {
        if (value.isNaN() || value.isInfinite() || value < Long.MIN_VALUE || value > Long.MAX_VALUE) {
            return null
        }

        val rounded = round(value)
        if (abs(value - rounded) > INTEGRAL_NUMBER_EPSILON) {
            return null
        }
        return rounded.toLong()
    }

    /**
     * Innermost non-blank message in the chain; if none exists, the outer exception's simple class
     * name.
     */
    private fun getRootCauseMessage(e: InvocationTargetException): String {
        return generateSequence<Throwable>(e) { it.cause }
            .mapNotNull { it.message?.trim().takeIf { message -> !message.isNullOrEmpty() } }
            .lastOrNull()
            ?: e.javaClass.simpleName
    }

    /**
     * Accepts only Boolean or the words true and false, ignoring case and surrounding spaces;
     * numbers such as 1 give null.
     */
    private fun normalizeBoolean(arg: Any?): Boolean? {
        when (arg) {
            is Boolean -> return arg
            is String -> {
                return when (arg.trim().lowercase(Locale.ROOT)) {
                    "true" -> true
                    "false" -> false
                    else -> null
                }
            }
        }
        return null
    }

    /**
     * Numbers, booleans and chars use toString, so 3.0 becomes "3.0"; any other type gives null.
     */
    private fun normalizeString(arg: Any?): String? {
        return when (arg) {
            is String -> arg
            is Number, is Boolean, is Char -> arg.toString()
            else -> null
        }
    }

    /**
     * Any Number is widened, e.g. Long 5 becomes 5.0; a blank or unparsable string, NaN or
     * infinity gives null.
     */
    private fun normalizeFloatingNumber(arg: Any?): Double? {
        val value = when (arg) {
            is Number -> arg.toDouble()
            is String -> arg.trim().toDoubleOrNull()
            else -> null
        } ?: return null

        return if (value.isNaN() || value.isInfinite()) null else value
    }

    /**
     * Builds one (class name, value) pair per argument, so Int 1 and Long 1 are different states
     * while two equal Strings are the same. Enums key by name and other objects by identity hash,
     * so a different object instance counts as a new state.
     */
    private fun buildArgsStateKey(args: List<Any?>): List<Pair<String, String>> {
        return args.map { arg ->
            when (arg) {
                null -> "null" to "null"
                else -> {
                    val valueKey = when (arg) {
                        is String -> "string:${compactStateValue(arg)}"
                        is Number, is Boolean, is Char -> "value:${compactStateValue(arg.toString())}"
                        is Enum<*> -> "enum:${arg.name}"
                        else -> "identity:${System.identityHashCode(arg)}"
                    }
                    arg.javaClass.name to valueKey
                }
            }
        }
    }

    /**
     * Caps key size: a 100-character string becomes "len=100,hash=<hashCode>".
     */
    private fun compactStateValue(value: String): String {
        return if (value.length <= 64) value else "len=${value.length},hash=${value.hashCode()}"
    }

    /**
     * 查找参数类型兼容的方法
     * 仅匹配实例方法，不包含 java.lang.Object 自身声明的方法
     */
    private fun findCompatibleMethod(clazz: Class<*>, methodName: String, args: List<Any?>): Method? {
        // Returns the first match in getMethods order, which the JVM leaves unspecified, so among
        // same-arity overloads that accept the same arguments either one may be chosen. Public
        // inherited methods are included.
        return clazz.methods.firstOrNull { method ->
            method.name == methodName &&
                method.declaringClass != Any::class.java &&
                !Modifier.isStatic(method.modifiers) &&
                method.parameterTypes.size == args.size &&
                args.indices.all { index ->
                    isCompatibleType(method.parameterTypes[index], args[index]?.javaClass)
                }
        }
    }

    /**
     * 检查参数类型是否兼容
     */
    private fun isCompatibleType(paramType: Class<*>, argType: Class<*>?): Boolean {
        // A null argument fits any reference parameter but no primitive one.
        if (argType == null) {
            return !paramType.isPrimitive
        }

        // 直接匹配
        if (paramType.isAssignableFrom(argType)) {
            return true
        }

        // 枚举类型：允许 String 输入
        if (paramType.isEnum && argType == String::class.java) {
            return true
        }

        // 数值接口可能传入的是 Double/Int 等包装器，允许兼容
        if (isNumericType(paramType) && isNumericType(argType)) {
            return true
        }

        // 处理基本类型与包装类型的兼容
        if (paramType.isPrimitive) {
            return when (paramType) {
                in INT_TYPES -> argType in INT_TYPES
                in LONG_TYPES -> argType in LONG_TYPES
                in BOOLEAN_TYPES -> argType in BOOLEAN_TYPES
                in FLOAT_TYPES -> argType in FLOAT_TYPES
                in DOUBLE_TYPES -> argType in DOUBLE_TYPES
                else -> false
            }
        }

        // 处理 number 类型与基本数值类型的兼容
        if (paramType == Int::class.javaObjectType && argType in LONG_TYPES) {
            return true
        }

        return paramType == Int::class.javaObjectType && argType in LONG_TYPES
    }

    /**
     * 解析枚举值
     */
    private fun parseEnumValue(enumType: Class<*>, value: String): Any? {
        // Null for a non-enum class. An exact name wins; otherwise the first constant matching
        // ignoring case is taken, so "run" finds RUN when no constant is named run exactly.
        val enumConstants = enumType.enumConstants ?: return null

        // 首先尝试精确匹配
        enumConstants.find { (it as Enum<*>).name == value }?.let { return it }

        // 然后尝试忽略大小写匹配
        return enumConstants.find { (it as Enum<*>).name.equals(value, ignoreCase = true) }
    }

    /**
     * 检查是否为数值类型
     */
    private fun isNumericType(clazz: Class<*>): Boolean {
        return clazz in NUMERIC_TYPES
    }

    /**
     * 添加 RTDE Topic 回调
     */
    fun addRtdeTopicCallback(robotIndex: Int, topicName: String, frequency: Int): Boolean {
        // The frequency is stored before registration so dispatchRtdeToWeb already has it for the
        // first delivered sample. A second add for the same topic replaces the consumer kept
        // locally. Any exception, including from the proxy, gives false.
        return try {
            rtdeTopicFrequencies[topicName] = frequency
            val consumer = Consumer<Any?> { data ->
                dispatchRtdeToWeb(topicName, data)
            }

            rtdeCallbacks[topicName] = consumer
            // Frequency is passed to the proxy as well as kept for the web-side interval.
            proxy.addRtdeTopicCallback(robotIndex, topicName, consumer, frequency, null)
            true
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to add RTDE callback for $topicName", e)
            false
        }
    }

    /**
     * 批量添加 RTDE Topic 回调
     */
    fun batchAddRtdeTopicCallbacks(robotIndex: Int, topicNames: List<String>, frequency: Int): Boolean {
        // Consumers are added in the same order as topicNames, so the two lists handed to the
        // proxy line up by index; every topic gets the same frequency.
        return try {
            val callbacks = mutableListOf<Consumer<Any?>>()

            topicNames.forEach { topicName ->
                rtdeTopicFrequencies[topicName] = frequency
                val consumer = Consumer<Any?> { data ->
                    dispatchRtdeToWeb(topicName, data)
                }

                callbacks.add(consumer)
                rtdeCallbacks[topicName] = consumer
            }

            proxy.batchAddRtdeTopicCallbacks(robotIndex, ArrayList(topicNames), callbacks, frequency, ArrayList())
            true
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to batch add RTDE callbacks", e)
            false
        }
    }

    /**
     * 移除 RTDE Topic 回调
     */
    fun removeRtdeTopicCallback(topicName: String) {
        // Local entries are dropped first, so the topic no longer maps to a frequency even if the
        // proxy call throws.
        rtdeCallbacks.remove(topicName)
        rtdeTopicFrequencies.remove(topicName)
        proxy.removeRtdeTopicCallback(topicName)
    }

    /**
     * 清除所有 RTDE 回调
     */
    fun clearAllRtdeCallbacks() {
        // Each topic known locally is removed from the proxy before the local maps are emptied.
        rtdeCallbacks.keys.forEach(proxy::removeRtdeTopicCallback)
        rtdeCallbacks.clear()
        rtdeTopicFrequencies.clear()
    }

    fun interface SdkConnectStateCallback {
        fun onConnectStateChanged(connected: Boolean)
    }

    /**
     * Type named in an SDK error message; each value picks one normaliser in
     * convertObjectArgForExpectedType.
     */
    private enum class RpcObjectExpectedType {
        INTEGER,
        BOOLEAN,
        STRING,
        FLOATING
    }

    /**
     * Held by executeConnectSdk, by the disconnect coroutine and by each poll probe, so those
     * proxy calls never overlap.
     */
    private val sdkConnectionMutex = Mutex()

    /**
     * Connection target reused by every reconnect attempt; null means no target, which stops
     * scheduleReconnect and the reconnect loop.
     */
    private var savedHost: String? = null
    private var savedRpcPort: Int = 9012
    private var savedRtdePort: Int = 9013
    private var savedScriptPort: Int = 30003
    private var savedUsername: String = "aubo_studio_app"
    private var savedPassword: String = "123456"
    private var savedLastRobotIndex: Int = 0

    /**
     * Set by disconnectSdk and cleared by connectSdk; the reconnect loop, polling loop,
     * executeConnectSdk and updateSdkConnectState all check it before trying to connect again.
     */
    @Volatile
    private var manualDisconnect: Boolean = false

    @Volatile
    private var sdkConnected: Boolean = false

    private var sdkConnectStateCallback: SdkConnectStateCallback? = null

    private var connectPollingJob: Job? = null

    private var reconnectJob: Job? = null
    /**
     * Guards reconnectJob so the check-then-launch in scheduleReconnect and the cancel in
     * cancelReconnectJob cannot interleave.
     */
    private val reconnectJobLock = Any()

    fun setSdkConnectStateCallback(callback: SdkConnectStateCallback?) {
        sdkConnectStateCallback = callback
    }

    /**
     * Saves the target, then stops any running reconnect and polling. Marking the state false
     * finds no active reconnect job and schedules one itself, so the scheduleReconnect call below
     * normally sees that job and only logs a skip. A new host is therefore used even if the SDK
     * was connected.
     */
    fun connectSdk(
        host: String,
        rpcPort: Int = 9012,
        rtdePort: Int = 9013,
        scriptPort: Int = 30003,
        username: String = "aubo_studio_app",
        password: String = "123456",
        lastRobotIndex: Int
    ) {
        savedHost = host
        savedRpcPort = rpcPort
        savedRtdePort = rtdePort
        savedScriptPort = scriptPort
        savedUsername = username
        savedPassword = password
        savedLastRobotIndex = lastRobotIndex

        manualDisconnect = false
        cancelReconnectJob()
        stopConnectPolling()
        // 已连接时也重新连接（可能换了主机），连上后重新开始轮询
        updateSdkConnectState(false)
        scheduleReconnect(immediate = true)
    }

    /**
     * Returns early without trying if the host was cleared, a manual disconnect is pending or
     * another attempt already connected. Each blocking step waits at most 5 s; a timeout becomes a
     * TimeoutException handled by the generic catch, which marks the SDK disconnected.
     */
    private suspend fun executeConnectSdk() {
        sdkConnectionMutex.withLock {
            val host = savedHost ?: return

            if (manualDisconnect) return
            if (sdkConnected) return

            try {
                Logger.i(
                    TAG,
                    "Start connecting SDK, host=$host, rpcPort=$savedRpcPort, rtdePort=$savedRtdePort, scriptPort=$savedScriptPort"
                )
                // Polling is stopped so it cannot report a stale result while the connection is
                // being replaced.
                stopConnectPolling()

                val connected = proxy.connectServer(host, savedRpcPort, savedRtdePort, savedScriptPort)
                    .get(5, TimeUnit.SECONDS)

                // Checks after each blocking step let a cancelled reconnect job stop before it
                // changes any state.
                currentCoroutineContext().ensureActive()

                if (!connected) {
                    Logger.e(TAG, "connectServer failed")
                    updateSdkConnectState(false)
                    return
                }

                Logger.i(TAG, "connectServer succeeded")

                val loginOk = proxy.login(savedUsername, savedPassword)
                    .get(5, TimeUnit.SECONDS)

                currentCoroutineContext().ensureActive()

                Logger.i(TAG, "login result: $loginOk")
                if (!loginOk) {
                    Logger.e(TAG, "login failed")
                    updateSdkConnectState(false)
                    return
                }

                val robotNames = ensureRobotNamesReady()

                currentCoroutineContext().ensureActive()

                if (robotNames.isEmpty()) {
                    Logger.e(TAG, "Robot name list is empty, SDK has not fully recovered yet")
                    updateSdkConnectState(false)
                    return
                }

                // Clamps the saved index to the available robots: a saved 3 with two names selects
                // 1, and a negative index selects 0.
                val targetRobotIndex = savedLastRobotIndex.coerceIn(0, robotNames.lastIndex)
                val selectResult = proxy.selectRobot(targetRobotIndex)

                currentCoroutineContext().ensureActive()

                // Any non-zero result counts as failure.
                if (selectResult != 0) {
                    Logger.e(
                        TAG,
                        "selectRobot failed, result=$selectResult, targetRobotIndex=$targetRobotIndex"
                    )
                    updateSdkConnectState(false)
                    return
                }

                savedLastRobotIndex = targetRobotIndex

                Logger.i(TAG, "selectRobot succeeded, lastRobotIndex=$savedLastRobotIndex")

                // Setting true cancels the reconnect job, usually the very job running this code;
                // polling is launched as a separate job in the shared scope and is not affected.
                updateSdkConnectState(true)
                startConnectPolling()
            } catch (e: CancellationException) {
                Logger.i(TAG, "SDK connect task canceled")
                throw e
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to connect SDK", e)
                updateSdkConnectState(false)
            }
        }
    }

    /**
     * Gives the SDK one chance to refill its robot list: if the first read is empty or throws, it
     * logs in again and reads once more. A login timeout here throws to executeConnectSdk.
     */
    private suspend fun ensureRobotNamesReady(): List<String> {
        val firstTry = try {
            proxy.getRobotNames()
        } catch (e: Exception) {
            emptyList<String>()
        }
        if (firstTry.isNotEmpty()) {
            return firstTry
        }

        Logger.w(TAG, "Robot name list is empty, retry login once to refresh the cache")
        val reloginOk = proxy.login(savedUsername, savedPassword)
            .get(5, TimeUnit.SECONDS)

        currentCoroutineContext().ensureActive()

        if (!reloginOk) {
            return emptyList()
        }

        return try {
            proxy.getRobotNames()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * The flags are set before launching, so the reconnect loop and polling stop at their next
     * check. The actual disconnect waits for sdkConnectionMutex, so it runs after any connect
     * attempt in progress, and the state ends as false whether it succeeds or fails.
     */
    fun disconnectSdk() {
        manualDisconnect = true
        cancelReconnectJob()
        stopConnectPolling()
        savedHost = null

        scope.launch {
            sdkConnectionMutex.withLock {
                try {
                    proxy.disConnectFromServer().get(5, TimeUnit.SECONDS)
                    Logger.i(TAG, "SDK disconnected successfully")
                    updateSdkConnectState(false)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Logger.e(TAG, "Failed to disconnect SDK", e)
                    updateSdkConnectState(false)
                }
            }
        }
    }

    /**
     * Probes about once a second while connected; each probe holds the mutex for up to 3.5 s. The
     * first false result or any exception marks the SDK disconnected, which schedules a reconnect,
     * and ends the loop; polling restarts only after a new successful connect.
     */
    private fun startConnectPolling() {
        stopConnectPolling()
        connectPollingJob = scope.launch {
            try {
                while (isActive && !manualDisconnect) {
                    val connected = sdkConnectionMutex.withLock {
                        proxy.hasConnect(3000).get(3500, TimeUnit.MILLISECONDS)
                    }

                    currentCoroutineContext().ensureActive()
                    updateSdkConnectState(connected)

                    if (connected) {
                        delay(1000)
                    } else {
                        Logger.i(TAG, "Polling detected SDK disconnected")
                        break
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.e(TAG, "Polling SDK connection state failed", e)
                updateSdkConnectState(false)
            }
        }
    }

    /**
     * Cancels without waiting, so a probe in flight may still finish.
     */
    private fun stopConnectPolling() {
        connectPollingJob?.cancel()
        connectPollingJob = null
    }

    private fun cancelReconnectJob() {
        synchronized(reconnectJobLock) {
            reconnectJob?.cancel()
            reconnectJob = null
        }
    }

    private fun isReconnectJobActive(): Boolean {
        synchronized(reconnectJobLock) {
            return reconnectJob?.isActive == true
        }
    }

    /**
     * Probes all ports in parallel and returns the closed ones in input order: [9012, 9013, 30003]
     * with 9013 closed gives [9013].
     */
    private suspend fun findUnavailableSdkPorts(host: String, ports: List<Int>): List<Int> = coroutineScope {
        ports.map { port ->
            async(Dispatchers.IO) {
                if (isTcpPortReachable(host, port)) null else port
            }
        }.awaitAll().filterNotNull()
    }

    /**
     * The socket is closed right after the connect; timeout, refusal and an unresolvable host all
     * count as unreachable.
     */
    private fun isTcpPortReachable(host: String, port: Int): Boolean {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), SDK_PORT_CONNECT_TIMEOUT_MS)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Pads each round to SDK_PORT_CHECK_INTERVAL_MS from the probe start: a 300 ms round sleeps
     * 700 ms, a 1200 ms round does not sleep.
     */
    private suspend fun waitForNextPortCheck(probeStartedAtNanos: Long) {
        val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - probeStartedAtNanos)
        val sleepMs = (SDK_PORT_CHECK_INTERVAL_MS - elapsedMs).coerceAtLeast(0)
        if (sleepMs > 0) {
            delay(sleepMs)
        }
    }

    /**
     * No-op when disconnect was requested, no host is saved or a reconnect job is still active.
     * The job loops until connected, cancelled, manually disconnected or the host is cleared, and
     * calls executeConnectSdk only once all three ports accept TCP connections.
     */
    private fun scheduleReconnect(immediate: Boolean) {
        synchronized(reconnectJobLock) {
            if (manualDisconnect || savedHost == null) {
                return
            }
            if (reconnectJob?.isActive == true) {
                Logger.i(TAG, "Reconnect job already exists, skip duplicate creation")
                return
            }

            reconnectJob = scope.launch {
                // All calls in this class pass immediate = true, so the loop starts without
                // waiting.
                val delayMs = if (immediate) 0L else 1000L
                if (delayMs > 0) {
                    Logger.i(TAG, "Prepare SDK reconnect, delay=${delayMs}ms")
                    delay(delayMs)
                }

                var lastUnavailablePorts: List<Int>? = null

                while (isActive && !manualDisconnect && savedHost != null) {
                    if (sdkConnected) {
                        break
                    }

                    val host = savedHost ?: break
                    val probeStartedAtNanos = System.nanoTime()
                    val unavailablePorts = findUnavailableSdkPorts(
                        host = host,
                        ports = listOf(savedRpcPort, savedRtdePort, savedScriptPort)
                    )

                    currentCoroutineContext().ensureActive()

                    if (unavailablePorts.isNotEmpty()) {
                        // Logs only when the set of closed ports changes, not on every one-second
                        // round.
                        if (unavailablePorts != lastUnavailablePorts) {
                            Logger.i(
                                TAG,
                                "SDK ports not ready, host=$host, unavailablePorts=$unavailablePorts"
                            )
                            lastUnavailablePorts = unavailablePorts
                        }
                        waitForNextPortCheck(probeStartedAtNanos)
                        continue
                    }

                    if (lastUnavailablePorts?.isNotEmpty() == true) {
                        Logger.i(TAG, "All SDK ports are ready, start reconnecting, host=$host")
                    }
                    // Reset to empty so a later closed-port set differs and is logged again.
                    lastUnavailablePorts = emptyList()

                    Logger.i(TAG, "Execute SDK reconnect")
                    executeConnectSdk()

                    if (sdkConnected) {
                        Logger.i(TAG, "SDK reconnected successfully, stop reconnect job")
                        break
                    }
                    // The connect attempt failed; wait out the rest of this round before probing
                    // again.
                    waitForNextPortCheck(probeStartedAtNanos)
                }
            }
        }
    }

    /**
     * The callback fires only on an actual change and runs on the caller's thread. A connected
     * state cancels any reconnect job; a disconnected one schedules a reconnect unless disconnect
     * was manual, no host is saved or a reconnect job is already active, which is the case when
     * this is called from inside that job.
     */
    private fun updateSdkConnectState(connected: Boolean) {
        val oldState = sdkConnected
        sdkConnected = connected

        if (oldState != connected) {
            Logger.i(TAG, "SDK connection state changed: $connected")
            sdkConnectStateCallback?.onConnectStateChanged(connected)
        }

        if (connected) {
            cancelReconnectJob()
            return
        }

        if (!manualDisconnect && savedHost != null && !isReconnectJobActive()) {
            Logger.i(TAG, "SDK disconnected, schedule reconnect")
            scheduleReconnect(immediate = true)
        }
    }

}
