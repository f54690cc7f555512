/*
 * Reports connection changes without the socket, plus the close code and reason.
 */
package cn.galritra.connect

/** 后端 WebSocket 连接状态变化（只在状态切换时回调）。 */
interface WebSocketConnectStateCallback {
    fun onOpen()
    fun onFailure()
    fun onClosed(code: Int, reason: String)
}
