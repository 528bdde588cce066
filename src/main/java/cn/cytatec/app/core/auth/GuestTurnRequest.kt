/*
 * Serializable request body naming the guest workgroup as a plain string.
 */
package cn.cytatec.app.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class GuestTurnRequest(val workgroup: String)
