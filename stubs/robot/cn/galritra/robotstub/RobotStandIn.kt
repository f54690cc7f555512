// Stand-in of a robot controller, for runs and tests on this machine only (not the real
// controller): it announces itself over UDP, serves the controller's HTTP endpoints, the backend
// WebSocket, the SDK's JSON-RPC WebSocket, real-time data and the script port, all on loopback.
package cn.galritra.robotstub

/** What one stand-in controller is and where it listens; every value comes from a command-line option. */
data class StandInSettings(
    val host: String = "127.0.0.1",
    val id: String = "AUBO-STANDIN-1",
    val serverId: String = "server-1",
    val name: String = "StandIn Robot",
    val status: Int = 0,
    val runStatus: String = "Stopped",
    val interfaceVersion: String = "0.28.1",
    val primaryHmiType: String = "aubo_studio",
    val accessControl: Int = 1,
    val adminPassword: String = "admin123",
    val occupiedIp: String = "",
    val occupiedName: String = "",
    val holderAnswer: String = "",
    val announceTo: String = "127.0.0.1",
    val announcePort: Int = 8092,
    val announceIntervalMs: Long = 1000,
    val httpPort: Int = 8090,
    val backendPort: Int = 8091,
    val rpcPort: Int = 9012,
    val rtdePort: Int = 9013,
    val scriptPort: Int = 30003,
) {
    companion object {
        /** Reads `--name value` pairs, e.g. `--host 127.0.0.2 --id R2 --name Second`. */
        fun parse(args: Array<String>): StandInSettings {
            val o = args.toList().chunked(2).filter { it.size == 2 }.associate { it[0].removePrefix("--") to it[1] }
            val d = StandInSettings()
            return StandInSettings(
                host = o["host"] ?: d.host,
                id = o["id"] ?: d.id,
                serverId = o["serverId"] ?: d.serverId,
                name = o["name"] ?: d.name,
                status = o["status"]?.toInt() ?: d.status,
                runStatus = o["runStatus"] ?: d.runStatus,
                interfaceVersion = o["interfaceVersion"] ?: d.interfaceVersion,
                primaryHmiType = o["primaryHmiType"] ?: d.primaryHmiType,
                accessControl = o["accessControl"]?.toInt() ?: d.accessControl,
                adminPassword = o["adminPassword"] ?: d.adminPassword,
                occupiedIp = o["occupiedIp"] ?: d.occupiedIp,
                occupiedName = o["occupiedName"] ?: d.occupiedName,
                holderAnswer = o["holderAnswer"] ?: d.holderAnswer,
                announceTo = o["announceTo"] ?: d.announceTo,
                announcePort = o["announcePort"]?.toInt() ?: d.announcePort,
                announceIntervalMs = o["announceIntervalMs"]?.toLong() ?: d.announceIntervalMs,
                httpPort = o["httpPort"]?.toInt() ?: d.httpPort,
                backendPort = o["backendPort"]?.toInt() ?: d.backendPort,
                rpcPort = o["rpcPort"]?.toInt() ?: d.rpcPort,
                rtdePort = o["rtdePort"]?.toInt() ?: d.rtdePort,
                scriptPort = o["scriptPort"]?.toInt() ?: d.scriptPort,
            )
        }
    }
}

/** One part of the stand-in that listens or sends while the stand-in runs. */
interface StandInPart {
    fun start()
    fun stop()
}

/** The stand-in controller: starts its parts, stops them in reverse order. */
class RobotStandIn(val settings: StandInSettings = StandInSettings()) {
    private val parts = mutableListOf<StandInPart>()
    /** The controller's state, kept across a stop and a new start. */
    val state = RobotState(settings)
    /** What the controller announces and answers about itself. */
    val info = ControllerInfo(settings)
    /** The HTTP endpoints; files of further endpoints add their routes in init. */
    val http = HttpApi(settings, info)
    /** Who holds the controller and the takeover requests of other clients. */
    val access = AccessControl(settings, info).also { it.register(http) }
    /** The backend WebSocket. */
    val backend = BackendSocket(settings)
    val files = FileApi(http) // files to download and the app update on offer
    /** Log archives the app uploaded to the workspace. */
    val logUploads = LogUploadApi(http)

    fun start(): RobotStandIn {
        if (parts.isEmpty()) parts += listOf(
            RpcServer(settings, state), RtdeServer(settings, state), ScriptPortListener(settings),
            http, backend, UdpAnnouncer(settings, info),
        )
        parts.forEach { it.start() }
        return this
    }

    fun stop() {
        parts.asReversed().forEach { runCatching { it.stop() } }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = RobotStandIn(StandInSettings.parse(args)).start()
            println("robot stand-in ${standIn.settings.id} running on ${standIn.settings.host}")
            Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
            Thread.currentThread().join()
        }
    }
}
