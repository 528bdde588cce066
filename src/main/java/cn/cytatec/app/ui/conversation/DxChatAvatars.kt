package cn.cytatec.app.ui.conversation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.cytatec.app.ui.theme.DxIcon
import cn.cytatec.app.ui.theme.DxIcons

/**
 * Path plus DxIcons.USER_CIRCLES form the icon; the white tint shows only on a non-white
 * background.
 */
private val userCircleIcon: @Composable () -> Unit = {
    DxIcon(
        path = "M4 21c0-4 4-6 8-6s8 2 8 6",
        size = 14.dp,
        tint = Color.White,
        circles = DxIcons.USER_CIRCLES,
    )
}
