/*
 * Serializable request body that carries only a phone number string.
 */
package cn.cytatec.app.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class SendRegisterCodeRequest(
    val phone: String,
)
