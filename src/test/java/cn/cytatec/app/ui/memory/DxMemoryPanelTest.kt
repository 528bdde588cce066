/*
 * Checks the memory panel after sign-in and one chat round. The first category load fails because
 * the base URL is redirected; the panel shows an error, then the URL is restored and a refresh
 * reloads the categories. Each tab then loads its own records, and settled waits for the selected
 * tab to finish loading. Opening a record's detail hides the tab bar until closeMemoryDetail is
 * called.
 */
package cn.cytatec.app.ui.memory

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.MainActivity
import cn.cytatec.app.StubRule
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.sendRound
import cn.cytatec.app.ui.signIn
import cn.cytatec.app.ui.tap
import cn.cytatec.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** 团队记忆：从 app 启动、登录后，经外壳的「记忆」入口与 DxMemoryPanel，对着替身后端。 */
@RunWith(AndroidJUnit4::class)
class DxMemoryPanelTest {
    @get:Rule(order = 0)
    val server = StubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits on the tab id and the loading flag, then on compose idle, so the assertions see that
     * tab's records.
     */
    private fun settled(vm: AuthViewModel, tab: String) {
        waitUntil { vm.state.value.run { memorySelectedTab == tab && !memoryLoading } }
        rule.waitForIdle()
    }

    @Test
    fun tabsLoadItemsShowAndDetailOpensAndCloses() {
        val vm = ViewModelProvider(rule.activity)[AuthViewModel::class.java]
        signIn(vm, "memory@stub.cn", "记东西的人")
        val said = "记忆面板应当把这个会话并成一条，标题取首条用户消息的前四十个字，后面这几个字不会出现在标题里"
        // This round creates the conversation that the chats tab later lists.
        sendRound(vm, said)
        // 分类表首拉失败：面板报错并让点「刷新」重试，刷新即重拉分类表。
        AppConfig.setBaseUrl("http://127.0.0.1:1")
        rule.tap("记忆", scroll = false)
        waitUntil { vm.state.value.run { memoryError != null && !memoryLoading } }
        rule.waitForIdle()
        rule.onNodeWithText("记忆分类没拉到：连不上服务器").assertExists()
        AppConfig.setBaseUrl(server.stub.baseUrl)
        rule.tap("刷新", scroll = false)
        // 默认选第一个非概览的 tab：按 types 拉记录。
        settled(vm, "knowledge")
        assertEquals(listOf("概览", "知识", "偏好", "对话"), vm.state.value.memoryTabs.map { it.label })
        rule.onNodeWithText("共 2 条").assertExists()
        rule.onNodeWithText("项目代号").assertExists()
        rule.onNodeWithText("发布节奏").assertExists()
        rule.onNodeWithText("回复风格").assertDoesNotExist()

        rule.tap("偏好")
        settled(vm, "prefs")
        rule.onNodeWithText("回复风格").assertExists()
        rule.onNodeWithText("项目代号").assertDoesNotExist()

        // 按 mode 拉消息，每个会话并成一条，标题取首条用户消息的前 40 字。
        rule.onAllNodesWithText("对话").onLast().performScrollTo().performClick()
        settled(vm, "chats")
        // The message is longer than 40 characters, so the title is its first 40 and the tail is
        // left out.
        rule.onNodeWithText(said.take(40)).assertExists()
        // The merged item's first line is the user message prefixed with [user].
        assertEquals("[user] $said", vm.state.value.memoryItems.single().content.lines().first())

        rule.tap("概览")
        settled(vm, "overview")
        rule.onNodeWithText("概览需绑定具体工作区后查看").assertExists()

        rule.tap("知识")
        settled(vm, "knowledge")
        rule.tap("项目代号")
        // The detail shows the record's content, its tag and its timestamp.
        rule.onNodeWithText("本地替身服务里的示例记忆：项目代号为 DX。").assertExists()
        rule.onNodeWithText("示例").assertExists()
        rule.onNodeWithText("2025-01-03 18:30").assertExists()
        // "偏好" is absent while the detail is open, showing that the tab bar is hidden.
        rule.onNodeWithText("偏好").assertDoesNotExist()
        vm.closeMemoryDetail()
        rule.waitForIdle()
        rule.onNodeWithText("偏好").assertExists()
        rule.onNodeWithText("发布节奏").assertExists()
    }
}
