/*
 * Runs file downloads, each keyed by a task id in one shared concurrent map, sending each request
 * either to SystemDownloader or to DownloadForegroundService. Before a task is stored, its target
 * directory and a free file name are worked out against both the disk and the other active tasks.
 * Progress arrives through SystemDownloader callbacks or through broadcasts from the service and
 * is written into the task's volatile fields. A main-looper handler reads those fields every
 * second and passes them to the listeners, and it stops once the map is empty. Start, success and
 * failure are posted to the listener on the main thread; success, failure and cancel each remove
 * the task from the map.
 */
package cn.galritra.util

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.core.content.ContextCompat
import cn.galritra.baseframe.util.Logger
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 *实现多任务下载 / 下载进度监听 / 每1s回调一次
 *
 * - 主线程回调，调用方不需要切线程
 * - 统一处理：开始/结束/下载路径/异常/进度/取消下载
 * 注意：不用了记得调用取消方法，不然会有内存泄漏
 */
class DownloadManager private constructor() {

    /**
     * Holds the state of one task. resolvedOutputName is a var because a service broadcast may
     * replace it. targetDirectory is kept as an absolute path string, so name clashes in
     * buildAvailableOutputName are found by comparing strings.
     */
    private data class DownloadTask(
        val taskId: String,
        val url: String,
        val timestamp: String,
        val fileType: String,
        val httpMethod: String,
        val filePath: String?,
        val outputName: String?,
        var resolvedOutputName: String,
        val targetDirectory: String,
        val listener: OnDownloadListener?
    ) {
        @Volatile var progress: Int = 0
        @Volatile var sum: Long = 0
        @Volatile var total: Long = -1

        /**
         * Set once SystemDownloader.start returns and stays null on the service route;
         * cancelDownload checks it to decide whether to cancel through SystemDownloader.
         */
        var systemDownloadId: Long? = null
    }

    /**
     * Maps taskId to its task. A second download with the same taskId replaces the earlier entry.
     * The map also serves as the lock when names are reserved.
     */
    private val tasks = ConcurrentHashMap<String, DownloadTask>()

    /**
     * Posts the start, success and failure callbacks from background callers onto the main thread.
     */
    private val main: Handler = Handler(Looper.getMainLooper())
    /** 系统下载器 */
    private var systemDownloader: SystemDownloader? = null

    /** 前台服务广播接收器是否已注册 */
    private var receiverRegistered = false

