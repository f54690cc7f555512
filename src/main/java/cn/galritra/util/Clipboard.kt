/*
 * Copies plain text to the system clipboard and reads text back from it.
 */
package cn.galritra.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** 把文本放进系统剪贴板。 */
fun copyTextToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
}

/** 系统剪贴板中第一项的文本，剪贴板为空时为 null。 */
fun pasteTextFromClipboard(context: Context): String? {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // coerceToText turns a non-text item into text. The function returns null when there is no
    // clip or the clip has no items.
    return clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
}
