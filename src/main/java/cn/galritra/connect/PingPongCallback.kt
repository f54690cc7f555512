/*
 * Separates connection events, which carry the OkHttp WebSocket, from message events. Messages
 * arrive as raw text, as parsed JSON data, or as an unrecognized type together with its payload.
 */
package cn.galritra.connect

import com.google.gson.JsonElement
import okhttp3.WebSocket

/** 后端 WebSocket（[WebSocketPingPong]）的消息与连接回调。 */
interface PingPongCallback {
    fun onWS(webSocket: WebSocket)
    fun onOpen(webSocket: WebSocket)
    fun onMessageString(messageString: String)
    fun onMessageData(data: JsonElement)
    fun onFailure(webSocket: WebSocket)
    fun onUnknownType(type: String, data: JsonElement)
    fun onClosed(webSocket: WebSocket, code: Int, reason: String)
}
