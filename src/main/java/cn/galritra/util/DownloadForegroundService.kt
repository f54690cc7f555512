/*
 * Runs file downloads as a foreground service. Each start intent with a taskId and url is queued
 * on a three-thread pool, fetched with OkHttp and streamed to a file under external storage.
 * Progress and results go out as in-package broadcasts and as per-task notifications. The pending
 * set holds every submitted, unfinished task and decides when the service leaves the foreground
 * and stops. calls maps taskIds to live OkHttp calls so a cancel intent can abort them, and
 * lastTick throttles progress updates per task.
 */
package cn.galritra.util

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import cn.galritra.baseframe.util.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class DownloadForegroundService : Service() {

    /**
     * The two action strings are matched against the intent action in onStartCommand.
     * FOREGROUND_ID is used only for the stub notification shown while the service runs.
     */
    companion object {
        private const val CHANNEL_ID = "AUBO_DOWNLOAD"
        private const val CHANNEL_NAME = "AUBO Downloads"
        private const val FOREGROUND_ID = 40000

        private const val ACTION_START = "cn.galritra.download.ACTION_START"
        private const val ACTION_CANCEL = "cn.galritra.download.ACTION_CANCEL"
    }

    private val nm by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }
    private val pool = Executors.newFixedThreadPool(3) // 最多3个并发

    /**
     * A stalled stream fails after 300 seconds without data. The resulting IOException reaches the
     * worker's catch block like any other failure.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
    }

    private val calls = ConcurrentHashMap<String, Call>() // taskId -> Call
    // 已提交、尚未结束的任务（含线程池中排队的）；取消时移除
    private val pending = ConcurrentHashMap.newKeySet<String>()
    /**
     * Holds the time in milliseconds of the last progress report per taskId. A missing entry
     * counts as 0, so the first read of a task reports at once.
     */
    private val lastTick = ConcurrentHashMap<String, Long>()

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        // The channel must exist before this call because the stub notification is posted on
        // CHANNEL_ID.
        startForeground(FOREGROUND_ID, foregroundStub("正在下载…"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                startOne(intent)
            }

            ACTION_CANCEL -> {
                cancelOne(intent.getStringExtra("taskId"))
            }

            // After a restart the intent is null: nothing to download, so the service stops again.
            else -> tryStopIfNoTasks()
        }
        // Sticky restarts arrive with a null intent, which the else branch handles.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Queued work has already finished or been cancelled when the service stops itself.
        pool.shutdown()
        super.onDestroy()
    }

    // 单任务启动（并发执行）
    private fun startOne(intent: Intent) {
        // A start without taskId or url queues nothing. The service then stops if no other task is
        // pending.
        val taskId = intent.getStringExtra("taskId") ?: return tryStopIfNoTasks()
        val url = intent.getStringExtra("url") ?: return tryStopIfNoTasks()
        // The timestamp defaults to the current time in milliseconds as text and is echoed in
        // every broadcast for this task.
        val timestamp = intent.getStringExtra("timestamp") ?: System.currentTimeMillis().toString()
        val fileType = intent.getStringExtra("fileType")
        val filePath = intent.getStringExtra("filePath")
        val httpMethod = intent.getStringExtra("httpMethod")
        val outputFileName = intent.getStringExtra("outputName")

        // Registered before the pool runs it, so a queued task keeps the service alive and a second
        // start of the same taskId is dropped.
        if (!pending.add(taskId)) return

        // At most three bodies run at once; the rest wait in the pool's queue while still counted
        // in pending.
        pool.execute {
            // Kept outside try so a cancelled or broken transfer leaves no partial file behind.
            var partFile: File? = null
            try {
                // Cancelled while still queued.
                if (taskId !in pending) return@execute
                val mediaJson = "application/json; charset=utf-8".toMediaType()
                // POST and any other method with a body send an empty JSON object.
                val bodyText = "{}"

                // When no method is given, or a blank one, the request is a GET.
                val method = httpMethod?.takeIf { it.isNotBlank() }?.uppercase() ?: "GET"

                val req = Request.Builder()
                    .url(url)
                    .addHeader("Accept", "*/*")
                // A method such as "delete" becomes "DELETE" and goes through req.method with the
                // "{}" body.
                val request = when (method) {
                    "GET" -> req.get().build()
                    "POST" -> req.post(bodyText.toRequestBody(mediaJson)).build()
                    else -> req.method(method, bodyText.toRequestBody(mediaJson)).build()
                }
                Logger.i(
                    "DownloadForegroundService",
                    "startOne taskId=$taskId, method=$method, url=$url, filePath=$filePath, outputName=$outputFileName"
                )

                val call = client.newCall(request)
                // Stored here so cancelOne can find and abort the running call.
                calls[taskId] = call

                // use closes the response on every exit, including the early return after an HTTP
                // error.
                call.execute().use { resp ->
                    if (!resp.isSuccessful) {
                        val err = resp.body?.string() ?: ""
                        Logger.e("download failed, code=${resp.code}, body=${err}")
                        sendFailed(taskId, timestamp, "HTTP ${resp.code} ${if (err.isNotBlank()) err else ""}", outputFileName)
                        notifyFail(taskId, "下载失败（HTTP ${resp.code}）")
                        return@execute
                    }

                    val body = resp.body
                    // contentLength is -1 when the server sends no length. Then total stays -1 in
                    // broadcasts and the notification bar becomes indeterminate.
                    val total = body?.contentLength() ?: -1L
                    val saveDirPath = resolveSavePath(filePath)
                    val saveDir = File(saveDirPath)
                    if (!saveDir.exists()) saveDir.mkdirs()
                    // An explicit outputName takes priority over a name derived from the URL.
                    val requestedName = outputFileName ?: safeOutputName(url, fileType, method)
                    // An existing file is never overwritten: if "data.zip" exists the file becomes
                    // "data_1.zip", then "data_2.zip", and so on.
                    val finalOutput = resolveAvailableOutputName(saveDir, requestedName)
                    val outFile = File(saveDir, finalOutput)
                    // Set only once the target is known, so failures before this point delete
                    // nothing.
                    partFile = outFile

                    // Receivers learn the final name here, which may carry a numeric suffix.
                    sendStarted(taskId, timestamp, total, finalOutput)
                    notifyProgress(taskId, percent = 0, total = total, sum = 0)

                    var sum = 0L
                    // When the body exists, use returns Unit and the elvis is skipped. Only a null
                    // body throws "empty body".
                    body?.byteStream()?.use { input ->
                        FileOutputStream(outFile).use { output ->
                            val buf = ByteArray(8 * 1024)
                            while (true) {
                                val n = input.read(buf)
                                if (n == -1) break
                                // A cancel is noticed only between reads. The exception lands in
                                // the catch below, which removes the partial file and, since
                                // cancelOne has already reported it, sends no failure.
                                if (call.isCanceled()) throw RuntimeException("canceled")
                                output.write(buf, 0, n)
                                sum += n

                                tick(taskId, timestamp, sum, total, finalOutput)
                            }
                            output.flush()
                        }
                    } ?: throw IOException("empty body")
                    // Cleared once the file is complete, so an exception while reporting success
                    // cannot delete the finished file.
                    partFile = null

                    sendSuccess(taskId, timestamp, sum, total, outFile.absolutePath, finalOutput)
                    notifySuccess(taskId, outFile.name)
                }
            } catch (e: Exception) {
                Logger.e("download exception=${e.message}", e)
                partFile?.delete()
                // A cancelled task keeps its cancelled notice; cancelOne already removed it.
                if (taskId in pending) {
                    sendFailed(taskId, timestamp, e.message ?: "error", outputFileName)
                    notifyFail(taskId, "下载失败")
                }
            } finally {
                // Runs on every path, including the HTTP-error return and the queued-cancel
                // return, so the task always leaves pending and the stop check follows.
                calls.remove(taskId)
                pending.remove(taskId)
                tryStopIfNoTasks()
            }
        }
    }

    /**
     * A null taskId is ignored. The cancelled notice reuses the task's notification id, so it
     * replaces the progress notification.
     */
    private fun cancelOne(taskId: String?) {
        if (taskId == null) return
        pending.remove(taskId)
        // cancel() makes a blocked read throw, or sets isCanceled, which the copy loop checks
        // after each read.
        calls[taskId]?.cancel()
        calls.remove(taskId)
        notifyFail(taskId, "已取消")
        tryStopIfNoTasks()
    }

    // progress
    private fun tick(taskId: String, ts: String, sum: Long, total: Long, outputFileName: String) {
        // Reports only when at least 1000 ms have passed since the last report. With sum 512000 of
        // total 2048000, 51200000.0 / 2048000 gives 25%. An unknown total keeps the percentage at
        // 0.
        val now = System.currentTimeMillis()
        val last = lastTick[taskId] ?: 0L
        if (now - last >= 1000L) {
            lastTick[taskId] = now
            sendProgress(taskId, ts, sum, total, outputFileName)
            val percent = if (total > 0L) {
                (sum * 100.0f / total).toInt()
            } else {
                0
            }
            notifyProgress(taskId, percent, total, sum)
        }
    }

    // util
    private fun resolveSavePath(filePath: String?): String {
        return if (filePath != null) {
            // The filePath is appended to the storage root as is, so it needs its own leading '/':
            // "/logs" gives the root path followed by "/logs".
            Environment.getExternalStorageDirectory().absolutePath + filePath
        } else {
            // Without filePath, files go to a fixed subfolder of the public Downloads directory.
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath + "/00RLogs/"
        }
    }

    private fun ensureChannel() {
        // Channels exist only from API 26. The lookup keeps a repeated onCreate from creating the
        // channel again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val ch =
                    NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
                nm.createNotificationChannel(ch)
            }
        }
    }

    private fun foregroundStub(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("AUBO 下载")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .build()

    /**
     * From API 33 posting needs the POST_NOTIFICATIONS grant and enabled notifications; below that
     * it is always allowed. A false result suppresses notifications only, not broadcasts.
     */
    private fun canPostNotifications(): Boolean {
        if (Build.VERSION.SDK_INT >= 33) {
            val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            val enabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
            if (!granted || !enabled) return false
        }
        return true
    }


    private fun notifyProgress(taskId: String, percent: Int, total: Long, sum: Long) {
        if (!canPostNotifications()) return
        // taskId.hashCode() is the id for every notification of one task, so progress, success and
        // failure replace one another.
        val id = taskId.hashCode()
        val text = if (total > 0) "$percent%" else "下载中…"
        val n = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("正在下载")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(100, if (total <= 0L) 0 else percent, total <= 0L)
            .build()
        nm.notify(id, n)
    }

    /**
     * Unlike the progress notice, this one is not ongoing, so the user can dismiss it.
     */
    private fun notifySuccess(taskId: String, name: String) {
        if (!canPostNotifications()) return
        val id = taskId.hashCode()
        val n = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("下载完成")
            .setContentText(name)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(false)
            .build()
        nm.notify(id, n)
    }

    private fun notifyFail(taskId: String, msg: String) {
        if (!canPostNotifications()) return
        val id = taskId.hashCode()
        val n = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("下载失败")
            .setContentText(msg)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setOngoing(false)
            .build()
        nm.notify(id, n)
    }

    // 无任务时退出前台并自停
    private fun tryStopIfNoTasks() {
        // The service leaves the foreground and stops itself only once no task is running or queued.
        if (pending.isEmpty()) {
            // STOP_FOREGROUND_REMOVE takes down the stub notification, while task notifications
            // posted under other ids stay.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun safeOutputName(url: String, fileType: String?, httpMethod: String): String {
        // For GET a non-empty "name" query parameter wins: "...?name=a.txt" gives "a.txt". The
        // return inside the inline runCatching leaves the function, and parse errors fall through
        // to the path-based name.
        if (httpMethod.equals("GET",ignoreCase = true)) {
            runCatching {
                val uri = Uri.parse(url)
                val name = uri.getQueryParameter("name")
                if (!name.isNullOrEmpty()) {
                    return name
                }
            }
        }

        // The name is the text after the last '/'. For example, ".../data" with fileType "zip"
        // becomes "data.zip", while ".../robot.log" with "log" stays unchanged.
        // The query string is not part of the name.
        val path = url.substringBefore('?')
        // A URL ending in '/' yields an empty name, which becomes ".zip" with fileType "zip" or
        // falls back to "download_<ms>" later.
        var fileName = path.substring(path.lastIndexOf('/') + 1)
        if (!fileType.isNullOrEmpty() && !fileName.endsWith(".${fileType}")) {
            fileName = "${fileName}.${fileType}"
        }
        return fileName
    }

    private fun resolveAvailableOutputName(dir: File, requestedName: String): String {
        // Keeps only the last segment after '/' or '\': "a/../b.txt" becomes "b.txt". A blank
        // result is replaced with a time-based name.
        val sanitized = requestedName.substringAfterLast('/').substringAfterLast('\\').trim()
        val finalName = if (sanitized.isNotBlank()) sanitized else "download_${System.currentTimeMillis()}"
        var index = 0
        // Requiring dotIndex > 0 means a leading-dot name has no extension. "report.tar.gz" splits
        // into "report.tar" and ".gz", giving "report.tar_1.gz".
        val dotIndex = finalName.lastIndexOf('.')
        val base = if (dotIndex > 0) finalName.substring(0, dotIndex) else finalName
        val ext = if (dotIndex > 0) finalName.substring(dotIndex) else ""
        // Returns the first candidate that does not exist, checking index 0, then 1, 2, and so on.
        while (true) {
            val candidate = if (index == 0) finalName else "${base}_${index}${ext}"
            if (!File(dir, candidate).exists()) return candidate
            index++
        }
    }


    //广播
    private fun sendStarted(taskId: String, ts: String, total: Long, outputFileName: String) {
        // setPackage limits delivery to receivers inside this app's package. The same applies to
        // every broadcast below.
        val intent = Intent("cn.galritra.download.ACTION_STARTED").setPackage(packageName)
        intent.putExtra("taskId", taskId)
        intent.putExtra("timestamp", ts)
        intent.putExtra("total", total)
        intent.putExtra("outputFileName", outputFileName)
        sendBroadcast(intent)
    }

    private fun sendProgress(taskId: String, ts: String, sum: Long, total: Long, outputFileName: String) {
        val intent = Intent("cn.galritra.download.ACTION_PROGRESS").setPackage(packageName)
        intent.putExtra("taskId", taskId)
        intent.putExtra("timestamp", ts)
        // sum is the cumulative byte count written so far, not the size of the last chunk.
        intent.putExtra("sum", sum)
        intent.putExtra("total", total)
        intent.putExtra("outputFileName", outputFileName)
        sendBroadcast(intent)
    }

    private fun sendSuccess(taskId: String, ts: String, sum: Long, total: Long, path: String, outputFileName: String) {
        val intent = Intent("cn.galritra.download.ACTION_SUCCESS").setPackage(packageName)
        intent.putExtra("taskId", taskId)
        intent.putExtra("timestamp", ts)
        intent.putExtra("sum", sum)
        intent.putExtra("total", total)
        intent.putExtra("filePath", path)
        intent.putExtra("outputFileName", outputFileName)
        sendBroadcast(intent)
    }

    private fun sendFailed(taskId: String, ts: String, error: String, outputFileName: String?) {
        val intent = Intent("cn.galritra.download.ACTION_FAILED").setPackage(packageName)
        intent.putExtra("taskId", taskId)
        intent.putExtra("timestamp", ts)
        intent.putExtra("error", error)
        // Carries the requested outputName, not the resolved name, and is omitted when that name
        // is null or blank.
        if (!outputFileName.isNullOrBlank()) {
            intent.putExtra("outputFileName", outputFileName)
        }
        sendBroadcast(intent)
    }

}
