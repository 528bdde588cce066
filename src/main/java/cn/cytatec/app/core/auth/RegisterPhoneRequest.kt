package cn.cytatec.app.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 手机号注册请求体：phone, code, display_name, password 必填；invite_code、avatar、guest_id 可选。
@Serializable
data class RegisterPhoneRequest(
    val phone: String,
    val code: String,
    @SerialName("display_name") val displayName: String,
    val password: String,
    @SerialName("invite_code") val inviteCode: String? = null,
    val avatar: String? = null,
    @SerialName("guest_id") val guestId: String? = null,
)
