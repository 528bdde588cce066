package cn.cytatec.app.ui.file

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.cytatec.app.core.file.CloudWsItem
import cn.cytatec.app.ui.auth.AuthUiState
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.theme.DxIcon
import cn.cytatec.app.ui.theme.DxMobile
import cn.cytatec.app.ui.theme.DxIcons
import cn.cytatec.app.ui.theme.DxTheme

/**
 * 手机端文件面板：展示用户的云工作区目录树，点文件预览。
 */
@Composable
fun DxFilePanel(vm: AuthViewModel, state: AuthUiState, onClose: () -> Unit) {
    // DxFilePanel draws only from AuthUiState and sends every tap to the view model, so what it
    // shows changes only when the caller passes a new state. While state.filePreview is non-null,
    // the preview view replaces the whole panel, including this header.
    val c = DxTheme.colors
    // 进入预览态：替换整个面板内容。
    if (state.filePreview != null) { FilePreviewView(vm, state); return }
    Column(Modifier.fillMaxSize().background(c.bgChat)) {
        // The header sits outside the when below, so its refresh and close controls stay usable in
        // every state, including the error and sign-in hints.
        FileHeader(vm, state, onClose)
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Branch order matters: the sign-in check wins over everything, then the first root
            // load, then an error with no data loaded yet; every other case falls through to the
            // tree.
            when {
                !state.isAuthenticated || state.isGuest -> CenterHint("需登录账号后查看你的云工作区")
                // The loading hint appears only while the root path is still blank, so a refresh
                // after the root is known keeps the old tree on screen instead of blanking it.
                state.cloudLoadingRoot && state.cloudRoot.isBlank() -> CenterHint("加载中…")
                // An error hides the tree only when nothing has loaded yet; once cloudLoaded is
                // true, the same error shows as a bar above the cached tree in the else branch.
                state.cloudError != null && !state.cloudLoaded -> Column {
                    ErrorBar(state.cloudError!!)
                    CenterHint("点右上「刷新」重试")
                }
                else -> {
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                            .padding(horizontal = 0.dp, vertical = 6.dp),
                    ) {
                        state.cloudError?.let { ErrorBar(it) }
                        // cloudChildren maps a directory path to its direct children, and the
                        // root's list is stored under cloudRoot; a missing key becomes an empty
                        // list.
                        val rootChildren = state.cloudChildren[state.cloudRoot].orEmpty()
                        // The empty-workspace hint needs cloudLoaded, so an empty list before the
                        // first successful load renders nothing rather than claiming the space is
                        // empty.
                        if (state.cloudLoaded && rootChildren.isEmpty()) {
                            CenterHint("云空间暂无工作区（可在网页端「创建云工作区」后回来查看）")
                        } else {
                            TreeLevel(rootChildren, depth = 0, state = state, model = vm)
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun FileHeader(model: AuthViewModel, state: AuthUiState, onClose: () -> Unit) {
    val c = DxTheme.colors
    Row(
        Modifier.fillMaxWidth().height(DxMobile.titlebarHeight).background(c.bgPanel).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("云工作区", style = TextStyle(color = c.textStrong, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
        Spacer(Modifier.width(8.dp))
        // Loading takes precedence over the count. The count is only the root's direct children,
        // falls back to 0 when the root key is missing, and the text is blank before the first
        // load.
        Text(
            if (state.cloudLoadingRoot) "加载中…" else if (state.cloudLoaded) "共 ${state.cloudChildren[state.cloudRoot]?.size ?: 0} 项" else "",
            style = TextStyle(color = c.textDim, fontSize = DxMobile.dxMobileFont),
        )
        // The weighted spacer takes the free width and pushes refresh and close to the right edge.
        Spacer(Modifier.weight(1f))
        Text(
            "刷新",
            modifier = Modifier.clickable { model.refreshCloud() }.padding(horizontal = 6.dp, vertical = 4.dp),
            style = TextStyle(color = c.accent, fontSize = DxMobile.dxMobileFont),
        )
        Spacer(Modifier.width(4.dp))
        DxIcon(
            d = DxIcons.CLOSE,
            size = 18.dp, tint = c.textMuted,
            modifier = Modifier.clickable { onClose() }.padding(4.dp),
            strokeWidth = 1.6,
        )
    }
}

@Composable
private fun TreeLevel(list: List<CloudWsItem>, depth: Int, state: AuthUiState, model: AuthViewModel) {
    val c = DxTheme.colors
    // Each open directory calls TreeLevel again with depth + 1. The whole expanded tree is built
    // inside one scrolling Column, with no lazy list, so every open branch is composed at once.
    list.forEach { item ->
        val indent = (depth * 14 + 8).dp
        if (item.isDirectory) {
            // Expansion and loading are tracked by path, so two items with the same path share one
            // open state.
            val open = item.path in state.cloudExpanded
            val loading = item.path in state.cloudLoadingDirs
            Row(
                Modifier.fillMaxWidth().clickable { model.toggleDir(item.path) }
                    .padding(start = indent, end = 10.dp, top = 5.dp, bottom = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chevron turns 90 degrees to point down when the directory is open.
                DxIcon(
                    d = DxIcons.CHEVRON,
                    size = 14.dp, tint = c.textDim,
                    modifier = Modifier.rotate(if (open) 90f else 0f),
                    strokeWidth = 1.6,
                )
                Spacer(Modifier.width(6.dp))
                DxIcon(
                    d = DxIcons.FOLDER,
                    size = 15.dp, tint = if (open) c.accent else c.textMuted,
                    strokeWidth = 1.6,
                )
                Spacer(Modifier.width(6.dp))
                Text(item.name, modifier = Modifier.weight(1f).fillMaxWidth(),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = TextStyle(color = c.text, fontSize = DxMobile.dxMobileFont, fontWeight = if (open) FontWeight.Medium else FontWeight.Normal))
            }
            if (open) {
                // The placeholder shows only while the directory is loading and has no cached
                // children. A reload of an already loaded directory keeps showing its old
                // children. The leading ideographic space and the 26dp offset push the text in
                // past the row's icons.
                if (loading && !state.cloudChildren.containsKey(item.path)) {
                    Text("\u3000加载中…", modifier = Modifier.padding(start = indent + 26.dp, top = 2.dp, bottom = 2.dp),
                        style = TextStyle(color = c.textDim, fontSize = 12.sp))
                } else {
                    // If a directory is open, not loading and has no entry, this gets an empty
                    // list and draws nothing under it.
                    TreeLevel(state.cloudChildren[item.path].orEmpty(), depth + 1, state, model)
                }
            }
        } else {
            // The extra 20dp equals the chevron width (14dp) plus its spacer (6dp), so a file icon
            // lines up with the folder icon of a sibling directory.
            Row(
                Modifier.fillMaxWidth().clickable { model.openFilePreview(item) }
                    .padding(start = indent + 20.dp, end = 10.dp, top = 5.dp, bottom = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DxIcon(
                    d = DxIcons.FILE,
                    size = 14.dp, tint = c.textMuted,
                    strokeWidth = 1.5,
                )
                Spacer(Modifier.width(6.dp))
                Text(item.name, modifier = Modifier.weight(1f).fillMaxWidth(),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = TextStyle(color = c.text, fontSize = DxMobile.dxMobileFont))
                val size = item.size
                // The size column appears only when the item carries a size.
                if (size != null) Text(sizeText(size), style = TextStyle(color = c.textDim, fontSize = 11.sp))
            }
        }
    }
}

/** 文件预览 */
@Composable
private fun FilePreviewView(model: AuthViewModel, state: AuthUiState) {
    val c = DxTheme.colors
    // The caller checks filePreview before calling, but this guard reads it again and draws
    // nothing if it is null.
    val preview = state.filePreview ?: return
    Column(Modifier.fillMaxSize().background(c.bgChat)) {
        // This title bar copies the panel header's height and colours. Its close button calls
        // closeFilePreview instead of onClose, so it leaves the preview, not the panel.
        Row(
            Modifier.fillMaxWidth().height(DxMobile.titlebarHeight).background(c.bgPanel).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(preview.name, modifier = Modifier.weight(1f).fillMaxWidth(),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                style = TextStyle(color = c.textStrong, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
            Spacer(Modifier.width(8.dp))
            DxIcon(
                d = DxIcons.CLOSE,
                size = 18.dp, tint = c.textMuted,
                modifier = Modifier.clickable { model.closeFilePreview() }.padding(4.dp),
                strokeWidth = 1.6,
            )
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Loading is checked before error, and error before content. Content that is only
            // whitespace counts as an empty file.
            when {
                preview.loading -> CenterHint("加载中…")
                preview.error != null -> CenterHint("读取失败：${preview.error}")
                preview.content.isBlank() -> CenterHint("（空文件）")
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
                ) {
                    // The whole file goes into one monospace Text inside a scroll column, so a
                    // long file is laid out in full at once.
                    Text(
                        preview.content,
                        style = TextStyle(
                            color = c.text, fontSize = 13.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 19.sp,
                        ),
                    )
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}

@Composable
private fun CenterHint(text: String) {
    val c = DxTheme.colors
    // The fixed 160dp height keeps the hint at a set size even inside the scrolling tree column,
    // where filling the height would not work.
    Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
        Text(text, style = TextStyle(color = c.textDim, fontSize = DxMobile.dxMobileFont))
    }
}

@Composable
private fun ErrorBar(text: String) {
    val c = DxTheme.colors
    // The first padding acts as an outer margin, the background is drawn inside it, and the second
    // padding spaces the text from the rounded edge.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, bottom = 6.dp)
            .background(c.dangerBg, RoundedCornerShape(6.dp)).padding(8.dp),
        style = TextStyle(color = c.dangerText, fontSize = DxMobile.dxMobileFont),
    )
}

/**
 * Each threshold is a power of 1024 with one decimal place: 512 gives "512 B", 1536 gives "1.5 KB"
 * and 1048576 gives "1.0 MB". There is no larger unit, so gigabyte files still show as MB.
 * String.format uses the default locale, so the decimal separator can be a comma.
 */
private fun sizeText(b: Long): String = when {
    b < 1024 -> "$b B"
    b < 1024 * 1024 -> String.format("%.1f KB", b / 1024.0)
    else -> String.format("%.1f MB", b / (1024.0 * 1024.0))
}
