/*
 * Shows the login overlay: a full-screen dimmed backdrop that closes the login panel when tapped,
 * with a rounded panel pinned to the top that shows either the login form or RegisterForm, chosen
 * by the local tab state. The field text, password visibility, notice and tab are local remembered
 * state. The busy flag and error come from collecting vm.state. Typing in a field or switching
 * tabs clears both the view-model error and the local notice, so stale messages go away once the
 * user acts. The helper composables below take plain values and callbacks, and read their colours
 * from DxTheme.colors.
 */
package cn.cytatec.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.cytatec.app.ui.theme.DxIcon
import cn.cytatec.app.ui.theme.DxIcons
import cn.cytatec.app.ui.theme.DxTheme

/**
 * 登录面板浮层：遮罩 + 顶部圆角面板。
 */
@Composable
fun LoginScreen(vm: AuthViewModel = viewModel()) {
    // collectAsState recomposes this screen on every emission of vm.state, so state.busy and
    // state.error always reflect the latest view-model state.
    val state by vm.state.collectAsState()
    val c = DxTheme.colors

    // remember keeps these values only while LoginScreen stays in composition, and they are not
    // saved across configuration changes. The password is held as plain text here.
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var pwdVisible by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Only "register" selects the register form; "login" or any other string falls through to the
    // login branch.
    var tab by remember { mutableStateOf("login") }

    // The backdrop is declared before the panel, so the panel draws on top of it and gets touches
    // inside its own bounds first.
    Box(Modifier.fillMaxSize()) {
        // 遮罩（点击关闭）
        Box(
            Modifier.fillMaxSize().background(c.bgFrame.copy(alpha = 0.62f))
                .clickable { vm.setShowLogin(false) }
        )

        // The order of modifiers matters here. heightIn comes before verticalScroll, which caps
        // the panel at 640dp and makes taller content scroll. clip follows shadow, so the shadow
        // stays outside the rounded edge. The empty clickable consumes taps on the panel so they
        // never reach the backdrop and close it. The last padding sits inside the scroll region,
        // so it scrolls with the content.
        Column(
            Modifier.fillMaxWidth()
                .align(Alignment.TopCenter)
                .padding(12.dp)
                .heightIn(max = 640.dp)
                .shadow(12.dp, RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp))
                .background(c.bgPanel)
                .clickable { /* 吃掉点击 */ }
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 24.dp)
        ) {
            // The register form shares the same view model and state. Returning to login resets
            // the notice and clears the view-model error.
            if (tab == "register") {
                RegisterForm(
                    vm = vm,
                    state = state,
                    onSwitchToLogin = {
                        tab = "login"; notice = null; vm.clearError()
                    }
                )
            } else {
                Text("欢迎回来", color = c.textStrong, fontSize = 20.sp,
                    fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text("登录你的绘而码账号", color = c.textMuted, fontSize = 13.sp)
                Spacer(Modifier.height(20.dp))

                // 选项卡
                AuthTabs(active = "login", onSelect = { t ->
                    if (t == "register") { tab = "register"; notice = null; vm.clearError() }
                })
                Spacer(Modifier.height(20.dp))

                // A view-model error and a local notice can both show at once, with the error
                // first. The !! is needed because a property read through the delegated state
                // local cannot be smart-cast.
                if (state.error != null) AlertBar(state.error!!, error = true)
                if (notice != null) AlertBar(notice!!, error = false)

                FieldLabel("用户名")
                Spacer(Modifier.height(6.dp))
                // Each keystroke calls clearError only when an error is present, and it always
                // drops the notice.
                AuthField(
                    value = account, onValue = { account = it; if (state.error != null) vm.clearError(); notice = null },
                    placeholder = "用户名 / 手机号 / 邮箱地址",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text)
                )
                Spacer(Modifier.height(18.dp))
                FieldLabel("密码")
                Spacer(Modifier.height(6.dp))
                // pwdVisible only changes how the password is drawn; the password string itself
                // stays the same either way.
                AuthField(
                    value = password, onValue = { password = it; if (state.error != null) vm.clearError(); notice = null },
                    placeholder = "请输入密码",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    visualTransformation = if (pwdVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    trailing = {
                        Box(
                            Modifier.size(28.dp).clickable { pwdVisible = !pwdVisible },
                            contentAlignment = Alignment.Center
                        ) {
                            // This icon is the same whichever way pwdVisible is set; only the
                            // field's transformation changes.
                            DxIcon(
                                DxIcons.EYE,
                                20.dp, c.textDim,
                                strokeWidth = 2.0,
                                circles = DxIcons.EYE_CIRCLES
                            )
                        }
                    }
                )

                Spacer(Modifier.height(72.dp))
                // The button is disabled while busy so repeated taps cannot start a second login.
                // The account is trimmed, but the password is sent exactly as typed, so leading
                // and trailing spaces count.
                GradientButton(
                    enabled = !state.busy,
                    onClick = { vm.login(account.trim(), password) }
                ) {
                    // While busy, the button shows a 16dp spinner next to an in-progress label;
                    // otherwise it shows the spaced login label.
                    if (state.busy) {
                        CircularProgressIndicator(
                            Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("登录中…", color = Color.White, fontSize = 14.sp)
                    } else Text("登 录", color = Color.White, fontSize = 15.sp,
                        fontWeight = FontWeight.Bold)
                }

                Spacer(Modifier.height(12.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("还没有账号？", color = c.textMuted, fontSize = 13.sp)
                    // The register link takes the same path as the register tab: it switches to
                    // the form and clears both messages.
                    Text("立即注册", color = c.link, fontSize = 13.sp,
                        modifier = Modifier.clickable {
                            tab = "register"; notice = null; vm.clearError()
                        })
                }
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // These alternative-login links only set an informational notice and never
                    // call the view model.
                    AltLink("邮箱验证码登录") { notice = "邮箱验证码登录正在原生对齐，下一片接入" }
                    Dot()
                    AltLink("手机验证码登录") { notice = "手机验证码登录正在原生对齐，下一片接入" }
                    Dot()
                    AltLink("微信扫码登录") { notice = "微信扫码登录即将上线，敬请期待" }
                }
            }
        }
    }
}

