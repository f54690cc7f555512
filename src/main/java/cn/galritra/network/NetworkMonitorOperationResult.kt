package cn.galritra.network

/** 网络监测操作（开始/停止实时监测、手动检测）的结果，回复给网页。 */
data class NetworkMonitorOperationResult(
    val success: Boolean,
    val errorCode: String? = null,
    val errorMessage: String? = null,
)
