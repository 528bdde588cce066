/*
 * Sealed, so a when over Seg can cover all three segment kinds exhaustively.
 */
package cn.cytatec.app.ui.theme

// 路径段：绝对 MoveTo / LineTo 与相对坐标曲线
sealed class Seg {
    class MoveTo(val x: Double, val y: Double) : Seg()
    class LineTo(val x: Double, val y: Double) : Seg()
    class RelCurve(val d: DoubleArray) : Seg()
}
