/*
 * Draws the "收起" label in the theme's muted text color, as the row content of a button that takes
 * a RowScope slot.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.cytatec.app.ui.theme.DxColors

internal class CollapseButtonLabel(
    private val dx: DxColors,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("收起", color = dx.textMuted)
    }
}
