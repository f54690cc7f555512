/*
 * Draws a Compose dialog with confirm and cancel buttons only while the shared flag is true. The
 * dialog never clears the flag itself, so the callers' callbacks must set it to false to close it.
 */
package cn.galritra.ui.widget

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import cn.galritra.R

/** 提示对话框：[shouldShowDialog] 为 true 时显示 [tips]，带“取消”和“确定”两个按钮。 */
@Composable
fun TipsDialog(
    tips: String,
    onDismissRequest: () -> Unit,
    onConfirmRequest: () -> Unit,
    shouldShowDialog: MutableState<Boolean>,
) {
    // Reading value here ties this composition to the flag, so changing the flag shows or hides
    // the dialog.
    if (!shouldShowDialog.value) return
    AlertDialog(
        onDismissRequest = onDismissRequest,
        text = { Text(tips) },
        confirmButton = { TextButton(onClick = onConfirmRequest) { Text(stringResource(R.string.confirm)) } },
        dismissButton = { TextButton(onClick = onDismissRequest) { Text(stringResource(R.string.cancel)) } },
    )
}
