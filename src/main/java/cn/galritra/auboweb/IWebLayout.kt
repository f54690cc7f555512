/*
 * Supplies the container view that callers add to their own layout and, separately, the WebView
 * that sits inside it.
 */
package cn.galritra.auboweb

import android.view.ViewGroup
import android.webkit.WebView

/** 网页容器的布局：[getLayout] 是放进父布局的根 View，其中包含 [getWebView]。 */
interface IWebLayout {
    fun getLayout(): ViewGroup

    fun getWebView(): WebView
}
