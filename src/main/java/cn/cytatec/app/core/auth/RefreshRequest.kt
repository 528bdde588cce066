package cn.cytatec.app.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 续签请求：设备 ID 随 body 发送。 */
@Serializable
data class RefreshRequest(
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("device_id") val deviceId: String,
)
