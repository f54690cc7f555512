/*
 * Shows a centred loading popup whose tip text can be set at any time. A tip set before the popup
 * is created is stored and applied once onCreate finds the text view.
 */
package cn.galritra.ui.widget

import android.content.Context
import android.widget.TextView
import androidx.core.view.ViewCompat
import cn.galritra.R
import com.lxj.xpopup.core.CenterPopupView

/** 通用加载弹窗；提示文字可在弹窗创建前设置，创建后显示。 */
class CustomLoadingPopupView(context: Context) : CenterPopupView(context) {
    private var tip: String? = null
    private var tipView: TextView? = null

    override fun getImplLayoutId(): Int = R.layout.popup_custom_loading_view

    override fun onCreate() {
        super.onCreate()
        tipView = ViewCompat.requireViewById(popupImplView, R.id.tv_custom_loading_tip)
        tip?.let { tipView?.text = it }
    }

    fun setTip(tip: String) {
        this.tip = tip
        // tipView stays null until onCreate, so before that only the stored tip changes.
        tipView?.text = tip
    }
}
