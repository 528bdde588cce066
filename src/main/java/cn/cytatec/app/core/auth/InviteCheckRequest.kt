/*
 * Request body that carries an invite code under the JSON key invite_code.
 */
package cn.cytatec.app.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InviteCheckRequest(@SerialName("invite_code") val inviteCode: String)
