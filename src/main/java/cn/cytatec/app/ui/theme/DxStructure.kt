package cn.cytatec.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Dx IDE · 结构度量。
 * 颜色不写死在这里，统一通过 [DxColors] 取用。
 */
object DxStructure {
    val gap: Dp = 4.dp
    val titlebarHeight: Dp = 32.dp
    val statusbarHeight: Dp = 24.dp
    val activitybarWidth: Dp = 32.dp
    /**
     * Fraction of the available width, expected within 0..1; 0.5 gives the chat panel half.
     */
    val chatWidthPct: Float = 0.5f      // 聊天面板宽度占比
}
