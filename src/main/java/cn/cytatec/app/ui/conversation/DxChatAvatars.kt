/*
 * Draws user avatars and the Atlas avatar in Compose. DxUserAvatar chooses between an image
 * source, a preset face, or a fallback. DxPresetFace and DxAtlasAvatar draw figures on a Canvas in
 * a 48-by-48 design space, scaled to the canvas's shorter side. They paint background, neck,
 * shoulders, head, hair and facial features in that order, so later shapes cover earlier ones.
 * Most paired features are placed symmetrically around x = 24.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.cytatec.app.core.avatar.DxAvatarFallback
import cn.cytatec.app.core.avatar.DxAvatarImage
import cn.cytatec.app.core.avatar.resolveAvatarImageSource
import cn.cytatec.app.ui.theme.DxIcon
import cn.cytatec.app.ui.theme.DxIcons

private val userCircleIcon: @Composable () -> Unit = {
    DxIcon(
        d = "M4 21c0-4 4-6 8-6s8 2 8 6",
        size = 14.dp,
        tint = Color.White,
        circles = DxIcons.USER_CIRCLES,
    )
}


private val Ring = Color(0x8C6366F1)

/**
 * 用户头像：可解析为图片时显示图片；"1"-"7" 显示预设头像；否则显示兜底头像。
 */
@Composable
fun DxUserAvatar(avatar: String?, modifier: Modifier = Modifier.size(20.dp)) {
    // The fallback content, a centred U in the theme's primary colour, is passed both to the image
    // composable and to the plain fallback.
    val fallback: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("U", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
        }
    }
    // Checks run in order: an image source wins, then a preset index, then the fallback. Example:
    // with no image source, " 3 " trims to 3 and draws preset 3, while "8", "0" or "abc" reach the
    // fallback.
    val source = resolveAvatarImageSource(avatar)
    if (source != null) {
        DxAvatarImage(src = source, modifier = modifier, fallbackPerson = fallback)
        return
    }
    val idx = avatar?.trim()?.toIntOrNull()
    // This range check limits presets reached from here to 1 through 7, although DxPresetFace
    // accepts any Int.
    if (idx != null && idx in 1..7) {
        DxPresetFace(idx, modifier)
        return
    }
    DxAvatarFallback(modifier, fallback)
}

