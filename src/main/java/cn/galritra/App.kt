/*
 * Sets up the app process at launch. It chooses a log folder and file prefix from a build flag,
 * starts logging and helper libraries, and sends the main process to a task graph while other
 * processes do nothing. It stores the version code and deletes old logs. After the first frame is
 * drawn, it starts crash capture into the public Downloads folder and a memory report that repeats
 * every minute on the main looper. Logger must be set up first, because every later step writes to
 * it.
 */
package cn.galritra

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import cn.galritra.baseframe.base.MvvmHelper
import cn.galritra.baseframe.ext.currentProcessName
import cn.galritra.baseframe.util.AppUtil
import cn.galritra.baseframe.util.Logger
import cn.galritra.data.AUBOSingle
import cn.galritra.util.LogHousekeeper
import com.effective.android.anchors.AnchorsManager
import com.effective.android.anchors.Project
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import xcrash.XCrash

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Both AUBOSingle fields must be set before Logger.init below, because it is passed their
        // values.
        if (BuildConfig.IS_COMMON){
            AUBOSingle.LOG_DIR = "AuboStudioLog"
            AUBOSingle.LOG_FILE_NAME_PRE = "aubostudio"
        }else{
            AUBOSingle.LOG_DIR = "CobotStudioLog"
            AUBOSingle.LOG_FILE_NAME_PRE = "cobotstudio"
        }
        Logger.init(this, AUBOSingle.LOG_DIR, AUBOSingle.LOG_FILE_NAME_PRE)

        AppUtil.init(this)

        MvvmHelper.init(this, false)
        // A null process name is handled like the main process. Names such as "package:worker" go
        // to onOtherProcessInit, which does nothing.
        val currentProcessName = currentProcessName
        if (currentProcessName != null && currentProcessName != packageName) {
            onOtherProcessInit(currentProcessName)
        } else {
            onMainProcessInit()
        }

        // The value is -1 when the package info lookup fails, and 0 only if the manifest itself
        // declares 0.
        AUBOSingle.APP_VERSION_CODE = getVersionCode(this)

        // This runs after the first frame, so XCrash does not capture crashes that happen earlier
        // in onCreate or before that frame.
        runAfterFirstFrame {
            initXCrashPublicDownload()
        }

        // 启动即清理 >30 天的日志文件
        LogHousekeeper.cleanOldAuboStudioLogs(this, 30, null)

        // 首次帧渲染完成后再启动周期内存记录
        runAfterFirstFrame {
            startMemoryLogger()
        }

        // 启动完成标志
        Logger.i("AppStartup", "============================================================")
        // These lines are logged at the end of onCreate, before either task deferred to the first
        // frame has run.
        Logger.i("AppStartup", "APP_START: App initialization completed. Startup successful.")
        Logger.i("AppStartup", "============================================================")
    }

    // 在第一帧渲染后，通过主线程 Handler 执行任务
    private fun runAfterFirstFrame(task: () -> Unit) {
        // The frame callback is posted through the main thread's Choreographer, because onCreate
        // runs there. Posting again to the main Handler runs the task as a later message, after
        // the frame callback has returned.
        Choreographer.getInstance().postFrameCallback {
            Handler(Looper.getMainLooper()).post {
                task()
            }
        }
    }
    /**
     * The Handler is created on first use. memPeriodMs is read again on every repost, so a new
     * value applies from the next report.
     */
    private val memLogHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private var memPeriodMs: Long = 60_000L
    /**
     * The runnable schedules itself again after each report. logMemorySnapshot catches every
     * Throwable, so a failed report does not end the chain.
     */
    private val memLogRunnable = object : Runnable {
        override fun run() {
            logMemorySnapshot()
            memLogHandler.postDelayed(this, memPeriodMs)
        }
    }

    private fun startMemoryLogger() {
        // 避免重复调度
        memLogHandler.removeCallbacks(memLogRunnable)
        memLogHandler.post(memLogRunnable)
        Logger.d("MemTicker", "Memory logger started, period=${memPeriodMs}ms")
    }

    /**
     * This clears the pending run. Nothing reports again until startMemoryLogger posts the
     * runnable anew.
     */
    private fun stopMemoryLogger() {
        memLogHandler.removeCallbacks(memLogRunnable)
        Logger.d("MemTicker", "Memory logger stopped")
    }

    /**
     * Builds one log line. It has device RAM, this process's PSS, the summed PSS of related
     * processes (split out for WebView-like ones), Java and native heap, and a part for each
     * process.
     */
    private fun logMemorySnapshot() {
        try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)

            val total = mi.totalMem
            val avail = mi.availMem
            val used = total - avail
            // Example: total 8 GiB and avail 2 GiB give used 6 GiB, which is 75.0%. A total of 0
            // yields 0.0 instead of dividing by zero.
            val usedPct = if (total > 0) (used * 100.0 / total) else 0.0

            // totalPss is in KB. When there is no entry the value is -1, and appPss / 1024 then
            // prints as 0MB because integer division truncates toward zero.
            val appPss = am.getProcessMemoryInfo(intArrayOf(android.os.Process.myPid())).firstOrNull()?.totalPss ?: -1

            // Related process set: main/sub processes, processes hosting our package, and WebView provider processes.
            val related = am.runningAppProcesses
                ?.filter { proc ->
                    val name = proc.processName ?: return@filter false
                    val pkgs = proc.pkgList?.toList().orEmpty()
                    // This matches the main process and any process named "package:suffix".
                    val isSelf = name == packageName || name.startsWith("$packageName:")
                    val inPkgList = pkgs.contains(packageName)
                    isSelf || inPkgList || isWebViewProviderLike(name)
                }
                .orEmpty()

            val relatedPids = related.map { it.pid }.toIntArray()
            // getProcessMemoryInfo returns entries in the same order as the pids, so idx below
            // pairs each process with its own info. The call is skipped when the list is empty.
            val relatedInfos = if (relatedPids.isEmpty()) emptyArray() else am.getProcessMemoryInfo(relatedPids)
            var relatedPssSum = 0
            var webviewRelatedPssSum = 0
            val procs = related.mapIndexed { idx, p ->
                val info = relatedInfos.getOrNull(idx)
                val pss = info?.totalPss ?: -1
                // KB is converted to whole MB, for example 153600 KB gives 150. Missing values
                // stay at -1 and are left out of both sums.
                val pssMb = if (pss >= 0) pss / 1024 else -1
                if (pss >= 0) relatedPssSum += (pss / 1024)
                val name = p.processName ?: "unknown"
                // The checks are tried in order. Main and sub names are classified before any
                // WebView test, so a name matching several tests gets the first type that matches.
                val type = when {
                    name == packageName -> "main"
                    name.startsWith("$packageName:") -> "sub"
                    isWebViewLikeProcess(name) -> "webview"
                    isWebViewProviderLike(name) -> "webviewProvider"
                    else -> "rel"
                }
                if (pss >= 0 && (type == "webview" || type == "webviewProvider")) {
                    webviewRelatedPssSum += (pss / 1024)
                }
                "$type:$name pss=${pssMb}MB" +
                    " (dalvik=${(info?.dalvikPss ?: -1) / 1024}MB, native=${(info?.nativePss ?: -1) / 1024}MB, other=${(info?.otherPss ?: -1) / 1024}MB)"
            }.joinToString(" | ")

            val rt = Runtime.getRuntime()
            // These figures cover only this process's Java runtime, in MiB truncated to whole
            // numbers.
            val javaUsed = ((rt.totalMemory() - rt.freeMemory()) / 1024 / 1024).toInt()
            val javaMax = (rt.maxMemory() / 1024 / 1024).toInt()
            val nativeHeap = (Debug.getNativeHeapAllocatedSize() / 1024 / 1024).toInt()

            val ts = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
            val sb = StringBuilder()
            sb.append("[").append(ts).append("] device used=").append(fmtMb(used))
                .append('/').append(fmtMb(total)).append(" (").append(String.format(Locale.US, "%.1f", usedPct)).append("%)")
                .append(", avail=").append(fmtMb(avail))
                .append(", low=").append(mi.lowMemory)
                .append(", threshold=").append(fmtMb(mi.threshold))
                .append("; appPss=").append(appPss / 1024).append("MB")
                .append("; relatedPss=").append(relatedPssSum).append("MB")
                .append("; webviewLikePss=").append(webviewRelatedPssSum).append("MB")
                .append("; javaHeap=").append(javaUsed).append("MB/").append(javaMax).append("MB")
                .append("; nativeHeap=").append(nativeHeap).append("MB")
                .append("; procs=[").append(procs).append(']')
            Logger.i("MemTicker", sb.toString())
        } catch (t: Throwable) {
            Logger.e("MemTicker", "logMemorySnapshot failed: ${t.message}")
        }
    }

    private fun isWebViewLikeProcess(processName: String): Boolean {
        val lower = processName.lowercase(Locale.US)
        return lower.contains("sandboxed_process") ||
            lower.contains("webview") ||
            lower.contains("chrome")
    }

    private fun isWebViewProviderLike(processName: String): Boolean {
        val lower = processName.lowercase(Locale.US)
        return lower.startsWith("com.google.android.webview") ||
            lower.startsWith("com.android.webview") ||
            lower.startsWith("com.android.chrome") ||
            lower.startsWith("com.google.android.apps.chrome")
    }

    // 将字节格式化为 MB（单位 MiB），保留 1 位小数
    private fun fmtMb(bytes: Long): String {
        // Example: 1610612736 bytes gives 1536.0MB.
        val mb = bytes.toFloat() / 1024f / 1024f
        return String.format(Locale.US, "%.1fMB", mb)
    }

    private fun initXCrashPublicDownload() {
        // Crash logs go under the shared Downloads directory. The folder is created if it is
        // missing.
        val downloadsRoot =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val logDir = File(downloadsRoot, "00RLogs/Crash").also {
            if (!it.exists()) {
                it.mkdirs()
            }
        }

        // Both Java and native crash callbacks hand the log path to renameLogFile with a type
        // label.
        XCrash.init(
            this, XCrash.InitParameters()
                .setLogDir(logDir.absolutePath)
                .setJavaCallback { logPath, _ ->
                    renameLogFile(logPath, "java")
                }
                .setNativeCallback { logPath, _ ->
                    renameLogFile(logPath, "native")
                }
        )
    }

    private fun renameLogFile(logPath: String?, type: String) {
        if (logPath == null) return
        // The new name has the form "java_crash_yyyyMMdd_HHmmss.log" or
        // "native_crash_yyyyMMdd_HHmmss.log", in the same folder.
        val fmt = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        val timestamp = fmt.format(Date())
        val sourceFile = File(logPath)
        val targetFile = File(sourceFile.parent, "${type}_crash_${timestamp}.log")
        // renameTo returns false if the rename fails, for example when a target of the same name
        // already exists from another crash in the same second. The file then keeps the name
        // XCrash gave it.
        if (sourceFile.renameTo(targetFile)) {
            Logger.d("XCrash", "Renamed log file: ${targetFile.absolutePath}")
        } else {
            Logger.e("XCrash", "Failed to rename log file.")
        }
    }

    private fun onMainProcessInit() {
        // Tasks "1", "2" and "3" are built by AppTaskFactory into one project named "app". The
        // same three ids are registered as anchors before start.
        AnchorsManager.getInstance()
            .debuggable(false)
            .addAnchor("1", "3", "2")
            .start(
                Project.Builder("app", AppTaskFactory())
                    .add("1")
                    .add("2")
                    .add("3")
                    .build())
    }

    private fun onOtherProcessInit(processName: String) {}

    /**
     * Returns the package's versionCode, or -1 if the package info cannot be found.
     */
    fun getVersionCode(context: Context): Int {
        var versionCode = 0
        try {
            // 获取软件版本号 对应 AndroidManifest.xml 下 android:versionCode
            versionCode =
                if (Build.VERSION.SDK_INT >= 28)
                    context.packageManager.getPackageInfo(context.packageName, 0).versionCode
                else
                    context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return -1
        }

        return versionCode
    }
}
