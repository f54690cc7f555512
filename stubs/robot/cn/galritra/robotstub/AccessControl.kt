// Part of the robot-controller stand-in (stubs/robot), for runs and tests on this machine only
// (not the real controller): which client holds the controller, and takeover requests.
package cn.galritra.robotstub

import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The access-control endpoints. A client asks to take the controller over; the holding client
 * answers (through [answer], `POST /api/access-control/occupy/answer {"agree":…}`, or by itself
 * when the holderAnswer option is agree/refuse); a client with the admin password takes it at once.
 */
class AccessControl(private val settings: StandInSettings, private val info: ControllerInfo) {
    private class Pending(val requester: Map<*, *>, val uuid: String, val since: Long) {
        @Volatile var status = WAIT
    }

    @Volatile private var pending: Pending? = null
    private val autoAnswer = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

    fun register(http: HttpApi) {
        http.route("/api/access-control/occupy") { ex ->
            val requester = http.body(ex, Map::class.java)
            val busy = pending?.let { it.status == WAIT && !expired(it) } == true
            if (busy) {
                http.reply(ex, 200, mapOf("result" to 3, "uuid" to ""))
            } else {
                val p = Pending(requester, UUID.randomUUID().toString(), System.currentTimeMillis())
                pending = p
                when (settings.holderAnswer) {
                    "agree", "refuse" -> autoAnswer.schedule({ answer(settings.holderAnswer == "agree") }, 2, TimeUnit.SECONDS)
                }
                http.reply(ex, 200, mapOf("result" to 2, "uuid" to p.uuid))
            }
        }
        http.route("/api/access-control/occupy/result") { ex ->
            val uuid = http.body(ex, Map::class.java)["uuid"]
            val p = pending?.takeIf { it.uuid == uuid }
            val status = when {
                p == null -> NOT_FOUND
                p.status == WAIT && expired(p) -> TIME_OUT
                else -> p.status
            }
            http.reply(ex, 200, status)
        }
        http.route("/api/access-control/occupy/cancel") { ex ->
            val uuid = http.body(ex, Map::class.java)["uuid"]
            if (pending?.uuid == uuid) pending = null
            http.reply(ex, 200, true)
        }
        http.route("/api/access-control/occupy/admin") { ex ->
            val body = http.body(ex, Map::class.java)
            val ok = body["password"] == settings.adminPassword
            if (ok) hold(body["ip"], body["deviceName"])
            http.reply(ex, 200, ok)
        }
        http.route("/api/access-control/occupy/answer") { ex ->
            http.reply(ex, 200, answer(http.body(ex, Map::class.java)["agree"] == true))
        }
    }

    /** The holding client's answer to the pending request; false when there is none. */
    fun answer(agree: Boolean): Boolean {
        val p = pending?.takeIf { it.status == WAIT } ?: return false
        p.status = if (agree) AGREE else REFUSE
        if (agree) hold(p.requester["ip"], p.requester["name"])
        return true
    }

    private fun hold(ip: Any?, name: Any?) {
        info.occupiedIp = ip?.toString().orEmpty()
        info.occupiedName = name?.toString().orEmpty()
    }

    private fun expired(p: Pending) = System.currentTimeMillis() - p.since > 60_000

    private companion object {
        const val AGREE = 1
        const val REFUSE = 2
        const val WAIT = 3
        const val TIME_OUT = 4
        const val NOT_FOUND = 5
    }
}
