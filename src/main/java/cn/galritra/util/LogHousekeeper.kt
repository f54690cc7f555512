/*
 * Deletes stale log files on a background thread and reports how many were removed.
 */
package cn.galritra.util

import android.content.Context
import cn.galritra.baseframe.util.LogFileHelper
import cn.galritra.baseframe.util.Logger
import cn.galritra.data.AUBOSingle
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** 日志清理：删除日志目录中超过保留天数的文件。 */
object LogHousekeeper {
    /**
     * 在后台线程删除 `00RLogs/<AUBOSingle.LOG_DIR>` 下最后修改时间早于 [days] 天前的文件，
     * 完成后以删除的文件数回调 [onFinished]（可为 null）。
     */
    fun cleanOldAuboStudioLogs(context: Context, days: Int, onFinished: ((Int) -> Unit)?) {
        val appContext = context.applicationContext
        thread(name = "LogHousekeeper") {
            var deleted = 0
            try {
                val dir = LogFileHelper.getOrCreateLogDir("00RLogs/${AUBOSingle.LOG_DIR}", appContext)
                // The cutoff is now minus the given number of days; for example, days = 7 keeps
                // files modified within the last 604,800,000 ms. With days 0 or below, the cutoff
                // is now or later, so almost every file qualifies.
                val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days.toLong())
                // listFiles gives null when the directory can't be listed, and then nothing is
                // deleted. Subdirectories are skipped, and a failed delete is not counted.
                dir.listFiles()
                    ?.filter { it.isFile && it.lastModified() < cutoff }
                    ?.forEach { if (it.delete()) deleted++ }
                Logger.i("LogHousekeeper", "deleted $deleted log files older than $days days in ${dir.absolutePath}")
            } catch (e: Exception) {
                Logger.e("LogHousekeeper", "clean failed: ${e.message}", e)
            }
            // This runs after the try/catch, so the callback also fires after a failure, with the
            // count reached so far, on this worker thread.
            onFinished?.invoke(deleted)
        }
    }
}
