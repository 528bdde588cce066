/*
 * Checks the palette sheet. Before sign-in the shell title is drawn in the githubLight strong text
 * colour. Picking 紫韵 from the console sets themeId to dracula, recolours the title, and persists
 * across a fresh view model. An unknown id changes neither state nor storage. Colours are read
 * from the title's text layout, not from composition state.
 */
package cn.cytatec.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.MainActivity
import cn.cytatec.app.StubRule
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.signIn
import cn.cytatec.app.ui.tap
import cn.cytatec.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** 主题：从控制台的「主题配色」进色板，换色、重启后仍在；未知 id 不改任何东西。 */
@RunWith(AndroidJUnit4::class)
class ThemeSheetTest {
    @get:Rule(order = 0)
    val server = StubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** 外壳标题「Cytatec」实际画出的文字颜色。 */
    private fun titleColor(): Color {
        rule.waitForIdle()
        val out = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action appends the node's current layout to the list; its input
        // style holds the colour actually used to draw.
        rule.onNodeWithText("Cytatec").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(out)
        return out.single().layoutInput.style.color
    }

    /**
     * A new AuthViewModel on the application context acts as a restart: it can report dracula only
     * if the choice was written to storage.
     */
    private fun restarted() = AuthViewModel(ApplicationProvider.getApplicationContext()).state.value.themeId

    @Test
    fun paletteRecoloursAndIsKept() {
        val vm = ViewModelProvider(rule.activity)[AuthViewModel::class.java]
        assertEquals(DesignTokens.githubLight.textStrong, titleColor())
        signIn(vm, "theme@stub.cn", "换肤的人")
        rule.tap("我的", scroll = false)
        waitUntil { !vm.state.value.meLoading }
        rule.tap("主题配色")
        rule.tap("紫韵")
        assertEquals("dracula", vm.state.value.themeId)
        assertEquals(DesignTokens.dracula.textStrong, titleColor())
        // Closing through the view model and then idling must take the sheet out of the tree.
        vm.closeThemeSheet()
        rule.waitForIdle()
        rule.onNodeWithText("紫韵").assertDoesNotExist()
        assertEquals("dracula", restarted())

        vm.setTheme("no-such-theme")
        assertEquals("dracula", vm.state.value.themeId)
        assertEquals(DesignTokens.dracula.textStrong, titleColor())
        assertEquals("dracula", restarted())
        // 深色的聊天底色不再是浅色的那块暖黄：浅色文字要能读。
        assertNotEquals(DesignTokens.light.bgChat, DesignTokens.dark.bgChat)
    }
}
