package cn.galritra.util

/** 下载开始，[total] 为总字节数（未知时 ≤ 0）。 */
fun interface OnStarted {
    fun onStarted(total: Long)
}

/** 下载进度：已下载 [sum] / 总共 [total] 字节。 */
fun interface OnProgress {
    fun onProgress(sum: Long, total: Long)
}

/** 下载成功，[localPath] 为文件在本机的路径。 */
fun interface OnSuccess {
    fun onSuccess(localPath: String)
}

/** 下载失败，[reason] 为系统下载管理器给出的原因码。 */
fun interface OnFailed {
    fun onFailed(reason: Int)
}
