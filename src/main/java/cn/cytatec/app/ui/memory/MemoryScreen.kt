/*
 * Renders a read-only mobile memory panel driven entirely by AuthUiState, with every user action
 * forwarded to AuthViewModel. DxMemoryPanel first checks memoryDetail: when one is set, the
 * full-panel detail reader replaces everything else. Otherwise it stacks a header, an optional tab
 * strip and a body whose content depends on login and loading state. Tapping refresh, a tab, a row
 * or the detail close icon calls refreshMemory, selectMemoryTab, openMemoryDetail or
 * closeMemoryDetail, and the panel shows whatever state comes back on the next recomposition.
 */
package cn.cytatec.app.ui.memory

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cytatec.app.core.memory.TeamMemory
import cn.cytatec.app.core.memory.parseMemoryTags
import cn.cytatec.app.ui.auth.AuthUiState
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.theme.DxIcon
import cn.cytatec.app.ui.theme.DxMobile
import cn.cytatec.app.ui.theme.DxIcons
import cn.cytatec.app.ui.theme.DxTheme

/**
 * 记忆面板（移动端），无左右分栏。
 *  - 顶栏：标题「记忆」+ 条目数 + 「刷新」+ 关闭
 *  - Tab 条：已登录且有 Tab 时显示
 *  - 主体：记忆清单（点条目进「详情阅读态」，关闭即回清单）
 *
 * 只读。依赖 [AuthViewModel] 里记忆命名空间状态与动作。
 */
@Composable
fun DxMemoryPanel(vm: AuthViewModel, state: AuthUiState, onClose: () -> Unit) {
    // 详情阅读态：选中某条记忆 → 占满面板显示详情；无选中 → 显示清单
    if (state.memoryDetail != null) {
        // Returning here skips the header and tab strip, so the detail reader fills the whole
        // panel. The list comes back only once memoryDetail is null again.
        MemoryDetailView(vm, state)
        return
    }

    val t = DxTheme.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(t.bgChat),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MemoryHeader(vm, state, onClose)

        // Guests, signed-out users and an empty tab list get no tab strip; the body below still
        // renders its own hint.
        if (state.isAuthenticated && !state.isGuest && state.memoryTabs.isNotEmpty()) {
            TabStrip(vm, state)
        }

        // weight(1f) gives the body all the height left under the header and the optional tab
        // strip.
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            if (!state.isAuthenticated || state.isGuest) {
                CenterHint("需登录账号后查看你的记忆")
            } else {
                // These first-load branches apply only while memoryTabsLoaded is false. After one
                // successful load, loading and errors are shown inside MemoryBody instead.
                when {
                    // 还没加载到过任何成功结果且正在拉 → loading
                    !state.memoryTabsLoaded && state.memoryLoading -> CenterHint("加载中…")
                    // 还没加载到过任何成功结果但有错误 → 错误态（刷新可重试）
                    !state.memoryTabsLoaded && state.memoryError != null -> Column {
                        // The when condition has just checked memoryError for null, so the !!
                        // cannot fail here.
                        ErrorBar(state.memoryError!!)
                        CenterHint("点右上「刷新」重试")
                    }
                    else -> MemoryBody(vm, state)
                }
            }
        }
    }
}

