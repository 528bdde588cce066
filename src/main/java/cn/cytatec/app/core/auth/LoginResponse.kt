package cn.cytatec.app.core.auth

import kotlinx.serialization.Serializable

/** 登录返回：令牌对与账号信息。 */
@Serializable
data class LoginResponse(
    val accessToken: String = "",
    val refreshToken: String = "",
    val user: LoginUser? = null,
)

@Serializable
data class LoginUser(
    val id: String? = null,
    val displayName: String? = null,
    val email: String? = null,
    val role: String? = null,
    val avatar: String? = null,
)