    /**
     * Each message runs one round of progress callbacks and queues the next message
     * POST_MSG_INTERVAL later, but only while tasks remain. This keeps a single chain of ticks
     * alive.
     */
    private val tick: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_UPDATE_PROGRESS) {
                handleTickMessage()
                if (tasks.isNotEmpty()) {
                    sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, POST_MSG_INTERVAL)
                }
            }
        }
    }

    /** 下载监听回调 */
    interface OnDownloadListener {
        /** 1s 回调一次：progress=已下载百分比(0~100，-1表示未知)，downloadedSize=已下载字节数，total=文件总字节数(-1表示未知) */
        fun onDownloading(
            progress: Int,
            downloadedSize: Long,
            total: Long,
            timestamp: String,
            outputFileName: String
        )

        /** 服务开始（拿到真实outputName） */
        fun onStart(totalSize: Long, timestamp: String, outputFileName: String)

        /** 文件下载成功 */
        fun onDownloadSuccess(
            sum: Long,
            total: Long,
            timestamp: String,
            downloadFilePath: String,
            outputFileName: String
        )

        /** （网络/响应/写文件异常）失败 */
        fun onDownloadFailed(timestamp: String, throwable: Throwable, outputFileName: String)

    }

    /**
     * Holds the shared instance, the tick interval, and the action and extra keys that pass
     * between this class and the service.
     */
    companion object {
        const val TAG = "DownloadManager"

        private const val MSG_UPDATE_PROGRESS = 0xd0

        /** 实例化一次就行 */
        @Volatile
        private var instance: DownloadManager? = null

        /*** 发送消息的时间间隔 */
        const val POST_MSG_INTERVAL = 1000L

        /**
         * Creates the manager on first use and returns the same instance after that, so tasks and
         * the receiver flag carry over from call to call.
         */
        @JvmStatic
        fun get(): DownloadManager = instance ?: DownloadManager().also { instance = it }

        /**
         * serviceReceiver listens for STARTED, PROGRESS, SUCCESS and FAILED. CANCEL is used as the
         * action of the intent that cancelDownload sends to the service.
         */
        const val ACTION_STARTED = "cn.galritra.download.ACTION_STARTED"
        const val ACTION_PROGRESS = "cn.galritra.download.ACTION_PROGRESS"
        const val ACTION_SUCCESS = "cn.galritra.download.ACTION_SUCCESS"
        const val ACTION_FAILED = "cn.galritra.download.ACTION_FAILED"
        const val ACTION_CANCEL = "cn.galritra.download.ACTION_CANCEL"

        /**
         * These keys are shared by the intents sent to the service and the broadcasts read back
         * from it.
         */
        const val EXTRA_TASK_ID = "taskId"
        const val EXTRA_OUTPUT_FILE_NAME = "outputFileName"
        const val EXTRA_TOTAL = "total"
        const val EXTRA_SUM = "sum"
        const val EXTRA_FILE_PATH = "filePath"
        const val EXTRA_ERROR = "error"
        const val EXTRA_TIMESTAMP = "timestamp"
    }

    /**
     * @param activity 用于获取 applicationContext
     * @param taskId 任务id
     * @param url   下载地址
     * @param fileType  文件类型
     * @param timestamp 下载文件的时间戳
     * @param filePath  文件存储子路径，为null时直接存到 DIRECTORY_DOWNLOADS/00RLogs
     * @param httpMethod 请求方法，为null或空白时使用 GET
     * @param outputName 自定义下载文件名（为null时保持原有命名规则）
     * @param onDownloadListener 监听
     *  此方法内部自动实现了1s回调一次监听
     */
    fun downloadToExternalStorage(
        activity: Activity,
        taskId: String,
        url: String,
        fileType: String,
        timestamp: String,
        filePath: String?,
        httpMethod: String?,
        outputName: String?,
        onDownloadListener: OnDownloadListener
    ) {

        // A null or blank method means GET; uppercasing keeps the extras and later comparisons
        // consistent.
        val method = (httpMethod?.takeIf { it.isNotBlank() } ?: "GET").uppercase()

        // The name is chosen and the task is put into the map inside one lock, so two calls cannot
        // reserve the same free name: buildAvailableOutputName checks active tasks, and each new
        // task is in the map before the lock is released.
        val newTask = synchronized(tasks) {
            // resolveAvailableOutputName computes the same directory again from the same inputs,
            // so the directory saved here matches the one the name was checked against.
            val targetDirectory = resolveTargetDirectory(filePath, method)
            val resolvedOutputName = resolveAvailableOutputName(
                url = url,
                fileType = fileType,
                httpMethod = method,
                filePath = filePath,
                outputName = outputName
            )
            DownloadTask(
                taskId = taskId,
                url = url,
                timestamp = timestamp,
                fileType = fileType,
                httpMethod = method,
                filePath = filePath,
                outputName = outputName,
                resolvedOutputName = resolvedOutputName,
                targetDirectory = targetDirectory.absolutePath,
                listener = onDownloadListener
            ).also {
                // With an existing taskId, this replaces the old task, which then gets no more
                // ticks or callbacks.
                tasks[taskId] = it
            }
        }

        val appCtx = activity.applicationContext

        // Registers the receiver once, on the application context, so service broadcasts reach
        // this manager.
        ensureServiceReceiver(appCtx)

        /** 判断是否存放至外部存储的public区域 */
        val toPublicDownloads = filePath?.startsWith("/Download") ?: true
        val useSystemDownloader = shouldUseSystemDownloader(url, filePath, newTask.httpMethod)
        Logger.i(TAG, "download route taskId=$taskId, method=${newTask.httpMethod}, toPublicDownloads=$toPublicDownloads, useSystemDownloader=$useSystemDownloader, url=$url")


        if (useSystemDownloader) {
            // 系统下载
            if (systemDownloader == null) systemDownloader = SystemDownloader(appCtx)
            // The system route saves into the "00RLogs" subdirectory under the reserved name. Its
            // callbacks close over newTask directly rather than looking it up by id.
            val dmId = systemDownloader!!.start(
                url = url,
                outputName = newTask.resolvedOutputName,
                subDir = "00RLogs",
                onProgress = object : OnProgress {
                    // Only updates the fields; the listener sees them on the next tick. For
                    // example, sum 512 and total 2048 give 25, and a total of 0 or -1 gives -1.
                    override fun onProgress(sum: Long, total: Long) {
                        newTask.sum = sum
                        newTask.total = total
                        val progress = if (total > 0) (sum * 100f / total).toInt() else -1
                        newTask.progress = progress
                    }
                },
                onSuccess = object : OnSuccess {
                    // Reports the sum and total from the last progress update and notifies, then
                    // removes the task; the tick stops if no tasks are left.
                    override fun onSuccess(localPath: String) {
                        newTask.listener?.let {
                            main.post {
                                it.onDownloadSuccess(newTask.sum, newTask.total, timestamp, localPath, newTask.resolvedOutputName)
                            }
                        }
                        DownloadNotify.success(activity.applicationContext, taskId, newTask.resolvedOutputName)
                        removeTask(taskId)
                    }
                },
                onFailed = object : OnFailed {
                    // The numeric reason from the system downloader travels as the IOException
                    // message and in the notification text.
                    override fun onFailed(reason: Int) {
                        newTask.listener?.let {
                            main.post { it.onDownloadFailed(timestamp, IOException("DM failed: $reason"), newTask.resolvedOutputName) }
                        }
                        DownloadNotify.fail(activity.applicationContext, taskId, "下载失败（$reason）")
                        removeTask(taskId)
                    }
                },
                onStarted = object : OnStarted {
                    // The tick is started here rather than at submission, so progress callbacks
                    // begin about one second after the download reports its start.
                    override fun onStarted(total: Long) {
                        newTask.total = total
                        newTask.listener?.let {
                            main.post { it.onStart(total, timestamp, newTask.resolvedOutputName) }
                        }
                        ensureTickRunning()
                    }
                }
            )
            newTask.systemDownloadId = dmId
        } else {
            // 兜底：前台服务下载
            val intent = Intent(appCtx, DownloadForegroundService::class.java).apply {
                // Every value the service needs comes in extras. Name and directory come from the
                // reservation, not the raw arguments, so the service writes to the checked
                // location.
                action = "cn.galritra.download.ACTION_START"
                putExtra(EXTRA_TASK_ID, taskId)
                putExtra("url", url)
                putExtra("fileType", fileType)
                putExtra(EXTRA_TIMESTAMP, timestamp)
                // The directory the name was reserved in is sent, relative to the storage root the
                // service appends it to, so the file lands there.
                putExtra(EXTRA_FILE_PATH, newTask.targetDirectory.removePrefix(Environment.getExternalStorageDirectory().absolutePath))
                putExtra("httpMethod", newTask.httpMethod)
                putExtra("outputName", newTask.resolvedOutputName)
            }
            // From API 26, a service started in the foreground way must be started through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) activity.applicationContext.startForegroundService(intent)
            else activity.applicationContext.startService(intent)
        }

    }

    /** 取消下载：取消当前任务并移除 */
    fun cancelDownload(ctx: Context, taskId: String) {
        // An unknown taskId only logs; no cancel intent is sent.
        val task = tasks[taskId] ?: run { Logger.e(TAG, "cancelDownload failed, taskId not exist: $taskId") ; return }

        // Cancels the system download if one was started, then sends the cancel intent on both
        // routes, since either kind of task may be running.
        task.systemDownloadId?.let { id ->
            systemDownloader?.cancel(id)
        }
        // 停下可能存在的兜底前台服务下载
        val cancel = Intent(ctx.applicationContext, DownloadForegroundService::class.java).apply {
            action = ACTION_CANCEL
            putExtra(EXTRA_TASK_ID, taskId)
        }
        // The task is removed locally straight away, so any later broadcast for this taskId fails
        // the map lookup in the receiver and is ignored.
        ctx.applicationContext.startService(cancel)

        removeTask(taskId)
    }

    /**
     * The receiverRegistered flag makes repeated calls do nothing. RECEIVER_NOT_EXPORTED keeps
     * other apps' broadcasts out of the receiver.
     */
    private fun ensureServiceReceiver(appCtx: Context) {
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(ACTION_STARTED)
            addAction(ACTION_PROGRESS)
            addAction(ACTION_SUCCESS)
            addAction(ACTION_FAILED)
        }
        ContextCompat.registerReceiver(appCtx, serviceReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
    }

    /**
     * Turns service broadcasts into task updates and listener callbacks. Broadcasts without an
     * action or taskId, or for a task no longer in the map, are dropped.
     */
    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return
            val taskId = intent.getStringExtra(EXTRA_TASK_ID) ?: return
            val task = tasks[taskId] ?: return
            // A non-blank name from the service replaces the reserved one before the action is
            // handled, so the callbacks below report it.
            intent.getStringExtra(EXTRA_OUTPUT_FILE_NAME)
                ?.takeIf { it.isNotBlank() }
                ?.let { task.resolvedOutputName = it }

            when (action) {
                ACTION_STARTED -> {
                    val total = intent.getLongExtra(EXTRA_TOTAL, -1L)
                    task.total = total
                    task.listener?.let {
                        main.post { it.onStart(total, task.timestamp, task.resolvedOutputName) }
                    }
                    ensureTickRunning()
                }
                // Progress broadcasts only update the fields; the tick passes them to the
                // listener.
                ACTION_PROGRESS -> {
                    val sum = intent.getLongExtra(EXTRA_SUM, 0L)
                    val total = intent.getLongExtra(EXTRA_TOTAL, -1L)
                    task.sum = sum
                    task.total = total
                    task.progress = if (total > 0) (sum * 100f / total).toInt() else -1
                }
                ACTION_SUCCESS -> {
                    val sum = intent.getLongExtra(EXTRA_SUM, 0L)
                    val total = intent.getLongExtra(EXTRA_TOTAL, -1L)
                    // A missing path is reported as an empty string.
                    val path = intent.getStringExtra(EXTRA_FILE_PATH).orEmpty()
                    task.listener?.let {
                        main.post { it.onDownloadSuccess(sum, total, task.timestamp, path, task.resolvedOutputName) }
                    }
                    removeTask(taskId)
                }
                ACTION_FAILED -> {
                    // With no error text, "download failed" is used as the exception message.
                    val error = intent.getStringExtra(EXTRA_ERROR) ?: "download failed"
                    task.listener?.let {
                        main.post { it.onDownloadFailed(task.timestamp, IOException(error), task.resolvedOutputName) }
                    }
                    removeTask(taskId)
                }
            }
        }
    }

    /** 统一 Tick 生命周期：有任务才跑，没任务自停 */
    internal fun ensureTickRunning() {
        // Queues a tick only if none is pending, so repeated calls from several starts do not open
        // parallel tick chains.
        if (!tick.hasMessages(MSG_UPDATE_PROGRESS)) tick.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, POST_MSG_INTERVAL)
    }

    /**
     * Runs on the main looper, so listeners are called directly. Iterating the ConcurrentHashMap
     * values does not throw if tasks are added or removed meanwhile.
     */
    private fun handleTickMessage() {
        if (tasks.isEmpty()) return
        for (task in tasks.values) {
            // 1s 回调一次
            task.listener?.onDownloading(
                progress = task.progress,
                downloadedSize = task.sum,
                total = task.total,
                timestamp = task.timestamp,
                outputFileName = task.resolvedOutputName
            )
        }
    }

    /** 移除任务、当没有任务时停止 Tick */
    internal fun removeTask(taskId: String) {
        // Clearing every pending message ends the tick chain when the last task goes; the next
        // ensureTickRunning starts it again.
        tasks.remove(taskId)
        if (tasks.isEmpty()) {
            tick.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Example: url ".../files/abc" with fileType "log" gives "abc.log", while "abc.log" stays as
     * is, and so does ".../abc.log?x=1": the query is not part of the name. A failed query parse
     * falls through to the URL tail.
     */
    private fun safeOutputName(url: String, fileType: String, httpMethod: String, outputName: String?): String {
        // 优先级：传入名 > GET 的 name 参数 > URL 尾段 + 扩展名
        if (!outputName.isNullOrEmpty()) return outputName
        // The "name" query parameter is used only for GET; a parse error is swallowed and the URL
        // tail is used instead.
        if (httpMethod.equals("GET", ignoreCase = true)) {
            try {
                val nameParam = Uri.parse(url).getQueryParameter("name")
                if (!nameParam.isNullOrEmpty()) return nameParam
            } catch (e: Throwable) {}
        }
        val path = url.substringBefore('?')
        val last = path.substring(path.lastIndexOf('/') + 1)
        // A URL ending in '/' gives an empty tail, so with fileType "log" the result is ".log".
        return if (fileType.isNotEmpty() && !last.endsWith(".$fileType")) "$last.$fileType" else last
    }

    private fun resolveAvailableOutputName(
        url: String,
        fileType: String,
        httpMethod: String,
        filePath: String?,
        outputName: String?
    ): String {
        // The chosen name is stripped of any path parts before it is checked, so a name from the
        // caller or the URL cannot point into another directory.
        val requestedName = normalizeOutputName(
            safeOutputName(url, fileType, httpMethod, outputName)
        )
        val targetDirectory = resolveTargetDirectory(filePath, httpMethod)
        return buildAvailableOutputName(targetDirectory, requestedName)
    }

    /**
     * GET into Downloads, or a null filePath, resolves to Downloads/00RLogs. Otherwise filePath is
     * appended to the external storage root: a POST with "/Download/x" gives "<root>/Download/x".
     */
    private fun resolveTargetDirectory(filePath: String?, httpMethod: String): File {
        val isGet = httpMethod.equals("GET", ignoreCase = true)
        val isInsideDownloads = filePath?.startsWith("/Download") ?: true
        return if (isGet && isInsideDownloads) {
            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "00RLogs"
            )
        } else if (filePath != null) {
            // filePath is joined as a plain string, so it needs a leading '/' to form a separate
            // path segment.
            File(Environment.getExternalStorageDirectory().absolutePath + filePath)
        } else {
            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "00RLogs"
            )
        }
    }

    private fun normalizeOutputName(outputName: String): String {
        // Keeps the part after the last '/' or '\': "a/b\c.txt " gives "c.txt". A blank result
        // becomes "download_" followed by the current milliseconds.
        val trimmed = outputName.substringAfterLast('/').substringAfterLast('\\').trim()
        return trimmed.ifBlank { "download_${System.currentTimeMillis()}" }
    }

    private fun buildAvailableOutputName(targetDir: File, requestedName: String): String {
        // Only a dot after the first character counts as an extension: "report.tar.gz" goes to
        // "report.tar_1.gz", while ".log" goes to ".log_1".
        val suffixIndex = requestedName.lastIndexOf('.')
        val baseName = if (suffixIndex > 0) requestedName.substring(0, suffixIndex) else requestedName
        val ext = if (suffixIndex > 0) requestedName.substring(suffixIndex) else ""

        var index = 0
        while (true) {
            val candidate = when (index) {
                0 -> requestedName
                else -> "${baseName}_$index$ext"
            }
            // Checks both the disk and active tasks in the same directory. With "abc.log" taken,
            // the next tries are "abc_1.log", then "abc_2.log"; the loop returns the first free
            // one.
            val existsOnDisk = File(targetDir, candidate).exists()
            val existsInActiveTask = tasks.values.any {
                it.targetDirectory == targetDir.absolutePath && it.resolvedOutputName == candidate
            }
            if (!existsOnDisk && !existsInActiveTask) {
                return candidate
            }
            index++
        }
    }

    private fun shouldUseSystemDownloader(url: String, filePath: String?, httpMethod: String): Boolean {
        val isGet = httpMethod.equals("GET", ignoreCase = true)
        val isInsideDownloads = filePath?.startsWith("/Download") ?: true
        return isGet && isInsideDownloads && !isLiteralPrivateOrLocalUrl(url)
    }

    private fun isLiteralPrivateOrLocalUrl(url: String): Boolean {
        // A URL that fails to parse or has no host counts as public.
        val host = runCatching { Uri.parse(url).host?.trim() }.getOrNull()?.takeIf { it.isNotEmpty() } ?: return false

        if (host.equals("localhost", ignoreCase = true)) {
            return true
        }

        // Host names other than localhost, and IPv6 literals, fail this parse and count as public.
        val ipv4 = parseIpv4Literal(host) ?: return false
        return isPrivateIpv4Address(ipv4[0], ipv4[1])
    }

    private fun parseIpv4Literal(host: String): IntArray? {
        val segments = host.split('.')
        if (segments.size != 4) return null
        val octets = IntArray(4)
        for (index in segments.indices) {
            val segment = segments[index]
            // Each of the four segments must be plain digits: "1.2.3", "1.2.3.-4" and "1.2.3.x"
            // all give null.
            if (segment.isEmpty() || segment.any { !it.isDigit() }) return null
            // toIntOrNull handles digit strings too long for an Int, and the range check rejects
            // values such as 256.
            val value = segment.toIntOrNull() ?: return null
            if (value !in 0..255) return null
            octets[index] = value
        }
        return octets
    }

    /**
     * Only the first two octets are needed to match 10.x, 127.x, 169.254.x, 172.16–31.x and
     * 192.168.x, the private, loopback and link-local IPv4 ranges.
     */
    private fun isPrivateIpv4Address(first: Int, second: Int): Boolean {
        if (first == 10 || first == 127) return true
        if (first == 169 && second == 254) return true
        if (first == 172 && second in 16..31) return true
        return first == 192 && second == 168
    }

}
