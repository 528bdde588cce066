package cn.cytatec.app.core.conversation

import kotlinx.serialization.Serializable

/**
 * /user/profile 的用户资料；每个字段缺省为 null，由 applyProfile 决定是否保留旧值。
 */
@Serializable
data class UserProfile(
    val id: String? = null,
    val display_name: String? = null,
    val nickname: String? = null,
    val role: String? = null,
    val avatar: String? = null,
)
