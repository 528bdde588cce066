/*
 * Runs a three-step sign-up wizard in Compose: invite code, phone verification, then account
 * creation. RegisterForm keeps every field in remembered state and passes values and callbacks
 * down to StepInvite, StepPhone and StepProfile, which only draw fields and report edits or
 * clicks. A step advances only from RegisterForm's callbacks: step 1 waits for the view model's
 * invite check, step 2 checks formats locally, and step 3 sends data gathered in all three steps
 * in one registerPhone call. A LaunchedEffect keyed on the resend countdown ticks it down once a
 * second.
 */
package cn.cytatec.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cytatec.app.ui.theme.DxColors
import cn.cytatec.app.ui.theme.DxIcon
import cn.cytatec.app.ui.theme.DxIcons
import cn.cytatec.app.ui.theme.DxTheme
import kotlinx.coroutines.delay

/**
 * 注册表单 —— 三步向导：
 *   1 填写邀请码
 *   2 验证手机号（发送并填写短信验证码、同意条款）
 *   3 创建账号（用户名、头像、密码）
 *
 * 顶部分段切换仅在第 1 步显示。
 */

// 6 组头像渐变 [from, to]
val AVATAR_PRESETS: List<Pair<Color, Color>> = listOf(
    Color(0xFF667EEA) to Color(0xFF764BA2),
    Color(0xFFF093FB) to Color(0xFFF5576C),
    Color(0xFF4FACFE) to Color(0xFF00F2FE),
    Color(0xFF43E97B) to Color(0xFF38F9D7),
    Color(0xFFFA709A) to Color(0xFFFEE140),
    Color(0xFF30CFD0) to Color(0xFF330867)
)

// 注册手机号校验
private val PHONE_RE = Regex("^1[3-9]\\d{9}$")
// 注册验证码：恰好 6 位数字
private val SMS_CODE_RE = Regex("^\\d{6}$")
// 用户名：2–16 位中/英/数字/下划线
private val USERNAME_RE = Regex("^[\\w\\u4e00-\\u9fa5]{2,16}$")

/**
 * Owns the wizard state and all validation. The child steps never change state themselves; each
 * edit goes through the lambdas below, which also clear stale errors.
 */
