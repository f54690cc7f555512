/*
 * Parcelable model of a controller's info. writeToParcel writes the twelve fields in declaration
 * order and CREATOR reads them back in exactly that order. Adding, removing or reordering a field
 * therefore means changing both sides together. UDPBroadcastData pairs this model with the sending
 * server's id.
 */
package cn.galritra.connect

import android.os.Parcel
import android.os.Parcelable

/**
 * 控制器的公共信息：UDP 广播与 HTTP `/api/settings/robot-name/info` 返回的同一结构。
 * accessControl 表示占用情况（1 空闲，2 被占用仅可请求接管，3 需管理员密码，4 可选择接管或管理员密码，6 占用方客户端版本过旧）。
 */
data class CommonInfo(
    val id: String = "",
    val name: String = "",
    val status: Int = 0,
    val runStatus: String = "",
    val interfaceVersion: String = "",
    val serverId: String = "",
    val occupiedIp: String = "",
    val occupiedName: String = "",
    val lastRobotIndex: Int = 0,
    val primaryHmiType: String = "",
    val serverIp: String? = null,
    val accessControl: Int = 0,
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeInt(status)
        dest.writeString(runStatus)
        dest.writeString(interfaceVersion)
        dest.writeString(serverId)
        dest.writeString(occupiedIp)
        dest.writeString(occupiedName)
        dest.writeInt(lastRobotIndex)
        dest.writeString(primaryHmiType)
        // serverIp is the only nullable field; Parcel keeps a written null as null.
        dest.writeString(serverIp)
        dest.writeInt(accessControl)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<CommonInfo> {
        /**
         * Null strings read from the parcel become empty, matching the non-null defaults. Only
         * serverIp keeps a null.
         */
        override fun createFromParcel(source: Parcel): CommonInfo = CommonInfo(
            id = source.readString().orEmpty(),
            name = source.readString().orEmpty(),
            status = source.readInt(),
            runStatus = source.readString().orEmpty(),
            interfaceVersion = source.readString().orEmpty(),
            serverId = source.readString().orEmpty(),
            occupiedIp = source.readString().orEmpty(),
            occupiedName = source.readString().orEmpty(),
            lastRobotIndex = source.readInt(),
            primaryHmiType = source.readString().orEmpty(),
            serverIp = source.readString(),
            accessControl = source.readInt(),
        )

        override fun newArray(size: Int): Array<CommonInfo?> = arrayOfNulls(size)
    }
}

/** 一条 UDP 广播：发送方服务 id 与控制器公共信息。 */
data class UDPBroadcastData(
    val serverId: String = "",
    val commonInfo: CommonInfo = CommonInfo(),
)
