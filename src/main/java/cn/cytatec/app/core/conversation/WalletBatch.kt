/*
 * Serializable credit batch whose id, remaining credits and expiry all default to null.
 */
package cn.cytatec.app.core.conversation

import kotlinx.serialization.Serializable

@Serializable
data class WalletBatch(
    val batch_id: String? = null,
    val credits_remaining: Double? = null,
    val expires_at: String? = null,
)
