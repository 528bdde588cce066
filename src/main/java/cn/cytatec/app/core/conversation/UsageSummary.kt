/*
 * Holds a nullable Double total of credits that is null when the field is absent.
 */
package cn.cytatec.app.core.conversation

import kotlinx.serialization.Serializable

@Serializable
data class UsageSummary(
    val total_credits: Double? = null
)
