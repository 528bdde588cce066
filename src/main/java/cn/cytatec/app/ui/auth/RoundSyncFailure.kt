package cn.cytatec.app.ui.auth

/**
 * 某轮对话同步失败的记录。
 * userContent/assistantContent 是该轮的内容。
 */
data class RoundSyncFailure(
    val conversationId: String,
    val modelId: String?,
    val nature: String,
    val userContent: String,
    val assistantContent: String,
    val message: String
)
