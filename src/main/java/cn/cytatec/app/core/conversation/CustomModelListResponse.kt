/*
 * Serializable wrapper for a list of models; a missing models field decodes as an empty list.
 */
package cn.cytatec.app.core.conversation

import kotlinx.serialization.Serializable

@Serializable
data class CustomModelListResponse(
    val models: List<CustomModelItem> = emptyList()
)
