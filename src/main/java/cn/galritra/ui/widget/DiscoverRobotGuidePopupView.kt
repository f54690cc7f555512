/*
 * Shows a centred guide popup from a fixed layout, and its close button dismisses the popup.
 */
package cn.galritra.ui.widget

import android.content.Context
import android.view.View
import androidx.core.view.ViewCompat
import cn.galritra.R
import com.lxj.xpopup.core.CenterPopupView

/** “如何发现机器人”指引弹窗，关闭按钮收起弹窗。 */
class DiscoverRobotGuidePopupView(context: Context) : CenterPopupView(context) {
    override fun getImplLayoutId(): Int = R.layout.popup_discover_robot_guide_view

    override fun onCreate() {
        super.onCreate()
        // requireViewById throws if the layout has no fab_close view.
        ViewCompat.requireViewById<View>(popupImplView, R.id.fab_close).setOnClickListener { dismiss() }
    }
}
