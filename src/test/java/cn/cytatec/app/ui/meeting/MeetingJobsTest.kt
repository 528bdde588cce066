/*
 * Covers three meeting flows against the stub. The first sets up the host and reviewer, the
 * speaker queue and the rounds. The second runs a meeting through its rounds, stops one mid-speech
 * and ends it. The third refuses a guest and skips a speaker whose config is gone.
 * signedInWithPanel must run before assignAndQueue, because assigning taps workgroup names that
 * appear only once the panel has loaded them.
 */
package cn.cytatec.app.ui.meeting

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.MainActivity
import cn.cytatec.app.StubRule
import cn.cytatec.app.core.meeting.HOST_LABEL
import cn.cytatec.app.core.meeting.meetingItemAbbr
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.signIn
import cn.cytatec.app.waitUntil
import cn.cytatec.stub.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** 会议的三件事：从 app 启动、登录后，经外壳的「会议」入口和面板本身，对着替身后端。 */
@RunWith(AndroidJUnit4::class)
class MeetingJobsTest {
    @get:Rule(order = 0)
    val server = StubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val reviewer = "审查员"

    private fun vm() = ViewModelProvider(rule.activity)[AuthViewModel::class.java]

    /** 点一下：直接触发节点的点击动作（面板在竖向滚动里，成员徽标还在横向滚动里）。 */
    private fun tap(text: String) {
        rule.waitForIdle()
        // Fires the click action directly, with no scrolling, so nodes inside the nested scrolls
        // can be tapped. The idle waits before and after make sure the node exists and the state
        // has updated.
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /** 注册并登录一个账号，再从外壳的「会议」入口打开面板，等工组载入。 */
    private fun signedInWithPanel(): AuthViewModel {
        val vm = vm()
        signIn(vm, "meet@stub.cn", "开会的人")
        tap("会议")
        // The assignments tap workgroup names, so the workgroup list must be loaded first.
        waitUntil { vm.state.value.meetingWorkgroups.isNotEmpty() }
        return vm
    }

    /** 主持人派「轻型组」，审查员派 Alpha 与 Beta 两个模型；主持人与 Alpha 排进队列。 */
    private fun assignAndQueue(vm: AuthViewModel) {
        // Tapping a speaker's label opens and closes its picker. The host gets 免费组 and then 轻型组,
        // and the second replaces the first.
        tap(HOST_LABEL); tap("免费组"); tap("轻型组"); tap(HOST_LABEL)
        // "展开" shows the reviewer's model list, and both models are added.
        tap(reviewer); tap("展开"); tap("stub • Alpha 1"); tap("stub • Beta 2 思考"); tap(reviewer)
        // Tapping a config's abbreviation queues that slot: the host's only config, then the
        // reviewer's first, which is Alpha.
        tap(meetingItemAbbr(vm.state.value.meetingConfigs.getValue(HOST_LABEL).single()))
        tap(meetingItemAbbr(vm.state.value.meetingConfigs.getValue(reviewer).first()))
    }

    @Test
    fun openPanelAssignQueueAndSetRounds() {
        val vm = signedInWithPanel()
        val s0 = vm.state.value
        assertTrue(s0.meetingOpen)
        // 单模型工组不进会议。
        assertEquals(listOf("free", "editor", "standard"), s0.meetingWorkgroups.map { it.id })
        assignAndQueue(vm)
        // The "3" button sets the rounds to 3.
        tap("3")
        val s = vm.state.value
        // 主持人限 1：后派的轻型组替换了免费组。
        assertEquals(listOf("editor"), s.meetingConfigs.getValue(HOST_LABEL).map { it.id })
        assertEquals(listOf("m-alpha", "m-beta"), s.meetingConfigs.getValue(reviewer).map { it.modelId })
        // Slot ids are label::config id: a workgroup id for the host, a model id for the reviewer.
        assertEquals(listOf("$HOST_LABEL::editor", "$reviewer::m-alpha"), s.speakerQueue.map { it.slotId })
        assertEquals(3, s.meetingRounds)
        // 取消审查员的 Alpha：它也离开队列。
        tap(reviewer); tap("展开"); tap("stub • Alpha 1"); tap(reviewer)
        assertEquals(listOf("$HOST_LABEL::editor"), vm.state.value.speakerQueue.map { it.slotId })
    }

    @Test
    fun meetingRunsRoundsThenStopsAndEnds() {
        val vm = signedInWithPanel()
        assignAndQueue(vm)
        tap("2")
        tap("开始开会")
        assertTrue(vm.state.value.meetingActive)
        // 开会后输入栏的一句话交给发言队列。
        rule.onNode(hasSetTextAction()).performTextInput("议题：替身会议")
        tap("发送")
        // The field empties because the text went to the queue rather than staying as a draft.
        rule.onNode(hasSetTextAction()).assertTextEquals("")
        // 发言中：面板在当前发言人的占位消息里显示流式文字。
        val inPanel = hasAnyAncestor(hasScrollAction() and hasAnyDescendant(hasText("会议实录")))
        waitUntil {
            val s = vm.state.value
            // The last streaming message must belong to the active speaker, and its text must be
            // visible in the panel.
            s.isStreaming && s.streamingText.isNotEmpty() &&
                s.meetingMessages.last { it.status == "streaming" }.speaker?.role == s.activeSpeaker?.role &&
                rule.onAllNodes(hasText(s.streamingText, substring = true) and inPanel).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("停止发言").assertExists()
        waitUntil(30_000) { !vm.state.value.meetingRunning }
        val msgs = vm.state.value.meetingMessages
        val turns = msgs.filter { it.role == "assistant" }
        // 主持人开场、审查员、主持人收口，两轮。
        assertEquals(List(2) { listOf(HOST_LABEL, reviewer, HOST_LABEL) }.flatten(), turns.map { it.speaker?.role })
        // 第二遍发言记在第 2 轮。
        assertEquals(listOf(1, 1, 1, 2, 2, 2), turns.map { it.meetingRound })
        assertTrue(turns.all { it.status == "done" && it.content.startsWith("【") })
        // 每位发言人收到的上下文随前面的发言增长（system + 用户 + 已说完的发言）。
        assertTrue(turns[0].content.contains("上下文 2 条"))
        assertTrue(turns[1].content.contains("上下文 3 条"))
        assertEquals(null, vm.state.value.meetingError)

        // 中途停止：下一场的第一位说到一半时停止（面板「停止发言」调的就是它），这一段就此收住，队列不再往下走。
        vm.runMeeting("再议一次")
        // Calls stopMeetingQueue in the same poll that first sees streamed text with 9 messages,
        // so the cut lands mid-speech.
        waitUntil { vm.state.value.run { meetingMessages.size == 9 && streamingText.isNotEmpty() }.also { if (it) vm.stopMeetingQueue() } }
        waitUntil { vm.state.value.meetingMessages.last().status == "done" }
        val stopped = vm.state.value
        assertEquals(9, stopped.meetingMessages.size)
        // Non-empty content that lacks the "发言。" ending shows the speech was cut short.
        assertTrue(stopped.meetingMessages.last().content.let { it.isNotEmpty() && !it.endsWith("发言。") })
        // The meeting stays active after a stop; only running and streaming end.
        assertTrue(stopped.meetingActive && !stopped.meetingRunning && !stopped.isStreaming)

        tap("结束会议")
        val ended = vm.state.value
        assertEquals(false, ended.meetingActive)
        // Ending the meeting clears the folder and the queue, and the panel returns to "未开始".
        assertEquals("", ended.meetingFolder)
        assertTrue(ended.speakerQueue.isEmpty())
        rule.onNodeWithText("未开始").assertExists()
    }

    @Test
    fun guestRefusedAndSpeakerWithoutConfigIsSkipped() {
        val guest = vm()
        waitUntil { guest.state.value.isGuest }
        // A guest's runMeeting only sets sendError and adds no messages.
        guest.runMeeting("游客开会")
        assertEquals("会议功能需登录账号使用", guest.state.value.sendError)
        assertTrue(guest.state.value.meetingMessages.isEmpty())

        val vm = signedInWithPanel()
        assignAndQueue(vm)
        // 审查员的 Beta 排在最后；之后服务端下架了它，免费组兜底也没了。
        tap(meetingItemAbbr(vm.state.value.meetingConfigs.getValue(reviewer).last()))
        server.stub.models = server.stub.models.filter { it.str("id") != "m-beta" }
        server.stub.workgroups = server.stub.workgroups.filter { it.str("id") != "free" }
        tap("开始开会")
        vm.runMeeting("缺配置的发言人")
        waitUntil(30_000) { !vm.state.value.meetingRunning }
        val msgs = vm.state.value.meetingMessages
        // Exactly one separator message holds the skip warning.
        val sep = msgs.single { it.isSeparator }
        assertEquals("⚠ 未找到「$reviewer」可用模型配置，本轮跳过。", sep.content)
        // 跳过后会议照常：主持人开场、Alpha、Beta 跳过、主持人收口。
        val order = msgs.filter { it.role != "user" }.map { if (it.isSeparator) "跳过" else it.speaker?.modelId }
        assertEquals(listOf("", "m-alpha", "跳过", ""), order)
        assertTrue(msgs.filter { it.role == "assistant" }.all { it.status == "done" && it.content.isNotBlank() })
    }
}
