/*
 * Draws stroked line icons from SVG path strings laid out on a 24-unit grid. parsePath turns the
 * string into segments: moves and lines in absolute grid units, and curves as offsets from the
 * current point, with arcs split into cubics by arcToCubics. DxIcon scales the grid to the canvas.
 * drawSegs replays the segments in order into one Path and strokes it with round caps and joins.
 * Any DxCircle entries are drawn afterwards, as rings or as dots.
 */
package cn.cytatec.app.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * 图标的 SVG 路径数据；需要额外圆形的图标另配 *_CIRCLES 列表。
 */
object DxIcons {
    /**
     * Circles are kept out of the path string and passed through DxIcon's circles parameter as
     * center x, center y and radius on the same grid.
     */
    val USER_CIRCLES = listOf(DxCircle(12.0, 8.0, 4.0))
    const val USER = "M4 21c0-4 4-6 8-6s8 2 8 6"

    val EMOJI_CIRCLES = listOf(DxCircle(12.0, 12.0, 10.0))
    const val EMOJI = "M8 14c0 0 1.5 2 4 2s4-2 4-2M9 9h0M15 9h0"

    const val KEYBOARD = "M4 4h16a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2Z M7 16h10"

    const val EYE = "M2 12c3-5 7-7 10-7s7 2 10 7c-3 5-7 7-10 7s-7-2-10-7"
    val EYE_CIRCLES = listOf(DxCircle(12.0, 12.0, 3.0))
    const val PAPERCLIP = "M21.44 11.05l-9.19 9.19a6 6 0 0 1-8.49-8.49l9.19-9.19a4 4 0 0 1 5.66 5.66l-9.2 9.19a2 2 0 0 1-2.83-2.83l8.49-8.48"
    const val FILE = "M21.44 11.05L12.25 20.24L3.76 11.75L12.95 2.56L18.61 8.22L9.41 17.41L6.58 14.58L15.07 6.09"
    const val MIC = "M12 2a3 3 0 0 0-3 3v7a3 3 0 0 0 6 0V5a3 3 0 0 0-3-3ZM19 10v2a7 7 0 0 1-14 0v-2M12 19v3M8 22h8"

    const val ARROW_UP = "M12 19L12 5M5 12L12 5L19 12"
    const val CLOSE = "M6 6L18 18M18 6L6 18"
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
     * A radius of 0 makes DxIcon draw each entry as one round point of stroke width, not a ring.
     */
    val KEYBOARD_CIRCLES = listOf(
        DxCircle(6.0, 8.0, 0.0), DxCircle(10.0, 8.0, 0.0), DxCircle(14.0, 8.0, 0.0), DxCircle(18.0, 8.0, 0.0),
        DxCircle(6.0, 12.0, 0.0), DxCircle(10.0, 12.0, 0.0), DxCircle(14.0, 12.0, 0.0), DxCircle(18.0, 12.0, 0.0),
    )
}

// d：SVG 24x24 路径字符串（带圆心的写 circles 参数）
@Composable
fun DxIcon(
    d: String,
    size: Dp,
    tint: Color,
    modifier: Modifier = Modifier,
    strokeWidth: Double = 1.9,
    circles: List<DxCircle> = emptyList(),
) {
    // Parsing reruns only when d or circles changes; other recompositions reuse the list.
    val segs = remember(d, circles) { parsePath(d) }
    val cs = remember(d, circles) { circles }
    Canvas(modifier = modifier.size(size)) {
        // The smaller side sets the scale, so the icon fits a non-square canvas; e.g. 24dp at
        // density 2 gives 48px, s = 2, and the default 1.9 stroke becomes 3.8px.
        val s = this.size.minDimension / 24f
        drawSegs(segs, tint, (strokeWidth * s).toFloat(), s)
        cs.forEach { c ->
            val cx = (c.cx * s).toFloat()
            val cy = (c.cy * s).toFloat()
            if (c.r <= 0) {
                drawPoints(listOf(Offset(cx, cy)), PointMode.Points, tint, (strokeWidth * s).toFloat(), StrokeCap.Round)
            } else {
                drawCircle(tint, (c.r * s).toFloat(), Offset(cx, cy), style = Stroke(width = (strokeWidth * s).toFloat(), cap = StrokeCap.Round))
            }
        }
    }
}

/**
 * Numbers and command letters are matched by two separate regexes, and each command reads its
 * operands in order from the shared number list; e.g. "M4 4h16" gives M the values 4, 4 and h the
 * value 16.
 */
