package cn.cytatec.app.core.memory

import kotlinx.serialization.Serializable

/**
 * 消息行映射。
 * content 可空。
 */
@Serializable
data class StoredMessageRow(
    val session_id: String,
    val role: String,
    val content: String? = null,
    val created_at: String? = null,
    val project_id: String? = null,
)
