/*
 * Groups optional console values; each field defaults to null, so callers may fill any subset.
 */
package cn.cytatec.app.core.conversation

data class MeConsoleData(
    val wallet: WalletState? = null,
    val credits30: Double? = null,
    val stats: UserStats? = null,
    val profile: UserProfile? = null,
    val updateCount: Int? = null,
    val latestVersion: String? = null
)
