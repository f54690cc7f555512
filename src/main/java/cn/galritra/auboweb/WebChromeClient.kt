package cn.galritra.auboweb

/** [AuboWeb] 使用的 WebChromeClient 基类，子类按需覆写系统回调。 */
open class WebChromeClient : android.webkit.WebChromeClient()
