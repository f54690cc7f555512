package cn.galritra.data.enum_

/** 通过 webActivityState 事件发给网页的页面生命周期状态，发送的是常量名。 */
enum class ActivityLifecycleState {
    STOPPED,
    RESUMED
}
