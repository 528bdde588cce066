package cn.cytatec.app.ui.conversation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver lets this fill a Material3 button's content slot directly.
 */
private val saveButtonLabel: @Composable RowScope.() -> Unit = {
    Text("保存")
}

private val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}
