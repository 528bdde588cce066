/*
 * Picks a DxColors palette from a theme id, provides it through LocalDxColors, and maps the same
 * palette onto a Material dark ColorScheme, so Material components and Dx code read matching
 * colors. CytatecTheme is the root entry point, and the scheme is remembered per palette.
 */
package cn.cytatec.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember

/**
 * 当前生效的 Dx 色板。
 * 默认 [DesignTokens.dark]；由 [CytatecTheme] 在根处提供，下游经
 * [DxTheme.colors] 读取。
 */
val LocalDxColors: ProvidableCompositionLocal<DxColors> = compositionLocalOf { DesignTokens.dark }

/**
 * Text colors double as on-colors, and border fills both outline roles; roles not listed keep
 * darkColorScheme defaults, whatever palette is passed.
 */
private fun DxColors.toColorScheme(): ColorScheme =
    darkColorScheme(
        primary = accent,
        onPrimary = bgFrame,
        primaryContainer = bgActive,
        onPrimaryContainer = textStrong,
        secondary = bgBars,
        onSecondary = text,
        tertiary = link,
        background = bgFrame,
        onBackground = text,
        surface = bgPanel,        // 面板底
        onSurface = text,
        surfaceVariant = bgBars,
        onSurfaceVariant = textMuted,
        error = danger,
        onError = textStrong,
        outline = border,
        outlineVariant = border,
    )

// Material 默认字体排版（正文 14sp，同 DxMobile.dxMobileFont），各色板共用
private val typography = Typography()

/**
 * 按 [themeId] 选色板（未知时回退 [DesignTokens.dark]），提供 [LocalDxColors]，
 * 并据此生成 Material 深色 scheme。
 */
@Composable
fun CytatecTheme(
    themeId: String = DesignTokens.defaultThemeId,
    content: @Composable () -> Unit,
) {
    // An id missing from byId falls back silently to DesignTokens.dark rather than failing.
    val colors = DesignTokens.byId[themeId] ?: DesignTokens.dark
    // Keyed on colors, so the ColorScheme is rebuilt only when the selected palette changes.
    val scheme = rememberScheme(colors)
    // Provided outside MaterialTheme so content sees both LocalDxColors and the matching
    // colorScheme.
    CompositionLocalProvider(LocalDxColors provides colors) {
        MaterialTheme(colorScheme = scheme, typography = typography, content = content)
    }
}

@Composable
private fun rememberScheme(colors: DxColors): ColorScheme =
    remember(colors) { colors.toColorScheme() }

// 兼容旧引用
@Deprecated("改用 DxTheme.colors / DesignTokens", ReplaceWith("DesignTokens.dark"))
val defaultBackground get() = DesignTokens.dark.bgFrame
/**
 * Like its neighbours, reads DesignTokens.dark directly and ignores any palette provided by
 * CytatecTheme.
 */
@Deprecated("改用 DxTheme.colors / DesignTokens", ReplaceWith("DesignTokens.dark"))
val defaultSurface get() = DesignTokens.dark.bgPanel
@Deprecated("改用 DxTheme.colors / DesignTokens", ReplaceWith("DesignTokens.dark"))
val defaultOnSurface get() = DesignTokens.dark.text
@Deprecated("改用 DxTheme.colors / DesignTokens", ReplaceWith("DesignTokens.dark"))
val defaultAccent get() = DesignTokens.dark.accent
