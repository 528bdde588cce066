package cn.cytatec.app.core.auth

import kotlinx.serialization.Serializable

/** 游客开通返回的令牌对。 */
@Serializable
data class GuestProvisionResponse(val accessToken: String = "", val refreshToken: String = "")
