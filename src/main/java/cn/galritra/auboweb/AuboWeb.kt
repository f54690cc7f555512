/*
 * Hosts a WebView from an IWebLayout inside a FrameLayout that is added to a caller's parent view.
 * Builder collects the settings, createAuboWeb builds the views and clients, and PreAuboWeb.go
 * loads the first URL. The WebViewClient is given this instance, so the client can reach the
 * internal error and link-handling methods. The error overlay is built on first use, kept in
 * errorView, and shown or hidden over the page after that.
 */
package cn.galritra.auboweb

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import cn.galritra.baseframe.util.Logger

/**
 * 网页容器：把 [IWebLayout] 提供的 WebView 放进父布局，接好 WebChromeClient 与 WebViewClient；
 * 主框架加载失败时在网页上方显示错误页，点击后重新加载。
 *
 * 用法：`AuboWeb.with(activity).setAuboWebParent(…)…createAuboWeb().ready().go(url)`。
 */
class AuboWeb private constructor(builder: Builder) {
    /** JS 对象的注入方式；对象由调用方自己用 addJavascriptInterface 注入。 */
    enum class SecurityType {
        STRICT_CHECK
    }

    private val activity = builder.activity
    private val errorLayout = builder.errorLayout
    private val errorClickId = builder.errorClickId
    private val interceptUnknownUrl = builder.interceptUnknownUrl
    private val frame: FrameLayout
    private var errorView: View? = null

    val webCreator: WebCreator
    val webLifeCycle: WebLifeCycle

    /**
     * Requires setWebLayout and setAuboWebParent; without either, checkNotNull throws
     * IllegalStateException before anything is added to the parent.
     */
    init {
        val webLayout = checkNotNull(builder.webLayout) { "AuboWeb needs setWebLayout" }
        val webView = webLayout.getWebView()
        frame = FrameLayout(activity).apply {
            id = R.id.web_parent_layout_id
            // -1 is MATCH_PARENT, so the web layout fills the frame.
            addView(webLayout.getLayout(), FrameLayout.LayoutParams(-1, -1))
        }
        checkNotNull(builder.parent) { "AuboWeb needs setAuboWebParent" }.addView(frame, builder.layoutParams)
        webView.webChromeClient = builder.webChromeClient ?: WebChromeClient()
        // When no client was set, default clients are used, so the auboWeb back-reference is set
        // in every case.
        webView.webViewClient = (builder.webViewClient ?: WebViewClient()).also { it.auboWeb = this }
        webCreator = WebCreator(webView)
        webLifeCycle = WebLifeCycle(webView)
    }

    internal fun showMainFrameError() {
        // The overlay is built only once. It is clickable so touches do not reach the WebView
        // beneath it, and it is added to the frame after the web layout, so it is drawn on top.
        val view = errorView ?: FrameLayout(activity).apply {
            id = R.id.mainframe_error_container_id
            isClickable = true
            addView(LayoutInflater.from(activity).inflate(errorLayout, this, false))
            // The whole overlay becomes the click target when errorClickId is -1 or when the
            // inflated layout has no view with that id.
            val clickView = if (errorClickId == -1) this else findViewById(errorClickId) ?: this
            clickView.setOnClickListener {
                hideMainFrameError()
                // The overlay is hidden before the reload, so a successful load shows the page; a
                // new failure brings the overlay back.
                webCreator.webView.reload()
            }
            frame.addView(this, FrameLayout.LayoutParams(-1, -1))
            errorView = this
        }
        view.visibility = View.VISIBLE
    }

    internal fun hideMainFrameError() {
        errorView?.visibility = View.GONE
    }

