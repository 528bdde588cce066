/*
 * Decodes a conversation list; a missing conversations field becomes an empty list.
 */
package cn.cytatec.app.core.conversation

import kotlinx.serialization.Serializable

@Serializable
data class ConversationListResponse(
    val conversations: List<ConversationSummary> = emptyList(),
)
