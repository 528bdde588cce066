/*
 * Draws the in-app update dialog as a full-screen dimmed overlay whose content depends entirely on
 * state read from UpdateCenter: phase, manifest, forced, progress and message. UpdateDialog picks
 * a layout for the current phase, and every button hands control back to UpdateCenter through
 * dismiss, download, retry or reset rather than changing anything locally. ActionRow lays out an
 * optional secondary text button beside a primary accent button. ProgressBar draws a clamped fill
 * for the download, and fmtSize turns the manifest's byte count into a short label.
 */
package cn.cytatec.app.ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.cytatec.app.core.update.AppUpdater
import cn.cytatec.app.core.update.UpdateCenter
import cn.cytatec.app.core.update.UpdatePhase
import cn.cytatec.app.ui.theme.DxMobile
import cn.cytatec.app.ui.theme.DxTheme

/**
 * 应用内更新弹窗（无更新时什么都不画）。
 *
 *  - available  ：显示"发现新版本 / 当前版本 / 更新日志"，一个"立即更新"按钮。
 *  - downloading：进度条 + "下载中 N%"。
 *  - downloaded ：安装器已弹出，提示确认。
 *  - uptodate   ："当前已是最新版本"，1.8s 后自动关闭。
 *  - error      ：错误文案 + 重试。
 * forced 时不可点空白关闭、不显示"以后再说"。
 */
@Composable
fun UpdateDialog() {
    // The phase is read once here, and every branch below, including the LaunchedEffect key, works
    // from this one value.
    val phase = UpdateCenter.phase
    // 其他阶段什么都不画
    val visible = phase == UpdatePhase.AVAILABLE || phase == UpdatePhase.DOWNLOADING ||
        phase == UpdatePhase.DOWNLOADED || phase == UpdatePhase.UP_TO_DATE ||
        phase == UpdatePhase.ERROR
    // The early return happens before the LaunchedEffect, so for hidden phases nothing is composed
    // at all, including the auto-reset timer.
    if (!visible) return
    val c = DxTheme.colors
    val m = UpdateCenter.manifest
    val forced = UpdateCenter.forced
    // One shape is used for both clip and background so the panel's fill and its clipped content
    // have the same corners.
    val shape = RoundedCornerShape(12.dp)

    // "当前已是最新版本" 是个瞬时提示：1.8s 后自动重置
    LaunchedEffect(phase) {
        // The effect is keyed on phase, so if the phase leaves UP_TO_DATE within the 1800 ms, the
        // coroutine is cancelled and reset is never called.
        if (phase == UpdatePhase.UP_TO_DATE) { kotlinx.coroutines.delay(1800); UpdateCenter.reset() }
    }

    // When not forced, a tap anywhere on the overlay outside the panel calls dismiss. When forced,
    // detectTapGestures with no handlers consumes the tap so it reaches nothing.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            // forced：遮罩吞掉点击、什么都不做，不落到下面的应用上
            .then(if (forced) Modifier.pointerInput(Unit) { detectTapGestures() } else Modifier.clickable { UpdateCenter.dismiss() }),
        contentAlignment = Alignment.Center,
    ) {
        // The panel's pointerInput comes after the 28dp outer padding but before the 20dp inner
        // padding, so the whole visible panel, including its inner margin, catches taps.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp)
                .clip(shape)
                .background(c.bgPanel, shape)
                // 面板内的点击到此为止，不落到遮罩上（点遮罩才关闭）
                .pointerInput(Unit) { detectTapGestures() }
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            when (phase) {
                // These three phases share the title, the version line and the changelog; the
                // inner when below chooses only the footer.
                UpdatePhase.AVAILABLE, UpdatePhase.DOWNLOADING, UpdatePhase.DOWNLOADED -> {
                    Text(
                        if (forced) "发现新版本（需更新）" else "发现新版本",
                        style = TextStyle(color = c.text, fontSize = 17.sp, fontWeight = FontWeight.Bold),
                    )
                    // With no manifest, the new version shows as a bare "v" followed by the
                    // current version.
                    Text(
                        "v${m?.versionName ?: ""}（当前 v${AppUpdater.currentVersionName}）",
                        style = TextStyle(color = c.textMuted, fontSize = DxMobile.dxMobileFont),
                    )
                    // 更新日志（可滚动）
                    val cl = m?.changelog
                    // A null or blank changelog drops the whole box, so no empty 160dp area
                    // appears.
                    if (!cl.isNullOrBlank()) {
                        // The height is fixed, so a long changelog scrolls inside the box instead
                        // of pushing the buttons off the panel.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(160.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(c.bgBars, RoundedCornerShape(6.dp))
                                .padding(10.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Text(
                                cl,
                                Modifier.verticalScroll(rememberScrollState()),
                                style = TextStyle(color = c.text, fontSize = DxMobile.dxMobileFont, lineHeight = 20.sp),
                            )
                        }
                    }
                    when (phase) {
                        UpdatePhase.DOWNLOADING -> {
                            // Progress is treated as a percentage, so 45 becomes a fraction of
                            // 0.45. ProgressBar clamps any value outside 0–100.
                            ProgressBar(UpdateCenter.progress / 100f, c.accent, c.bgBars)
                            // The size suffix appears only for a positive manifest size; for
                            // example, 5242880 bytes adds " · 5.0 MB".
                            Text(
                                "下载中 ${UpdateCenter.progress}%" +
                                    (if (m != null && m.size > 0) " · ${fmtSize(m.size)}" else ""),
                                style = TextStyle(color = c.textMuted, fontSize = 12.sp),
                            )
                        }
                        UpdatePhase.DOWNLOADED -> {
                            Text(
                                "已下载完成，请在弹出的安装界面确认安装。",
                                style = TextStyle(color = c.text, fontSize = DxMobile.dxMobileFont),
                            )
                            // When forced, this phase shows no buttons at all, and taps on the
                            // scrim do nothing either, so the dialog stays until the phase changes
                            // elsewhere.
                            if (!forced) ActionRow("关闭", { UpdateCenter.dismiss() }, "重新安装", { UpdateCenter.retry() })
                        }
                        else -> {
                            // Only AVAILABLE can reach this branch. When forced, the secondary
                            // label is null, so only "立即更新" is drawn and the dismiss lambda is
                            // never reachable.
                            ActionRow(if (forced) null else "以后再说", { UpdateCenter.dismiss() }, "立即更新", { UpdateCenter.download() })
                        }
                    }
                }
                UpdatePhase.UP_TO_DATE -> {
                    Text(
                        "当前已是最新版本",
                        modifier = Modifier.fillMaxWidth(),
                        style = TextStyle(color = c.text, fontSize = 16.sp, fontWeight = FontWeight.Bold),
                        textAlign = TextAlign.Center,
                    )
                    // The message from UpdateCenter is shown as-is under the centred title, and
                    // may be empty.
                    Text(
                        UpdateCenter.message,
                        modifier = Modifier.fillMaxWidth(),
                        style = TextStyle(color = c.textMuted, fontSize = DxMobile.dxMobileFont),
                        textAlign = TextAlign.Center,
                    )
                }
                UpdatePhase.ERROR -> {
                    Text("更新", style = TextStyle(color = c.text, fontSize = 16.sp, fontWeight = FontWeight.Bold))
                    Text(
                        UpdateCenter.message.ifBlank { "出错了，请重试" },
                        style = TextStyle(color = c.danger, fontSize = DxMobile.dxMobileFont),
                    )
                    // With a manifest, the dialog offers retry and, unless forced, close. Without
                    // one, the only button, "知道了", calls reset; the empty lambda is never used
                    // because its label is null.
                    if (m != null) ActionRow(if (forced) null else "关闭", { UpdateCenter.dismiss() }, "重试", { UpdateCenter.retry() })
                    else ActionRow(null, {}, "知道了", { UpdateCenter.reset() })
                }
                else -> {}
            }
        }
    }
}

