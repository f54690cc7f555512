package cn.galritra.api

/** 网络接口地址。 */
object NetUrl {
    /** 机器人控制器 HTTP 服务端口。 */
    const val ROBOT_HTTP_PORT = 8090

    /** 上传日志压缩包到控制器工作空间（POST，请求体为 zip，查询参数 packRuleCode、fileName）。 */
    const val UPLOAD_LOG_TO_WORKSPACE = "/api/workspace/logs/upload"

    /** 当前机器人 HTTP 接口根地址（如 `http://192.168.1.10:8090`），连接机器人时设置。 */
    @Volatile
    var robotBaseUrl: String = ""
        private set

    fun updateRobotBaseUrl(ip: String) {
        robotBaseUrl = "http://$ip:$ROBOT_HTTP_PORT"
    }
}
