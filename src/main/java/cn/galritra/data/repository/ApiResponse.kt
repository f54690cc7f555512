package cn.galritra.data.repository

/** 控制器 HTTP 接口的统一返回体。 */
data class ApiResponse<T>(
    val code: Int = 0,
    val success: Boolean = false,
    val message: String? = null,
    val data: T? = null,
)
