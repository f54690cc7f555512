// Part of the robot-controller stand-in (stubs/robot), for runs and tests on this machine only
// (not a real file or update server): files to download, and the app-update source, on its HTTP port.
package cn.galritra.robotstub

import java.util.concurrent.ConcurrentHashMap

/** An app version on offer: what the update check reports, and the package it downloads. */
class OfferedApp(val versionCode: Int, val versionName: String, val releaseDate: String, val changelog: String, val apk: ByteArray)

/**
 * Serves `/files/<name>` (404 for a name it does not hold) and, at [UPDATE_PATH], the version on
 * offer with the address of its package (data null while nothing is offered).
 */
class FileApi(private val http: HttpApi) {
    /** File name to content; a download gets what is put here. */
    val files = ConcurrentHashMap<String, ByteArray>()

    /** The version the update source offers; its package is served as a file. */
    @Volatile
    var offered: OfferedApp? = null
        set(value) {
            field = value
            value?.let { files[apkName(it)] = it.apk }
        }

    init {
        http.route("/files/") { ex ->
            val bytes = files[ex.requestURI.path.removePrefix("/files/")]
            if (bytes == null) ex.sendResponseHeaders(404, -1) else {
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
        }
        http.route(UPDATE_PATH) { ex ->
            val host = "${ex.localAddress.hostString}:${ex.localAddress.port}"
            http.reply(ex, 200, offered?.let {
                mapOf(
                    "versionCode" to it.versionCode, "versionName" to it.versionName, "releaseDate" to it.releaseDate,
                    "size" to it.apk.size, "changelog" to it.changelog, "url" to "http://$host/files/${apkName(it)}",
                )
            })
        }
    }

    private fun apkName(app: OfferedApp) = "app-${app.versionName}.apk"

    companion object {
        const val UPDATE_PATH = "/api/app/update"
    }
}
