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

    /** 申请控制权（POST OccupyData，返回 OccupyResultData）。 */
    const val OCCUPY_INITIATE = "/api/access-control/occupy"

    /** 查询控制权申请结果（POST OccupyData，返回 1 同意 2 拒绝 3 等待 4 超时 5 不存在）。 */
    const val OCCUPY_RESULT = "/api/access-control/occupy/result"

    /** 取消控制权申请（POST OccupyData）。 */
    const val OCCUPY_CANCEL = "/api/access-control/occupy/cancel"

    /** 用管理员密码占用控制器（POST OccupiedPasswordData，返回密码是否正确）。 */
    const val OCCUPY_ADMIN_PASSWORD = "/api/access-control/occupy/admin"

    /**
     * 应用更新检查地址（GET，返回 ApiResponse 包着的最新版本信息，无发布版本时 data 为空）。
     * 没有已知的真实更新服务器，默认指向本机 127.0.0.1 上机器人控制器替身（stubs/robot）的更新接口；
     * 要用别的更新服务器时改这个设置即可。
     */
    @Volatile
    var appUpdateUrl: String = "http://127.0.0.1:$ROBOT_HTTP_PORT/api/app/update"

    fun updateRobotBaseUrl(ip: String) {
        robotBaseUrl = "http://$ip:$ROBOT_HTTP_PORT"
    }
}
