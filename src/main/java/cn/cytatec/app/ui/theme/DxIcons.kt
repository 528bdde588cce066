package cn.cytatec.app.ui.theme

/**
 * 图标的 SVG 路径数据；需要额外圆形的图标另配 *_CIRCLES 列表。
 */
object DxIcons {
    val USER_CIRCLES = listOf(DxCircle(12.0, 8.0, 4.0))
    const val USER = "M4 21c0-4 4-6 8-6s8 2 8 6"

    val EMOJI_CIRCLES = listOf(DxCircle(12.0, 12.0, 10.0))
    /**
     * h0 makes zero-length segments at (9,9) and (15,9). Under SVG rules these render only through
     * stroke caps.
     */
    const val EMOJI = "M8 14c0 0 1.5 2 4 2s4-2 4-2M9 9h0M15 9h0"

    const val KEYBOARD = "M4 4h16a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2Z M7 16h10"

    const val EYE = "M2 12c3-5 7-7 10-7s7 2 10 7c-3 5-7 7-10 7s-7-2-10-7"
    val EYE_CIRCLES = listOf(DxCircle(12.0, 12.0, 3.0))
    const val PAPERCLIP = "M21.44 11.05l-9.19 9.19a6 6 0 0 1-8.49-8.49l9.19-9.19a4 4 0 0 1 5.66 5.66l-9.2 9.19a2 2 0 0 1-2.83-2.83l8.49-8.48"
    const val FILE = "M21.44 11.05L12.25 20.24L3.76 11.75L12.95 2.56L18.61 8.22L9.41 17.41L6.58 14.58L15.07 6.09"
    const val MIC = "M12 2a3 3 0 0 0-3 3v7a3 3 0 0 0 6 0V5a3 3 0 0 0-3-3ZM19 10v2a7 7 0 0 1-14 0v-2M12 19v3M8 22h8"

    const val ARROW_UP = "M12 19L12 5M5 12L12 5L19 12"
    const val CLOSE = "M6 6L18 18M18 6L6 18"
    /**
     * Coordinates stay within 4 to 12, while the other paths reach 18 or more.
     */
    const val CHEVRON = "M6 4l4 4-4 4"
    const val MENU_TWO = "M4 8h16M4 16h10"
    const val PLUS = "M12 5v14M5 12h14"
    const val IMAGE = "M3 4L21 4L21 20L3 20L3 4M4 18L9 13L13 17L16 14L20 18"
    val IMAGE_CIRCLES = listOf(DxCircle(9.0, 10.0, 1.8))
    const val FOLDER = "M2 8L2 20L22 20L22 8L12 8L10 6L4 6L2 8M2 10L22 10"
    const val BRIEFCASE = "M2 7L2 21L22 21L22 7L2 7M8 7L8 4L16 4L16 7"
    const val CAMERA = "M3 7L6.7 7L7.8 5L16.2 5L17.3 7L21 7L21 19L3 19L3 7"
    val CAMERA_CIRCLES = listOf(DxCircle(12.0, 12.6, 3.4))
    /**
     * Eight key points in two rows, y=8 and y=12, spaced 4 units apart from x=6 to x=18. A radius
     * of 0.0 gives each circle no area.
     */
    val KEYBOARD_CIRCLES = listOf(
        DxCircle(6.0, 8.0, 0.0), DxCircle(10.0, 8.0, 0.0), DxCircle(14.0, 8.0, 0.0), DxCircle(18.0, 8.0, 0.0),
        DxCircle(6.0, 12.0, 0.0), DxCircle(10.0, 12.0, 0.0), DxCircle(14.0, 12.0, 0.0), DxCircle(18.0, 12.0, 0.0),
    )
}
