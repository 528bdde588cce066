/*
 * Serializable holder for one id string; its default lets decoding succeed when the field is
 * absent.
 */
package cn.cytatec.app.core.conversation

import kotlinx.serialization.Serializable

@Serializable
data class ModelConfigRef(
    val id: String = "",
)
