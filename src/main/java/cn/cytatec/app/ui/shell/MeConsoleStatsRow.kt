/*
 * Shows three MeCards for active sessions, conversations and messages from the console stats.
 */
package cn.cytatec.app.ui.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import cn.cytatec.app.core.conversation.MeConsoleData
import cn.cytatec.app.ui.theme.DxColors

/**
 * A null d or null stats turns every count into a dash.
 */
@Composable
fun RowScope.MeConsoleStatsRow(d: MeConsoleData?, dx: DxColors) {
    MeCard("活跃会话", d?.stats?.activeSessions?.toString() ?: "—", null, MeGreen)
    MeCard("对话数", d?.stats?.conversations?.toString() ?: "—", null, dx.accent)
    MeCard("消息数", d?.stats?.messages?.toString() ?: "—", null, dx.text)
}
