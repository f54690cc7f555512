package cn.galritra.ui.activity

import cn.galritra.baseframe.util.Logger
import unnamed.AuboSdkQuickVerify

/** 运行一次 SDK 自检并记录结果；在后台线程调用。 */
fun TestSdkBlock(sdkQuickVerify: AuboSdkQuickVerify) {
    val ok = sdkQuickVerify.verify()
    Logger.i("TestSdkBlock", "SDK quick verify ${if (ok) "passed" else "failed"}")
}
