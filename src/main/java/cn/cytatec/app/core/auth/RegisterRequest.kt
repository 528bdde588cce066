package cn.cytatec.app.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 邮箱注册请求体：email, password, display_name 必填；guest_id 可选。
@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    @SerialName("display_name") val displayName: String,
    // 可选的访客 ID，为空时不写入请求体。
    @SerialName("guest_id") val guestId: String? = null,
)
