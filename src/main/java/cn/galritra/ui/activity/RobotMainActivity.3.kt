package cn.galritra.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding
import cn.galritra.R
import cn.galritra.auboweb.AuboWeb
import cn.galritra.auboweb.DefaultWebClient
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.ext.immersive
import cn.galritra.baseframe.util.Logger
import cn.galritra.data.bridge.AuboSdkBridgeManager
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.ui.widget.WebLayout
import cn.galritra.util.AuboWebChromeCLient
import cn.galritra.viewmodel.RobotMainViewModel
import com.google.android.material.internal.ViewUtils
import kotlin.math.max

class RobotMainActivity : BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>() {

    lateinit var mWebView: WebView
    private lateinit var safeWebViewClient: SafeWebViewClient
    private var auboWeb: AuboWeb? = null
    lateinit var mWebChromeClient: AuboWebChromeCLient

    private var addJsBridge = false

    // 待安装的 APK 文件名（用于权限请求回调后继续安装）
    private var pendingInstallApkName: String? = null

    override fun isStatusBar(): Boolean = true
    override fun isDarkMode(): Boolean = false

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        if (isHuaweiOrHonor()) {
            initHuaWeiSystemUI()
        } else {
            initSystemUI()
        }
        safeWebViewClient = SafeWebViewClient(this,mBind.linMainWeb,this)
        initWeb()
        // 初始化用户管理器，自动开始登录流程
        initView()
    }

    /**
     * 显示导航栏、隐藏状态栏，并把系统栏/键盘 inset 作为 padding 应用到网页容器
     */
    private fun initStableSystemUI() {
        // 状态栏透明
        immersive(this, Color.TRANSPARENT, false)
        // decorView 不适配系统窗口
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // 显示导航栏，隐藏状态栏
        insetsController.show(WindowInsetsCompat.Type.navigationBars())
        insetsController.hide(WindowInsetsCompat.Type.statusBars())
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true

        // 窗口 softInput 模式
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        applyStableInsetsTo(mBind.linMainWeb)
    }

    /**
     * 适配华为机型
     */
    fun initHuaWeiSystemUI() {
        // 状态栏透明
        immersive(this, Color.TRANSPARENT, false)
        // decorView 不适配系统窗口
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // 隐藏并粘性显示底部导航（返回/Home 等）
        hideSystemUI()
        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 监听窗口 insets（IME）变化，把键盘高度转换为 padding 应用到内容容器

        // 添加键盘监听
        val rootView = findViewById<View>(R.id.root_container)
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, ime.bottom)
            insets
        }

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        // 监听键盘显示状态，手动调整布局
        mBind.rootContainer.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            mBind.rootContainer.getWindowVisibleDisplayFrame(r)
            val screenHeight = mBind.rootContainer.rootView.height
            val keyboardHeight = screenHeight - r.height()

            if (keyboardHeight > ViewUtils.dpToPx(this, 100)) { // 键盘可见
                // 设置底部边距以调整窗口内容留出键盘空间
                mBind.rootContainer.setPadding(0,0,0,keyboardHeight)
            } else { // 键盘隐藏
                // 恢复正常布局
                mBind.rootContainer.setPadding(0,0,0,0)
            }
        }
    }

    fun initSystemUI() {

        immersive(this, Color.TRANSPARENT, false)
        // 禁用 decorView 的窗口装饰（系统状态栏已自行控制）
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // 通过 WindowInsetsControllerCompat 在多设备上更可靠地控制系统是否显示。
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)

        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // 隐藏所有系统栏（状态栏 + 导航栏）
        insetsController.hide(WindowInsetsCompat.Type.systemBars())

        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 窗口 softInput 模式
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        // === 统一处理不同设备的 inset ===
        if (!isHuaweiOrHonor()) {
            applyImeInsetsTo(mBind.linMainWeb)
        }
    }

    /**
     * dp 转 px 工具
     */
    private fun dpToPx(ctx: Context, dp: Float): Float = dp * ctx.resources.displayMetrics.density

    /**
     * 将 IME inset 处理到目标 View：
     * - ViewCompat.setOnApplyWindowInsetsListener 用于通知当前键盘可见性
     * - WindowInsetsAnimationCompat.Callback 用于实时同步 paddingBottom 和结束时设置 paddingBottom
     */

    private fun applyImeInsetsTo(target: View) {

        // 通知键盘可见性
        ViewCompat.setOnApplyWindowInsetsListener(target) { _, insets -> onImeVisibilityChanged(insets.isVisible(WindowInsetsCompat.Type.ime()))

            insets
        }
        // 注册动画回调
        ViewCompat.setWindowInsetsAnimationCallback(target, ImeInsetsAnimationCallback(target))
    }

    private fun applyStableInsetsTo(target: View) {
        ViewCompat.setOnApplyWindowInsetsListener(target) { view, insets ->
            // 通知键盘可见性
            onImeVisibilityChanged(insets.isVisible(WindowInsetsCompat.Type.ime()))
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())

            // 左右应用系统栏 Padding，底部取系统栏与键盘高度的较大值
            view.setPadding(sys.left, 0, sys.right, max(sys.bottom, ime.bottom))

            insets
        }
    }

    fun initWeb() {
        mWebChromeClient = AuboWebChromeCLient(
            this, WebChromeHandler1(this), WebChromeHandler2(
                voiceAudioArbitrator
            )
        )
		auboWeb = AuboWeb.with(this@RobotMainActivity).setAuboWebParent(mBind.linMainWeb, LinearLayout.LayoutParams(-1, -1)).closeIndicator()
            .setWebChromeClient(mWebChromeClient).setWebViewClient(safeWebViewClient)
            .setMainFrameErrorView(cn.galritra.auboweb.R.layout.auboweb_error_page, -1).setSecurityType(AuboWeb.SecurityType.STRICT_CHECK)
            .setWebLayout(WebLayout(this)).setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK).interceptUnkownUrl()
            .createAuboWeb().ready().go("file:///android_asset/web/dist/index.html?webConfig=%7B%22sdkType%22%3A%22nativeSdk%22%2C%22showIpDialog%22%3A%5B%22native%22%5D%2C%22htmlSource%22%3A%22webview%22%2C%22backendFailedDialogMode%22%3A%22onlyH5%22%7D")

        mWebView = auboWeb?.webCreator?.webView ?: return
        mWebView.settings?.apply {
            allowFileAccess = true
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = true
            @Suppress("DEPRECATION")
            allowUniversalAccessFromFileURLs = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        addJsBridge(mWebView)
    }

    @SuppressLint("JavascriptInterface")
    override fun addJsBridge(webView: WebView) {
        if (addJsBridge) return
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.domStorageEnabled = true
        webView.settings.cacheMode = -1 // WebSettings.LOAD_DEFAULT
        webView.addJavascriptInterface(this, "auboJsBridge")
        AuboSdkBridgeManager.instance.setWebView(webView)
        Logger.d("addJsBridge", "addJsBridge")
        addJsBridge = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 请求码 1002：继续安装待安装的 APK
        if (requestCode == 1002) {
            pendingInstallApkName?.let { apkFileName ->
                pendingInstallApkName = null
                // 继续执行之前的安装流程
                installDownloadedApkByName(apkFileName)
            }
            return
        }

        mWebChromeClient.onActivityResult(requestCode, resultCode, data)
    }
}

