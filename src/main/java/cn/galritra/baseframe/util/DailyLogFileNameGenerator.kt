/*
 * Names log files by prefix and by the calendar day of the log's timestamp. Since the name is
 * declared changeable, logs move to a new file when the day changes.
 */
package cn.galritra.baseframe.util

import com.elvishew.xlog.printer.file.naming.FileNameGenerator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 按天命名日志文件：`<prefix>_yyyy-MM-dd.log`。 */
class DailyLogFileNameGenerator(private val prefix: String) : FileNameGenerator {
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private val dayFormat = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd", Locale.US) }

    override fun isFileNameChangeable(): Boolean = true

    override fun generateFileName(logLevel: Int, timestamp: Long): String =
        "${prefix}_${dayFormat.get()!!.format(Date(timestamp))}.log"
}
