// Stand-in for the XPopup library (not served by any registry here): only the members this app calls.
// A popup is a full-window view shown in its own dialog window over the activity.
package com.lxj.xpopup.core

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import android.widget.FrameLayout
import com.lxj.xpopup.enums.PopupAnimation

/** Options set through XPopup.Builder. */
class PopupInfo {
    var dismissOnBackPressed = true
    var dismissOnTouchOutside = true
    var hasShadowBg = true
    var shadowBgColor = Color.parseColor("#7F000000")
    var isLightStatusBar = false
    var hasNavigationBar = true
    var popupAnimation: PopupAnimation? = null
}

/**
 * Base of all popups. The first [show] builds the content and calls [onCreate] once; [dismiss]
 * closes the window and calls [onDismiss]; [onDestroy] runs when the host activity is destroyed.
 */
abstract class BasePopupView(context: Context) : FrameLayout(context) {
    internal var popupInfo = PopupInfo()
    private var dialog: Dialog? = null
    private var created = false
    private var destroyed = false

    /** The content inflated from [getImplLayoutId]. */
    lateinit var popupImplView: View
        protected set

    val isShow: Boolean
        get() = dialog?.isShowing == true

    protected open fun getImplLayoutId(): Int = 0

    /** Adds [popupImplView] to this view; subclasses place it. */
    protected abstract fun addContentView()

    protected open fun onCreate() = Unit

    protected open fun onDismiss() = Unit

    protected open fun onDestroy() = Unit

    fun show(): BasePopupView {
        if (isShow || destroyed) return this
        if (!created) {
            created = true
            addContentView()
            popupImplView.isClickable = true
            setOnClickListener { if (popupInfo.dismissOnTouchOutside) dismiss() }
            (context as? LifecycleOwner)?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    dismiss()
                    destroyed = true
                    this@BasePopupView.onDestroy()
                }
            })
            onCreate()
        }
        setBackgroundColor(if (popupInfo.hasShadowBg) popupInfo.shadowBgColor else Color.TRANSPARENT)
        (parent as? ViewGroup)?.removeView(this)
        val d = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar)
        d.setContentView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        d.setCancelable(popupInfo.dismissOnBackPressed)
        d.setOnDismissListener {
            if (dialog === d) dialog = null
            onDismiss()
        }
        d.window?.let { window ->
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.isAppearanceLightStatusBars = popupInfo.isLightStatusBar
            if (!popupInfo.hasNavigationBar) controller.hide(WindowInsetsCompat.Type.navigationBars())
        }
        dialog = d
        d.show()
        if (popupInfo.popupAnimation == PopupAnimation.ScrollAlphaFromRight) {
            popupImplView.alpha = 0f
            popupImplView.translationX = resources.displayMetrics.widthPixels / 2f
            popupImplView.animate().alpha(1f).translationX(0f).setDuration(250).start()
        }
        return this
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