    /**
     * 网页链接（http/https/file 等）交给 WebView；其他链接有应用能打开时先询问用户，
     * 没有应用能打开时按 interceptUnkownUrl 拦截。返回 true 表示 WebView 不再加载。
     */
    internal fun overrideUrlLoading(uri: Uri): Boolean {
        // Schemes are compared in lower case, so "HTTPS" also stays in the WebView. A URI with no
        // scheme is not in the set and goes on to the intent check.
        if (uri.scheme?.lowercase() in WEB_SCHEMES) return false
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (intent.resolveActivity(activity.packageManager) == null) {
            Logger.w("AuboWeb", "no app for $uri, intercepted=$interceptUnknownUrl")
            // With interception off, this returns false and the WebView tries to load the link
            // itself.
            return interceptUnknownUrl
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.auboweb_tips)
            .setMessage(activity.getString(R.string.auboweb_leave_app_and_go_other_page, uri.scheme))
            .setPositiveButton(R.string.auboweb_leave) { _, _ -> runCatching { activity.startActivity(intent) } }
            .setNegativeButton(R.string.auboweb_cancel, null)
            .show()
        // Returns true before the user answers, so the WebView never loads the link, whichever
        // button is pressed.
        return true
    }

    /** 构建 [AuboWeb]；每个 set 方法返回自身。 */
    class Builder internal constructor(internal val activity: Activity) {
        internal var parent: ViewGroup? = null
        internal var layoutParams: ViewGroup.LayoutParams? = null
        internal var webChromeClient: WebChromeClient? = null
        internal var webViewClient: WebViewClient? = null
        internal var errorLayout = R.layout.auboweb_error_page
        /**
         * -1 means no particular view and is checked in showMainFrameError.
         */
        internal var errorClickId = -1
        internal var webLayout: IWebLayout? = null
        internal var interceptUnknownUrl = false

        fun setAuboWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams) = apply {
            this.parent = parent
            this.layoutParams = layoutParams
        }

        /** 不显示加载进度条。 */
        fun closeIndicator() = this

        fun setWebChromeClient(client: WebChromeClient) = apply { webChromeClient = client }

        fun setWebViewClient(client: WebViewClient) = apply { webViewClient = client }

        /** 主框架加载失败时显示的布局；[clickId] 为 -1 时整个错误页可点击重新加载。 */
        fun setMainFrameErrorView(@LayoutRes layout: Int, @IdRes clickId: Int) = apply {
            errorLayout = layout
            errorClickId = clickId
        }

        fun setSecurityType(type: SecurityType) = this

        fun setWebLayout(layout: IWebLayout) = apply { webLayout = layout }

        /** 有应用能打开的非网页链接先询问用户（目前只有 ASK 一种方式）。 */
        fun setOpenOtherPageWays(ways: DefaultWebClient.OpenOtherPageWays) = this

        /** 拦截没有应用能打开的非网页链接。 */
        fun interceptUnkownUrl() = apply { interceptUnknownUrl = true }

        /**
         * Each call builds another AuboWeb and adds another frame to the same parent.
         */
        fun createAuboWeb() = PreAuboWeb(AuboWeb(this))
    }

    /** 已创建、尚未加载页面的 [AuboWeb]。 */
    class PreAuboWeb internal constructor(private val auboWeb: AuboWeb) {
        fun ready() = this

        fun go(url: String): AuboWeb {
            auboWeb.webCreator.webView.loadUrl(url)
            return auboWeb
        }
    }

    companion object {
        /**
         * Schemes the WebView loads itself instead of handing them to another app.
         */
        private val WEB_SCHEMES = setOf("http", "https", "file", "about", "data", "javascript", "blob")

        @JvmStatic
        fun with(activity: Activity) = Builder(activity)
    }
}

/** 持有 [AuboWeb] 使用的 WebView。 */
class WebCreator internal constructor(val webView: WebView)

/** 把页面生命周期转给 WebView。 */
class WebLifeCycle internal constructor(private val webView: WebView) {
    /**
     * Forwarded to the WebView so its page pauses and resumes with the host screen.
     */
    fun onPause() = webView.onPause()

    fun onResume() = webView.onResume()
}