/**
 * The row is right-aligned, so the primary button always sits at the end. When secondary is null,
 * both its text and the 6dp spacer are left out.
 */
@Composable
private fun ActionRow(secondary: String?, onSecondary: () -> Unit, primary: String, onPrimary: () -> Unit) {
    val c = DxTheme.colors
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        if (secondary != null) {
            Text(
                secondary,
                Modifier
                    .clickable(onClick = onSecondary)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                style = TextStyle(color = c.textMuted, fontSize = DxMobile.dxMobileFont),
            )
            Spacer(Modifier.width(6.dp))
        }
        // clip comes before background and clickable so the fill and the touch ripple share the
        // rounded corners, and padding comes after clickable so the padding counts as touch area.
        Text(
            primary,
            Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(c.accent)
                .clickable(onClick = onPrimary)
                .padding(horizontal = 18.dp, vertical = 9.dp),
            style = TextStyle(color = Color.White, fontSize = DxMobile.dxMobileFont, fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * The track fills the full width and a second box on top covers the requested fraction of it,
 * starting from the left.
 */
@Composable
private fun ProgressBar(fraction: Float, fg: Color, track: Color) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(track),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fraction is clamped, so 1.2 fills the whole track and any negative value draws no
        // fill.
        Box(
            Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(fg),
        )
    }
}

/**
 * Thresholds are binary multiples of 1024: 2048 gives "2 KB", 1572864 gives "1.5 MB", and 500
 * gives "500 B". String.format uses the default locale, so the decimal separator can differ
 * between devices.
 */
private fun fmtSize(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
    bytes >= 1024 -> "%.0f KB".format(bytes / 1024.0)
    else -> "${bytes} B"
}
