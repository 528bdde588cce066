/*
 * Sends a guest message through the chat screen and checks three things: the stub's streamed echo
 * reply, the updated quota line, and that the round is saved as the open conversation with two
 * messages.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.MainActivity
import cn.cytatec.app.StubRule
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.auth.reloadUntil
import cn.cytatec.app.waitUntil
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")
class ChatScreenTest {
    @get:Rule(order = 0)
    val server = StubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[AuthViewModel::class.java]
    private val s get() = vm.state.value

    @Test
    fun guestSendShowsStreamedReplyAndSavesRound() {
        // Allows up to 30 000 ms for the guest start and model load before the input field is
        // used.
        waitUntil(30_000) { s.isGuest && s.models.isNotEmpty() }
        rule.waitForIdle()
        val text = "你好，这是一条发给替身服务的测试消息，请照常回复。谢谢"
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("发送").performClick()
        // The user's message is on screen right after sending, before the stream ends.
        rule.onNodeWithText(text).assertExists()
        waitUntil { !s.isStreaming }
        rule.waitForIdle()
        rule.onNodeWithText(text).assertExists()
        // Substring match, because the stub's reply wraps the sent text in 「」 with more text
        // around it.
        rule.onNodeWithText("收到你的消息：「$text」", substring = true).assertExists()
        // 访客这一轮用掉一张票据，额度随之更新。
        rule.onNodeWithText("剩余 24 次").assertExists()
        // Passes once the only listed conversation is the one open on screen and holds 2 messages:
        // the user message and the reply.
        vm.reloadUntil { st -> st.conversations.singleOrNull()?.run { id == st.openConversationId && message_count == 2 } == true }
    }
}