/**
 * 随键盘动画同步目标 View 的 paddingBottom
 */
private class ImeInsetsAnimationCallback(private val target: View) : WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP) {

    private var startBottom = 0

    override fun onPrepare(animation: WindowInsetsAnimationCompat) {
        if (animation.typeMask and WindowInsetsCompat.Type.ime() != 0) {
            startBottom = target.paddingBottom
        }
    }

    override fun onProgress(insets: WindowInsetsCompat, runningAnimations: MutableList<WindowInsetsAnimationCompat>): WindowInsetsCompat {
        val imeAnim = runningAnimations.find {
            it.typeMask and WindowInsetsCompat.Type.ime() != 0
        }
        val progress = imeAnim?.interpolatedFraction ?: 1f
        val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())

        val imeBottom = if (imeVisible) {
            insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        } else {
            0
        }


        val animPaddingBottom = if (imeAnim != null) {
            (startBottom + (imeBottom - startBottom) * progress).toInt()
        } else {
            imeBottom
        }

        target.updatePadding(bottom = animPaddingBottom)
        return insets
    }

    override fun onEnd(animation: WindowInsetsAnimationCompat) {
        if (animation.typeMask and WindowInsetsCompat.Type.ime() != 0) {
            target.post {
                ViewCompat.getRootWindowInsets(target)?.let {
                    val bottom = if (it.isVisible(WindowInsetsCompat.Type.ime())) {
                        it.getInsets(WindowInsetsCompat.Type.ime()).bottom
                    } else {
                        0
                    }
                    target.updatePadding(bottom = bottom)
                }
            }
        }
    }
}
