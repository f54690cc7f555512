// Part of the robot-controller stand-in (stubs/robot), for runs and tests on this machine only
// (not the real controller): receives the log archives the app uploads to the workspace.
package cn.galritra.robotstub

/** One archive the app uploaded: its name, the pack rule the page chose, and its bytes. */
class UploadedLog(val fileName: String, val packRuleCode: Int, val bytes: ByteArray)

/**
 * `POST /api/workspace/logs/upload?packRuleCode=…&fileName=…` with the zip as the body; keeps it and
 * answers the workspace path it is stored under.
 */
class LogUploadApi(private val http: HttpApi) {
    val received = mutableListOf<UploadedLog>()

    init {
        http.route("/api/workspace/logs/upload") { exchange ->
            val query = exchange.requestURI.query.orEmpty().split("&")
                .associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val fileName = query["fileName"]
            if (exchange.requestMethod != "POST" || fileName.isNullOrBlank()) {
                http.reply(exchange, 400, null)
                return@route
            }
            synchronized(received) {
                received += UploadedLog(fileName, query["packRuleCode"]?.toIntOrNull() ?: 0, exchange.requestBody.readBytes())
            }
            http.reply(exchange, 200, mapOf("logPath" to "/workspace/logs/$fileName"))
        }
    }
}