/**
 * Renders small muted text that runs onClick when tapped.
 */
@Composable
private fun AltLink(text: String, onClick: () -> Unit) {
    Text(text, color = DxTheme.colors.textMuted, fontSize = 12.sp,
        modifier = Modifier.clickable(onClick = onClick))
}

/**
 * A dimmed middle-dot separator placed between the alternative-login links.
 */
@Composable
private fun Dot() { Text(" · ", color = DxTheme.colors.textDim, fontSize = 12.sp) }

/**
 * Lays out the two tabs as equal-width halves using weight(1f). Every tap calls onSelect with the
 * tab key, even a tap on the active tab, so the caller decides whether anything changes. The
 * active tab uses the link colour and an accent underline.
 */
@Composable
fun AuthTabs(active: String, onSelect: (String) -> Unit) {
    val c = DxTheme.colors
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
        listOf("login" to "登录", "register" to "注册").forEach { (t, label) ->
            val isActive = t == active
            Box(
                Modifier.weight(1f)
                    .clickable { onSelect(t) }
                    .padding(vertical = 6.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(label,
                        color = if (isActive) c.link else c.textDim,
                        fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    // Inactive tabs keep a transparent 2dp underline, so both tabs have the same
                    // height and the text does not shift when the active tab changes.
                    Box(
                        Modifier.fillMaxWidth().height(2.dp)
                            .background(if (isActive) c.accent else Color.Transparent)
                    )
                }
            }
        }
    }
}

@Composable
fun FieldLabel(text: String) {
    Text(text, color = DxTheme.colors.textMuted, fontSize = 13.sp)
}

/**
 * When error is true, the bar uses the danger background, border and text colours; otherwise it
 * uses the panel background, the normal border and link-coloured text. The bottom padding comes
 * before background, so the 10dp gap sits below the visible bar rather than inside it.
 */
@Composable
fun AlertBar(text: String, error: Boolean) {
    val c = DxTheme.colors
    Box(
        Modifier.fillMaxWidth().padding(bottom = 10.dp)
            .background(if (error) c.dangerBg else c.bgPanel, RoundedCornerShape(8.dp))
            .border(1.dp, if (error) c.danger else c.border, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Text(text, color = if (error) c.dangerText else c.link, fontSize = 12.sp)
    }
}

/**
 * Draws a fixed 46dp rounded input box. The placeholder Text sits in the same Box underneath the
 * BasicTextField and is composed only while value is empty, so it disappears at the first
 * character. The field is single-line, and text only changes when the caller feeds onValue back
 * into value.
 */
@Composable
fun AuthField(
    value: String,
    onValue: (String) -> Unit,
    placeholder: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable () -> Unit)? = null
) {
    val c = DxTheme.colors
    Box(
        Modifier.fillMaxWidth()
            .height(46.dp)
            .background(c.bgSearch, RoundedCornerShape(8.dp))
            .border(1.dp, c.border, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                if (value.isEmpty()) {
                    Text(placeholder, color = c.textDim, fontSize = 15.sp)
                }
                BasicTextField(
                    value = value,
                    onValueChange = onValue,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = c.textStrong, fontSize = 15.sp),
                    keyboardOptions = keyboardOptions,
                    singleLine = true,
                    visualTransformation = visualTransformation
                )
            }
            // The trailing slot comes after the weighted box, so it keeps its own width while the
            // text area takes the rest of the row.
            trailing?.invoke()
        }
    }
}

/** 渐变主按钮 */
@Composable
fun GradientButton(
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    val c = DxTheme.colors
    // When disabled, both gradient stops drop to half alpha. For example, an accent colour at
    // alpha 1.0 is drawn at 0.5. clickable(enabled = false) also stops onClick from firing.
    val alpha = if (enabled) 1f else 0.5f
    Box(
        Modifier.fillMaxWidth().height(48.dp)
            .background(
                Brush.linearGradient(
                    listOf(c.accent.copy(alpha = alpha), c.link.copy(alpha = alpha))
                ),
                RoundedCornerShape(8.dp)
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The content is placed in a centred Row, so callers can put a spinner and a label side by
        // side.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            content()
        }
    }
}
