/*
 * Serializable wrapper around a models list, which decodes as empty when the field is missing.
 */
package cn.cytatec.app.core.conversation

import kotlinx.serialization.Serializable

@Serializable
data class ModelListResponse(
    val models: List<ModelItem> = emptyList(),
)
