// Part of the robot-controller stand-in (stubs/robot), for runs and tests on this machine only
// (not the real controller): the controller's HTTP endpoints on its HTTP port.
package cn.galritra.robotstub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** Answers the controller's HTTP endpoints; every JSON answer is `{"code":…,"success":…,"data":…}`. */
class HttpApi(private val settings: StandInSettings, private val info: ControllerInfo) : StandInPart {
    private var server: HttpServer? = null
    private val gson = Gson()

    override fun start() {
        server = HttpServer.create(InetSocketAddress(settings.host, settings.httpPort), 0).apply {
            createContext("/api/settings/robot-name/info") { reply(it, 200, info.commonInfo()) }
            start()
        }
    }

    override fun stop() {
        server?.stop(0)
    }

    private fun reply(exchange: HttpExchange, code: Int, data: Any?) {
        val body = gson.toJson(mapOf("code" to code, "success" to (code == 200), "data" to data)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
