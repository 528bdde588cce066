/*
 * Shared chat helpers, then tests of conversation jobs: the list, pinning, renaming, opening,
 * continuing and deleting, stopping a stream, and topic mode. guestVm boots as a guest, signIn
 * registers and logs in, and sendAndWait waits only for the stream to end. Because a round's save
 * runs alongside list reloads, reloadUntil keeps pulling the list until the stub's data meets the
 * condition. The helpers are internal so the other test classes in the package can use them.
 */
package cn.cytatec.app.ui.auth

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.StubRule
import cn.cytatec.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** 访客启动（AppRoot 启动时调 boot），等模型与会话列表到位。 */
internal fun guestVm(): AuthViewModel {
    val vm = AuthViewModel(ApplicationProvider.getApplicationContext<Application>())
    vm.boot()
    // boot works asynchronously, so this waits for guest mode, models and the conversation list
    // together.
    waitUntil { vm.state.value.isGuest && vm.state.value.models.isNotEmpty() && !vm.state.value.loadingConversations }
    return vm
}

/** 注册并登录一个账号，等模型与会话列表到位。 */
internal fun AuthViewModel.signIn(email: String = "chat@example.com") {
    // The display name is the part before '@', for example chat.
    register(email, "pw123456", email.substringBefore('@'))
    // Login starts only after register's request has finished.
    waitUntil { !state.value.busy }
    login(email, "pw123456")
    waitUntil { state.value.run { !isGuest && isAuthenticated && models.isNotEmpty() && !loadingConversations } }
}

internal fun AuthViewModel.sendAndWait(text: String) {
    send(text)
    // This does not wait for the round to be saved, so list checks need reloadUntil.
    waitUntil { !state.value.isStreaming }
}

/** 重拉会话列表，直到替身服务端的列表满足 [cond]（save-round 与列表重拉并行）。 */
internal fun AuthViewModel.reloadUntil(cond: (AuthUiState) -> Boolean) = waitUntil {
    val st = state.value
    // The condition counts only on a finished list, never on one still loading.
    val met = !st.loadingConversations && cond(st)
    // A new load is asked for only when none is running.
    if (!met && !st.loadingConversations) loadConversations()
    met
}

@RunWith(AndroidJUnit4::class)
class ChatJobsTest {
    @get:Rule
    val server = StubRule()

    @Test
    fun conversationsLoadOpenPinRenameDelete() {
        val vm = AuthViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.signIn()
        vm.sendAndWait("第一个会话的问题")
        vm.startNewConversation()
        vm.sendAndWait("第二个会话的问题")
        // Each conversation should hold one user and one assistant message.
        vm.reloadUntil { s -> s.conversations.size == 2 && s.conversations.all { it.message_count == 2 } }
        // A new conversation takes its first message as its title.
        val first = vm.state.value.conversations.single { it.title == "第一个会话的问题" }

        vm.togglePin(first)
        // Once pinned, it sorts first with pinned == 1.
        waitUntil { vm.state.value.conversations.first().run { id == first.id && pinned == 1 } }
        vm.togglePin(vm.state.value.conversations.first())
        waitUntil { vm.state.value.conversations.none { it.pinned == 1 } }

        // A blank name is refused at once, before any request.
        vm.renameConversation(first, "   ")
        assertEquals("名字不能为空", vm.state.value.listActionError)
        vm.clearActionError()
        // The name is trimmed, and renaming leaves pinned at 0.
        vm.renameConversation(first, "  改过的名字 ")
        vm.reloadUntil { s -> s.conversations.any { it.id == first.id && it.title == "改过的名字" && it.pinned == 0 } }
        assertEquals(null, vm.state.value.listActionError)

        vm.openConversation(first)
        waitUntil { !vm.state.value.loadingMessages }
        val msgs = vm.state.value.messages
        assertEquals(listOf("user", "assistant"), msgs.map { it.role })
        assertEquals("第一个会话的问题", msgs[0].content)
        assertTrue(msgs[1].content.contains("收到你的消息：「第一个会话的问题」"))
        // 打开的会话可以接着聊：不开新会话，原会话多两条。
        vm.sendAndWait("接着问")
        // Still two conversations: the opened one grows from 2 to 4 messages.
        vm.reloadUntil { s -> s.conversations.size == 2 && s.conversations.single { it.id == first.id }.message_count == 4 }

        vm.deleteConversation(first)
        // The local list drops the item first, and the reload then confirms the server agrees.
        waitUntil { vm.state.value.conversations.size == 1 }
        vm.reloadUntil { s -> s.conversations.map { it.title } == listOf("第二个会话的问题") }
    }

    @Test
    fun stopKeepsWhatStreamed() {
        val vm = guestVm()
        // The 150 characters make the reply stream long enough to stop midway.
        vm.send("请在半路停下：" + "长".repeat(150))
        waitUntil { vm.state.value.streamingText.isNotEmpty() }
        vm.stopStreaming()
        waitUntil { !vm.state.value.isStreaming }
        val replies = vm.state.value.messages.filter { it.role == "assistant" }
        assertEquals(1, replies.size)
        assertTrue(replies[0].content.startsWith("（本地替身"))
        // 整段回复以「。」收尾；停下时只流出了一部分。
        assertFalse(replies[0].content.endsWith("。"))
        // Stopping moves the partial text into messages and clears the buffer.
        assertEquals("", vm.state.value.streamingText)
    }

    @Test
    fun topicGroupsMessagesAndSendsItsHistory() {
        val vm = guestVm()
        vm.setChatMode("topic")
        vm.sendAndWait("话题一")
        vm.sendAndWait("话题一的追问")
        // 已在话题模式时再选话题：下一条消息开新话题。
        vm.setChatMode("topic")
        vm.sendAndWait("话题二")
        // groupBy keeps the order of first appearance, so topic one comes first.
        val topics = vm.state.value.messages.groupBy { it.topicId }.values.toList()
        // Topic one holds two rounds (4 messages) and topic two one round (2 messages).
        assertEquals(listOf(4, 2), topics.map { it.size })
        assertFalse(topics.any { it[0].topicId == null })
        assertEquals(listOf("话题一", "话题二"), topics.map { it[0].topicTitle })
        assertTrue(topics[0][1].content.contains("附带历史 0 条"))
        // The second round of topic one sends the first round's 2 messages as history, and the new
        // topic sends none.
        assertTrue(topics[0][3].content.contains("附带历史 2 条"))
        assertTrue(topics[1][1].content.contains("附带历史 0 条"))
    }
}
