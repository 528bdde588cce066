package cn.cytatec.app.ui.shell

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertCountEquals
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.MainActivity
import cn.cytatec.app.StubRule
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.sendRound
import cn.cytatec.app.ui.signIn
import cn.cytatec.app.ui.tap
import cn.cytatec.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** 账号控制台：从 app 启动、登录并聊过一轮后，经外壳的「我的」入口，对着替身后端。 */
@RunWith(AndroidJUnit4::class)
class MeConsoleTest {
    @get:Rule(order = 0)
    val server = StubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun consoleShowsFiguresAndSendsFeedback() {
        val vm = ViewModelProvider(rule.activity)[AuthViewModel::class.java]
        signIn(vm, "me@stub.cn", "看账的人")
        sendRound(vm, "花掉一点积分")
        rule.tap("我的", scroll = false)
        // meData is read only after the console is open and meLoading has cleared; before that the
        // asserts below would see no data or an earlier load.
        waitUntil { vm.state.value.run { meOpen && !meLoading && meData != null } }
        rule.waitForIdle()
        val d = vm.state.value.meData!!
        val used = d.credits30!!
        // 余额 = 开户额度减去这一轮的用量。
        assertTrue(used > 0)
        // credits30 counts as this round's usage: with 1000 opening credits and, for example, 12.5
        // used, the wallet balance must be 987.5 within 1e-6.
        assertEquals(1000.0 - used, d.wallet!!.balance!!, 1e-6)
        rule.onNodeWithText("看账的人").assertExists()
        rule.onNodeWithText("user").assertExists()
        rule.onNodeWithText(fmtCredits(1000.0 - used)).assertExists()
        rule.onNodeWithText(fmtCredits(used)).assertExists()
        // 一个批次（一年后到期）、一个活跃会话、一个对话；一问一答两条消息。
        rule.onAllNodesWithText("1").assertCountEquals(3)
        rule.onNodeWithText("无即将到期").assertExists()
        // Only the first ten characters of the single batch's expiry, the date of an ISO
        // timestamp, appear on screen.
        rule.onNodeWithText(d.wallet!!.batches.single().expires_at!!.take(10)).assertExists()
        rule.onNodeWithText("2").assertExists()
        // 最新版本按发布日期取，不按清单顺序。
        rule.onNodeWithText("0.3.0-p23").assertExists()
        rule.onNodeWithText("共 2 条更新日志").assertExists()

        // Submitting with an empty box must show the validation text; the final list check proves
        // nothing was sent by this tap.
        rule.tap("提交")
        rule.onNodeWithText("请填写反馈内容").assertExists()
        // The feedback field is taken to be the last editable node on screen.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("希望加一个夜间提醒")
        rule.tap("提交")
        // Waits for the server to record the submission, then for the success text; the stored
        // list must hold exactly the typed text.
        waitUntil { server.stub.feedback().isNotEmpty() }
        waitUntil { rule.onAllNodesWithText("已提交，感谢你的反馈").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("希望加一个夜间提醒"), server.stub.feedback())
        rule.onNodeWithText("请填写反馈内容").assertDoesNotExist()
    }
}
