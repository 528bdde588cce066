/*
 * Serializable holder for a single ok flag, which decodes as false when the field is missing.
 */
package cn.cytatec.app.core.conversation

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(
    val ok: Boolean = false,
)
