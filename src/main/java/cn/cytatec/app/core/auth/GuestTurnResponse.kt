/*
 * Decoded guest reply: a missing ticket becomes an empty string and a missing quota becomes null.
 */
package cn.cytatec.app.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class GuestTurnResponse(val ticket: String = "", val quota: GuestQuota? = null)
