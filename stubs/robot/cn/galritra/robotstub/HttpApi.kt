// Part of the robot-controller stand-in (stubs/robot), for runs and tests on this machine only
// (not the real controller): the controller's HTTP endpoints on its HTTP port.
package cn.galritra.robotstub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * Answers the controller's HTTP endpoints; a JSON answer is `{"code":…,"success":…,"data":…}`.
 * Other files add their endpoints with [route] before the stand-in starts.
 */
class HttpApi(private val settings: StandInSettings, private val info: ControllerInfo) : StandInPart {
    private var server: HttpServer? = null
    private val gson = Gson()
    private val routes = linkedMapOf<String, (HttpExchange) -> Unit>()

    init {
        route("/api/settings/robot-name/info") { reply(it, 200, info.commonInfo()) }
    }

    fun route(path: String, handler: (HttpExchange) -> Unit) {
        routes[path] = handler
    }

    override fun start() {
        server = HttpServer.create(InetSocketAddress(settings.host, settings.httpPort), 0).apply {
            routes.forEach { (path, handler) -> createContext(path) { exchange -> exchange.use(handler) } }
            start()
        }
    }

    override fun stop() {
        server?.stop(0)
    }

    /** The request body parsed as JSON into [type]. */
    fun <T> body(exchange: HttpExchange, type: Class<T>): T =
        gson.fromJson(exchange.requestBody.reader().readText(), type)

    fun reply(exchange: HttpExchange, code: Int, data: Any?) {
        val body = gson.toJson(mapOf("code" to code, "success" to (code == 200), "data" to data)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
