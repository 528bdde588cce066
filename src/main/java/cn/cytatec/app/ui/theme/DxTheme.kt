package cn.cytatec.app.ui.theme

import androidx.compose.runtime.Composable

/**
 * 取当前生效 [DxColors]。
 * 用法：`val c = DxTheme.colors; c.bgPanel`
 */
object DxTheme {
    val colors: DxColors
        /**
         * The getter is composable, so it is readable only during composition and resolves to the
         * nearest LocalDxColors provider.
         */
        @Composable get() = LocalDxColors.current
}
