/*
 * Login request body; the device id goes out under the JSON key device_id.
 */
package cn.cytatec.app.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String, @SerialName("device_id") val deviceId: String)
