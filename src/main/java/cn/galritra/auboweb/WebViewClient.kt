/*
 * Keeps one flag per page load so that the attached AuboWeb's error view matches the main-frame
 * outcome. onPageStarted clears the flag, onReceivedError sets it only for main-frame requests,
 * and onPageFinished hides the error only when the flag is still clear. Deciding how to handle
 * URLs is left to AuboWeb.
 */
package cn.galritra.auboweb

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

/**
 * [AuboWeb] 使用的 WebViewClient 基类：主框架加载失败时显示错误页，加载成功后隐藏；
 * 非网页链接交给 [AuboWeb] 按打开方式处理。子类覆写这些方法时需调用 super。
 */
open class WebViewClient : android.webkit.WebViewClient() {
    internal var auboWeb: AuboWeb? = null
    /**
     * onPageFinished still fires after a failed main-frame load, so this flag is what keeps the
     * error page visible.
     */
    private var mainFrameFailed = false

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        mainFrameFailed = false
        super.onPageStarted(view, url, favicon)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        if (request.isForMainFrame) {
            mainFrameFailed = true
            auboWeb?.showMainFrameError()
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        if (!mainFrameFailed) {
            auboWeb?.hideMainFrameError()
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // With no AuboWeb attached this returns false, so the WebView loads the URL itself.
        return auboWeb?.overrideUrlLoading(request.url) ?: false
    }
}
