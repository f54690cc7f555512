/*
 * Keeps one shared WebSocket connection to a configured URL over OkHttp, reconnects after
 * failures, and keeps a small identity record filled from server messages. Call initialize before
 * start, because url and callback are lateinit and startInternal reads them. Each socket's
 * listener routes text frames: JSON objects with type 0 or 3 set the client or server id, type 1
 * is echoed back, and all other text goes to PingPongCallback.onMessageString. Failures and server
 * close codes 4002 or 4003 schedule a new attempt one second later on a single-thread executor,
 * and close() sets flags that stop those attempts. A generation counter lets listeners of replaced
 * sockets ignore their own late failure and close events.
 */
package cn.galritra.connect

import cn.galritra.baseframe.util.Logger
import cn.galritra.util.GsonUtil
import com.google.gson.Gson
import com.google.gson.JsonElement
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object WebSocketPingPong {
    val TAG="WebSocketPingPong"

    /**
     * The current socket, or null after its failure or close, or after close().
     */
    private var webSocket: WebSocket? = null
    /**
     * Set by close() and by onClosing for codes that do not reconnect; cleared in onOpen. While
     * true, reconnect() and sendMessage() do nothing.
     */
    private var closed = false
    private lateinit var url: String
    private const val TYPE_CLIENT_ID = 0
    private const val TYPE_SERVER_ID = 3
    private const val MANUAL_CLOSE_CODE = 4002
    private const val MANUAL_CLOSE_REASON = "Closing Connection"
    private const val RECONNECT_INTERVAL_SECONDS = 1L

    /**
     * True from close() until the next start(). While true, onFailure skips the failure callback
     * and reconnect() refuses to schedule.
     */
    private var isManuallyClosing = false

    private lateinit var callback: PingPongCallback
    private var webSocketConnectStateCallback: WebSocketConnectStateCallback? = null
    /**
     * Last state reported to webSocketConnectStateCallback, so a repeated state is not reported
     * twice.
     */
    private var backendConnected: Boolean = false

    private val gson: Gson = GsonUtil.getGsonInstance()
    /**
     * A single thread, so scheduled reconnect tasks run one at a time and off OkHttp's listener
     * threads.
     */
    private val executorService: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var reconnectTask: ScheduledFuture<*>? = null
    // 每次新建连接加一；旧连接的回调据此识别自己已被取代
    @Volatile
    private var socketGeneration = 0
    /**
     * Guards the read-and-copy of socketIdentity, so a client id and a server id arriving together
     * cannot overwrite each other.
     */
    private val socketIdentityLock = Any()

    @Volatile
    private var socketIdentity = SocketIdentity()

    /**
     * Empty strings mean the value has not arrived yet. It is reset on every open, failure and
     * close, so ids never outlive their connection.
     */
    data class SocketIdentity(
        val serverId: String = "",
        val clientId: String = "",
    )

    // 统一的 OkHttpClient
    private val client = OkHttpClient.Builder()
        .pingInterval(1000, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)  // 保留读超时
        .writeTimeout(5, TimeUnit.SECONDS)
        .build()


    var isClosed: Boolean
        get() = closed
        set(value) {
            closed = value
        }

    fun setIsClosed(closed: Boolean) {
        isClosed = closed
    }

    fun initialize(url: String, callback: PingPongCallback) {
        this.url = url
        this.callback = callback
    }

    fun setWebSocketConnectStateCallback(callback: WebSocketConnectStateCallback?){
        webSocketConnectStateCallback = callback
    }

    fun isBackendConnected(): Boolean = backendConnected

    fun getSocketIdentity(): SocketIdentity = socketIdentity

     /**
      * Only checks that the trimmed text starts with { and ends with }. Text like [1] goes
      * straight to onMessageString. Text that matches but that gson cannot parse throws in
      * onMessage and is only logged.
      */
     fun isJsonFormat(text: String): Boolean {
        val jsonPattern = "^\\s*\\{.*\\}\\s*$" // 简单的JSON正则匹配（可跨行）
        return text.matches(Regex(jsonPattern, RegexOption.DOT_MATCHES_ALL))
    }

    /**
     * Re-enables reconnects after a close(). closed itself is cleared only when the new socket
     * opens.
     */
    fun start() {
        isManuallyClosing = false
        startInternal()
    }

    /**
     * The URL check needs a ws, wss, http or https prefix plus a dot somewhere, so a host without
     * a dot, such as localhost, is rejected and nothing connects.
     */
    private fun startInternal() {
        if (url.isEmpty()) {
            Logger.e("Url错误")
            return
        }
        val isValidUrl = listOf("ws://", "wss://", "http://", "https://")
            .any { url.startsWith(it, ignoreCase = true) }
            && url.contains(".")
        if (isValidUrl) {
            try {
                val request = Request.Builder().url(url).build()
                // Incremented before the socket is created, so only this newest listener matches
                // socketGeneration, and the callbacks of older sockets return early.
                val generation = ++socketGeneration

                webSocket = client.newWebSocket(request, object : WebSocketListener() {
                    // The identity is cleared here so ids from an earlier connection are not read
                    // against this one.
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        Logger.i("WebSocket opened")
                        clearSocketIdentity()
                        callback.onOpen(webSocket)
                        isClosed = false
                        updateBackendConnectState(connected = true)
                    }


                    override fun onMessage(webSocket: WebSocket, text: String) {
                        super.onMessage(webSocket, text)
                        try {
                            val isJson = isJsonFormat(text)
                            if (!isJson) {
                                callback.onMessageString(text)
                                return
                            }

                            val messageElement = gson.fromJson(text, JsonElement::class.java)
                            if (!messageElement.isJsonObject) {
                                callback.onMessageString(text)
                                return
                            }

                            val message = messageElement.asJsonObject
                            val typeElement = message.get("type")
                            if (typeElement == null || !typeElement.isJsonPrimitive) {
                                callback.onMessageString(text)
                                return
                            }

                            // A non-numeric type such as "abc" throws here, and the catch below
                            // logs the message and drops it. For example, {"type":0,"data":"abc"}
                            // sets clientId to "abc" and leaves serverId as it was.
                            val type = typeElement.asInt
                            val dataElement = message.get("data")
                            when (type) {
                                TYPE_CLIENT_ID -> updateSocketIdentity(clientId = dataElement.asSocketIdentityValue())
                                // 心跳消息原样回发
                                1 -> sendMessage(text)
                                TYPE_SERVER_ID -> updateSocketIdentity(serverId = dataElement.asSocketIdentityValue())
                                else -> {
                                    if (dataElement == null) {
                                        callback.onMessageString(text)
                                        return
                                    }
                                    callback.onMessageString(text)
                                }
                            }
                        } catch (exception: Exception) {
                            Logger.e("WebSocket消息处理异常: ${exception.message}, raw=$text")
                        }
                    }

                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        super.onMessage(webSocket, bytes)
                    }

                    // The reference is dropped even when isClosed is already true. After close()
                    // nothing else happens here.
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        // A socket already replaced by a reconnect leaves the live one alone.
                        if (generation != socketGeneration) return
                        setWebSocket(null)
                        if (!isClosed) {
                            Logger.i("WebSocket failed: ${t.message}")
                            clearSocketIdentity()
                            if(!isManuallyClosing){
                                callback.onFailure(webSocket)
                                updateBackendConnectState(connected = false)
                            }
                            reconnect()
                        }
                    }

                    // This handler never reconnects, since onClosing has already decided that.
                    // Passing code and reason makes the state callback get onClosed rather than
                    // onFailure.
                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        Logger.i("WebSocket onClosed: $reason")
                        // A socket already replaced by a reconnect leaves the live one alone.
                        if (generation != socketGeneration) return
                        setWebSocket(null)
                        clearSocketIdentity()
                        updateBackendConnectState(connected = false, code = code, reason = reason)
                    }


                    // There are three outcomes. Our own code during a manual close only marks the
                    // socket closed. Codes 4002 or 4003 otherwise reconnect, leaving closed false
                    // so the scheduled task can still run. Any other code reaches the callback and
                    // sets closed, which blocks reconnects until start().
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        super.onClosing(webSocket, code, reason)
                        Logger.i("WebSocket  $code"  +"onClosing: $reason")
                        // 回应关闭帧，完成关闭握手，随后走 onClosed
                        webSocket.close(1000, null)
                        clearSocketIdentity()

                        if (code == MANUAL_CLOSE_CODE && isManuallyClosing) {
                            isClosed = true
                            updateBackendConnectState(connected = false, code = code, reason = reason)
                        } else if (code == 4002 || code == 4003) {
                            reconnect()
                        } else {
                            callback.onClosed(webSocket,code,reason)
                            isClosed = true
                            updateBackendConnectState(connected = false, code = code, reason = reason)
                        }
                    }
                })
            } catch (e: Exception) {
                Logger.e("WebSocket URL不合法: $url - ${e.message}")
            }
        } else {
            Logger.e("WebSocket URL格式不合法: $url")
        }
    }

    /**
     * The flags are checked twice, when scheduling and again when the task runs a second later,
     * because close() may fall in between. reconnectTask holds only the latest task. An earlier
     * task still stops at its own flag check.
     */
    internal fun reconnect() {
        if (closed || isManuallyClosing) {
            Logger.i(TAG, "Skip reconnect because socket is manually closing or already closed")
            return
        }
        Logger.i(TAG, "WebSocket reconnect")
        reconnectTask = executorService.schedule({
            if (closed || isManuallyClosing) {
                Logger.i(TAG, "Reconnect task canceled because socket is manually closing or closed")
                return@schedule
            }
            startInternal() // 开始新的连接请求
        }, RECONNECT_INTERVAL_SECONDS, TimeUnit.SECONDS)
    }

    /**
     * Both flags are set before the socket is touched, so callbacks caused by this close neither
     * report a failure nor reconnect. The state callback gets MANUAL_CLOSE_CODE before the close
     * frame is sent. cancel() then drops the connection without waiting for the server's reply.
     */
    fun close() {
        isManuallyClosing = true
        closed = true
        // 已排队的重连不再执行，否则随后的 start() 会多开一个连接
        reconnectTask?.cancel(false)
        clearSocketIdentity()
        updateBackendConnectState(connected = false, code = MANUAL_CLOSE_CODE, reason = MANUAL_CLOSE_REASON)
        webSocket?.close(MANUAL_CLOSE_CODE, MANUAL_CLOSE_REASON)
        webSocket?.cancel()
        webSocket = null
    }

    fun getWebSocket(): WebSocket? {
        return webSocket
    }

    fun setWebSocket(webSocket: WebSocket?) {
        this.webSocket = webSocket
    }

    /**
     * The message is dropped with a log when there is no socket or closed is set, including after
     * onClosing with a code that does not reconnect.
     */
    fun sendMessage(message: String) {
        if (webSocket != null && !closed) {
            webSocket?.send(message)
        } else {
            Logger.e(TAG, "WebSocket is not open or is closed")
        }
    }

    /**
     * A null argument keeps the current field, so a type 0 message changes only clientId. The
     * value logged is the one this call produced, read inside the lock.
     */
    private fun updateSocketIdentity(serverId: String? = null, clientId: String? = null) {
        val nextIdentity = synchronized(socketIdentityLock) {
            socketIdentity = socketIdentity.copy(
                serverId = serverId ?: socketIdentity.serverId,
                clientId = clientId ?: socketIdentity.clientId
            )
            socketIdentity
        }
        Logger.i(
            TAG,
            "socket identity updated: serverId=${nextIdentity.serverId}, clientId=${nextIdentity.clientId}"
        )
    }

    internal fun clearSocketIdentity() {
        synchronized(socketIdentityLock) {
            socketIdentity = SocketIdentity()
        }
    }

    /**
     * Null, JSON null, objects and arrays give an empty string. Numbers give their text form, for
     * example 42 becomes "42".
     */
    internal fun JsonElement?.asSocketIdentityValue(): String {
        if (this == null || !this.isJsonPrimitive) return ""
        return try {
            this.asString ?: ""
        } catch (_: Exception) {
            this.toString()
        }
    }

    /**
     * Times only a plain TCP connect to the URL's host, with no WebSocket handshake. The result is
     * whole milliseconds rounded down, for example 12,500,000 ns gives 12. It returns null when
     * url is unset, has no host, or the connect fails or times out.
     */
    fun measureTcpLatency(timeoutMillis: Int = 2000): Long? {
        if (!::url.isInitialized || url.isEmpty()) return null
        return try {
            val uri = URI(url)
            val host = uri.host ?: return null
            // With no port in the URL, the scheme's default: 443 for wss and https, else 80.
            val port = if (uri.port > 0) uri.port else if (uri.scheme.equals("wss", true) || uri.scheme.equals("https", true)) 443 else 80
            Socket().use { socket ->
                val start = System.nanoTime()
                socket.connect(InetSocketAddress(host, port), timeoutMillis)
                val end = System.nanoTime()
                (end - start) / 1_000_000
            }
        } catch (exception: Exception) {
            Logger.w(TAG, "TCP延迟测量失败: ${exception.message}")
            null
        }
    }

    /**
     * Only a change is reported, so two failures in a row give one onFailure. A false state with
     * both code and reason goes to onClosed, and without them to onFailure, as from onFailure's
     * call.
     */
    private fun updateBackendConnectState(connected: Boolean, code: Int? = null, reason: String? = null) {
        if (backendConnected == connected) return
        backendConnected = connected
        Logger.i(TAG, "WebSocket连接状态变化: $connected")
        if (connected) {
            webSocketConnectStateCallback?.onOpen()
        } else if (code != null && reason != null) {
            webSocketConnectStateCallback?.onClosed(code, reason)
        } else {
            webSocketConnectStateCallback?.onFailure()
        }
    }
}
