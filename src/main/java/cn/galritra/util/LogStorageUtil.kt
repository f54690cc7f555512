/*
 * Writes web page logs as-is through Logger and copies files by paths relative to the log root.
 */
package cn.galritra.util

import android.content.Context
import cn.galritra.baseframe.util.LogFileHelper
import cn.galritra.baseframe.util.Logger
import java.io.File

/** 前端（网页）日志的存储。 */
object LogStorageUtil {
    /** 网页发来的日志原样写入当前日志文件，不加时间、级别和标签。 */
    fun storeFrontendLog(context: Context, logStr: String) {
        Logger.appendRawLog(context, msg = logStr)
    }
}

/**
 * 复制文件；相对路径按日志根目录（00RLogs）解析，绝对路径原样使用。目标所在目录不存在时先创建。
 * 返回是否复制成功。
 */
fun copyFile(context: Context, src: String, dst: String): Boolean {
    val root = LogFileHelper.getOrCreateLogDir("00RLogs", context)
    // A relative path such as a/b.log becomes 00RLogs/a/b.log under the log root.
    fun resolve(path: String) = File(path).takeIf { it.isAbsolute } ?: File(root, path)
    return runCatching {
        // copyTo overwrites an existing target and creates its parent directories. Any exception,
        // such as a missing source, is logged and returned as false.
        resolve(src).copyTo(resolve(dst), overwrite = true)
        true
    }.getOrElse {
        Logger.e("copyFile", "copy $src -> $dst failed", it)
        false
    }
}
