package cn.cytatec.app.core.meeting

/** 当前活动发言者。 */
data class ActiveSpeaker(
    val role: String,
    val roleItemId: String,
    val modelId: String,
    val modelLabel: String,
    val wgId: String? = null,
    val tier: Int? = null,
    val hostTurn: HostTurn? = null,
    val slotId: String? = null,
    val id: String? = null,
)
