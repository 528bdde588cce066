package cn.cytatec.app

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.auth.LoginScreen
import cn.cytatec.app.ui.conversation.ChatScreen
import cn.cytatec.app.ui.file.DxFilePanel
import cn.cytatec.app.ui.memory.DxMemoryPanel
import cn.cytatec.app.ui.shell.MeConsole
import cn.cytatec.app.ui.theme.CytatecTheme
import cn.cytatec.app.ui.theme.DxMobile
import cn.cytatec.app.ui.theme.DxTheme
import cn.cytatec.app.ui.theme.ThemeSheet
import cn.cytatec.app.ui.update.UpdateDialog

/**
 * 应用外壳：顶栏入口 + 聊天页，其余面板按状态叠在上面。
 */
@Composable
fun AppRoot(vm: AuthViewModel = viewModel()) {
    val state by vm.state.collectAsState()
    // 云盘与记忆面板只在本地开合。
    var filesOpen by remember { mutableStateOf(false) }
    var memoryOpen by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { vm.boot() }

    CytatecTheme(themeId = state.themeId) {
        val c = DxTheme.colors
        Box(Modifier.fillMaxSize().background(c.bgChat)) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier.fillMaxWidth().height(DxMobile.titlebarHeight).background(c.bgBars)
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text("Cytatec", color = c.textStrong, fontSize = 16.sp)
                    Spacer(Modifier.weight(1f))
                    ShellEntry("会议") { vm.toggleMeetingPanel() }
                    ShellEntry("云盘") { filesOpen = true; vm.ensureCloudLoaded() }
                    ShellEntry("记忆") { memoryOpen = true; vm.ensureMemoryLoaded() }
                    if (state.isAuthenticated && !state.isGuest) ShellEntry("我的") { vm.openMe() }
                    else ShellEntry("登录") { vm.setShowLogin(true) }
                }
                state.guestError?.let {
                    Text(it, color = c.dangerText, fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth().background(c.dangerBg).padding(12.dp, 6.dp))
                }
                Box(Modifier.weight(1f)) { ChatScreen(vm, state) }
            }
            if (filesOpen) DxFilePanel(vm, state) { filesOpen = false }
            if (memoryOpen) DxMemoryPanel(vm, state) { memoryOpen = false }
            if (state.meOpen) MeConsole(vm, state)
            if (state.themeSheetOpen) ThemeSheet(vm, state)
            if (state.showLogin) LoginScreen(vm)
            UpdateDialog()
        }
    }
}

@Composable
private fun ShellEntry(label: String, onClick: () -> Unit) {
    Text(label, color = DxTheme.colors.text, fontSize = 14.sp,
        modifier = Modifier.clickable(onClick = onClick).padding(vertical = 8.dp))
}
