package cn.cytatec.app.core.meeting

/**
 * 会议消息发言人信息
 */
data class MessageSpeaker(
    val role: String,
    val roleItemId: String,
    val modelId: String,
    val modelLabel: String,
    val wgId: String? = null,
    val tier: Int? = null,
    val speakerType: String,
)
