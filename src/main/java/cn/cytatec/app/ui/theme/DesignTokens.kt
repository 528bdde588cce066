/*
 * Defines ten fixed colour palettes as DxColors values and exposes them through string ids. byId,
 * themeOrder and labels are keyed by the same ten ids, and defaultThemeId names one of them, so
 * adding or renaming a palette means updating all four together; looking up an id missing from
 * byId returns null from the map. Kotlin initialises object properties in textual order on first
 * access, so the palettes must stay declared above byId, which reads them. In every palette the
 * third and fifth slots hold the same colour.
 */
package cn.cytatec.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Design tokens — 10套配色方案
 */
object DesignTokens {

    /**
     * Every palette passes its 29 colours by position, so the order must match the DxColors
     * constructor. All arguments are Color, so two swapped slots still compile. Each value is
     * 0xAARRGGBB: the seventh slot here, 0x8C000000, is black at 140/255, about 55% alpha. The
     * ninth (0xFF3A4A68) and twelfth (0xFF68B8D8) slots hold the same value in all ten palettes;
     * the fourth, bgChat, repeats each palette's own eighth, bgPanel.
     */
    val dark = DxColors(
        Color(0xFF007ACC),
        Color(0xFF292926),
        Color(0xFF171716),
        Color(0xFF1D1D1A),
        Color(0xFF171716),
        Color(0xFF2A2926),
        Color(0x8C000000),
        Color(0xFF1D1D1A),
        Color(0xFF3A4A68),
        Color(0xFF0D1117),
        Color(0xFF094771),
        Color(0xFF68B8D8),
        Color(0xFF2A2926),
        Color(0xFF30363D),
        Color(0xFFEC5B56),
        Color(0xFFC42B1C),
        Color(0xFFA92118),
        Color(0xFFFFFFFF),
        Color(0xFFFFFFFF),
        Color(0xFF6AD86C),
        Color(0xFF6EA8FA),
        Color(0x0FEAB308),
        Color(0x0F3B82F6),
        Color(0xFF2A7A2A),
        Color(0xFFD6D6D3),
        Color(0xFF7B7B75),
        Color(0xFF95958F),
        Color(0xFFD6D6D3),
        Color(0xFFEFB041),
    )

    /**
     * The seventh slot, 0x80000000, is black at 128/255, about 50% alpha. The first and the
     * nineteenth to twenty-first slots all hold 0xFF58A6FF, the fifteenth and sixteenth share
     * 0xFFF85149, and the thirteenth and fourteenth share 0xFF30363D. Changing one slot of such a
     * group leaves the others as they are.
     */
    val githubDark = DxColors(
        Color(0xFF58A6FF),
        Color(0xFF1F242C),
        Color(0xFF010409),
        Color(0xFF0D1117),
        Color(0xFF010409),
        Color(0xFF161B22),
        Color(0x80000000),
        Color(0xFF0D1117),
        Color(0xFF3A4A68),
        Color(0xFF0D1117),
        Color(0xFF1C2128),
        Color(0xFF68B8D8),
        Color(0xFF30363D),
        Color(0xFF30363D),
        Color(0xFFF85149),
        Color(0xFFF85149),
        Color(0xFFDA3633),
        Color(0xFFFFFFFF),
        Color(0xFF58A6FF),
        Color(0xFF58A6FF),
        Color(0xFF58A6FF),
        Color(0x0FEAB308),
        Color(0x0F3B82F6),
        Color(0xFF3FB950),
        Color(0xFFC9D1D9),
        Color(0xFF6E7681),
        Color(0xFF8B949E),
        Color(0xFFF0F6FC),
        Color(0xFFD29922),
    )

