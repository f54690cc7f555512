/*
 * Wraps Android's DownloadManager so a caller gets callbacks for one download. start enqueues a
 * request that saves into a subfolder of the public Downloads directory, then registers a
 * ContentObserver on the downloads content URI. On each change the observer re-reads this
 * download's row and maps its status to onStarted, onProgress, onSuccess or onFailed. Observers
 * are kept by download id until success, failure or cancel unregisters them. onChange, and so
 * every callback, runs on the main looper.
 */
package cn.galritra.util

import android.app.DownloadManager
import android.content.Context
import android.database.ContentObserver
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.core.net.toUri

class SystemDownloader(private val ctx: Context) {
    private val downloadManager = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Live observers keyed by download id so stop can unregister them; entries leave only through
     * stop.
     */
    private val observers = mutableMapOf<Long, ContentObserver>()

    /**
     * @return 下载的 DownloadId
     */
    fun start(
        url: String,
        outputName: String,
        subDir: String,
        onProgress: OnProgress,
        onSuccess: OnSuccess,
        onFailed: OnFailed,
        onStarted: OnStarted,
    ): Long {
        val request = DownloadManager.Request(url.toUri())
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
            // 路径基于 Download 目录
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "${subDir}/${outputName}")
            .setTitle(outputName)
        val downloadId = downloadManager.enqueue(request)

        // One observer per call, so lastStatus and startedSent track only this download.
        val observer = object : ContentObserver(mainHandler) {
            // -1 matches no DownloadManager status, so the first row read always passes the repeat
            // check.
            private var lastStatus: Int = -1
            // Guards onStarted so it fires once, whichever of PENDING, RUNNING or PAUSED is seen
            // first.
            private var startedSent = false

            // Notifications can come from any download under the URI, so the row is re-queried by
            // id; a missing row returns early.
            override fun onChange(selfChange: Boolean) {
                val query = DownloadManager.Query().setFilterById(downloadId)
                downloadManager.query(query)?.use { cursor ->
                    if (!cursor.moveToFirst()) {
                        return
                    }
                    val downloadedBytesCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                    val totalBytesCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                    val statusCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                    val downloadedBytes = cursor.getLong(downloadedBytesCol)
                    val totalBytes = cursor.getLong(totalBytesCol)
                    val status = cursor.getInt(statusCol)
                    // Repeated statuses are skipped, except RUNNING, whose bytes grow.
                    if (status == lastStatus && status != DownloadManager.STATUS_RUNNING) return
                    // PAUSED then PAUSED reports once, while RUNNING then RUNNING reports progress
                    // twice.
                    lastStatus = status

                    when (status) {
                        DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED -> {
                            if (!startedSent) {
                                startedSent = true
                                onStarted.onStarted(totalBytes)
                            }
                            onProgress.onProgress(downloadedBytes, totalBytes)
                        }

                        DownloadManager.STATUS_PENDING -> {
                            if (!startedSent) {
                                startedSent = true
                                onStarted.onStarted(totalBytes)
                            }
                        }

                        DownloadManager.STATUS_FAILED -> {
                            val reasonCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
                            val reason = cursor.getInt(reasonCol)
                            onFailed.onFailed(reason)
                            // Unregistering on a terminal status stops any further callbacks for
                            // this id.
                            stop(downloadId)
                        }

                        DownloadManager.STATUS_SUCCESSFUL -> {
                            val uriCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)
                            // The local URI is parsed and only its path kept; a URI without a path
                            // gives an empty string.
                            val localPath = cursor.getString(uriCol).toUri().path.orEmpty()
                            // The final byte count, so the success reports it.
                            onProgress.onProgress(downloadedBytes, totalBytes)
                            onSuccess.onSuccess(localPath)
                            stop(downloadId)
                        }
                    }
                }
            }
        }

        // 监听 Downloads URI
        ctx.contentResolver.registerContentObserver(
            "content://downloads/my_downloads".toUri(),
            /* notifyForDescendants = */ true,
            observer
        )
        observers[downloadId] = observer
        return downloadId
    }

    fun cancel(id: Long) {
        // If the observer runs after the removal, its query finds no row and returns.
        downloadManager.remove(id)
        stop(id)
    }

    private fun stop(id: Long) {
        // remove yields null for an unknown or already stopped id, so a second stop does nothing.
        val observer = observers.remove(id)
        if (observer != null) ctx.contentResolver.unregisterContentObserver(observer)
    }
}
