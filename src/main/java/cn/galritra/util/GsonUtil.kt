package cn.galritra.util

import com.google.gson.Gson

/** 全局共享的 Gson。 */
object GsonUtil {
    private val gson = Gson()

    @JvmStatic
    fun getGsonInstance(): Gson = gson

    /** 解析 JSON；[json] 为 null 时返回 null。 */
    @JvmStatic
    fun <T> fromJson(json: String?, clazz: Class<T>): T = gson.fromJson(json, clazz)

    @JvmStatic
    fun toJson(any: Any?): String = gson.toJson(any)
}