private fun parsePath(d: String): List<Seg> {
    val out = ArrayList<Seg>()
    val toks = Regex("""-?\d*\.?\d+""").findAll(d).map { it.value.toDouble() }.toList()
    var i = 0
    var cx = 0.0; var cy = 0.0; var sx = 0.0; var sy = 0.0
    var pcx = 0.0; var pcy = 0.0 // 上一条三次贝塞尔的控制点（供 s 反射用）
    // Returns 0.0 once tokens run out, so a short string yields zeros instead of throwing.
    fun n(): Double = if (i < toks.size) toks[i++] else 0.0

    // A/a 弧：端点参数 → 中心参数 → 按 ≤90° 分段近似三次贝塞尔（相对坐标）
    fun emitArc(rel: Boolean) {
        val erx = n(); val ery = n(); val xar = n()
        val laf = n() != 0.0; val sw = n() != 0.0
        var x = n(); var y = n()
        if (rel) { x += cx; y += cy }
        for (sg in arcToCubics(cx, cy, erx, ery, xar, laf, sw, x, y)) {
            // sg = [c1x,c1y,c2x,c2y,ex,ey] 绝对；转成以 (cx,cy) 为原点的相对坐标
            out.add(Seg.RelCurve(doubleArrayOf(sg[0]-cx, sg[1]-cy, sg[2]-cx, sg[3]-cy, sg[4]-cx, sg[5]-cy)))
            // Moving the current point after each piece keeps the next piece's offsets relative to
            // the previous end, the same way drawSegs accumulates them.
            cx = sg[4]; cy = sg[5]
        }
    }
    val cmdRe = Regex("""[A-Za-z]""")
    for (cm in cmdRe.findAll(d).map { it.value }) {
        when (cm) {
            "M" -> { cx = n(); cy = n(); sx = cx; sy = cy; out += Seg.MoveTo(cx, cy) }
            "m" -> { cx += n(); cy += n(); sx = cx; sy = cy; out += Seg.MoveTo(cx, cy) }
            "L" -> { cx = n(); cy = n(); out += Seg.LineTo(cx, cy) }
            "l" -> { cx += n(); cy += n(); out += Seg.LineTo(cx, cy) }
            "H" -> { cx = n(); out += Seg.LineTo(cx, cy) }
            "h" -> { cx += n(); out += Seg.LineTo(cx, cy) }
            "V" -> { cy = n(); out += Seg.LineTo(cx, cy) }
            "v" -> { cy += n(); out += Seg.LineTo(cx, cy) }
            "C" -> { val x1=n(); val y1=n(); val x2=n(); val y2=n(); val x=n(); val y=n()
                // The second control point is remembered as an absolute point for a following s
                // command.
                out += Seg.RelCurve(doubleArrayOf(x1 - cx, y1 - cy, x2 - cx, y2 - cy, x - cx, y - cy)); pcx = x2; pcy = y2; cx = x; cy = y }
            "c" -> { val x1=n(); val y1=n(); val x2=n(); val y2=n(); val x=n(); val y=n()
                out += Seg.RelCurve(doubleArrayOf(x1, y1, x2, y2, x, y)); pcx = cx + x2; pcy = cy + y2; cx += x; cy += y }
            "s" -> { val rx1 = 2*cx - pcx; val ry1 = 2*cy - pcy; val x2=n(); val y2=n(); val x=n(); val y=n()
                out += Seg.RelCurve(doubleArrayOf(rx1 - cx, ry1 - cy, x2, y2, x, y)); pcx = cx + x2; pcy = cy + y2; cx += x; cy += y }
            "A" -> emitArc(rel = false)
            "a" -> emitArc(rel = true)
            "Z", "z" -> { out += Seg.LineTo(sx, sy); cx = sx; cy = sy }
            else -> {}
        }
    }
    return out
}

