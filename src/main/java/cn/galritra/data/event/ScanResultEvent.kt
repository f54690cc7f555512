package cn.galritra.data.event

/** 扫码结果，经 EventBus 发给打开扫码页的页面；[typeSource] 为打开扫码页时传入的来源类型。 */
data class ScanResultEvent(val scanResult: String, val typeSource: Int)