    /**
     * The seventh slot again uses 0x80000000, about 50% alpha. The eighteenth slot is 0xFF282A36,
     * and dracula is the one palette of the ten where that slot is not white 0xFFFFFFFF.
     * 0xFF44475A fills the sixth, eleventh, thirteenth, fourteenth and twenty-sixth slots, and
     * 0xFFBD93F9 fills the first and the nineteenth to twenty-first.
     */
    val dracula = DxColors(
        Color(0xFFBD93F9),
        Color(0xFF6272A4),
        Color(0xFF1E1F29),
        Color(0xFF282A36),
        Color(0xFF1E1F29),
        Color(0xFF44475A),
        Color(0x80000000),
        Color(0xFF282A36),
        Color(0xFF3A4A68),
        Color(0xFF282A36),
        Color(0xFF44475A),
        Color(0xFF68B8D8),
        Color(0xFF44475A),
        Color(0xFF44475A),
        Color(0xFFFF5555),
        Color(0xFFFF5555),
        Color(0xFFFF6E6E),
        Color(0xFF282A36),
        Color(0xFFBD93F9),
        Color(0xFFBD93F9),
        Color(0xFFBD93F9),
        Color(0x0FEAB308),
        Color(0x0F3B82F6),
        Color(0xFF50FA7B),
        Color(0xFFF8F8F2),
        Color(0xFF44475A),
        Color(0xFF6272A4),
        Color(0xFFFFFFFF),
        Color(0xFFFFB86C),
    )

    /**
     * The seventh slot, 0x66000000, is black at 102/255, 40% alpha. The tenth slot repeats the
     * fourth and eighth (0xFF484350). The fifteenth to seventeenth slots hold three distinct
     * values, whereas in githubDark and dracula the fifteenth and sixteenth match.
     */
    val dusk = DxColors(
        Color(0xFFA088C8),
        Color(0xFF686372),
        Color(0xFF3A3642),
        Color(0xFF484350),
        Color(0xFF3A3642),
        Color(0xFF585362),
        Color(0x66000000),
        Color(0xFF484350),
        Color(0xFF3A4A68),
        Color(0xFF484350),
        Color(0xFF403C48),
        Color(0xFF68B8D8),
        Color(0xFF585060),
        Color(0xFF585362),
        Color(0xFFE88080),
        Color(0xFFC06060),
        Color(0xFFD07070),
        Color(0xFFFFFFFF),
        Color(0xFFB8A0D8),
        Color(0xFF90C0E8),
        Color(0xFFC9AAE0),
        Color(0x0FEAB308),
        Color(0x0F3B82F6),
        Color(0xFF80C080),
        Color(0xFFE8E4F0),
        Color(0xFF887EA0),
        Color(0xFFA8A0B4),
        Color(0xFFF4F0FF),
        Color(0xFFE8B070),
    )

    /**
     * The seventh slot, 0x4D000000, is black at 77/255, about 30% alpha, the same as in coolGray,
     * light and githubLight. The nineteenth and twenty-first slots share 0xFF40D8C0, and the
     * sixth, thirteenth and fourteenth share 0xFF6A8090.
     */
    val teen = DxColors(
        Color(0xFF40C8B8),
        Color(0xFF7A90A0),
        Color(0xFF4A6070),
        Color(0xFF5A7080),
        Color(0xFF4A6070),
        Color(0xFF6A8090),
        Color(0x4D000000),
        Color(0xFF5A7080),
        Color(0xFF3A4A68),
        Color(0xFF5A7080),
        Color(0xFF506878),
        Color(0xFF68B8D8),
        Color(0xFF6A8090),
        Color(0xFF6A8090),
        Color(0xFFF08080),
        Color(0xFFC86060),
        Color(0xFFD87070),
        Color(0xFFFFFFFF),
        Color(0xFF40D8C0),
        Color(0xFF60D0F0),
        Color(0xFF40D8C0),
        Color(0x0FEAB308),
        Color(0x0F3B82F6),
        Color(0xFF50C890),
        Color(0xFFEAF2F8),
        Color(0xFF90A8B8),
        Color(0xFFB0C4D4),
        Color(0xFFFFFFFF),
        Color(0xFFF0C070),
    )

