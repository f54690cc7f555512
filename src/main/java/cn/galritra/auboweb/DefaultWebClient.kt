package cn.galritra.auboweb

/** 网页内打开其他应用链接的相关设置。 */
object DefaultWebClient {
    /** 网页要打开其他应用（非网页链接）时的处理方式。 */
    enum class OpenOtherPageWays {
        /** 先询问用户，确认后再打开。 */
        ASK
    }
}
