/*
 * Serializable wallet with a nullable balance and a batch list that defaults to empty.
 */
package cn.cytatec.app.core.conversation

import kotlinx.serialization.Serializable

@Serializable
data class WalletState(
    val balance: Double? = null,
    val batches: List<WalletBatch> = emptyList(),
)
