package cn.cytatec.app.core.config

import cn.cytatec.app.ui.theme.DesignTokens

/** 默认设计 token 主题 id；取自 [cn.cytatec.app.ui.theme.DesignTokens]。 */
object DesignThemeDefaults {
    val id: String get() = DesignTokens.defaultThemeId
}
