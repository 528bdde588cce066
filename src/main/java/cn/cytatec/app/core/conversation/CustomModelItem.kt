/*
 * Holds a serializable model entry with non-null id and name, while provider and context_window
 * default to null.
 */
package cn.cytatec.app.core.conversation

import kotlinx.serialization.Serializable

@Serializable
data class CustomModelItem(
    val id: String = "",
    val name: String = "",
    val provider: String? = null,
    val context_window: Int? = null
)
