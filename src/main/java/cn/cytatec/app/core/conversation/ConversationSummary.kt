/*
 * Holds a serializable conversation summary; every field except id is nullable and defaults to
 * null.
 */
package cn.cytatec.app.core.conversation

import kotlinx.serialization.Serializable

@Serializable
data class ConversationSummary(
    val id: String = "",
    val title: String? = null,
    val nature: String? = null,
    val message_count: Int? = null,
    val pinned: Int? = null,
    val updated_at: String? = null
)
