/*
 * Shows two MeCards for the current balance and 30-day credit use, both formatted by fmtCredits.
 */
package cn.cytatec.app.ui.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import cn.cytatec.app.core.conversation.MeConsoleData

/** 账号控制台：余额与 30 天消耗卡片行。 */
@Composable
fun RowScope.MeConsoleWalletRow(d: MeConsoleData?) {
    MeCard("当前余额", fmtCredits(d?.wallet?.balance), "可用积分", MeGreen)
    // fmtCredits receives the extra true only for the 30-day figure.
    MeCard("30天积分消耗", fmtCredits(d?.credits30, true), "近 30 天对话", MeYellow)
}
