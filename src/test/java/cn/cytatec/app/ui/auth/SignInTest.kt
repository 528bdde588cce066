/*
 * Drives sign-in, phone registration, logout and a session kicked by another device through
 * MainActivity's screens against the stub server. Results are read back from the activity's
 * AuthViewModel. Each test first waits for the app's own guest start, then seeds data directly
 * through the stub or through AuthApi and ApiClient. The helpers find text fields by the heading
 * of the card that holds them, click nodes by their visible text and poll until a text shows.
 */
package cn.cytatec.app.ui.auth

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.MainActivity
import cn.cytatec.app.StubRule
import cn.cytatec.app.core.auth.AuthApi
import cn.cytatec.app.core.auth.DeviceId
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.core.net.ApiClient
import cn.cytatec.app.waitUntil
import cn.cytatec.stub.StubUser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The sign-in jobs from the app's start, through the shell's entries and the login card. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SignInTest {
    /**
     * Order 0 puts the stub server in place before the compose rule launches the activity, which
     * boots against it at start.
     */
    @get:Rule(order = 0)
    val server = StubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Resolving through the activity's ViewModelProvider on each access returns the same instance
     * the screens use.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AuthViewModel::class.java]
    /**
     * A getter rather than a stored value, so each read inside a waitUntil lambda sees the latest
     * state.
     */
    private val state get() = vm.state.value

    /** Starts as a guest, then seeds the account 小李 / secret123 (avatar "3") with one conversation. */
    private fun guestWithAccount(): StubUser {
        // Seeding waits for the guest start to finish so the added user and conversation do not
        // race the startup loads.
        waitUntil { state.isGuest && state.models.isNotEmpty() }
        val user = StubUser("u-li", "小李", "li@example.cn", null, "secret123", "3", null)
        // Adding the user to the stub's list makes the account exist without going through
        // registration.
        server.stub.auth.users += user
        runBlocking {
            val dev = DeviceId.get(ApplicationProvider.getApplicationContext())
            // Logs in through AuthApi with the app's own device id only to obtain a token for this
            // user; the view model itself stays a guest.
            val token = AuthApi().login("小李", "secret123", dev).accessToken
            // A one-off client built around that token and device id posts quick-start for
            // conversation c-li, which logInWithAccountAndPassword later expects as the only
            // conversation.
            ApiClient({ token }, { dev }, { true }, { null }, {})
                .request("POST", "${AppConfig.v1Api}/conversation/quick-start", """{"conversation_id":"c-li","nature":"chat","user_content":"你好"}""")
        }
        return user
    }

    /**
     * Waits until the conversation and model lists are loaded and compose is idle, so later taps
     * hit the signed-in shell.
     */
    private fun signIn() {
        vm.login("小李", "secret123")
        waitUntil { !state.isGuest && state.conversations.isNotEmpty() && state.models.isNotEmpty() }
        rule.waitForIdle()
    }

    /** The text fields of the card whose heading is [title], in order. */
    private fun fields(title: String) = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(hasText(title)))
    /**
     * runCatching ignores the failure of performScrollTo when the node is not inside a scrollable
     * container, so the click still happens.
     */
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Polls until any node contains the text as a substring, because messages appear only after
     * async work finishes.
     */
    private fun shows(text: String) = waitUntil { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun logInWithAccountAndPassword() {
        guestWithAccount()
        rule.waitForIdle()
        // "登录" opens the login card from the shell. "登 录", with a space, is the card's submit
        // button; it is pressed first with empty fields to get the validation notice.
        click("登录")
        click("登 录")
        shows("请输入用户名和密码")
        // In this card, field 0 is the user name and field 1 is the password.
        fields("欢迎回来")[0].performTextInput("小李")
        fields("欢迎回来")[1].performTextInput("wrong-pass")
        click("登 录")
        shows("账号或密码错误")
        // Replacement clears the wrong password rather than appending to it.
        fields("欢迎回来")[1].performTextReplacement("secret123")
        click("登 录")
        waitUntil { state.conversations.isNotEmpty() && state.models.isNotEmpty() }
        rule.waitForIdle()
        rule.onNodeWithText("欢迎回来").assertDoesNotExist()
        shows("我的")
        // The avatar "3" comes from the seeded StubUser.
        assertEquals("小李" to "3", state.displayName to state.avatar)
        assertEquals("c-li", state.conversations.single().id)
    }

    @Test
    fun registerByPhone() {
        waitUntil { state.isGuest && state.models.isNotEmpty() }
        rule.waitForIdle()
        click("登录")
        click("立即注册")
        fields("填写邀请码")[0].performTextInput("STUB2025")
        click("下一步")
        shows("验证手机号")
        // "12345" is too short to pass the mainland number check, so the error shows before a
        // valid number is entered.
        fields("验证手机号")[0].performTextInput("12345")
        click("发送验证码")
        shows("请输入有效的中国大陆手机号")
        fields("验证手机号")[0].performTextReplacement("13800138000")
        click("发送验证码")
        // The button turning into "重新发送" shows that a code was sent.
        shows("重新发送")
        // A two-digit code, with the terms accepted, is rejected with the 6-digit notice.
        fields("验证手机号")[1].performTextInput("12")
        click("我已阅读并同意 服务条款 和 隐私政策")
        click("下一步")
        shows("请输入 6 位数字验证码")
        // Reads the code the stub issued for this number; the !! fails the test if no code was
        // sent.
        fields("验证手机号")[1].performTextReplacement(server.stub.smsCode("13800138000")!!)
        click("下一步")
        shows("创建账号")
        fields("创建账号")[0].performTextInput("小王")
        fields("创建账号")[1].performTextInput("abc12345")
        fields("创建账号")[2].performTextInput("abc12346")
        click("完成注册")
        shows("两次输入的密码不一致")
        fields("创建账号")[2].performTextReplacement("abc12345")
        click("完成注册")
        waitUntil { state.displayName == "小王" && state.models.isNotEmpty() }
        rule.waitForIdle()
        rule.onNodeWithText("创建账号").assertDoesNotExist()
        shows("我的")
        // The account created by registration gets avatar "1".
        assertEquals("1", state.avatar)
    }

    @Test
    fun logOutBackToGuest() {
        val user = guestWithAccount()
        signIn()
        // Sessions are counted after sign-in, so logging out must end exactly one server session.
        val sessions = server.stub.auth.activeSessions(user)
        click("我的")
        shows("小李")
        click("退出登录")
        waitUntil { state.isGuest && state.models.isNotEmpty() }
        rule.waitForIdle()
        rule.onNodeWithText("登录").assertExists()
        rule.onNodeWithText("我的").assertDoesNotExist()
        assertEquals(sessions - 1, server.stub.auth.activeSessions(user))
    }

    @Test
    fun kickedSessionSignsOut() {
        guestWithAccount()
        signIn()
        // Logging the same user in from another device id invalidates the app's session. The next
        // request, loadConversations, then signs the app out and shows the notice.
        runBlocking { AuthApi().login("小李", "secret123", "another-device") }
        vm.loadConversations()
        waitUntil { !state.isAuthenticated }
        rule.waitForIdle()
        shows("已在其他设备登录")
        rule.onNodeWithText("登录").assertExists()
    }
}