/** 7 款预设头像（1-7），程序绘制的 Q 版形象；其他编号按第 7 款绘制。 */
@Composable
fun DxPresetFace(idx: Int, modifier: Modifier = Modifier) {
    // Clipping to a circle crops the corners of the square design.
    Canvas(modifier = modifier.clip(CircleShape)) {
        // 以 48x48 的设计坐标绘制，按实际尺寸缩放
        val unit = size.minDimension / 48f
        // x and y scale by the same unit, the shorter side divided by 48, so the figure keeps its
        // proportions; on a non-square canvas it fills a square at the top-left. Example: a
        // 96-by-96 px canvas gives unit 2, so the head is drawn at (48, 41) with a radius of 25
        // px.
        fun x(v: Float) = v * unit
        fun y(v: Float) = v * unit

        val skin = Color(0xFFFFDCB8)
        val eyeDark = Color(0xFF1F2937)
        // Head centre and radius in design units; the head spans x 11.5 to 36.5 and y 8 to 33.
        val headCx = 24f; val headCy = 20.5f; val headR = 12.5f
        val neckColor = skin
        val neckR = CornerRadius(x(2.5f), x(2.5f))

        // Joins the points in order with straight lines and closes back to the first point; an
        // empty array draws nothing.
        fun fillPoly(color: Color, points: Array<Pair<Float, Float>>) {
            val path = Path()
            points.forEachIndexed { i, (px, py) -> if (i == 0) path.moveTo(x(px), y(py)) else path.lineTo(x(px), y(py)) }
            path.close()
            drawPath(path, color)
        }

        // ── 颈部 ──
        fun neck() {
            // The neck spans y 27 to 37. Each case then draws the shoulders (from y 33) and the
            // head (down to y 33) after it, so only a short band of the neck stays visible.
            drawRoundRect(neckColor, topLeft = Offset(x(20.5f), y(27.0f)), size = Size(x(7.0f), y(10.0f)), cornerRadius = neckR)
        }
        // ── 肩膀弧 ──
        fun shoulders(color: Color) {
            // Closed outline that runs from the bottom-left edge up over the left shoulder, dips
            // to a V at (24, 36), goes over the right shoulder and back down to the bottom edge.
            val p = Path().apply {
                moveTo(x(5f), y(48f)); lineTo(x(5f), y(44f))
                quadraticBezierTo(x(5f), y(35.5f), x(14f), y(34f))
                lineTo(x(20.5f), y(33f)); lineTo(x(24f), y(36f))
                lineTo(x(27.5f), y(33f)); lineTo(x(34f), y(34f))
                quadraticBezierTo(x(43f), y(35.5f), x(43f), y(44f)); lineTo(x(43f), y(48f)); close()
            }
            drawPath(p, color)
        }
        // ── 头部圆（脸）──
        fun head() { drawCircle(skin, radius = x(headR), center = Offset(x(headCx), y(headCy))) }
        // ── 眼睛 ──
        fun eyes(eyeR: Float, eyeY: Float = 20.8f) {
            // The eyes sit mirrored at x 18.5 and 29.5. Cases vary the radius, and some lower
            // eyeY.
            drawCircle(eyeDark, radius = x(eyeR), center = Offset(x(18.5f), y(eyeY)))
            drawCircle(eyeDark, radius = x(eyeR), center = Offset(x(29.5f), y(eyeY)))
        }
        // ── 腮红 ──
        fun blush() {
            val c = Color(0x80F9A8A8)
            // Two cheek circles mirrored around x = 24, at 15.8 and 32.2.
            drawCircle(c, radius = x(1.9f), center = Offset(x(15.8f), y(24.5f)))
            drawCircle(c, radius = x(1.9f), center = Offset(x(32.2f), y(24.5f)))
        }
        // ── 鼻尖（小弧） ──
        fun nose() {
            // An open path drawn as a stroke, so only a short curve appears, not a filled shape.
            val np = Path().apply { moveTo(x(24f), y(22.5f)); quadraticBezierTo(x(23.2f), y(24.5f), x(24f), y(25.3f)) }
            drawPath(np, Color(0xFFD99A70), style = Stroke(width = x(1.1f), cap = StrokeCap.Round))
        }
        // ── 微笑张嘴（圆口，用 quadratic 制造弧形）──
        fun smileOpen() {
            // Closed and filled: the control point at y 32.6 pulls the lower edge down, and
            // closing the path draws the straight top edge between the mouth corners at y 27.
            val mp = Path().apply { moveTo(x(20.5f), y(27.0f)); quadraticBezierTo(x(24f), y(32.6f), x(27.5f), y(27.0f)); close() }
            drawPath(mp, Color(0xFF8A5A3B))
        }
        // ── 微笑弧线（描边）──
        fun smileArc() {
            // Same corners as smileOpen, but the path is left open and stroked, which gives a line
            // smile.
            val sp = Path().apply { moveTo(x(20.5f), y(27.6f)); quadraticBezierTo(x(24f), y(30.8f), x(27.5f), y(27.6f)) }
            drawPath(sp, Color(0xFF8A5A3B), style = Stroke(width = x(1.7f), cap = StrokeCap.Round))
        }

        // ── 眉毛 ──
        fun brows(color: Color, lightweight: Boolean) {
            // Lightweight brows use the thinner stroke and slightly narrower spans than the full
            // brows.
            val s = Stroke(width = x(if (lightweight) 1.2f else 1.7f), cap = StrokeCap.Round)
            if (lightweight) {
                drawPath(Path().apply { moveTo(x(16f), y(17.2f)); quadraticBezierTo(x(18.5f), y(15.8f), x(21f), y(16.8f)) }, color, style = s)
                drawPath(Path().apply { moveTo(x(27f), y(16.8f)); quadraticBezierTo(x(29.5f), y(15.8f), x(32f), y(17.2f)) }, color, style = s)
            } else {
                drawPath(Path().apply { moveTo(x(15.8f), y(17.2f)); quadraticBezierTo(x(18.5f), y(15.9f), x(21.2f), y(16.9f)) }, color, style = s)
                drawPath(Path().apply { moveTo(x(26.8f), y(16.9f)); quadraticBezierTo(x(29.5f), y(15.9f), x(32.2f), y(17.2f)) }, color, style = s)
            }
        }
        // ── 睫毛 ──
        fun lashes(color: Color) {
            val lw = Stroke(width = x(1.0f), cap = StrokeCap.Round)
            // Two short strokes at the outer corner of each eye, mirrored around x = 24 (16.4 and
            // 31.6 are each 7.6 from it).
            drawPath(Path().apply { moveTo(x(16.4f), y(19.4f)); lineTo(x(15.5f), y(18.7f)) }, color, style = lw)
            drawPath(Path().apply { moveTo(x(17.3f), y(18.9f)); lineTo(x(16.6f), y(18.0f)) }, color, style = lw)
            drawPath(Path().apply { moveTo(x(31.6f), y(19.4f)); lineTo(x(32.5f), y(18.7f)) }, color, style = lw)
            drawPath(Path().apply { moveTo(x(30.7f), y(18.9f)); lineTo(x(31.4f), y(18.0f)) }, color, style = lw)
        }
        // ── 短发 ──
        fun hairShort(color: Color) {
            // The outer arc runs over the crown at y 8.5, and the inner arc returns at y 11. The
            // filled shape is a band over the top of the head that ends at the sides between y
            // 16.5 and 19.
            val hp = Path().apply {
                moveTo(x(11.8f), y(19f))
                quadraticBezierTo(x(11.5f), y(8.5f), x(24f), y(8.5f))
                quadraticBezierTo(x(36.5f), y(8.5f), x(36.2f), y(19f))
                lineTo(x(36.2f), y(16.5f))
                quadraticBezierTo(x(35f), y(11f), x(24f), y(11f))
                quadraticBezierTo(x(13f), y(11f), x(11.8f), y(16.5f))
                close()
            }
            drawPath(hp, color)
        }
        // ── 锅盖头 ──
        fun hairBowl(color: Color) {
            // A wider band than hairShort, starting from y 7.5. Its inner edge steps through
            // (30.5, 10.6) and (31.6, 13.2) and then curves down to the left side at y 17.5.
            val hp = Path().apply {
                moveTo(x(11.5f), y(20f))
                quadraticBezierTo(x(11f), y(7.5f), x(24f), y(7.5f))
                quadraticBezierTo(x(37f), y(7.5f), x(36.5f), y(20f))
                lineTo(x(36.5f), y(16f))
                quadraticBezierTo(x(36f), y(11.5f), x(30.5f), y(10.6f))
                lineTo(x(31.6f), y(13.2f))
                quadraticBezierTo(x(25f), y(10.2f), x(18.5f), y(12f))
                quadraticBezierTo(x(13.3f), y(13.4f), x(11.5f), y(17.5f))
                close()
            }
            drawPath(hp, color)
        }
        // ── 长发 ──
        fun hairLong(color: Color) {
            // Starts at the top centre, runs down the outer left side to y 35.5, comes back up an
            // inner curve that frames the face, and mirrors this on the right. The face area
            // between x 15.2 and 32.8 stays unfilled.
            val hp = Path().apply {
                moveTo(x(24f), y(7f))
                quadraticBezierTo(x(10.5f), y(7f), x(10.5f), y(21f))
                lineTo(x(10.5f), y(30f))
                quadraticBezierTo(x(10.5f), y(35.5f), x(14.8f), y(35.5f))
                lineTo(x(16.2f), y(35.5f))
                lineTo(x(15.2f), y(24f))
                quadraticBezierTo(x(15.2f), y(13.5f), x(24f), y(12.5f))
                quadraticBezierTo(x(32.8f), y(13.5f), x(32.8f), y(24f))
                lineTo(x(31.8f), y(35.5f))
                lineTo(x(33.2f), y(35.5f))
                quadraticBezierTo(x(37.5f), y(35.5f), x(37.5f), y(30f))
                lineTo(x(37.5f), y(21f))
                quadraticBezierTo(x(37.5f), y(7f), x(24f), y(7f))
                close()
            }
            drawPath(hp, color)
        }
        // ── 波波头 ──
        fun hairBob(color: Color) {
            // Same construction as hairLong, but dropping only to y 32.5 and with outer sides at
            // 11 and 37.
            val hp = Path().apply {
                moveTo(x(24f), y(7f))
                quadraticBezierTo(x(11f), y(7f), x(11f), y(20f))
                lineTo(x(11f), y(29f))
                quadraticBezierTo(x(11f), y(32.5f), x(14.5f), y(32.5f))
                lineTo(x(16f), y(32.5f))
                lineTo(x(15.2f), y(23f))
                quadraticBezierTo(x(15.2f), y(13.5f), x(24f), y(12.5f))
                quadraticBezierTo(x(32.8f), y(13.5f), x(32.8f), y(23f))
                lineTo(x(32f), y(32.5f))
                lineTo(x(33.5f), y(32.5f))
                quadraticBezierTo(x(37f), y(32.5f), x(37f), y(29f))
                lineTo(x(37f), y(20f))
                quadraticBezierTo(x(37f), y(7f), x(24f), y(7f))
                close()
            }
            drawPath(hp, color)
        }
        // ── 双马尾（两侧椭圆 + 短发）──
        fun hairTwinTails(color: Color) {
            // The side ovals are drawn before hairShort, so the short hair paints over them where
            // the two shapes overlap.
            drawOval(color, topLeft = Offset(x(6.1f), y(17.5f)), size = Size(x(6.8f), y(15f)))
            drawOval(color, topLeft = Offset(x(35.1f), y(17.5f)), size = Size(x(6.8f), y(15f)))
            hairShort(color)
        }

        // Each case paints its own full background first, then the shared parts in order. Any idx
        // outside 1 to 6 takes the else branch.
        when (idx) {
            1 -> {
                drawRect(color = Color(0xFFFDE9C8))
                neck(); shoulders(Color(0xFF4A5568))
                val shirt = Color(0xFFF5F7FA)
                // Two shirt polygons mirrored around x = 24 sit in the shoulder V, then a narrow
                // five-point polygon runs below them down to y 46.8.
                fillPoly(shirt, arrayOf(20f to 33.2f, 24f to 36.2f, 22.2f to 39f, 19.5f to 35.5f))
                fillPoly(shirt, arrayOf(28f to 33.2f, 24f to 36.2f, 25.8f to 39f, 28.5f to 35.5f))
                fillPoly(Color(0xFF8A4A4A), arrayOf(23.4f to 38.5f, 24.6f to 38.5f, 25.4f to 44.5f, 24f to 46.8f, 22.6f to 44.5f))
                head(); hairShort(Color(0xFF4A4038))
                val sideburn = Color(0xFFB9BFC7)
                // These side patches are drawn after the hair, so they lie on top of it at both
                // temples.
                fillPoly(sideburn, arrayOf(11.6f to 17f, 11.6f to 22.5f, 14.5f to 21.3f, 14f to 16.5f))
                fillPoly(sideburn, arrayOf(36.4f to 17f, 36.4f to 22.5f, 33.5f to 21.3f, 34f to 16.5f))
                brows(Color(0xFF6B7078), false); eyes(1.7f); nose(); smileArc()
            }
            2 -> {
                drawRect(color = Color(0xFFDCF0DD))
                neck(); shoulders(Color(0xFF8A6AA8))
                head(); hairBob(Color(0xFF3D2B1F))
                // Two small circles mirrored at x 15.5 and 32.5, both at y 34, drawn over the
                // shoulders.
                drawCircle(Color(0xFFE8B84B), radius = x(1.3f), center = Offset(x(15.5f), y(34f)))
                drawCircle(Color(0xFFE8B84B), radius = x(1.3f), center = Offset(x(32.5f), y(34f)))
                brows(Color(0xFF3D2B1F), true); eyes(1.8f); lashes(eyeDark); blush(); nose(); smileArc()
            }
            3 -> {
                drawRect(color = Color(0xFFD7E8F8))
                neck(); shoulders(Color(0xFF3F6F8F))
                // A band between two arcs, from y 34 to 38.5 at its ends and dipping further at
                // the centre, filled over the shoulders.
                val collar = Path().apply {
                    moveTo(x(16.5f), y(34f))
                    quadraticBezierTo(x(24f), y(40.5f), x(31.5f), y(34f))
                    lineTo(x(31.5f), y(38.5f))
                    quadraticBezierTo(x(24f), y(45f), x(16.5f), y(38.5f))
                    close()
                }
                drawPath(collar, Color(0xFF5A7D96))
                // Two short vertical lines from y 39 to 43, mirrored at x 21 and 27.
                drawLine(Color(0xFFCBD5E0), start = Offset(x(21f), y(39f)), end = Offset(x(21f), y(43f)), strokeWidth = x(1.2f))
                drawLine(Color(0xFFCBD5E0), start = Offset(x(27f), y(39f)), end = Offset(x(27f), y(43f)), strokeWidth = x(1.2f))
                head(); hairShort(Color(0xFF26221F)); brows(Color(0xFF26221F), false); eyes(1.9f); blush(); nose(); smileOpen()
            }
            4 -> {
                drawRect(color = Color(0xFFFBDDE4))
                neck(); shoulders(Color(0xFFD97B6C))
                head(); hairLong(Color(0xFF1F2937)); brows(Color(0xFF1F2937), true); eyes(1.9f); lashes(eyeDark); blush(); nose(); smileOpen()
            }
            5 -> {
                drawRect(color = Color(0xFFFDF3D0))
                neck(); shoulders(Color(0xFFE8B84B))
                // This case draws no brows and no nose, and uses larger eyes set lower, at y 21.5.
                head(); hairBowl(Color(0xFF5B4632)); eyes(2.2f, 21.5f); blush(); smileOpen()
            }
            6 -> {
                drawRect(color = Color(0xFFE8DDF6))
                neck(); shoulders(Color(0xFFC4547A))
                head(); hairTwinTails(Color(0xFF3D2B1F)); brows(Color(0xFF3D2B1F), true); eyes(2.1f, 21.2f); lashes(eyeDark); blush(); nose(); smileOpen()
            }
            else -> { // 戴眼镜
                drawRect(color = Color(0xFFE3E8EE))
                neck(); shoulders(Color(0xFF5B6472))
                head(); hairShort(Color(0xFFC9CED6)); brows(Color(0xFF9AA1AB), false); eyes(1.5f); nose(); smileArc()
                val glasses = Color(0xFF374151)
                val lw = Stroke(width = x(1.1f), cap = StrokeCap.Round)
                // The lens rings share the eye centres (x 18.5 and 29.5, y 20.8). With radius 3.6,
                // their inner edges fall at 22.1 and 25.9, which the bridge line joins, and their
                // outer edges at 14.9 and 33.1, where the side arms start.
                drawCircle(glasses, radius = x(3.6f), center = Offset(x(18.5f), y(20.8f)), style = lw)
                drawCircle(glasses, radius = x(3.6f), center = Offset(x(29.5f), y(20.8f)), style = lw)
                drawLine(glasses, start = Offset(x(22.1f), y(20.8f)), end = Offset(x(25.9f), y(20.8f)), strokeWidth = x(1.1f))
                drawLine(glasses, start = Offset(x(14.9f), y(20.8f)), end = Offset(x(12.4f), y(20.2f)), strokeWidth = x(1.1f))
                drawLine(glasses, start = Offset(x(33.1f), y(20.8f)), end = Offset(x(35.6f), y(20.2f)), strokeWidth = x(1.1f))
            }
        }
    }
}

