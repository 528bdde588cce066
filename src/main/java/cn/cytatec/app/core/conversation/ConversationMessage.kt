package cn.cytatec.app.core.conversation

import kotlinx.serialization.Serializable

/** 会话消息 */
@Serializable
data class ConversationMessage(
    val role: String = "",
    val content: String = "",
    val created_at: String? = null,
    val speaker_json: String? = null,
    val topicId: String? = null,
    val topicTitle: String? = null,
)
