package cn.galritra.data.repository

/** 申请控制权的客户端：本机 IP、设备名，以及控制器为该申请分配的 uuid（发起前为空）。 */
data class OccupyData(
    val ip: String = "",
    val name: String = "",
    val uuid: String = "",
)

/** 发起申请的结果：2 已发起（uuid 为申请编号），3 控制器正忙于另一个申请，其他值为失败。 */
data class OccupyResultData(
    val result: Int = 0,
    val uuid: String = "",
)

/** 用管理员密码占用控制器。 */
data class OccupiedPasswordData(
    val ip: String,
    val deviceName: String,
    val password: String,
)
