/*
 * Hosts the main screen's web page: the web_container layout is inflated once, at construction,
 * and IWebLayout hands out that layout and the WebView inside it.
 */
package cn.galritra.ui.widget

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.ViewCompat
import cn.galritra.R
import cn.galritra.auboweb.IWebLayout

/** 主页面的网页布局：web_container 中的 WebView。 */
class WebLayout(activity: Activity) : IWebLayout {
    /**
     * The layout is inflated with no parent, so the caller must attach it to a view hierarchy.
     */
    private val layout = LayoutInflater.from(activity).inflate(R.layout.web_container, null) as ViewGroup
    private val webView = ViewCompat.requireViewById<WebView>(layout, R.id.webView)

    override fun getLayout(): ViewGroup = layout

    override fun getWebView(): WebView = webView
}
