/*
 * Covers the rules in AuthViewModel.send and the save that follows: input checks, a guest's daily
 * quota, sends during a stream, missing models, error frames and a dropped connection. It then
 * covers save-round retries, with their failure record and manual retry, and the order of the
 * conversation list. advanceUntil idles the main looper 100 ms per poll, because save-round
 * retries wait with delay on the main thread and would never fire on a frozen clock.
 */
package cn.cytatec.app.ui.auth

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.StubRule
import cn.cytatec.app.core.conversation.ConversationSummary
import cn.cytatec.app.waitUntil
import cn.cytatec.stub.DEFAULT_MODELS
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ChatRulesTest {
    @get:Rule
    val server = StubRule()

    /** save-round 的重试用主线程上的 delay：让模拟时钟往前走。 */
    private fun advanceUntil(cond: () -> Boolean) = waitUntil {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        cond()
    }

    @Test
    fun sendChecks() {
        val vm = guestVm()
        val s = { vm.state.value }
        vm.send("  \n ")
        // Whitespace alone counts as empty.
        assertEquals("请先输入内容或添加附件", s().error)
        assertTrue(s().messages.isEmpty())

        // 访客领不到体验票据：提示服务端的话，本轮不发。
        server.stub.guestFreeDailyMax = 0
        vm.sendAndWait("额度用完了")
        assertEquals("今日免费体验次数已用完，请明天再来或登录", s().error)
        // The user message stays, but no reply follows.
        assertEquals(listOf("user"), s().messages.map { it.role })

        vm.signIn()
        vm.startNewConversation()
        // 流式进行中再发：忽略。正文去掉首尾空白。
        vm.send("  第一条  ")
        // The second send arrives while the first still streams and is dropped.
        vm.send("第二条")
        waitUntil { !s().isStreaming }
        assertEquals(listOf("第一条"), s().messages.filter { it.role == "user" }.map { it.content })

        // 已登录却既无模型又无工作组：不发，重拉模型；提示在重拉之后仍在。
        server.stub.models = emptyList()
        vm.loadModels()
        waitUntil { !s().loadingModels && s().models.isEmpty() }
        // With no models, no model stays selected.
        assertNull(s().selectedModelId)
        server.stub.models = DEFAULT_MODELS
        vm.send("没有模型")
        waitUntil { s().models.isNotEmpty() }
        assertEquals("还没有可用模型，正在重新拉取，请稍后再试", s().error)
        // Still the 2 messages from the round above: the refused send added nothing.
        assertEquals(2, s().messages.size)
    }

    @Test
    fun doneSavesFailureKeepsPartial() {
        val vm = guestVm()
        val s = { vm.state.value }
        // done：新会话以本轮 id 打开、存下本轮，并出现在列表里。
        vm.sendAndWait("第一问")
        // The conversation id comes from the round that just finished.
        val id = s().openConversationId
        vm.reloadUntil { st -> st.conversations.any { it.id == id && it.message_count == 2 } }

        // error 帧：提示它的话，不存本轮；新会话仍重拉列表。
        vm.signIn()
        vm.selectModel("no-such-model")
        vm.sendAndWait("用不存在的模型")
        assertEquals("模型配置不存在：no-such-model", s().error)
        assertEquals(listOf("user"), s().messages.map { it.role })
        // The conversation exists with 0 messages, since the failed round was not saved.
        vm.reloadUntil { st -> st.conversations.singleOrNull()?.message_count == 0 }

        // 流到一半连接断开：已流出的正文留作回答，并提示错误。
        vm.startNewConversation()
        // alpha-1 is selected so this round streams.
        vm.selectModel("alpha-1")
        vm.send("说到一半断开：" + "长".repeat(150))
        waitUntil { s().streamingText.isNotEmpty() }
        // Shutting the server down mid-stream drops the connection.
        server.stub.shutdown()
        waitUntil { !s().isStreaming }
        assertNotNull(s().error)
        assertTrue(s().messages.last().run { role == "assistant" && content.startsWith("（本地替身") })
    }

    @Test
    fun saveRoundRetries() {
        val vm = guestVm()
        val s = { vm.state.value }
        // Gives 0 when the list is empty or holds more than one conversation.
        fun saved() = s().conversations.singleOrNull()?.message_count ?: 0

        // 两次失败后第三次成功：不记同步失败。
        server.stub.saveRoundFailures += listOf(500, 500)
        vm.sendAndWait("第一轮")
        advanceUntil { if (!s().loadingConversations) vm.loadConversations(); saved() == 2 }
        assertNull(s().roundSyncFailed)

        // 三次都失败：记下整轮，重试后存上。
        server.stub.saveRoundFailures += listOf(500, 500, 500)
        vm.sendAndWait("第二轮")
        advanceUntil { s().roundSyncFailed != null }
        assertEquals("替身：本轮保存失败（HTTP 500）", s().roundSyncFailed!!.message)
        assertEquals("第二轮", s().roundSyncFailed!!.userContent)
        vm.retryRoundSync()
        // The record is cleared at once, and the saved count then reaches 4.
        assertNull(s().roundSyncFailed)
        vm.reloadUntil { saved() == 4 }

        // 403 不再重试，立即记下。
        server.stub.saveRoundFailures += 403
        vm.sendAndWait("第三轮")
        waitUntil { s().roundSyncFailed != null }
        assertEquals("第三轮", s().roundSyncFailed!!.userContent)
    }

    @Test
    fun listSortsPinnedFirstThenRecent() {
        fun c(id: String, pinned: Int?, at: String?) = ConversationSummary(id = id, pinned = pinned, updated_at = at)
        val list = listOf(
            c("old", 0, "2025-01-01T10:00:00+08:00"), c("pinnedOld", 1, "2025-01-01T09:00:00+08:00"),
            c("none", null, null), c("two", 2, "2025-01-02T00:00:00+08:00"), c("pinnedNew", 1, "2025-01-03T00:00:00+08:00"),
        )
        // pinned 只有 1 算置顶；同置顶内 updated_at 新的在前，缺时间的在后。
        assertEquals(
            listOf("pinnedNew", "pinnedOld", "two", "old", "none"),
            list.sortedWith(ThenByUpdatedAt(PinnedFirst())).map { it.id },
        )
    }
}
