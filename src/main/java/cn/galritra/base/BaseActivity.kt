/*
 * Base for ViewBinding screens that logs every lifecycle callback through Logger, owns one lazily
 * built loading popup shown through XPopup, and registers in onCreate a back-press callback that
 * swallows back presses while it is enabled. Subclasses wrap their work in showLoading or
 * showLoadingNoStatus and dismissLoading, and switch back handling with disableBackGesture and
 * enableBackGesture. Any popup still showing is dismissed in onDestroy before the superclass runs.
 */
package cn.galritra.base

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import cn.galritra.baseframe.base.BaseVBActivity
import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.baseframe.ext.setNavigationBar
import cn.galritra.baseframe.util.Logger
import cn.galritra.ui.widget.CustomLoadingPopupView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView

/**
 * 普通主界面 Activity 基类。
 *
 * 这里集中处理：
 * 1. Activity 生命周期日志输出；
 * 2. 统一 Loading 弹窗；
 * 3. 返回键拦截能力；
 * 4. 默认不启用标题栏和沉浸式设置。
 */
abstract class BaseActivity<VM : BaseViewModel, VB : ViewBinding> : BaseVBActivity<VM, VB>() {

    /**
     * 全局返回键回调对象。
     * 所有需要禁用或恢复物理返回的页面，都统一通过这个对象做开关。
     */
    private lateinit var backPressedCallback: OnBackPressedCallback

    /** 页面统一复用的加载弹窗。 */
    protected val customLoadingPopupView: CustomLoadingPopupView by lazy(LazyThreadSafetyMode.NONE) {
        // LazyThreadSafetyMode.NONE makes the first access unsynchronized, so this property must
        // be read from a single thread; the popup takes this Activity as its context.
        CustomLoadingPopupView(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Create, start and resume are logged after super returns, while pause, stop and destroy
        // are logged before super, so the log lines bracket the superclass work.
        logActivityLifecycle("onCreate")
        // 主界面默认隐藏导航栏。
        setNavigationBar(this, false)
        // 注册返回键回调，由具体页面决定是否拦截返回。
        backPressedCallback = object : OnBackPressedCallback(true) {
            // The empty body means an enabled callback consumes the back press and nothing else
            // happens; it is registered enabled and then switched off by enableBackGesture below.
            override fun handleOnBackPressed() {
            }
        }
        // Passing this as the LifecycleOwner ties the callback to the Activity lifecycle, so the
        // dispatcher removes it when the Activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backPressedCallback)

        // 默认不拦截返回键。
        enableBackGesture()
    }

    override fun onRestart() {
        super.onRestart()
        logActivityLifecycle("onRestart")
    }

    override fun onStart() {
        super.onStart()
        logActivityLifecycle("onStart(foreground visible)")
    }

    override fun onResume() {
        super.onResume()
        logActivityLifecycle("onResume(foreground interactive)")
    }

    override fun onPause() {
        logActivityLifecycle("onPause(leave foreground interactive)")
        super.onPause()
    }

    override fun onStop() {
        logActivityLifecycle("onStop(background invisible)")
        super.onStop()
    }

    override fun onDestroy() {
        logActivityLifecycle("onDestroy(destroy)")
        // Activity 销毁前关闭仍在显示的加载弹窗。
        if (customLoadingPopupView.isShow) {
            customLoadingPopupView.dismiss()
        }
        super.onDestroy()
    }

    private fun logActivityLifecycle(event: String) {
        // Example: a subclass named MainActivity logs "MainActivity onResume(foreground
        // interactive)" under the tag ActivityLifecycle, routed through Logger.i(tag, msg).
        Logger.i(tag = "ActivityLifecycle", msg = "${javaClass.simpleName} $event")
    }

    /** 显示加载框，可附带提示文案。 */
    protected fun showLoading(tip: CharSequence? = null) {
        // An already showing popup is not rebuilt, so a second call only updates the tip and keeps
        // the first call's background style; a null tip leaves the previous text in place.
        if (!customLoadingPopupView.isShow) {
            XPopup.Builder(this)
                .dismissOnBackPressed(false)
                .dismissOnTouchOutside(false)
                .hasShadowBg(false)
                .isLightStatusBar(true)
                .hasNavigationBar(false)
                .asCustom(customLoadingPopupView)
                .show()
        }
        if (tip != null) {
            customLoadingPopupView.setTip(tip.toString())
        }
    }

    /** 显示带半透明背景的加载框，可附带提示文案。 */
    protected fun showLoadingNoStatus(tip: CharSequence? = null) {
        if (!customLoadingPopupView.isShow) {
            XPopup.Builder(this)
                .dismissOnBackPressed(false)
                .dismissOnTouchOutside(false)
                .hasShadowBg(true)
                .shadowBgColor(Color.parseColor("#40FFFFFF"))
                .isLightStatusBar(true)
                .hasNavigationBar(false)
                .asCustom(customLoadingPopupView)
                .show()
        }
        if (tip != null) {
            customLoadingPopupView.setTip(tip.toString())
        }
    }

    /** 关闭当前已显示的加载框。 */
    fun dismissLoading() {
        if (customLoadingPopupView.isShow) {
            customLoadingPopupView.dismiss()
        }
    }

    /**
     * disableBackGesture 启用返回键回调，拦截返回操作；
     * enableBackGesture 停用返回键回调，恢复系统返回。
     */
    fun disableBackGesture() {
        // The callback is assigned in onCreate, so calling either toggle earlier does nothing; an
        // enabled callback is what blocks back, which is why this method sets true.
        if (::backPressedCallback.isInitialized) {
            backPressedCallback.isEnabled = true
        }
    }

    fun enableBackGesture() {
        if (::backPressedCallback.isInitialized) {
            backPressedCallback.isEnabled = false
        }
    }

    /** 默认不使用标题栏。 */
    override fun getTitleBarView(): View? = null

    /** 默认不处理沉浸式状态栏，交给具体页面自行覆写。 */
    override fun initImmersionBar() = Unit
}
