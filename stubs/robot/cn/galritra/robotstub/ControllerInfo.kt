// Part of the robot-controller stand-in (stubs/robot), for runs and tests on this machine only
// (not the real controller): what the controller says about itself over UDP and HTTP.
package cn.galritra.robotstub

/** The controller's public description; the occupying client fields change as clients take it over. */
class ControllerInfo(private val settings: StandInSettings) {
    @Volatile var accessControl: Int = settings.accessControl
    @Volatile var occupiedIp: String = settings.occupiedIp
    @Volatile var occupiedName: String = settings.occupiedName
    @Volatile var runStatus: String = settings.runStatus

    /** Every field the app reads, none left out (the app treats a missing string as an error). */
    fun commonInfo(): Map<String, Any?> = linkedMapOf(
        "id" to settings.id,
        "name" to settings.name,
        "status" to settings.status,
        "runStatus" to runStatus,
        "interfaceVersion" to settings.interfaceVersion,
        "serverId" to settings.serverId,
        "occupiedIp" to occupiedIp,
        "occupiedName" to occupiedName,
        "lastRobotIndex" to 0,
        "primaryHmiType" to settings.primaryHmiType,
        "serverIp" to settings.host,
        "accessControl" to accessControl,
    )
}
