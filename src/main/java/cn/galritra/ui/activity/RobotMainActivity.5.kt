package cn.galritra.ui.activity

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.FileProvider
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.util.Logger
import cn.galritra.connect.WebSocketPingPong
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.BridgeMethod
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.data.event.ScanResultEvent
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.viewmodel.RobotMainViewModel
import java.io.File
import java.util.Locale
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RobotMainActivity : BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>() {
    lateinit var mWebView: WebView

    // APK waiting for the "install unknown apps" permission to be granted
    private var pendingInstallApkName: String? = null

    @JavascriptInterface
    fun webToNativeWsBridge(queryAction: String) {
        WebSocketPingPong.sendMessage(queryAction)
        Logger.i("H5发给Native的WebSocket消息: $queryAction")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScanResultEvent(event: ScanResultEvent) {
        if (!::mWebView.isInitialized) {
            Logger.w("WebView 尚未初始化，扫码结果无法发送到前端")
            return
        }
        val scanResult = event.scanResult
        val typeSource = event.typeSource
        Logger.i("二维码结果:$scanResult")
        runOnUiThread {
            JsBridgeManager.sendEvent(
                mWebView,
                BridgeMethod.FINISH_SCAN_CODE.methodName,
                AuboBridgeData.FinishScanCode(scanResult, typeSource)
            )
        }
    }

    private fun getStoragePermissions(): List<String> {
        return if (applicationInfo.targetSdkVersion >= 33) {
            listOf(
                android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO,
                android.Manifest.permission.READ_MEDIA_AUDIO
            )
        } else {
            listOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }







    private fun queryReadableDownloadedApks(apkNames: List<String>): List<AuboBridgeData.DownloadedApkInfo> {
        return findReadableApkCandidates(apkNames).map { candidate ->
            AuboBridgeData.DownloadedApkInfo(
                apkName = candidate.apkName,
                filePath = candidate.filePath,
                fileSize = candidate.fileSize,
                modifiedTime = candidate.modifiedTime,
                readable = true
            )
        }
    }

    private fun installDownloadedApkByName(
        apkName: String,
        requestId: String? = null,
        method: String? = null
    ) {
        val targetApkName = normalizeApkName(apkName)
        if (targetApkName.isNullOrBlank()) {
            sendInstallApkResponse(requestId, method, false, apkName, false, "apkName 不能为空")
            return
        }

        val apkCandidate = findReadableApkCandidates(listOf(targetApkName))
            .firstOrNull { it.apkName.equals(targetApkName, true) }
        if (apkCandidate == null) {
            sendInstallApkResponse(requestId, method, false, targetApkName, false, "未找到可读取的 APK")
            return
        }

        runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
                pendingInstallApkName = targetApkName
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                )
                runCatching {
                    startActivityForResult(intent, 1002)
                }.onFailure { throwable ->
                    pendingInstallApkName = null
                    sendInstallApkResponse(requestId, method, false, targetApkName, true, throwable.message)
                    return@runOnUiThread
                }
                sendInstallApkResponse(requestId, method, false, targetApkName, true, "需要授权安装未知应用")
                return@runOnUiThread
            }

            runCatching {
                val apkUri = apkCandidate.uri ?: apkCandidate.file?.let {
                    FileProvider.getUriForFile(this, "$packageName.provider", it)
                } ?: throw IllegalStateException("APK 路径不可用")
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(apkUri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(intent)
            }.onSuccess {
                sendInstallApkResponse(requestId, method, true, targetApkName, false, null)
            }.onFailure { throwable ->
                sendInstallApkResponse(requestId, method, false, targetApkName, false, throwable.message)
            }
        }
    }

    private fun sendInstallApkResponse(
        requestId: String?,
        method: String?,
        success: Boolean,
        apkName: String?,
        needPermission: Boolean,
        error: String?
    ) {
        if (requestId.isNullOrBlank() || method.isNullOrBlank() || !::mWebView.isInitialized) return
        JsBridgeManager.sendResponse(
            mWebView,
            requestId,
            method,
            AuboBridgeData.InstallDownloadedApkResponse(
                success = success,
                apkName = apkName,
                needPermission = needPermission,
                error = error
            )
        )
    }

    private fun findReadableApkCandidates(apkNames: List<String>?): List<ApkFileCandidate> {
        // An empty name set means every readable APK is accepted
        val targetNames = apkNames
            ?.mapNotNull { normalizeApkName(it) }
            ?.filter { it.isNotBlank() }
            ?.map { it.lowercase(Locale.ROOT) }
            ?.toSet()
            ?: emptySet()
        val candidatesByName = linkedMapOf<String, ApkFileCandidate>()

        fun putCandidate(candidate: ApkFileCandidate) {
            if (targetNames.isNotEmpty() && candidate.apkName.lowercase(Locale.ROOT) !in targetNames) return
            val key = candidate.apkName.lowercase(Locale.ROOT)
            val exist = candidatesByName[key]
            if (exist == null || candidate.modifiedTime > exist.modifiedTime) {
                candidatesByName[key] = candidate
            }
        }

        queryReadableApksByFile().forEach(::putCandidate)
        queryReadableApksByMediaStore().forEach(::putCandidate)

        return candidatesByName.values
            .sortedWith(compareByDescending<ApkFileCandidate> { it.modifiedTime }.thenBy { it.apkName })
    }

    private fun queryReadableApksByFile(): List<ApkFileCandidate> {
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        return listOf(File(downloadDir, "00RLogs"), downloadDir).flatMap { dir ->
            dir.listFiles()
                ?.filter { it.isFile && it.canRead() && it.name.endsWith(".apk", true) }
                ?.map { file ->
                    ApkFileCandidate(
                        apkName = file.name,
                        filePath = file.absolutePath,
                        fileSize = file.length(),
                        modifiedTime = file.lastModified(),
                        file = file
                    )
                }
                .orEmpty()
        }
    }

    private fun queryReadableApksByMediaStore(): List<ApkFileCandidate> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Downloads._ID,
            MediaStore.Downloads.DISPLAY_NAME,
            MediaStore.Downloads.SIZE,
            MediaStore.Downloads.DATE_MODIFIED,
            MediaStore.Downloads.RELATIVE_PATH
        )
        val result = mutableListOf<ApkFileCandidate>()
        contentResolver.query(
            downloads,
            projection,
            "${MediaStore.Downloads.DISPLAY_NAME} LIKE ?",
            arrayOf("%.apk"),
            "${MediaStore.Downloads.DATE_MODIFIED} DESC"
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.SIZE)
            val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATE_MODIFIED)
            val pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH)
            while (cursor.moveToNext()) {
                val apkName = cursor.getString(nameColumn).orEmpty()
                if (!apkName.endsWith(".apk", true)) continue
                val uri = ContentUris.withAppendedId(downloads, cursor.getLong(idColumn))
                // Only keep entries whose content can actually be opened
                val readable = runCatching {
                    contentResolver.openInputStream(uri)?.use { true } ?: false
                }.getOrDefault(false)
                if (!readable) continue
                result.add(
                    ApkFileCandidate(
                        apkName = apkName,
                        filePath = cursor.getString(pathColumn).orEmpty()
                            .let { if (it.isBlank()) uri.toString() else it + apkName },
                        fileSize = cursor.getLong(sizeColumn),
                        modifiedTime = cursor.getLong(dateColumn) * 1000L,
                        uri = uri
                    )
                )
            }
        }
        return result
    }

    companion object {
        @Volatile
        private var running: Boolean = false

        fun isRunning(): Boolean = running
    }
}
