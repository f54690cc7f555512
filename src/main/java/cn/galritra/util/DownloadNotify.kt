/*
 * Posts a one-off, low-importance notification when a download finishes or fails, and creates the
 * notification channel the first time it is needed. Both outcomes go through one private helper
 * that checks the permission, makes sure the channel exists, and then posts.
 */
package cn.galritra.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * 系统下载管理器路线的完成/失败通知（该路线的下载本身不显示通知）。
 * 与前台服务共用通知渠道，通知 id 为 taskId 的 hashCode。
 */
object DownloadNotify {
    private const val CHANNEL_ID = "AUBO_DOWNLOAD"
    private const val CHANNEL_NAME = "AUBO Downloads"

    fun success(context: Context, taskId: String, name: String) =
        notify(context, taskId, "下载完成", name, android.R.drawable.stat_sys_download_done)

    fun fail(context: Context, taskId: String, msg: String) =
        notify(context, taskId, "下载失败", msg, android.R.drawable.stat_notify_error)

    private fun notify(context: Context, taskId: String, title: String, text: String, icon: Int) {
        // On API 33 and above, nothing is posted while POST_NOTIFICATIONS is not granted or the
        // user has turned notifications off. The call simply returns.
        if (Build.VERSION.SDK_INT >= 33 &&
            (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED ||
                !NotificationManagerCompat.from(context).areNotificationsEnabled())
        ) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26, and the channel is created only when it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW))
        }
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(icon)
            .build()
        // The id depends only on taskId, so a later notice for the same task replaces the earlier
        // one.
        nm.notify(taskId.hashCode(), n)
    }
}
