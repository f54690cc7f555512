/*
 * Sends native messages into a WebView by running evaluateJavascript calls on functions of
 * window.auboJsBridge, skipping the call when that function is absent. RPC responses, events,
 * WebSocket text and RTDE messages sent with preserveAllMessages pass through a token bucket: each
 * send uses a token, and when none is left the send queues in order. A self-reposting task on the
 * main looper refills the tokens every interval and drains the queue. Other RTDE messages skip the
 * bucket and merge per topic, so only the newest message for each topic is kept and sent at most
 * once per minIntervalMs. A generation counter lets clearPendingRtdeMessages void flushes that
 * were already posted.
 */
package cn.galritra.data.bridge

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import cn.galritra.baseframe.ext.toJsonStr
import cn.galritra.baseframe.util.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object JsBridgeManager {
    /**
     * Tasks that found no token, or found older tasks still waiting, and are run first-in
     * first-out by flushQueue.
     */
    private val queue = ConcurrentLinkedQueue<() -> Unit>()

    /**
     * Together with INTERVAL_MS, this lets up to 50 bucket sends run in each 100 ms window, and
     * the rest wait in the queue.
     */
    private const val MAX_TOKENS = 50
    private const val INTERVAL_MS = 100L

    /**
     * Changed only while holding lock.
     */
    @Volatile
    private var tokens = MAX_TOKENS
    private val lock = Any()

    /**
     * Runs on the main looper and carries the refill loop, the RTDE flushes and any bridge calls
     * made off the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Newest unsent JSON for each topic, so a later message for the same topic overwrites an
     * earlier one that has not been flushed.
     */
    private val pendingRtdeMessages = ConcurrentHashMap<String, String>()
    /**
     * SystemClock.elapsedRealtime of each topic's last real dispatch, used to compute how long the
     * next flush must wait.
     */
    private val rtdeLastDispatchTimeMs = ConcurrentHashMap<String, Long>()
    /**
     * Holds the most recent minIntervalMs given for each topic, clamped to 0 or more.
     * clearPendingRtdeMessages keeps this map.
     */
    private val rtdeTopicMinIntervalsMs = ConcurrentHashMap<String, Long>()
    /**
     * Guards the RTDE maps, the scheduled set and the generation check as one unit, because a
     * single map being concurrent does not make these combined updates atomic.
     */
    private val rtdeLock = Any()
    /**
     * Topics whose flush has been posted but has not run yet, so each topic has at most one flush
     * pending at a time.
     */
    private val rtdeScheduledTopics = linkedSetOf<String>()
    private val rtdeDispatchGeneration = AtomicLong(0)

    /**
     * The object is created on first use, and the refill loop starts at that point and runs for
     * the rest of the process.
     */
    init {
        startRefill()
    }

    private fun startRefill() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                // 每个周期补满 token 并处理排队的任务
                synchronized(lock) {
                    // The count is reset rather than added to, so tokens left over from an idle
                    // window do not build up past 50.
                    tokens = MAX_TOKENS
                }
                flushQueue()
                handler.postDelayed(this, INTERVAL_MS)
            }
        }, INTERVAL_MS)
    }

    /**
     * Runs queued tasks from oldest to newest while tokens last. The tasks run while lock is held,
     * so no new send can slip between them.
     */
    internal fun flushQueue() {
        synchronized(lock) {
            while (tokens > 0 && queue.isNotEmpty()) {
                tokens--
                queue.poll()?.invoke()
            }
        }
    }

    // ---------------- 外部调用 ----------------

    fun sendResponse(webView: WebView, id: String, method: String, params: Any?) {
        val jsonObj = JSONObject()
        // false marks this message as the reply to the web request that has the same id.
        jsonObj.put("request", false)
        jsonObj.put("id", id)
        jsonObj.put("method", method)
        putBridgeParams(jsonObj, method, params)
        val json = jsonObj.toString()
        sendToWeb(webView, json)
        Logger.d("JsBridgeManager send: ${jsonObj}")
    }

    fun sendEvent(webView: WebView, eventName: String, data: Any?) {
        val jsonObj = JSONObject()
        // true marks this as a native-initiated request, with a new id from RpcIdGenerator.next
        // for this event name.
        jsonObj.put("request", true)
        jsonObj.put("id", RpcIdGenerator.next(eventName))
        jsonObj.put("method", eventName)
        putBridgeParams(jsonObj, eventName, data)
        val json = jsonObj.toString()
        sendToWeb(webView, json)
        Logger.d("JsBridgeManager send: ${jsonObj}")
    }

    // ---------------- RPC 发送入口 ----------------
    private fun sendToWeb(webView: WebView, jsonString: String) {
        enqueueOrRun {
            dispatchJsStringToBridge(
                webView = webView,
                bridgeMethod = "nativeToWebRpcBridge",
                jsonString = jsonString
            )
        }
    }

    /**
     * Example with minIntervalMs 100 and messages at 0, 30 and 60 ms: the first is posted at once,
     * and the second gets a delay of 0+100−30=70. The third replaces the second before the flush
     * runs, so only the messages from 0 and 60 ms reach the web.
     */
    @JvmStatic
    fun sendRtdeToWeb(
        webView: WebView,
        topic: String,
        params: Any?,
        minIntervalMs: Long = 0L,
        preserveAllMessages: Boolean = false
    ) {
        val jsonObj = JSONObject()
        // RTDE messages carry a topic instead of the request, id and method fields.
        jsonObj.put("topic", topic)
        putBridgeParams(jsonObj, topic, params)
        val json = jsonObj.toString()
        // With this flag set, every message goes through the token bucket and minIntervalMs is
        // ignored.
        if (preserveAllMessages) {
            enqueueRtdeEventMessage(webView = webView, jsonString = json)
            return
        }
        enqueueLatestRtdeMessage(
            webView = webView,
            topic = topic,
            jsonString = json,
            minIntervalMs = minIntervalMs
        )
    }

    private fun enqueueRtdeEventMessage(webView: WebView, jsonString: String) {
        enqueueOrRun {
            dispatchJsStringToBridge(
                webView = webView,
                bridgeMethod = "nativeToWebRtdeBridge",
                jsonString = jsonString
            )
        }
    }

    @JvmStatic
    fun clearPendingRtdeMessages() {
        // Raising the generation turns flushes that were already posted into no-ops. It does not
        // cancel the handler callbacks.
        synchronized(rtdeLock) {
            pendingRtdeMessages.clear()
            rtdeLastDispatchTimeMs.clear()
            rtdeScheduledTopics.clear()
            rtdeDispatchGeneration.incrementAndGet()
        }
    }

    private fun enqueueLatestRtdeMessage(
        webView: WebView,
        topic: String,
        jsonString: String,
        minIntervalMs: Long
    ) {
        var shouldSchedule = false
        var generation = 0L
        var delayMs = 0L
        synchronized(rtdeLock) {
            pendingRtdeMessages[topic] = jsonString
            // The interval is stored on every call, even when a flush is already scheduled, so the
            // newest value applies to later scheduling.
            rtdeTopicMinIntervalsMs[topic] = minIntervalMs.coerceAtLeast(0L)
            // Only the first message since the last flush posts a flush. Later ones just replace
            // the pending text.
            if (!rtdeScheduledTopics.contains(topic)) {
                rtdeScheduledTopics.add(topic)
                shouldSchedule = true
                generation = rtdeDispatchGeneration.get()
                val nowMs = SystemClock.elapsedRealtime()
                val lastDispatchTimeMs = rtdeLastDispatchTimeMs[topic]
                val topicMinIntervalMs = rtdeTopicMinIntervalsMs[topic] ?: 0L
                // A topic that has never been sent goes out at once. Otherwise the flush waits
                // until a full interval has passed since the last dispatch, and never waits a
                // negative amount.
                delayMs = if (lastDispatchTimeMs == null) {
                    0L
                } else {
                    (lastDispatchTimeMs + topicMinIntervalMs - nowMs).coerceAtLeast(0L)
                }
            }
        }
        if (!shouldSchedule) {
            return
        }
        // The flush is posted after rtdeLock is released.
        scheduleRtdeFlush(
            webView = webView,
            topic = topic,
            generation = generation,
            delayMs = delayMs
        )
    }

    private fun scheduleRtdeFlush(
        webView: WebView,
        topic: String,
        generation: Long,
        delayMs: Long
    ) {
        val runnable = Runnable {
            flushLatestRtdeMessage(
                webView = webView,
                topic = topic,
                generation = generation
            )
        }
        // A zero delay still goes through the handler, so the send happens on the main thread and
        // after the current call returns.
        if (delayMs <= 0L) {
            handler.post(runnable)
            return
        }
        handler.postDelayed(runnable, delayMs)
    }

    private fun flushLatestRtdeMessage(webView: WebView, topic: String, generation: Long) {
        var message: String? = null
        synchronized(rtdeLock) {
            val currentGeneration = rtdeDispatchGeneration.get()
            // A flush from before a clear leaves the marks alone: the clear dropped its own, and
            // any mark now is a newer flush's.
            if (generation != currentGeneration) {
                return
            }
            // The message is taken and the scheduled mark cleared together, so a message that
            // arrives after this point schedules a new flush.
            message = pendingRtdeMessages.remove(topic)
            rtdeScheduledTopics.remove(topic)
            if (message != null) {
                rtdeLastDispatchTimeMs[topic] = SystemClock.elapsedRealtime()
            }
        }
        // When nothing is pending, nothing is sent and no follow-up is planned.
        val payload = message ?: return
        // This send does not use the token bucket.
        dispatchJsStringToBridge(
            webView = webView,
            bridgeMethod = "nativeToWebRtdeBridge",
            jsonString = payload
        )
        scheduleNextRtdeFlushIfNeeded(
            webView = webView,
            topic = topic,
            generation = generation
        )
    }

    /**
     * Posts a flush that waits one full interval only when a message is pending and no flush is
     * marked for the topic. Otherwise the enqueue path has already covered it.
     */
    private fun scheduleNextRtdeFlushIfNeeded(webView: WebView, topic: String, generation: Long) {
        var shouldSchedule = false
        var delayMs = 0L
        synchronized(rtdeLock) {
            val currentGeneration = rtdeDispatchGeneration.get()
            if (generation != currentGeneration) {
                return
            }
            val hasPendingMessage = pendingRtdeMessages.containsKey(topic)
            if (!hasPendingMessage) {
                return
            }
            if (!rtdeScheduledTopics.contains(topic)) {
                rtdeScheduledTopics.add(topic)
                shouldSchedule = true
                // The wait is a full interval because this topic was dispatched just now.
                delayMs = (rtdeTopicMinIntervalsMs[topic] ?: 0L).coerceAtLeast(0L)
            }
        }
        if (!shouldSchedule) {
            return
        }
        scheduleRtdeFlush(
            webView = webView,
            topic = topic,
            generation = generation,
            delayMs = delayMs
        )
    }

    @JvmStatic
    fun sendWSToWeb(webView: WebView, message: String) {
        enqueueOrRun {
            dispatchWSJsStringToBridge(
                webView = webView,
                bridgeMethod = "nativeToWebWsBridge",
                message = message
            )
        }
    }

    /**
     * Converts recursively: JSON types, listed primitives and strings pass through unchanged, map
     * keys become strings, and arrays are read by reflection. Any other type goes through
     * toJsonStr and parseJsonOrRaw, and this includes Short, Byte and Char.
     */
    private fun toBridgeJsonValue(value: Any?): Any {
        if (value == null) {
            return JSONObject.NULL
        }
        return when (value) {
            is JSONObject, is JSONArray, is Boolean, is Int, is Long, is Double, is Float, is String -> value
            is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toBridgeJsonValue(v)) } }
            is Collection<*> -> JSONArray().apply { value.forEach { put(toBridgeJsonValue(it)) } }
            else -> {
                if (value.javaClass.isArray) {
                    val arr = JSONArray()
                    val length = java.lang.reflect.Array.getLength(value)
                    for (i in 0 until length) {
                        arr.put(toBridgeJsonValue(java.lang.reflect.Array.get(value, i)))
                    }
                    arr
                } else {
                    parseJsonOrRaw(value.toJsonStr())
                }
            }
        }
    }

    private fun putBridgeParams(jsonObj: JSONObject, method: String, params: Any?) {
        if (params == null) {
            return
        }
        // If the conversion throws, the params fall back to their toString text. If that also
        // fails, the message is sent without params.
        runCatching {
            jsonObj.put("params", toBridgeJsonValue(params))
        }.onFailure {
            Logger.e("JsBridgeManager params convert failed, method=$method, error=${it.message}")
            runCatching {
                jsonObj.put("params", params.toString())
            }.onFailure { fallbackError ->
                Logger.e("JsBridgeManager params fallback failed, method=$method, error=${fallbackError.message}")
            }
        }
    }

    /**
     * Examples: " [1,2] " becomes a JSONArray, "NULL" becomes JSONObject.NULL, "abc" stays "abc",
     * and a malformed "{x" comes back as the trimmed text.
     */
    private fun parseJsonOrRaw(json: String): Any {
        val trimmed = json.trim()
        return try {
            when {
                trimmed.startsWith("{") -> JSONObject(trimmed)
                trimmed.startsWith("[") -> JSONArray(trimmed)
                trimmed.equals("null", ignoreCase = true) -> JSONObject.NULL
                else -> trimmed
            }
        } catch (e: Exception) {
            trimmed
        }
    }

    private fun toJsArgument(message: String): String {
        // Valid JSON is inserted as a JS literal; anything else, including a value followed by
        // more text, is quoted as a string. For example, 42 stays 42, {"a":1} becomes an object
        // literal, and "a b" stays the whole text "a b".
        val tokener = JSONTokener(message)
        // nextClean returns char 0 only at the end of input. A parse exception becomes null
        // through getOrNull and then falls to the quoted branch.
        return when (val value = runCatching { tokener.nextValue().takeIf { tokener.nextClean() == 0.toChar() } }.getOrNull()) {
            is String -> JSONObject.quote(value)
            is JSONObject, is JSONArray, is Number, is Boolean -> value.toString()
            JSONObject.NULL -> "null"
            else -> JSONObject.quote(message)
        }
    }

    private fun dispatchWSJsStringToBridge(webView: WebView, bridgeMethod: String, message: String) {
        val argument = toJsArgument(message)
        // The argument is put into the script as code, whereas dispatchJsStringToBridge always
        // quotes its JSON.
        val script = """
            (function() {
                if (
                    window.auboJsBridge &&
                    typeof window.auboJsBridge.$bridgeMethod === 'function'
                ) {
                    window.auboJsBridge.$bridgeMethod($argument);
                }
            })();
        """.trimIndent()
        // WebView calls must run on its UI thread, and an exception thrown here is logged and not
        // rethrown.
        runOnMainThread {
            try {
                webView.evaluateJavascript(script, null)
            } catch (e: Exception) {
                Logger.e("JsBridgeManager dispatchWSJsStringToBridge error: ${e.message}")
            }
        }
    }

    /**
     * 有 token → 立即执行
     * 没 token → 排队
     */
    private fun enqueueOrRun(task: () -> Unit) {
        synchronized(lock) {
            // Older queued tasks go first, so a send never overtakes them.
            if (tokens > 0 && queue.isEmpty()) {
                tokens--
                task()
            } else {
                queue.offer(task)
            }
        }
    }

    /**
     * The JSON is passed as one quoted JS string, so the web function gets text that it must parse
     * itself.
     */
    private fun dispatchJsStringToBridge(webView: WebView, bridgeMethod: String, jsonString: String) {
        val script = """
            (function() {
                if (
                    window.auboJsBridge &&
                    typeof window.auboJsBridge.$bridgeMethod === 'function'
                ) {
                    window.auboJsBridge.$bridgeMethod(${JSONObject.quote(jsonString)});
                }
            })();
        """.trimIndent()
        runOnMainThread {
            try {
                webView.evaluateJavascript(script, null)
            } catch (e: Exception) {
                Logger.e("JsBridgeManager dispatchJsStringToBridge error: ${e.message}")
            }
        }
    }

    private fun runOnMainThread(task: () -> Unit) {
        // On the main thread the task runs at once. From any other thread it is posted and runs
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task()
            return
        }
        handler.post(task)
    }
}
