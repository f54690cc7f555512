package cn.galritra.data

/** 进程内共享的全局状态。 */
object AUBOSingle {
    /** 日志目录名（位于 00RLogs 下），App 启动时设置。 */
    var LOG_DIR: String = ""

    /** 日志文件名前缀，App 启动时设置。 */
    var LOG_FILE_NAME_PRE: String = ""

    /** 应用版本号。 */
    var APP_VERSION_CODE: Int = 0

    /** 当前连接的机器人 IP。 */
    var IPAddress: String = ""
}
