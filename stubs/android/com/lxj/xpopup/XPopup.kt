// Stand-in for the XPopup library (not served by any registry here): only the members this app calls.
package com.lxj.xpopup

import android.content.Context
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.PopupInfo
import com.lxj.xpopup.enums.PopupAnimation

object XPopup {
    /** Collects a popup's options and hands them to the popup given to [asCustom]. */
    class Builder(private val context: Context) {
        private val info = PopupInfo()

        fun dismissOnBackPressed(value: Boolean) = apply { info.dismissOnBackPressed = value }
        fun dismissOnTouchOutside(value: Boolean) = apply { info.dismissOnTouchOutside = value }
        fun hasShadowBg(value: Boolean) = apply { info.hasShadowBg = value }
        fun shadowBgColor(color: Int) = apply { info.shadowBgColor = color }
        fun isLightStatusBar(value: Boolean) = apply { info.isLightStatusBar = value }
        fun hasNavigationBar(value: Boolean) = apply { info.hasNavigationBar = value }
        fun popupAnimation(animation: PopupAnimation) = apply { info.popupAnimation = animation }

        fun asCustom(popupView: BasePopupView?): BasePopupView {
            val popup = checkNotNull(popupView) { "asCustom needs a popup view" }
            popup.popupInfo = info
            return popup
        }
    }
}
