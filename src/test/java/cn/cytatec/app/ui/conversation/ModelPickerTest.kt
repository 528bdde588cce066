/*
 * Checks that picking a workgroup or a single model decides what the stub answers with, which the
 * reply text names. It then checks that hiding entries in "管理可见" removes them from the picker. The
 * flow goes from guest to a signed-in account within one activity, and sendOnScreen performs every
 * send.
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
import cn.cytatec.app.ui.auth.signIn
import cn.cytatec.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** 与 ChatScreenTest 分开：同一类里的后一个界面测试会读到前一个留下的登录与模型池。 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")
class ModelPickerTest {
    @get:Rule(order = 0)
    val server = StubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[AuthViewModel::class.java]
    private val s get() = vm.state.value

    /**
     * Waits for the stream to end and for compose to be idle, so the last message holds the full
     * reply before it is asserted.
     */
    private fun sendOnScreen(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("发送").performClick()
        waitUntil { !s.isStreaming }
        rule.waitForIdle()
    }

    @Test
    fun chooseWorkgroupOrModelAndTogglePools() {
        waitUntil(30_000) { s.isGuest && s.models.isNotEmpty() }
        // 访客选轻型组：本轮走该组，额度按轻型组显示。
        rule.onNodeWithText("轻型•A").performClick()
        sendOnScreen("用轻型组回答")
        // The stub's reply names workgroup editor, which shows that the "轻型•A" tile maps to that
        // id.
        assertTrue(s.messages.last().content.contains("，工组 editor"))
        rule.onNodeWithText("剩余 9 次").assertExists()

        vm.signIn()
        rule.waitForIdle()
        rule.onNodeWithText("Alpha ▾").performClick()
        // The picker's workgroup entries come from meetingWorkgroups, so the test waits for that
        // list before choosing one.
        waitUntil { s.meetingWorkgroups.isNotEmpty() }
        rule.waitForIdle()
        rule.onNodeWithText("标准组").performClick()
        // A workgroup and a single model are exclusive: choosing one clears the other, as the
        // reverse case below also shows.
        assertEquals("standard", s.selectedWorkgroupId)
        assertNull(s.selectedModelId)
        sendOnScreen("用标准组回答")
        // The reply shows that workgroup standard was served by config m-beta.
        assertTrue(s.messages.last().content.contains("（配置 m-beta），工组 standard"))

        rule.onNodeWithText("标准组 ▾").performClick()
        // In manage mode, tapping an entry removes its id from the pools: "Beta 思考" is beta-2 and
        // "轻型组" is editor.
        rule.onNodeWithText("管理可见").performClick()
        rule.onNodeWithText("Beta 思考").performClick()
        rule.onNodeWithText("轻型组").performClick()
        assertFalse("beta-2" in s.poolModels)
        assertFalse("editor" in s.poolWorkgroups)
        rule.onNodeWithText("完成").performClick()
        // After "完成", hidden entries no longer show in the picker.
        rule.onNodeWithText("Beta 思考").assertDoesNotExist()
        rule.onNodeWithText("轻型组").assertDoesNotExist()
        rule.onNodeWithText("Lite").performClick()
        assertEquals("lite-1", s.selectedModelId)
        assertNull(s.selectedWorkgroupId)
        sendOnScreen("用 Lite 回答")
        // The reply ends with the chosen model's name and its config m-lite.
        assertTrue(s.messages.last().content.endsWith("模型 Lite 1（配置 m-lite）。"))
    }
}
