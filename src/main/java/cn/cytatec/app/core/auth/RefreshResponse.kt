package cn.cytatec.app.core.auth

import kotlinx.serialization.Serializable

/** 续签返回；refreshToken 为空时保留旧值。 */
@Serializable
data class RefreshResponse(val accessToken: String = "", val refreshToken: String = "")
