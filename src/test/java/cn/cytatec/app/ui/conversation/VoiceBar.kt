/*
 * Shared setup for the voice tests. Each subclass test starts the app, waits for the guest, types
 * "前文" into the draft and turns on voice mode with the control left of the input field. Controls
 * are located by their position relative to the input field, not by text. voiceControl and the
 * click extension let subclasses tap the toggle or the microphone.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.MainActivity
import cn.cytatec.app.StubRule
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.waitUntil
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith

/**
 * 从 app 启动起：游客就绪，输入框里先打了「前文」，再点开语音模式。
 * 每个用例一个类（一个 JVM）：同一类的后一个用例会读到前一个用例存下的令牌。
 */
@RunWith(AndroidJUnit4::class)
abstract class VoiceBar {
    @get:Rule(order = 0)
    val server = StubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    protected lateinit var vm: AuthViewModel

    @Before
    fun ready() {
        vm = ViewModelProvider(rule.activity)[AuthViewModel::class.java]
        waitUntil(30_000) { vm.state.value.isGuest && vm.state.value.models.isNotEmpty() }
        rule.waitForIdle()
        rule.onNode(hasSetTextAction()).performTextInput("前文")
        voiceControl(left = true).click() // 语音模式开关在输入框左侧
        rule.waitForIdle()
        // Fails setup if the tap did not switch voice mode on.
        assertTrue(vm.state.value.voiceMode)
    }

    /** 与输入框同一行、紧挨输入框左侧（语音模式开关）或右侧（麦克风）的可点控件。 */
    protected fun voiceControl(left: Boolean): SemanticsNode {
        // The input field's bounds are the reference that both neighbours are measured against.
        val field = rule.onNode(hasSetTextAction()).fetchSemanticsNode().boundsInRoot
        // Candidates are clickable nodes other than the text field whose vertical centre lies
        // between one field height above the field's top and one below its bottom.
        val row = rule.onAllNodes(hasClickAction() and !hasSetTextAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.center.y in field.top - field.height..field.bottom + field.height }
        // Left picks, among nodes ending at or before the field's left edge, the one with the
        // largest left edge, which is the nearest. Right picks, among nodes starting at or after
        // the right edge, the one with the smallest left edge. maxBy and minBy throw if there are
        // no candidates.
        return if (left) row.filter { it.boundsInRoot.right <= field.left }.maxBy { it.boundsInRoot.left }
        else row.filter { it.boundsInRoot.left >= field.right }.minBy { it.boundsInRoot.left }
    }

    /**
     * A fetched SemanticsNode cannot be clicked directly, so the node is found again by matching
     * its semantics id and clicked through that interaction.
     */
    protected fun SemanticsNode.click() = rule.onNode(SemanticsMatcher("node $id") { it.id == id }).performClick()
}
