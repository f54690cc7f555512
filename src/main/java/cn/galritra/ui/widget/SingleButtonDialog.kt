/*
 * Shows a one-button alert that the back key and outside taps can't close, so the user must press
 * the button, which runs onClick.
 */
package cn.galritra.ui.widget

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/** 单按钮提示框：显示 [title] 与 [content]，点击 [btnTxt] 关闭并执行 [onClick]。 */
fun showSingleButtonDialog(ctx: Activity, title: String, content: String, btnTxt: String, onClick: () -> Unit) {
    AlertDialog.Builder(ctx)
        .setTitle(title)
        .setMessage(content)
        .setCancelable(false)
        .setPositiveButton(btnTxt) { _, _ -> onClick() }
        .show()
}
