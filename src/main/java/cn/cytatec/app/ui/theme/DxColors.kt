/*
 * Bundles one palette's named color roles into a single immutable value; as a data class it gets
 * equals and copy, so a variant can change a few roles.
 */
package cn.cytatec.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fields name roles such as backgrounds, text levels, danger and success, not hues, and none has a
 * default, so every role must be supplied.
 */
data class DxColors(
    val accent: Color,
    val bgActive: Color,
    val bgBars: Color,
    val bgChat: Color,
    val bgFrame: Color,
    val bgHover: Color,
    val bgOverlay: Color,
    val bgPanel: Color,
    val bgPreview: Color,
    val bgSearch: Color,
    val bgSelected: Color,
    val bgSidebar: Color,
    val border: Color,
    val borderSearch: Color,
    val danger: Color,
    val dangerBg: Color,
    val dangerBgActive: Color,
    val dangerText: Color,
    val fgSelected: Color,
    val link: Color,
    val logoMark: Color,
    val previewBgContent: Color,
    val previewBgFile: Color,
    val successBg: Color,
    val text: Color,
    val textDim: Color,
    val textMuted: Color,
    val textStrong: Color,
    val warning: Color
)
