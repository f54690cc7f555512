/*
 * Wraps xlog's SimpleWriter. open tries the requested file and then up to five suffixed siblings,
 * and keeps the first one the delegate opens. Appending and closing go straight to the delegate,
 * while getOpenedFileName returns the requested name only while the delegate is open.
 */
package cn.galritra.baseframe.util

import com.elvishew.xlog.printer.file.writer.SimpleWriter
import com.elvishew.xlog.printer.file.writer.Writer
import java.io.File

/**
 * 日志写入器：目标文件无法写入时（例如由旧安装创建、当前应用无权写入），
 * 改写到带序号后缀的同名文件（`x.log` → `x_w1.log` …）。
 * 对 FilePrinter 仍报告原文件名，避免它每行都重新打开文件。
 */
class SuffixFallbackWriter : Writer() {
    private val delegate = SimpleWriter()
    private var requestedName: String? = null

    override fun open(file: File): Boolean {
        for (attempt in 0..MAX_SUFFIX) {
            val candidate = if (attempt == 0) file else File(file.parentFile, suffixed(file.name, attempt))
            // An existing file that can't be written is skipped without trying it. A missing file
            // is left for the delegate to create.
            if (candidate.exists() && !candidate.canWrite()) continue
            if (delegate.open(candidate)) {
                requestedName = file.name
                return true
            }
        }
        // Reached only after all six candidates have failed: the plain name and suffixes 1 to 5.
        return false
    }

    override fun isOpened(): Boolean = delegate.isOpened

    override fun getOpenedFile(): File? = delegate.openedFile

    override fun getOpenedFileName(): String? = if (delegate.isOpened) requestedName else null

    override fun appendLog(log: String) {
        delegate.appendLog(log)
    }

    override fun close(): Boolean {
        requestedName = null
        return delegate.close()
    }

    private fun suffixed(name: String, attempt: Int): String {
        val dot = name.lastIndexOf('.')
        return if (dot > 0) "${name.substring(0, dot)}_w$attempt${name.substring(dot)}" else "${name}_w$attempt"
    }

    private companion object {
        const val MAX_SUFFIX = 5
    }
}
