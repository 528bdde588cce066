/*
 * Serializable wrapper for conversation messages; a missing messages field decodes as an empty
 * list.
 */
package cn.cytatec.app.core.conversation

import kotlinx.serialization.Serializable

@Serializable
data class MessageListResponse(
    val messages: List<ConversationMessage> = emptyList()
)
