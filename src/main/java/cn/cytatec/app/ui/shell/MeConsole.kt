/*
 * Renders the account screen from AuthUiState and sends its taps to AuthViewModel. MeConsole reads
 * state.meData once and works out the batch expiry figures itself. It hands the data to the
 * wallet, batch and stats row composables, and to MeCard for the version card. The title bar,
 * error box, profile and action rows read state directly. FeedbackForm keeps its own draft and its
 * busy, sent and error holders, and passes the holders to submitFeedback, so the view model's
 * reply updates the form in place. fmtCredits and the two colours are public so other composables
 * can format and tint values.
 */
package cn.cytatec.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cytatec.app.core.update.UpdateCenter
import cn.cytatec.app.core.update.UpdatePhase
import cn.cytatec.app.ui.auth.AuthUiState
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.conversation.DxUserAvatar
import cn.cytatec.app.ui.theme.DxIcon
import cn.cytatec.app.ui.theme.DxMobile
import cn.cytatec.app.ui.theme.DxIcons
import cn.cytatec.app.ui.theme.DxTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 余额等正向数值的颜色。 */
val MeGreen = Color(0xFF16A34A)

/** 消耗类数值的颜色。 */
val MeYellow = Color(0xFFD97706)

/** 批次在这么多天内到期即算「即将到期」。 */
private const val EXPIRING_DAYS = 7

/**
 * 积分显示：null 显示「—」；整数不带小数，其余保留两位。abs 为 true 时取绝对值（消耗类数值）。
 */
fun fmtCredits(v: Double?, abs: Boolean = false): String {
    // Null means there is no data, so a dash is shown instead of 0.
    if (v == null) return "—"
    val x = if (abs) kotlin.math.abs(v) else v
    // Whole numbers drop the fraction and the rest keep two places. For example, 12.0 gives "12",
    // -5.0 with abs gives "5", and 3.456 gives "3.46". toLong runs only when the remainder is
    // exactly zero, so it never cuts off a fraction.
    return if (x % 1.0 == 0.0) x.toLong().toString() else String.format("%.2f", x)
}

