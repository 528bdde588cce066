/*
 * Draws the "发送" label, highlighted only when a send looks possible.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.cytatec.app.ui.theme.DxColors

internal class SendButtonLabel(
    private val hasSel: Boolean,
    private val dx: DxColors,
    private val draftState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The link color is used only when the draft has non-blank text and hasSel is true; for
        // example, a draft of "  " stays muted even when hasSel is true.
        Text(
            "发送",
            color = if (draftState.value.isNotBlank() && hasSel) dx.link else dx.textMuted,
        )
    }
}
