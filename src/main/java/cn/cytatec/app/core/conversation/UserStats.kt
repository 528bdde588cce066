package cn.cytatec.app.core.conversation

import kotlinx.serialization.Serializable

/**
 * /user/stats 的使用统计；缺失的计数为 null，控制台显示为「—」。
 */
@Serializable
data class UserStats(
    val activeSessions: Int? = null,
    val conversations: Int? = null,
    val messages: Int? = null,
)