/** 控制台数值卡片：标题、数值、可选副标题；在卡片行中等分宽度。 */
@Composable
fun RowScope.MeCard(label: String, value: String, sub: String?, valueColor: Color) {
    val c = DxTheme.colors
    // weight(1f) comes from the RowScope receiver. Every card in a row gets an equal share of the
    // width whatever its text length, and the function can only be called inside a Row.
    Column(
        Modifier.weight(1f)
            .background(c.bgPanel, RoundedCornerShape(8.dp))
            .border(1.dp, c.border, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Text(label, style = TextStyle(color = c.textDim, fontSize = 12.sp), maxLines = 1)
        Spacer(Modifier.height(4.dp))
        // Only the value gets an ellipsis. The label and sub are clipped at one line without one.
        Text(value, style = TextStyle(color = valueColor, fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A null sub leaves out both the spacer and the line, so that card is shorter than cards
        // that have one.
        if (sub != null) {
            Spacer(Modifier.height(2.dp))
            Text(sub, style = TextStyle(color = c.textDim, fontSize = 11.sp), maxLines = 1)
        }
    }
}

/**
 * 「我的」账号控制台：资料、积分、批次、统计、系统更新、意见反馈、检查更新、主题与退出登录。
 */
@Composable
fun MeConsole(vm: AuthViewModel, state: AuthUiState) {
    val c = DxTheme.colors
    // meData is null until it is loaded, so every figure below falls back to a dash or an empty
    // list.
    val d = state.meData
    val batches = d?.wallet?.batches.orEmpty()
    // Dates compare as "yyyy-MM-dd" text, which orders the same as the dates themselves.
    val soon = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .format(Date(System.currentTimeMillis() + EXPIRING_DAYS * 24L * 60 * 60 * 1000))
    // take(10) keeps only the date part, so a time suffix does not affect the text comparison.
    // Batches with no expiry or a blank one are left out of both figures.
    val dates = batches.mapNotNull { it.expires_at?.take(10)?.takeIf { s -> s.isNotBlank() } }
    // The count includes batches already past due, because any date up to seven days from now
    // compares at or below soon. For example, one batch due in three days and one due in thirty
    // give 1.
    val expiring = dates.count { it <= soon }
    // The smallest string is the earliest date. With no dated batch the card shows a dash.
    val nearest = dates.minOrNull() ?: "—"

    Column(Modifier.fillMaxSize().background(c.bgChat)) {
        Row(
            Modifier.fillMaxWidth().height(DxMobile.titlebarHeight).background(c.bgPanel).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("我的", style = TextStyle(color = c.textStrong, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
            Spacer(Modifier.width(8.dp))
            // While not loading, an empty Text is shown rather than nothing, so the title bar
            // layout stays the same.
            Text(if (state.meLoading) "加载中…" else "",
                style = TextStyle(color = c.textDim, fontSize = DxMobile.dxMobileFont))
            Spacer(Modifier.weight(1f))
            // clickable comes before padding, so the 4dp around the icon is part of the tap area.
            DxIcon(
                d = DxIcons.CLOSE,
                size = 18.dp, tint = c.textMuted,
                modifier = Modifier.clickable { vm.closeMe() }.padding(4.dp),
                strokeWidth = 1.6,
            )
        }
        // weight(1f) gives this column whatever height the title bar leaves, so only this part
        // scrolls and the title bar stays in place.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A load error shows above the profile but does not hide the rest. The cards still
            // render from whatever meData holds.
            state.meError?.let { ErrorText(it) }
            // 资料
            Row(verticalAlignment = Alignment.CenterVertically) {
                DxUserAvatar(state.avatar, Modifier.size(40.dp))
                Spacer(Modifier.width(10.dp))
                Column {
                    // A blank display name shows a dash, and the role line appears only when the
                    // role is non-blank.
                    Text(state.displayName.ifBlank { "—" },
                        style = TextStyle(color = c.textStrong, fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
                    d?.profile?.role?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = TextStyle(color = c.textDim, fontSize = 12.sp))
                    }
                }
            }
            // Each row composable is called inside a Row with 8dp gaps, so any weighted children
            // share that row's width.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { MeConsoleWalletRow(d) }
            // The batch row gets the expiry figures computed above rather than working them out
            // from d again.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { MeConsoleBatchRow(d, batches, expiring, c, nearest) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { MeConsoleStatsRow(d, c) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MeCard(
                    "最新版本",
                    d?.latestVersion ?: "—",
                    d?.updateCount?.let { "共 $it 条更新日志" } ?: " ",
                    c.text,
                )
            }
            FeedbackForm(vm)
            // checking is worked out again on each recomposition from UpdateCenter.phase. It both
            // changes the label and is passed to UpdateCheckAction.
            val checking = UpdateCenter.phase == UpdatePhase.CHECKING
            ActionRow(if (checking) "检查中…" else "检查更新", c.text, UpdateCheckAction(checking))
            ActionRow("主题配色", c.text) { vm.openThemeSheet() }
            // Only logout uses the danger colour.
            ActionRow("退出登录", c.danger) { vm.logout() }
        }
    }
}

/** 意见反馈：空内容由 submitFeedback 拒绝并回传提示。 */
@Composable
private fun FeedbackForm(vm: AuthViewModel) {
    val c = DxTheme.colors
    // text is a remembered value, so the draft survives recomposition but is lost when the form
    // leaves composition.
    var text by remember { mutableStateOf("") }
    // busy, sent and err are kept as MutableState objects rather than delegated properties,
    // because the same holders are handed to FeedbackSubmitResult for the reply to set.
    val busy = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    // A sent feedback clears the field; the thanks line stays until the next edit.
    LaunchedEffect(sent.value) { if (sent.value) text = "" }
    Column(
        Modifier.fillMaxWidth().background(c.bgPanel, RoundedCornerShape(8.dp))
            .border(1.dp, c.border, RoundedCornerShape(8.dp)).padding(10.dp),
    ) {
        Text("意见反馈", style = TextStyle(color = c.textStrong, fontSize = 14.sp, fontWeight = FontWeight.Medium))
        Spacer(Modifier.height(8.dp))
        Box(
            Modifier.fillMaxWidth().heightIn(min = 72.dp).background(c.bgChat, RoundedCornerShape(6.dp))
                .border(1.dp, c.border, RoundedCornerShape(6.dp)).padding(8.dp),
        ) {
            // The hint is drawn first in the same Box, so it sits under the text field, and it
            // shows only while the draft is empty.
            if (text.isEmpty()) Text("说说你的建议或遇到的问题", style = TextStyle(color = c.textDim, fontSize = DxMobile.dxMobileFont))
            BasicTextField(
                value = text,
                onValueChange = { text = it; sent.value = false; err.value = "" },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = c.text, fontSize = DxMobile.dxMobileFont),
                cursorBrush = SolidColor(c.accent),
            )
        }
        if (err.value.isNotEmpty()) { Spacer(Modifier.height(6.dp)); ErrorText(err.value) }
        if (sent.value) {
            Spacer(Modifier.height(6.dp))
            Text("已提交，感谢你的反馈", style = TextStyle(color = MeGreen, fontSize = 12.sp))
        }
        Spacer(Modifier.height(8.dp))
        Text(
            if (busy.value) "提交中…" else "提交",
            modifier = Modifier.align(Alignment.End)
                .clickable(enabled = !busy.value) {
                    // The flags are reset before the call, so an old error or thanks line is not
                    // shown while the new request runs.
                    busy.value = true; sent.value = false; err.value = ""
                    // The draft is sent exactly as typed, without trimming.
                    vm.submitFeedback(text, FeedbackSubmitResult(busy, sent, err))
                }
                .background(c.accent, RoundedCornerShape(6.dp))
                .padding(horizontal = 14.dp, vertical = 6.dp),
            style = TextStyle(color = Color.White, fontSize = DxMobile.dxMobileFont),
        )
    }
}

/**
 * A full-width tappable row. clickable sits before padding, so the whole padded row is the tap
 * target.
 */
@Composable
private fun ActionRow(label: String, color: Color, onClick: () -> Unit) {
    val c = DxTheme.colors
    Text(
        label,
        modifier = Modifier.fillMaxWidth().background(c.bgPanel, RoundedCornerShape(8.dp))
            .border(1.dp, c.border, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 11.dp),
        style = TextStyle(color = color, fontSize = DxMobile.dxMobileFont),
    )
}

/**
 * Used for both the load error and the feedback error, so both share the danger background and
 * text colours.
 */
@Composable
private fun ErrorText(text: String) {
    val c = DxTheme.colors
    Text(
        text,
        modifier = Modifier.fillMaxWidth().background(c.dangerBg, RoundedCornerShape(6.dp)).padding(8.dp),
        style = TextStyle(color = c.dangerText, fontSize = DxMobile.dxMobileFont),
    )
}
