/*
 * Draws the "停止" label in the theme's danger color, setting it apart from the muted send and
 * collapse labels.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.cytatec.app.ui.theme.DxColors

internal class StopButtonLabel(
    private val dx: DxColors,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("停止", color = dx.danger)
    }
}
