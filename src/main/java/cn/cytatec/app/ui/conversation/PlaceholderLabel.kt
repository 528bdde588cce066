/*
 * Draws the "说点什么…" hint in the theme's muted color, for a slot that takes no receiver.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.cytatec.app.ui.theme.DxColors

internal class PlaceholderLabel(
    private val dx: DxColors,
) {
    @Composable
    operator fun invoke() {
        Text("说点什么…", color = dx.textMuted)
    }
}
