/*
 * Renders two MeCards: the wallet batch count with an expiry summary, and the nearest-expiry text
 * the caller supplies.
 */
package cn.cytatec.app.ui.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import cn.cytatec.app.core.conversation.MeConsoleData
import cn.cytatec.app.core.conversation.WalletBatch
import cn.cytatec.app.ui.theme.DxColors

/** 账号控制台：积分批次与最近到期卡片行。 */
@Composable
fun RowScope.MeConsoleBatchRow(d: MeConsoleData?, batches: List<WalletBatch>, expiring: Int, dx: DxColors, nearest: String) {
    // With a wallet present, an empty batch list shows 0 rather than a dash.
    MeCard(
        "有效积分批次",
        if (d?.wallet != null) batches.size.toString() else "—",
        if (d?.wallet != null) {
            // Example: expiring 2 gives "2 个即将到期" and 0 gives "无即将到期"; without a wallet the
            // subtitle is a single space.
            if (expiring > 0) "$expiring 个即将到期" else "无即将到期"
        } else " ",
        dx.accent,
    )
    MeCard("最近到期", nearest, "最早到期批次", dx.text)
}