@Composable
fun RegisterForm(
    vm: AuthViewModel,
    state: AuthUiState,
    onSwitchToLogin: () -> Unit,
) {
    val c = DxTheme.colors

    // 三步向导当前步骤（1 邀请码、2 手机号、3 创建账号）
    var step by remember { mutableStateOf(1) }

    // ===== step-1 =====
    var invite by remember { mutableStateOf("") }
    // ===== step-2 =====
    var phone by remember { mutableStateOf("") }
    // Holds at most 6 characters. Step 2 checks only its format; the code itself is sent with the
    // registration request in step 3.
    var smsCode by remember { mutableStateOf("") }
    // Set only by the agreement row in step 2, and required before step 3 can open.
    var agreed by remember { mutableStateOf(false) }
    // ===== step-3 =====
    var username by remember { mutableStateOf("") }
    // pwd1 is the password that gets submitted; pwd2 only has to equal it.
    var pwd1 by remember { mutableStateOf("") }
    var pwd2 by remember { mutableStateOf("") }
    // One flag for both password fields, so either eye toggle shows or hides both at once.
    var pwdVisible by remember { mutableStateOf(false) }
    // Zero-based index into AVATAR_PRESETS; it is sent to the view model shifted by one.
    var avatarIdx by remember { mutableStateOf(0) }

    // 表单级校验错误（本地提示，如非法手机号）；优先于 AuthUiState.error 显示
    var formErr by remember { mutableStateOf<String?>(null) }
    // 验证码重发倒计时（秒）
    var codeLeft by remember { mutableStateOf(0) }

    // 倒计时每秒减一
    LaunchedEffect(codeLeft) {
        // Each decrement changes the effect key, so Compose cancels this coroutine at its next
        // delay and launches a new one. The net effect is 60, 59, … 0 at about one step per
        // second, and nothing runs once codeLeft is 0.
        while (codeLeft > 0) {
            delay(1000)
            codeLeft -= 1
        }
    }

    val busy = state.busy
    val err = formErr ?: state.error

    // 顶部分段切换：仅第 1 步显示
    if (step == 1) {
        // Only a tap on "login" does anything; picking "register" again is ignored because this
        // form is already shown.
        AuthTabs(active = "register", onSelect = { if (it == "login") onSwitchToLogin() })
        Spacer(Modifier.height(20.dp))
    }

    // Any step value other than 1 or 2 gets the create-account title, matching the else branch of
    // the step switch below.
    val (titleT, subT) = when (step) {
        1 -> "填写邀请码" to "邀请码由已注册用户分享，必填"
        2 -> "验证手机号" to "一个手机号终身只能注册一次"
        else -> "创建账号" to "用户名和密码必填，用户名终身不可改"
    }
    Text(titleT, color = c.textStrong, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    Text(subT, color = c.textMuted, fontSize = 13.sp)
    Spacer(Modifier.height(20.dp))

    // A single alert bar shows either the local message or the view model error.
    if (err != null) {
        AlertBar(err, error = true)
    }

    when (step) {
        // Typing trims the input to 8 characters and clears both the local and the view model
        // error, so an old message does not outlive the edit.
        1 -> StepInvite(
            invite = invite,
            busy = busy,
            onInvite = {
                invite = it.take(8)
                formErr = null
                vm.clearError()
            },
            onNext = {
                if (invite.isBlank()) {
                    // Only an empty or whitespace-only code is rejected here. Any other text goes
                    // to the view model unchanged, and step 2 opens only when the view model calls
                    // onValid.
                    formErr = "请填写邀请码"
                    return@StepInvite
                }
                formErr = null
                // 邀请码校验通过后进入第 2 步
                vm.checkInviteCode(invite, onValid = { step = 2 })
            },
            onSwitchToLogin = onSwitchToLogin,
        )

        // Phone input is capped at 11 characters, the length PHONE_RE needs, and the code at 6.
        // Ticking the agreement box clears only the local error. A successful send starts the
        // 60-second resend countdown through the callback passed to sendRegisterCode.
        2 -> StepPhone(
            c = c,
            phone = phone,
            smsCode = smsCode,
            agreed = agreed,
            codeLeft = codeLeft,
            busy = busy,
            onPhone = { phone = it.take(11); formErr = null; vm.clearError() },
            onSms = { smsCode = it.take(6); formErr = null; vm.clearError() },
            onAgree = { agreed = it; formErr = null },
            onSendCode = {
                if (!PHONE_RE.matches(phone)) { formErr = "请输入有效的中国大陆手机号"; return@StepPhone }
                formErr = null
                vm.sendRegisterCode(phone) { codeLeft = 60 }
            },
            onNext = {
                formErr = when {
                    // The first failing check sets the message. For example, phone "12345678901"
                    // fails because its second digit is 2, and that message shows even if the code
                    // field is empty. Phone "13800000000" passes and moves on to the code check.
                    !PHONE_RE.matches(phone) -> "请输入有效的中国大陆手机号"
                    !SMS_CODE_RE.matches(smsCode) -> "请输入 6 位数字验证码"
                    // formErr ends up null only when all three checks pass, and only then does
                    // step 3 open. Nothing here contacts the view model.
                    !agreed -> "请先同意服务条款和隐私政策"
                    else -> null
                }
                if (formErr == null) step = 3
            },
            onBack = { step = 1 },
        )

        else -> StepProfile(
            c = c,
            username = username,
            pwd1 = pwd1,
            pwd2 = pwd2,
            pwdVisible = pwdVisible,
            avatarIdx = avatarIdx,
            busy = busy,
            onUsername = { username = it.take(16); formErr = null; vm.clearError() },
            onPwd1 = { pwd1 = it; formErr = null; vm.clearError() },
            onPwd2 = { pwd2 = it; formErr = null; vm.clearError() },
            onToggleVisible = { pwdVisible = !pwdVisible },
            onPickAvatar = { avatarIdx = it },
            onSubmit = {
                formErr = when {
                    // Checks run in order and the first failure wins. An all-space name gets the
                    // "fill in" message rather than the format one.
                    username.isBlank() -> "请填写用户名"
                    // USERNAME_RE allows word characters and CJK ideographs, 2 to 16 of them. "ab"
                    // passes; "a" and "a b" fail.
                    !USERNAME_RE.matches(username) -> "用户名为 2-16 位中文/字母/数字/下划线"
                    pwd1.isEmpty() -> "请设置密码"
                    // "1234567" stops here. Any 8-character password passes whatever its strength;
                    // the strength bar is advice only.
                    pwd1.length < 8 -> "密码至少 8 位"
                    pwd2.isEmpty() -> "请再次输入密码"
                    pwd2 != pwd1 -> "两次输入的密码不一致"
                    else -> null
                }
                if (formErr == null) {
                    // phone, smsCode and invite still hold the values from earlier steps, because
                    // going back or forward never resets them. avatarIdx 0 is sent as "1" and
                    // index 5 as "6".
                    vm.registerPhone(
                        phone = phone,
                        code = smsCode,
                        username = username,
                        password = pwd1,
                        inviteCode = invite,
                        // 头像编号从 1 起
                        avatar = (avatarIdx + 1).toString(),
                        onDone = RegisterPhoneCallback,
                    )
                }
            },
            onBack = { step = 2 },
        )
    }
}

/* ---------------------- step-1：填写邀请码 ---------------------- */
@Composable
private fun StepInvite(
    invite: String,
    busy: Boolean,
    onInvite: (String) -> Unit,
    onNext: () -> Unit,
    onSwitchToLogin: () -> Unit,
) {
    val c = DxTheme.colors

    FieldLabel("邀请码")
    Spacer(Modifier.height(6.dp))
    // The placeholder asks for 8 characters, but only the 8-character cap in onInvite enforces a
    // length.
    AuthField(
        value = invite,
        onValue = onInvite,
        placeholder = "请输入 8 位邀请码",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
    )

    Spacer(Modifier.height(10.dp))
    Text(
        "邀请码由已注册用户分享；没有邀请码请先联系邀请你的人",
        color = c.textMuted,
        fontSize = 12.sp,
    )

    Spacer(Modifier.height(20.dp))
    // The button is disabled while the view model is busy and then shows a spinner in place of the
    // label.
    GradientButton(enabled = !busy, onClick = onNext) {
        if (busy) Busy("校验中…") else Text("下一步", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }

    Spacer(Modifier.height(12.dp))
    SwitchLine(prefix = "已有账号？", link = "立即登录", onClick = onSwitchToLogin)
}

/* ---------------------- step-2：验证手机号 ---------------------- */
@Composable
private fun StepPhone(
    c: DxColors,
    phone: String,
    smsCode: String,
    agreed: Boolean,
    codeLeft: Int,
    busy: Boolean,
    onPhone: (String) -> Unit,
    onSms: (String) -> Unit,
    onAgree: (Boolean) -> Unit,
    onSendCode: () -> Unit,
    onNext: () -> Unit,
    onBack: () -> Unit,
) {
    FieldLabel("手机号")
    Spacer(Modifier.height(6.dp))
    // Sending needs both a finished countdown and an idle view model. The chip's colour and
    // clickability follow this flag.
    val canSend = codeLeft == 0 && !busy
    AuthField(
        value = phone,
        onValue = onPhone,
        placeholder = "请输入手机号",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        trailing = {
            Box(
                modifier = Modifier.clip(RoundedCornerShape(6.dp))
                    .background(if (canSend) c.accent.copy(alpha = 0.14f) else c.bgSearch)
                    .clickable(enabled = canSend, onClick = onSendCode)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                // During the countdown the chip shows the seconds left, e.g. codeLeft 42 gives
                // "重新发送 42s".
                Text(
                    if (codeLeft > 0) "重新发送 ${codeLeft}s" else "发送验证码",
                    color = if (canSend) c.link else c.textDim, fontSize = 12.sp,
                )
            }
        },
    )

    Spacer(Modifier.height(18.dp))
    FieldLabel("短信验证码")
    Spacer(Modifier.height(6.dp))
    AuthField(
        value = smsCode,
        onValue = onSms,
        placeholder = "6 位验证码",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )

    Spacer(Modifier.height(16.dp))
    // The whole row is the click target and passes the inverse of the current value; the small box
    // only draws the tick.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onAgree(!agreed) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(18.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(if (agreed) c.accent else c.bgSearch)
                .border(1.dp, if (agreed) c.accent else c.border, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center,
        ) {
            if (agreed) Text("✓", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(8.dp))
        Text(
            "我已阅读并同意 服务条款 和 隐私政策",
            color = c.textMuted, fontSize = 12.sp,
        )
    }

    Spacer(Modifier.height(20.dp))
    // This button is disabled while busy but keeps its label, because this step's next action
    // triggers no request.
    GradientButton(enabled = !busy, onClick = onNext) {
        Text("下一步", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }

    Spacer(Modifier.height(12.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Going back keeps the entered phone, code and agreement.
        Text("← 返回上一步", modifier = Modifier.clickable(onClick = onBack),
            color = c.link, fontSize = 13.sp)
    }
}

/* ---------------------- step-3：创建账号 ---------------------- */
@Composable
private fun StepProfile(
    c: DxColors,
    username: String,
    pwd1: String,
    pwd2: String,
    pwdVisible: Boolean,
    avatarIdx: Int,
    busy: Boolean,
    onUsername: (String) -> Unit,
    onPwd1: (String) -> Unit,
    onPwd2: (String) -> Unit,
    onToggleVisible: () -> Unit,
    onPickAvatar: (Int) -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
) {
    FieldLabel("用户名")
    Spacer(Modifier.height(6.dp))
    AuthField(
        value = username,
        onValue = onUsername,
        placeholder = "2-16 位中文/字母/数字/下划线",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
    )

    Spacer(Modifier.height(14.dp))
    FieldLabel("选择头像")
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each preset's Pair is unpacked into a gradient. Unselected circles get a transparent
        // border of the same width, so selecting one does not change any circle's size.
        AVATAR_PRESETS.forEachIndexed { i, (from, to) ->
            Box(
                modifier = Modifier.size(34.dp).clip(CircleShape)
                    .background(Brush.linearGradient(listOf(from, to)))
                    .border(
                        2.dp,
                        if (i == avatarIdx) c.accent else Color.Transparent,
                        CircleShape,
                    )
                    .clickable { onPickAvatar(i) },
            )
        }
    }

    Spacer(Modifier.height(18.dp))
    FieldLabel("创建密码")
    Spacer(Modifier.height(6.dp))
    AuthField(
        value = pwd1,
        onValue = onPwd1,
        placeholder = "至少 8 位",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        visualTransformation = if (pwdVisible) VisualTransformation.None
        else PasswordVisualTransformation(),
        trailing = { EyeToggle(onToggleVisible, c) },
    )
    Spacer(Modifier.height(8.dp))
    // An empty password shows zero filled segments and no strength label. For example, "Abc12345"
    // scores 3: length, mixed case and a digit, with no symbol.
    StrengthBar(score = if (pwd1.isEmpty()) 0 else calcStrength(pwd1), c = c)

    Spacer(Modifier.height(18.dp))
    FieldLabel("确认密码")
    Spacer(Modifier.height(6.dp))
    AuthField(
        value = pwd2,
        onValue = onPwd2,
        placeholder = "再次输入密码",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        visualTransformation = if (pwdVisible) VisualTransformation.None
        else PasswordVisualTransformation(),
        trailing = { EyeToggle(onToggleVisible, c) },
    )

    Spacer(Modifier.height(24.dp))
    // The view model's busy flag both disables the button and swaps its label for a spinner.
    GradientButton(enabled = !busy, onClick = onSubmit) {
        if (busy) Busy("注册中…") else Text("完成注册", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }

    Spacer(Modifier.height(12.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text("← 返回上一步", modifier = Modifier.clickable(onClick = onBack),
            color = c.link, fontSize = 13.sp)
    }
}

/* ---------------------- 小工具 ---------------------- */

@Composable
private fun Busy(text: String) {
    // Has no layout of its own; the indicator, spacer and text are emitted straight into the
    // caller's content scope.
    CircularProgressIndicator(
        modifier = Modifier.size(16.dp),
        color = Color.White,
        strokeWidth = 2.dp,
    )
    Spacer(Modifier.width(8.dp))
    Text(text, color = Color.White, fontSize = 14.sp)
}

@Composable
private fun EyeToggle(onClick: () -> Unit, c: DxColors) {
    // Shows the same eye icon whether passwords are visible or hidden; only the click changes
    // state.
    Box(
        modifier = Modifier.size(28.dp).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        DxIcon(
            d = DxIcons.EYE,
            size = 20.dp, tint = c.textDim, strokeWidth = 2.0,
            circles = DxIcons.EYE_CIRCLES,
        )
    }
}

@Composable
private fun SwitchLine(prefix: String, link: String, onClick: () -> Unit) {
    val c = DxTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        Text(prefix, color = c.textMuted, fontSize = 13.sp)
        Text(link, modifier = Modifier.clickable(onClick = onClick),
            color = c.link, fontSize = 13.sp)
    }
}

/**
 * 密码强度条：score 0–4（0 为空），前 score 格按强度着色，其余为边框色。
 */
@Composable
private fun StrengthBar(score: Int, c: DxColors) {
    val riskColor = c.danger
    val warnColor = Color(0xFFE6A23C)
    val infoColor = Color(0xFF4FACFE)
    val safeColor = c.accent
    // All filled segments share the single colour of the current level, not a colour per segment.
    val levelColor = when (score) {
        0 -> c.border
        1 -> riskColor
        2 -> warnColor
        3 -> infoColor
        else -> safeColor
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Draws four equal-width segments. With score 2, the first two take warnColor and the last
        // two stay in the border colour.
        repeat(4) { i ->
            val filled = i < score
            Box(
                modifier = Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(2.dp))
                    .background(if (filled) levelColor else c.border),
            )
        }
    }
    if (score > 0) {
        Spacer(Modifier.height(4.dp))
        // Indexes by score, so score must be 0 to 4, which calcStrength guarantees. The empty
        // entry at index 0 is never shown because of the score > 0 check.
        val txt = listOf("", "弱", "一般", "较强", "强")[score]
        Text(
            "密码强度：$txt",
            color = c.textMuted, fontSize = 11.sp,
        )
    }
}

/**
 * 密码强度评分 0–4：长度 ≥ 8 / 同时含大小写 / 含数字 / 含非字母数字字符。
 */
private fun calcStrength(pw: String): Int {
    // Adds one point per rule, so the result is always 0 to 4. "password" scores 1, for length
    // only. Characters such as spaces or CJK punctuation count as non-letter-or-digit, while CJK
    // ideographs count as letters. Case checks are Unicode-aware.
    var s = 0
    if (pw.length >= 8) s++
    if (pw.any { it.isLowerCase() } && pw.any { it.isUpperCase() }) s++
    if (pw.any { it.isDigit() }) s++
    if (pw.any { !it.isLetterOrDigit() }) s++
    return s
}
