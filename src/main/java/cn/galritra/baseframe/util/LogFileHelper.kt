/*
 * Resolves each relative path once and keeps the chosen File in a concurrent map. After
 * clearCache, the next call probes the roots again.
 */
package cn.galritra.baseframe.util

import android.content.Context
import android.os.Environment
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * 选定日志目录：优先公共 Download 目录，其次应用外部私有目录，最后应用内部目录；
 * 取第一个能创建且可写的目录，结果按相对路径缓存。
 */
object LogFileHelper {
    private val cache = ConcurrentHashMap<String, File>()

    fun getOrCreateLogDir(relative: String, context: Context): File = cache.getOrPut(relative) {
        // If the public directory lookup throws, that root is simply skipped. A null external
        // files directory is dropped by listOfNotNull.
        val roots = listOfNotNull(
            runCatching { Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) }.getOrNull(),
            context.getExternalFilesDir(null),
            context.filesDir,
        )
        // When no candidate is writable, the internal path is returned anyway, even if mkdirs
        // failed.
        roots.map { File(it, relative) }
            .firstOrNull { (it.isDirectory || it.mkdirs()) && it.canWrite() }
            ?: File(context.filesDir, relative).apply { mkdirs() }
    }

    fun clearCache() {
        cache.clear()
    }
}
