/*
 * Sets the rolling policy for log files: a file is rolled once it grows past maxSize bytes, and
 * each backup name inserts the index just before the last extension.
 */
package cn.galritra.baseframe.util

import com.elvishew.xlog.printer.file.backup.BackupStrategy2
import java.io.File

/**
 * 文件超过 [maxSize] 字节时切割；备份文件名在扩展名前加序号，
 * 如 `x_2024-01-01.log` → `x_2024-01-01_1.log`，最多保留 [maxBackupIndex] 个。
 */
class FileSizeNamedBackup(
    private val maxSize: Long,
    private val maxBackupIndex: Int,
) : BackupStrategy2 {
    override fun shouldBackup(file: File): Boolean = file.length() > maxSize

    override fun getMaxBackupIndex(): Int = maxBackupIndex

    override fun getBackupFileName(fileName: String, backupIndex: Int): String {
        val dot = fileName.lastIndexOf('.')
        // dot > 0 also excludes names that start with a dot, e.g. ".log" becomes ".log_1" rather
        // than "_1.log".
        return if (dot > 0) {
            "${fileName.substring(0, dot)}_$backupIndex${fileName.substring(dot)}"
        } else {
            "${fileName}_$backupIndex"
        }
    }
}