@Composable
private fun MemoryHeader(vm: AuthViewModel, s: AuthUiState, onClose: () -> Unit) {
    val t = DxTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(DxMobile.titlebarHeight)
            .background(t.bgPanel)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "记忆",
            style = TextStyle(color = t.textStrong, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        )
        Spacer(Modifier.width(8.dp))
        // Loading wins over the count. Before any successful load, and while not loading, the
        // summary is empty. With three loaded items it reads "共 3 条".
        val summary = when {
            s.memoryLoading -> "加载中…"
            s.memoryTabsLoaded -> "共 ${s.memoryItems.size} 条"
            else -> ""
        }
        Text(
            summary,
            style = TextStyle(color = t.textDim, fontSize = DxMobile.dxMobileFont),
        )
        // This weighted spacer takes the free width, which pushes refresh and close to the right
        // edge.
        Spacer(Modifier.weight(1f))
        Text(
            "刷新",
            modifier = Modifier
                .clickable { vm.refreshMemory() }
                .padding(horizontal = 6.dp, vertical = 4.dp),
            style = TextStyle(color = t.accent, fontSize = DxMobile.dxMobileFont),
        )
        Spacer(Modifier.width(4.dp))
        DxIcon(
            d = DxIcons.CLOSE,
            size = 18.dp,
            tint = t.textMuted,
            strokeWidth = 1.6,
            modifier = Modifier
                .clickable { onClose() }
                .padding(4.dp),
        )
    }
}

@Composable
private fun TabStrip(vm: AuthViewModel, s: AuthUiState) {
    val t = DxTheme.colors
    // horizontalScroll lets a long row of tabs scroll sideways instead of being squeezed into the
    // screen width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A tab counts as selected when its key equals memorySelectedTab. Each selected tab gets
        // the accent border, accent text, frame background and medium weight. Tapping any tab
        // calls selectMemoryTab with that tab's key.
        s.memoryTabs.forEach { spec ->
            val selected = spec.key == s.memorySelectedTab
            Text(
                spec.label,
                modifier = Modifier
                    .border(
                        width = 1.dp,
                        color = if (selected) t.accent else t.border,
                        shape = RoundedCornerShape(6.dp),
                    )
                    .background(if (selected) t.bgFrame else t.bgPanel, RoundedCornerShape(6.dp))
                    .clickable { vm.selectMemoryTab(spec.key) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                style = TextStyle(
                    color = if (selected) t.accent else t.textDim,
                    fontSize = DxMobile.dxMobileFont,
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                ),
            )
        }
    }
}