/** Atlas 头像：程序绘制的 Q 版形象，固定 22dp 圆形。 */
@Composable
fun DxAtlasAvatar(modifier: Modifier = Modifier) {
    // Caller modifiers come first in the chain, followed by the 22dp size and the circle clip.
    Canvas(modifier = modifier.size(22.dp).clip(CircleShape)) {
        // Uses the same 48-unit design space as DxPresetFace; the neck and shoulder outline repeat
        // that function's geometry.
        val unit = size.minDimension / 48f
        fun x(v: Float) = v * unit
        fun y(v: Float) = v * unit
        fun poly(points: Array<Pair<Float, Float>>, color: Color) {
            val p = Path()
            points.forEachIndexed { i, (px, py) -> if (i == 0) p.moveTo(x(px), y(py)) else p.lineTo(x(px), y(py)) }
            p.close()
            drawPath(p, color)
        }
        val bg = Color(0xFFA8E6CF); val face = Color(0xFFF2C094); val neckSkin = Color(0xFFE8B08C)
        val hair = Color(0xFF33302B); val suit = Color(0xFF2B3446); val shirt = Color(0xFFF5F7FA)
        val tie = Color(0xFFB03A2E); val eyeDark = Color(0xFF1F2937); val glasses = Color(0xFF374151)

        drawRect(color = bg)
        drawRoundRect(neckSkin, topLeft = Offset(x(20.5f), y(27f)), size = Size(x(7f), y(10f)), cornerRadius = CornerRadius(x(2.5f), x(2.5f)))
        val shoulders = Path().apply {
            moveTo(x(5f), y(48f)); lineTo(x(5f), y(44f)); quadraticBezierTo(x(5f), y(35.5f), x(14f), y(34f))
            lineTo(x(20.5f), y(33f)); lineTo(x(24f), y(36f)); lineTo(x(27.5f), y(33f)); lineTo(x(34f), y(34f))
            quadraticBezierTo(x(43f), y(35.5f), x(43f), y(44f)); lineTo(x(43f), y(48f)); close()
        }
        drawPath(shoulders, suit)
        // The shirt polygons match preset 1. The tie is a small knot from y 36.5 to 38.6 and a
        // blade from 38.6 down to 47.5 that shares the knot's lower edge.
        poly(arrayOf(20f to 33.2f, 24f to 36.2f, 22.2f to 39f, 19.5f to 35.5f), shirt)
        poly(arrayOf(28f to 33.2f, 24f to 36.2f, 25.8f to 39f, 28.5f to 35.5f), shirt)
        poly(arrayOf(22.6f to 36.5f, 25.4f to 36.5f, 24.7f to 38.6f, 23.3f to 38.6f), tie)
        poly(arrayOf(23.3f to 38.6f, 24.7f to 38.6f, 25.6f to 45f, 24f to 47.5f, 22.4f to 45f), tie)
        // Two side circles in the face colour are drawn before the head circle, so the head covers
        // their inner parts and only the outer edges beyond x 11.5 and 36.5 show.
        drawCircle(face, radius = x(2.5f), center = Offset(x(11.3f), y(21.5f)))
        drawCircle(face, radius = x(2.5f), center = Offset(x(36.7f), y(21.5f)))
        drawCircle(face, radius = x(12.5f), center = Offset(x(24f), y(20.5f)))
        // The hair outline is the same as hairBowl in DxPresetFace.
        val hairShape = Path().apply {
            moveTo(x(11.5f), y(20f)); quadraticBezierTo(x(11f), y(7.5f), x(24f), y(7.5f)); quadraticBezierTo(x(37f), y(7.5f), x(36.5f), y(20f))
            lineTo(x(36.5f), y(16f)); quadraticBezierTo(x(36f), y(11.5f), x(30.5f), y(10.6f)); lineTo(x(31.6f), y(13.2f))
            quadraticBezierTo(x(25f), y(10.2f), x(18.5f), y(12f)); quadraticBezierTo(x(13.3f), y(13.4f), x(11.5f), y(17.5f)); close()
        }
        drawPath(hairShape, hair)
        drawPath(Path().apply { moveTo(x(15.8f), y(17.2f)); quadraticBezierTo(x(18.5f), y(15.9f), x(21.2f), y(16.9f)) }, hair, style = Stroke(width = x(1.7f), cap = StrokeCap.Round))
        drawPath(Path().apply { moveTo(x(26.8f), y(16.9f)); quadraticBezierTo(x(29.5f), y(15.9f), x(32.2f), y(17.2f)) }, hair, style = Stroke(width = x(1.7f), cap = StrokeCap.Round))
        drawCircle(eyeDark, radius = x(1.7f), center = Offset(x(18.5f), y(20.8f)))
        drawCircle(eyeDark, radius = x(1.7f), center = Offset(x(29.5f), y(20.8f)))
        // The glasses frames are rounded rectangles 7.4 wide: the left one spans x 14.8 to 22.2,
        // centred on the eye at 18.5, and the right one spans 25.8 to 33.2, centred on 29.5. The
        // bridge joins 22.2 to 25.8, and the arms leave from the outer edges.
        drawRoundRect(glasses, topLeft = Offset(x(14.8f), y(18.2f)), size = Size(x(7.4f), y(5.8f)), cornerRadius = CornerRadius(x(2.4f), x(2.4f)), style = Stroke(width = x(1.3f)))
        drawRoundRect(glasses, topLeft = Offset(x(25.8f), y(18.2f)), size = Size(x(7.4f), y(5.8f)), cornerRadius = CornerRadius(x(2.4f), x(2.4f)), style = Stroke(width = x(1.3f)))
        drawLine(glasses, start = Offset(x(22.2f), y(20.4f)), end = Offset(x(25.8f), y(20.4f)), strokeWidth = x(1.3f))
        drawLine(glasses, start = Offset(x(14.8f), y(20.4f)), end = Offset(x(11.8f), y(19.8f)), strokeWidth = x(1.3f))
        drawLine(glasses, start = Offset(x(33.2f), y(20.4f)), end = Offset(x(36.2f), y(19.8f)), strokeWidth = x(1.3f))
        drawPath(Path().apply { moveTo(x(24f), y(22.5f)); quadraticBezierTo(x(23.1f), y(24.6f), x(24f), y(25.4f)) }, Color(0xFFD99A70), style = Stroke(width = x(1.2f), cap = StrokeCap.Round))
        // The nose and mouth are open stroked curves; the mouth is slightly asymmetric, ending at
        // (28.8, 27.4).
        drawPath(Path().apply { moveTo(x(19.5f), y(27.6f)); quadraticBezierTo(x(24f), y(30.6f), x(28.8f), y(27.4f)) }, Color(0xFF9C6B4A), style = Stroke(width = x(1.8f), cap = StrokeCap.Round))
    }
}
