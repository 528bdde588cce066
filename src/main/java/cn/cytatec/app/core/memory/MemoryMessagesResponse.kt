/*
 * Wraps deserialized stored message rows, defaulting to an empty list when the field is absent.
 */
package cn.cytatec.app.core.memory

import kotlinx.serialization.Serializable

@Serializable
data class MemoryMessagesResponse(
    val messages: List<StoredMessageRow> = emptyList(),
)