    /**
     * The seventh slot, 0x40000000, is black at 64/255, about 25% alpha. The tenth slot,
     * 0xFF888888, differs from the fourth and eighth (0xFF828282). The nineteenth and twenty-first
     * slots share 0xFF101010, and the twenty-eighth is opaque black 0xFF000000.
     */
    val dim = DxColors(
        Color(0xFF1068B8),
        Color(0xFF9C9C9C),
        Color(0xFF727272),
        Color(0xFF828282),
        Color(0xFF727272),
        Color(0xFF929292),
        Color(0x40000000),
        Color(0xFF828282),
        Color(0xFF3A4A68),
        Color(0xFF888888),
        Color(0xFF7A7A7A),
        Color(0xFF68B8D8),
        Color(0xFF686868),
        Color(0xFF686868),
        Color(0xFFB82828),
        Color(0xFFB82828),
        Color(0xFF982020),
        Color(0xFFFFFFFF),
        Color(0xFF101010),
        Color(0xFF0858A8),
        Color(0xFF101010),
        Color(0x0FEAB308),
        Color(0x0F3B82F6),
        Color(0xFF288828),
        Color(0xFF1C1C1C),
        Color(0xFF555555),
        Color(0xFF3C3C3C),
        Color(0xFF000000),
        Color(0xFFA87000),
    )

    /**
     * kids is the only palette with translucent second and sixth slots: 0x59FFFFFF is white at
     * 89/255, about 35% alpha, and 0x40FFFFFF is white at 64/255, about 25%, so whatever is drawn
     * beneath them shows through. The seventh slot, 0x26000000, is black at 38/255, about 15%, the
     * lowest alpha of the ten. The twenty-first slot is opaque white.
     */
    val kids = DxColors(
        Color(0xFFD04070),
        Color(0x59FFFFFF),
        Color(0xFFE85888),
        Color(0xFFF0C878),
        Color(0xFFE85888),
        Color(0x40FFFFFF),
        Color(0x26000000),
        Color(0xFFF0C878),
        Color(0xFF3A4A68),
        Color(0xFFF8D888),
        Color(0xFFFFD898),
        Color(0xFF68B8D8),
        Color(0xFFD0A050),
        Color(0xFFD0A050),
        Color(0xFFD02020),
        Color(0xFFD02020),
        Color(0xFFB81818),
        Color(0xFFFFFFFF),
        Color(0xFFC04070),
        Color(0xFF1060A0),
        Color(0xFFFFFFFF),
        Color(0x0FEAB308),
        Color(0x0F3B82F6),
        Color(0xFF20A040),
        Color(0xFF1A1A2E),
        Color(0xFF5A5A70),
        Color(0xFF3A3A50),
        Color(0xFF0A0A1E),
        Color(0xFFC07010),
    )

    /**
     * 0xFF3366CC fills the first, nineteenth and twentieth slots, while the twenty-first is
     * 0xFF2F2E6E. The fifteenth and sixteenth slots share 0xFFCC4444, and the thirteenth and
     * fourteenth share 0xFF707880.
     */
    val coolGray = DxColors(
        Color(0xFF3366CC),
        Color(0xFFD8E0E8),
        Color(0xFF889098),
        Color(0xFFB8C0C8),
        Color(0xFF889098),
        Color(0xFFC8D0D8),
        Color(0x4D000000),
        Color(0xFFB8C0C8),
        Color(0xFF3A4A68),
        Color(0xFFC0C8D0),
        Color(0xFFA8B0B8),
        Color(0xFF68B8D8),
        Color(0xFF707880),
        Color(0xFF707880),
        Color(0xFFCC4444),
        Color(0xFFCC4444),
        Color(0xFFAA3333),
        Color(0xFFFFFFFF),
        Color(0xFF3366CC),
        Color(0xFF3366CC),
        Color(0xFF2F2E6E),
        Color(0x0FEAB308),
        Color(0x0F3B82F6),
        Color(0xFF2A7A3A),
        Color(0xFF16181A),
        Color(0xFF62666A),
        Color(0xFF42464A),
        Color(0xFF000000),
        Color(0xFFAA7700),
    )

