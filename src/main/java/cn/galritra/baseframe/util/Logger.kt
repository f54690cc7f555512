/*
 * Wraps XLog as a process-wide logger: init builds one FilePrinter under a folder inside 00RLogs,
 * hands it with an AndroidPrinter to the global XLog, and derives three narrower loggers from the
 * same printers. The d/i/w/e calls go through the global XLog to both logcat and file, the logcat
 * and file methods write to one side only, and appendRawLog writes messages unformatted. The
 * narrower loggers stay null until init runs, and their methods drop messages until then;
 * appendRawLog runs init itself when needed.
 */
package cn.galritra.baseframe.util

import android.content.Context
import android.util.Log
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.Logger as XLogger
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.XLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Logger {
    // 默认日志标签。
    private const val TAG = "Native"

    // raw 日志专用标签，确保 file 输出时可以直接透传，不再添加时间/级别/前缀。
    private const val RAW_FILE_TAG = "__RAW_FILE__"

    // 只输出到 logcat，带边框。
    private var logcatOnlyLogger: XLogger? = null

    // 只输出到文件。
    private var fileOnlyLogger: XLogger? = null

    // raw 输出只写文件，不走 logcat，用于原始日志直写。
    private var rawFileLogger: XLogger? = null

    // 调试开关。
    private val isDebug = false

    // 文件日志默认写入的基础目录，后续会拼接日志根目录下的具体文件夹。
    private const val BASE_DIR = "00RLogs"

    // 文件日志目录名，支持上层初始化时覆盖。
    @Volatile
    private var logFolderPath: String = "DemoAppLog"

    // 文件日志前缀，支持上层初始化时覆盖。
    @Volatile
    private var logFileNamePrefix: String = "demoapp"

    // 文件日志的日期格式，便于和 Flattener 保持同一口径。
    private val dateFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    }

    // 单个日志文件的大小上限：调试时 16MB，否则 8MB。
    private val logFileSize: Long
        get() = if (isDebug) 16777216L else 8388608L

    /**
     * 初始化 XLog，建立当前进程使用的 Logger 策略。
     *
     * 这里会同时创建三类输出通道：
     * 1. logcatOnlyLogger：走 AndroidPrinter
     * 2. fileOnlyLogger：走本地日志文件
     * 3. rawFileLogger：走本地日志文件，原样写入
     */
    @JvmStatic
    @Synchronized
    fun init(
        context: Context,
        folderPath: String = "DemoAppLog",
        fileNamePrefix: String = "demoapp",
    ) {
        // These fields are set before the printer is built because buildSharedFilePrinter reads
        // the prefix and isRawLoggerReady compares against both values.
        logFolderPath = folderPath
        logFileNamePrefix = fileNamePrefix
        val relativeLogDir = "$BASE_DIR/$logFolderPath"
        val logDir = LogFileHelper.getOrCreateLogDir(
            relativeLogDir,
            context.applicationContext
        )
        // One printer instance is shared by the global XLog, fileOnlyLogger and rawFileLogger, so
        // all three write to the same files with the same naming and backup rules.
        val filePrinter = buildSharedFilePrinter(logDir)

        val androidPrinter = AndroidPrinter()

        val config = LogConfiguration.Builder()
            .logLevel(LogLevel.ALL)
            .tag(TAG)
            .build()

        XLog.init(config, androidPrinter, filePrinter)

        // Only this logger adds a border; fileOnlyLogger and rawFileLogger are built without one.
        logcatOnlyLogger = XLog.printers(androidPrinter)
            .tag(TAG)
            .enableBorder()
            .build()

        fileOnlyLogger = XLog.printers(filePrinter)
            .tag(TAG)
            .build()

        rawFileLogger = XLog.printers(filePrinter)
            .tag(RAW_FILE_TAG)
            .build()
        Log.i(TAG, "日志目录已选定: ${logDir.absolutePath}")
        Log.i(
            TAG,
            "日志文件规则已初始化: prefix=$logFileNamePrefix, maxSize=$logFileSize"
        )
    }

    /**
     * 把原始日志原样写入文件，不添加时间戳、级别和标签。
     *
     * 目录或文件名前缀与当前配置不一致时，会先按传入的参数重新初始化。
     */
    @JvmStatic
    fun appendRawLog(
        context: Context,
        folderPath: String = logFolderPath,
        fileNamePrefix: String = logFileNamePrefix,
        msg: String,
    ) {
        // The volatile fields are read once without the lock, then checked again under the same
        // monitor that init synchronizes on. Because the defaults are the current values, a call
        // with defaults runs init only while rawFileLogger is still null; passing a different
        // folder or prefix runs init again, which moves every file output, not only the raw one,
        // to the new location.
        if (!isRawLoggerReady(folderPath, fileNamePrefix)) {
            synchronized(this) {
                if (!isRawLoggerReady(folderPath, fileNamePrefix)) {
                    init(context, folderPath, fileNamePrefix)
                }
            }
        }

        rawFileLogger?.i(msg)
    }

    @JvmStatic
    fun clearLogDirCache() {
        LogFileHelper.clearCache()
    }

    private fun isRawLoggerReady(folderPath: String, fileNamePrefix: String): Boolean {
        return rawFileLogger != null &&
            logFolderPath == folderPath &&
            logFileNamePrefix == fileNamePrefix
    }

    // 统一构建文件输出链路，确保 raw 和普通日志共用同一目录、命名和切割策略。
    private fun buildSharedFilePrinter(logDir: File): FilePrinter {
        return FilePrinter.Builder(logDir.absolutePath)
            .fileNameGenerator(DailyLogFileNameGenerator(logFileNamePrefix))
            .backupStrategy(FileSizeNamedBackup(logFileSize, 30))
            .writer(SuffixFallbackWriter())
            .flattener { timeMillis, level, tag, msg ->
                if (tag == RAW_FILE_TAG) {
                    // Messages under the raw tag pass through unchanged; any other tag yields a
                    // line like "[time] [level] [Native] msg", and a caller tag equal to the raw
                    // tag is also written unformatted.
                    msg
                } else {
                    "[${dateFormat.format(Date(timeMillis))}] [${LogLevel.getLevelName(level)}] [$tag] $msg"
                }
            }
            .build()
    }

    // 没有参数时直接输出原文，有参数时交给 XLog 的格式化重载处理。
    private inline fun logRawOrFormat(
        msg: String,
        args: Array<out Any?>,
        rawLog: (String) -> Unit,
        formatLog: (String, Array<out Any?>) -> Unit,
    ) {
        // With empty args the text goes to the single-argument overload instead of the format
        // overload, so a message such as "100% done" is not treated as a format string.
        if (args.isEmpty()) {
            rawLog(msg)
            return
        }
        formatLog(msg, args)
    }

    @JvmStatic
    fun d(msg: String): Unit = XLog.d(msg)

    @JvmStatic
    fun d(msg: String, vararg args: Any?) {
        logRawOrFormat(msg, args, XLog::d, XLog::d)
    }

    /**
     * With two strings, Kotlin and Java both pick this non-vararg overload, so d("A", "B") logs
     * "B" under tag "A" rather than formatting "A" with one argument.
     */
    @JvmStatic
    fun d(tag: String, msg: String): Unit = XLog.tag(tag).d(msg)

    @JvmStatic
    fun i(msg: String): Unit = XLog.i(msg)

    @JvmStatic
    fun i(msg: String, vararg args: Any?) {
        logRawOrFormat(msg, args, XLog::i, XLog::i)
    }

    @JvmStatic
    fun i(tag: String, msg: String): Unit = XLog.tag(tag).i(msg)

    @JvmStatic
    fun w(msg: String): Unit = XLog.w(msg)

    @JvmStatic
    fun w(msg: String, vararg args: Any?) {
        logRawOrFormat(msg, args, XLog::w, XLog::w)
    }

    @JvmStatic
    fun w(tag: String, msg: String): Unit = XLog.tag(tag).w(msg)

    @JvmStatic
    fun e(msg: String): Unit = XLog.e(msg)

    @JvmStatic
    fun e(msg: String, vararg args: Any?) {
        logRawOrFormat(msg, args, XLog::e, XLog::e)
    }

    @JvmStatic
    fun e(msg: String, tr: Throwable?): Unit = XLog.e(msg, tr)

    @JvmStatic
    fun e(tag: String, msg: String): Unit = XLog.tag(tag).e(msg)

    @JvmStatic
    fun e(tag: String, msg: String, tr: Throwable?) {
        // A null throwable goes to the message-only call.
        if (tr == null) {
            XLog.tag(tag).e(msg)
        } else {
            XLog.tag(tag).e(msg, tr)
        }
    }

    // 只输出到 logcat 的方法。
    @JvmStatic fun logcatI(msg: String) { logcatOnlyLogger?.i(msg) }
    @JvmStatic fun logcatD(msg: String) { logcatOnlyLogger?.d(msg) }
    @JvmStatic fun logcatW(msg: String) { logcatOnlyLogger?.w(msg) }
    @JvmStatic fun logcatE(msg: String) { logcatOnlyLogger?.e(msg) }

    // 只输出到文件的方法。
    @JvmStatic fun fileI(msg: String) { fileOnlyLogger?.i(msg) }
    @JvmStatic fun fileD(msg: String) { fileOnlyLogger?.d(msg) }
    @JvmStatic fun fileW(msg: String) { fileOnlyLogger?.w(msg) }
    @JvmStatic fun fileE(msg: String) { fileOnlyLogger?.e(msg) }
}