// SVG 弧 → 多段三次贝塞尔（每段 ≤90°），返回 [按序的 6 元组(c1x,c1y,c2x,c2y,ex,ey) 绝对坐标]
private fun arcToCubics(
    x1: Double, y1: Double, rxIn: Double, ryIn: Double, phiDeg: Double,
    largeArc: Boolean, sweep: Boolean, x2: Double, y2: Double,
): List<DoubleArray> {
    if (x1 == x2 && y1 == y2) return emptyList()
    var rx = abs(rxIn); var ry = abs(ryIn)
    // A zero radius makes a straight cubic whose control points sit on the two endpoints.
    if (rx == 0.0 || ry == 0.0) return listOf(doubleArrayOf(x1, y1, x2, y2, x2, y2))
    val phi = Math.toRadians(phiDeg); val cp = cos(phi); val sp = sin(phi)
    val dx = (x1 - x2) / 2; val dy = (y1 - y2) / 2
    val x1p = cp * dx + sp * dy; val y1p = -sp * dx + cp * dy
    val l = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry)
    // Radii too small to span the endpoints are scaled up by one shared factor.
    if (l > 1) { val s = sqrt(l); rx *= s; ry *= s }
    val rx2 = rx * rx; val ry2 = ry * ry
    val num = rx2 * ry2 - rx2 * y1p * y1p - ry2 * x1p * x1p
    val den = rx2 * y1p * y1p + ry2 * x1p * x1p
    // The sign picks the center that matches the large-arc and sweep flags; the clamp at zero
    // absorbs rounding after the radii are scaled.
    val sign = if (largeArc == sweep) -1.0 else 1.0
    var co = 0.0; if (den != 0.0) co = sign * sqrt((num / den).coerceAtLeast(0.0))
    val cxp = co * (rx * y1p / ry); val cyp = co * (-ry * x1p / rx)
    // E.g. KEYBOARD's "a2 2 0 0 1 2 2" from (20,4): half-chord (-1,-1), num = den = 8, co = 1,
    // center (20,6).
    val cxc = cp * cxp - sp * cyp + (x1 + x2) / 2; val cyc = sp * cxp + cp * cyp + (y1 + y2) / 2
    fun ang(ux: Double, uy: Double, vx: Double, vy: Double): Double {
        val dot = ux * vx + uy * vy; val ln = sqrt((ux * ux + uy * uy) * (vx * vx + vy * vy))
        var a = acos((dot / ln).coerceIn(-1.0, 1.0)); if (ux * vy - uy * vx < 0) a = -a; return a
    }
    var t1 = ang(1.0, 0.0, (x1p - cxp) / rx, (y1p - cyp) / ry)
    // Angles are measured on the unit circle after dividing by the radii; in that example t1 =
    // -π/2 and dt = +π/2.
    var dt = ang((x1p - cxp) / rx, (y1p - cyp) / ry, (-x1p - cxp) / rx, (-y1p - cyp) / ry)
    // The sign of dt is forced to follow the sweep flag.
    if (!sweep && dt > 0) dt -= 2 * PI
    else if (sweep && dt < 0) dt += 2 * PI
    fun pt(p: Double, q: Double): DoubleArray {
        val ex = rx * cp * p - ry * sp * q + cxc; val ey = rx * sp * p + ry * cp * q + cyc
        return doubleArrayOf(ex, ey)
    }
    // Each piece spans at most 90 degrees; the example gives one piece with k = 4/3·tan(π/8) ≈
    // 0.552, ending at (22,6).
    val segs = ceil(abs(dt) / (PI / 2)).toInt().coerceAtLeast(1)
    val step = dt / segs
    val k = 4.0 / 3.0 * tan(step / 4)
    val out = ArrayList<DoubleArray>()
    repeat(segs) {
        val a1 = t1; val a2 = t1 + step
        val c1 = cos(a1); val s1 = sin(a1); val c2 = cos(a2); val s2 = sin(a2)
        // Each control point lies along the tangent at its end of the piece, and pt maps
        // unit-circle points back through the radii, the rotation and the center.
        val cc1 = pt(c1 - k * s1, s1 + k * c1)
        val cc2 = pt(c2 + k * s2, s2 - k * c2)
        val p2 = pt(c2, s2)
        out.add(doubleArrayOf(cc1[0], cc1[1], cc2[0], cc2[1], p2[0], p2[1]))
        t1 = a2
    }
    return out
}

// 把图用 Path 累积，s 把 24 坐标放大到画布尺寸
private fun DrawScope.drawSegs(segs: List<Seg>, color: Color, strokeW: Float, s: Float) {
    val path = Path()
    // The start is the origin, so a list that does not begin with MoveTo draws from (0,0).
    var curX = 0f; var curY = 0f
    for (seg in segs) {
        when (seg) {
            is Seg.MoveTo -> { curX = (seg.x * s).toFloat(); curY = (seg.y * s).toFloat(); path.moveTo(curX, curY) }
            is Seg.LineTo -> { curX = (seg.x * s).toFloat(); curY = (seg.y * s).toFloat(); path.lineTo(curX, curY) }
            is Seg.RelCurve -> {
                // Scaled offsets are added to the previous segment's end, so every segment must be
                // replayed in order.
                val c1x = curX + (seg.d[0] * s).toFloat(); val c1y = curY + (seg.d[1] * s).toFloat()
                val c2x = curX + (seg.d[2] * s).toFloat(); val c2y = curY + (seg.d[3] * s).toFloat()
                val ex = curX + (seg.d[4] * s).toFloat(); val ey = curY + (seg.d[5] * s).toFloat()
                path.cubicTo(c1x, c1y, c2x, c2y, ex, ey); curX = ex; curY = ey
            }
        }
    }
    // One path for all segments means the joins between connected segments are rounded as well.
    drawPath(path, color, style = Stroke(width = strokeW, cap = StrokeCap.Round, join = StrokeJoin.Round))
}
