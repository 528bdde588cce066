/*
 * Shows the theme picker as an overlay that dims the screen behind a panel listing every palette.
 * Rows follow DesignTokens.themeOrder. Each id is looked up in DesignTokens.byId for its swatch
 * colours and in labels for its name, and the row equal to state.themeId is highlighted. A row tap
 * goes to vm.setTheme, and a tap on the backdrop or the close icon goes to vm.closeThemeSheet. The
 * sheet holds no state of its own, so the row it marks as current follows whatever state it is
 * given.
 */
package cn.cytatec.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cytatec.app.ui.auth.AuthUiState
import cn.cytatec.app.ui.auth.AuthViewModel

/**
 * 主题 sheet（移动端）：按 [DesignTokens.themeOrder] 列出色板，当前 [AuthUiState.themeId] 标「当前」。
 *  - 点某一行 → [AuthViewModel.setTheme]（立即换色并保存）
 *  - 右上关闭 / 点空白 → [AuthViewModel.closeThemeSheet]
 */
@Composable
fun ThemeSheet(vm: AuthViewModel, state: AuthUiState) {
    // c is the active theme and colours the sheet itself. The swatches use each palette's own
    // colours instead.
    val c = DxTheme.colors
    val shape = RoundedCornerShape(12.dp)
    // The backdrop fills the screen, closes the sheet on a tap and pins the panel to the top
    // centre.
    Box(
        Modifier
            .fillMaxSize()
            .background(c.bgOverlay)
            .clickable { vm.closeThemeSheet() },
        contentAlignment = Alignment.TopCenter,
    ) {
        // Padding comes before fillMaxWidth, so the panel spans the full width minus the side
        // insets. clip comes before background, so the rounded corners also cut the highlight of a
        // selected first or last row.
        Column(
            Modifier
                .padding(
                    start = DxMobile.dxMobileSheetInset,
                    end = DxMobile.dxMobileSheetInset,
                    top = DxMobile.dxMobileSheetTop,
                )
                .fillMaxWidth()
                .clip(shape)
                .background(c.bgPanel, shape),
        ) {
            // ── 顶栏：标题 + 关闭
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(DxMobile.titlebarHeight)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "主题",
                    modifier = Modifier.weight(1f),
                    style = TextStyle(color = c.textStrong, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                )
                // clickable comes before padding, so the 4dp around the icon counts as part of the
                // tap target.
                DxIcon(
                    d = DxIcons.CLOSE,
                    size = 18.dp,
                    tint = c.textMuted,
                    strokeWidth = 1.6,
                    modifier = Modifier
                        .clickable { vm.closeThemeSheet() }
                        .padding(4.dp),
                )
            }
            // ── 色板清单
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 8.dp),
            ) {
                // Rows appear in themeOrder's order. getValue throws for an id that is missing
                // from byId, so every id in themeOrder needs an entry there.
                DesignTokens.themeOrder.forEach { id ->
                    val palette = DesignTokens.byId.getValue(id)
                    // This is an exact string match with state.themeId. If themeId matches no
                    // listed id, no row is marked.
                    val active = id == state.themeId
                    // The whole row, padding included, is the tap target. Tapping the active row
                    // calls setTheme again with the same id.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (active) c.bgSelected else c.bgPanel)
                            .clickable { vm.setTheme(id) }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // 色样：该色板的底色 + 强调色描边
                        Box(
                            Modifier
                                .size(18.dp)
                                .clip(CircleShape)
                                .background(palette.bgFrame, CircleShape)
                                .border(2.dp, palette.accent, CircleShape),
                        )
                        Spacer(Modifier.width(10.dp))
                        // A missing label falls back to the raw id. The weight pushes the 当前 tag
                        // to the row's right edge.
                        Text(
                            DesignTokens.labels[id] ?: id,
                            modifier = Modifier.weight(1f),
                            style = TextStyle(
                                color = if (active) c.fgSelected else c.text,
                                fontSize = DxMobile.dxMobileFont,
                                fontWeight = if (active) FontWeight.Medium else FontWeight.Normal,
                            ),
                        )
                        // Only the active row gets the 当前 tag, and it uses the selected foreground
                        // colour like the name beside it.
                        if (active) {
                            Text("当前", style = TextStyle(color = c.fgSelected, fontSize = 12.sp))
                        }
                    }
                }
            }
        }
    }
}
