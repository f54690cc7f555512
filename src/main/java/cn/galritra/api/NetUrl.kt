package cn.galritra.api

/** 网络接口地址。 */
object NetUrl {
    /** 机器人控制器 HTTP 服务端口。 */
    const val ROBOT_HTTP_PORT = 8090

    /** 当前机器人 HTTP 接口根地址（如 `http://192.168.1.10:8090`），连接机器人时设置。 */
    @Volatile
    var robotBaseUrl: String = ""
        private set

    /**
     * 应用更新检查地址（GET，返回 ApiResponse 包着的最新版本信息，无发布版本时 data 为空）。
     * 运行和测试时指向本机的替身。
     */
    @Volatile
    var appUpdateUrl: String = ""

    fun updateRobotBaseUrl(ip: String) {
        robotBaseUrl = "http://$ip:$ROBOT_HTTP_PORT"
    }
}