    /**
     * light is the only palette whose twenty-second and twenty-third slots leave the shared 0x0F
     * alpha. Here 0x1AEAB308 has alpha 26/255, about 10%, and 0x143B82F6 has 20/255, about 8%,
     * against 15/255, about 6%, in the other nine palettes. The tenth slot is opaque white, while
     * the fourth and eighth are 0xFFF5F5F5.
     */
    val light = DxColors(
        Color(0xFF4285F4),
        Color(0xFFE0E0E0),
        Color(0xFFE8E8E8),
        Color(0xFFF5F5F5),
        Color(0xFFE8E8E8),
        Color(0xFFEBEBEB),
        Color(0x4D000000),
        Color(0xFFF5F5F5),
        Color(0xFF3A4A68),
        Color(0xFFFFFFFF),
        Color(0xFFCCE0F0),
        Color(0xFF68B8D8),
        Color(0xFFD4D4D4),
        Color(0xFFD4D4D4),
        Color(0xFFEF4444),
        Color(0xFFEF4444),
        Color(0xFFDC2626),
        Color(0xFFFFFFFF),
        Color(0xFF1A5FB4),
        Color(0xFF4285F4),
        Color(0xFF383780),
        Color(0x1AEAB308),
        Color(0x143B82F6),
        Color(0xFF22C55E),
        Color(0xFF242424),
        Color(0xFF7A7A7A),
        Color(0xFF5A5A5A),
        Color(0xFF111111),
        Color(0xFFF59E0B),
    )

    /**
     * This is the palette that defaultThemeId selects. The fourth, eighth and tenth slots are all
     * 0xFFFFFFFF, and the nineteenth to twenty-first share 0xFF0969DA. The first slot, 0xFF4285F4,
     * matches the first slot of light.
     */
    val githubLight = DxColors(
        Color(0xFF4285F4),
        Color(0xFFEAEEF2),
        Color(0xFFF6F8FA),
        Color(0xFFFFFFFF),
        Color(0xFFF6F8FA),
        Color(0xFFF3F4F6),
        Color(0x4D000000),
        Color(0xFFFFFFFF),
        Color(0xFF3A4A68),
        Color(0xFFFFFFFF),
        Color(0xFFDDF4FF),
        Color(0xFF68B8D8),
        Color(0xFFD0D7DE),
        Color(0xFFD0D7DE),
        Color(0xFFCF222E),
        Color(0xFFCF222E),
        Color(0xFFA40E26),
        Color(0xFFFFFFFF),
        Color(0xFF0969DA),
        Color(0xFF0969DA),
        Color(0xFF0969DA),
        Color(0x0FEAB308),
        Color(0x0F3B82F6),
        Color(0xFF1A7F37),
        Color(0xFF1F2328),
        Color(0xFF8B949E),
        Color(0xFF656D76),
        Color(0xFF0A0E14),
        Color(0xFFBF8700),
    )

    /** id → DxColors 映射 */
    val byId: Map<String, DxColors> = mapOf(
        "dark" to dark,
        "github-dark" to githubDark,
        "dracula" to dracula,
        "dusk" to dusk,
        "teen" to teen,
        "dim" to dim,
        "kids" to kids,
        "cool-gray" to coolGray,
        "light" to light,
        "github-light" to githubLight,
    )

    /** 设置页/切换器展示顺序 */
    val themeOrder = listOf("dark", "github-dark", "dracula", "dusk", "teen", "dim", "kids", "cool-gray", "light", "github-light")

    /** 中文显示名 */
    val labels: Map<String, String> = mapOf(
        "dark" to "深色",
        "github-dark" to "极夜",
        "dracula" to "紫韵",
        "dusk" to "暮色",
        "teen" to "青少",
        "dim" to "微光",
        "kids" to "童趣",
        "cool-gray" to "冷灰",
        "light" to "浅色",
        "github-light" to "月白",
    )

    /** 默认主题ID */
    val defaultThemeId = "github-light"
}
