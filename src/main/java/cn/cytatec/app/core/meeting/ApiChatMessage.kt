package cn.cytatec.app.core.meeting

/** 聊天消息(角色 + 内容)。 */
data class ApiChatMessage(
    val role: String,
    val content: String,
)