/** 记忆清单体（各 Tab 共用）。 */
@Composable
private fun MemoryBody(vm: AuthViewModel, s: AuthUiState) {
    val t = DxTheme.colors
    // If no tab key matches memorySelectedTab, spec is null and the tab is treated as a
    // non-overview tab.
    val spec = s.memoryTabs.find { it.key == s.memorySelectedTab }
    val isOverviewTab = spec?.overview == true
    // Checks run in order: loading, then error, then empty, then the list. So an error shows only
    // when nothing is loading, and the empty hint shows only when there is no error. For an
    // overview tab the empty hint asks for a bound workspace instead.
    when {
        s.memoryLoading -> CenterHint("加载中…")
        s.memoryError != null -> Column {
            ErrorBar(s.memoryError!!)
            CenterHint("点右上「刷新」重试")
        }
        s.memoryItems.isEmpty() -> CenterHint(
            if (isOverviewTab) "概览需绑定具体工作区后查看" else "这一项还没有内容",
        )
        else -> Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 4.dp),
        ) {
            // Every item is composed at once inside a scrolling Column. The trailing spacer leaves
            // room after the last row.
            s.memoryItems.forEach { item ->
                MemoryRow(vm, item)
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
private fun MemoryRow(vm: AuthViewModel, item: TeamMemory) {
    val t = DxTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { vm.openMemoryDetail(item) }
            .padding(start = 14.dp, end = 12.dp, top = 9.dp, bottom = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null or blank title falls back to "未命名". Long titles are cut to one line with an
        // ellipsis.
        Text(
            text = item.title?.takeIf { it.isNotBlank() } ?: "未命名",
            modifier = Modifier.weight(1f).fillMaxWidth(),
            style = TextStyle(color = t.text, fontSize = DxMobile.dxMobileFont),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * 详情**阅读态**（移动端特有，占满面板）：
 * 顶栏（单行标题 + 关闭）+ 信息行（更新时间 / tags）+ 可滚动正文。
 */
@Composable
private fun MemoryDetailView(vm: AuthViewModel, s: AuthUiState) {
    val t = DxTheme.colors
    // If memoryDetail has already become null, the view draws nothing rather than failing.
    val detail = s.memoryDetail ?: return
    // parseMemoryTags turns detail.tags into the tag strings shown as chips in the info row.
    val tags = parseMemoryTags(detail.tags)
    Column(
        modifier = Modifier.fillMaxSize().background(t.bgChat),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── 顶栏：标题 + 关闭
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(DxMobile.titlebarHeight)
                .background(t.bgPanel)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = detail.title?.takeIf { it.isNotBlank() } ?: "未命名",
                modifier = Modifier.weight(1f).fillMaxWidth(),
                style = TextStyle(
                    color = t.textStrong,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.width(8.dp))
            DxIcon(
                d = DxIcons.CLOSE,
                size = 18.dp,
                tint = t.textMuted,
                strokeWidth = 1.6,
                modifier = Modifier
                    .clickable { vm.closeMemoryDetail() }
                    .padding(4.dp),
            )
        }

        // ── 信息行：更新时间 + tags
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(t.bgPanel)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank updated_at hides the time text; the tag chips still appear after it.
            if (detail.updated_at.isNotBlank()) {
                Text(
                    formatMemoryTime(detail.updated_at),
                    style = TextStyle(color = t.textDim, fontSize = 12.sp),
                )
            }
            tags.forEach { tag ->
                Text(
                    text = tag,
                    modifier = Modifier
                        .background(t.bgFrame, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    style = TextStyle(color = t.textDim, fontSize = 11.sp),
                )
            }
        }

        // ── 正文：垂直可滚动
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            // Blank or whitespace-only content shows a hint instead of an empty scroll area.
            if (detail.content.isBlank()) {
                CenterHint("（这条记忆没有正文）")
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(12.dp),
                ) {
                    // The body text scrolls vertically inside the weighted Box, so the title bar
                    // and info row stay fixed.
                    Text(
                        detail.content,
                        style = TextStyle(color = t.text, fontSize = 13.sp, lineHeight = 20.sp),
                    )
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}

@Composable
private fun CenterHint(text: String) {
    val t = DxTheme.colors
    // Because the box has a fixed height of 160dp, hints sit near the top of their container
    // rather than at the panel's vertical center.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(160.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = TextStyle(color = t.textDim, fontSize = DxMobile.dxMobileFont),
        )
    }
}

@Composable
private fun ErrorBar(text: String) {
    val t = DxTheme.colors
    // The first padding is an outer margin outside the red background. The second padding is inner
    // space between the background and the text.
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, end = 10.dp, bottom = 6.dp)
            .background(t.dangerBg, RoundedCornerShape(6.dp))
            .padding(8.dp),
        style = TextStyle(color = t.dangerText, fontSize = DxMobile.dxMobileFont),
    )
}

/** "2026-05-12T10:04:00Z" / "2026-05-12 10:04:00" → "2026-05-12 10:04"；不规则则原样显示。 */
private fun formatMemoryTime(ts: String): String {
    // Trimming first means leading whitespace cannot defeat the start anchor in the regex.
    val trimmed = ts.trim()
    // The pattern needs four-two-two digit date parts, then a T or a space, then HH:MM, and it
    // must start at the beginning of the string. Seconds, fractions and zone suffixes after the
    // minutes are ignored.
    val re = Regex("""^(\d{4}-\d{2}-\d{2})[T ](\d{2}:\d{2})""")
    val m = re.find(trimmed)
    // A match returns the date and HH:MM joined by one space, so YYYY-MM-DDTHH:MM:SSZ becomes
    // YYYY-MM-DD HH:MM. Anything else returns the trimmed input, not the raw string.
    return if (m != null) "${m.groupValues[1]} ${m.groupValues[2]}" else trimmed
}
