/*
 * Launches MainActivity against the stub server and checks that the app opens as a guest chat,
 * with models loaded, a login button and a text input on screen.
 */
package cn.cytatec.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.ui.auth.AuthViewModel
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    /**
     * order 0 makes StubRule wrap the activity rule, so the server is running and configured
     * before MainActivity starts.
     */
    @get:Rule(order = 0)
    val server = StubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAsGuestChat() {
        val vm = ViewModelProvider(rule.activity)[AuthViewModel::class.java]
        waitUntil { vm.state.value.isGuest && vm.state.value.models.isNotEmpty() }
        rule.waitForIdle()
        rule.onNodeWithText("登录").assertExists()
        rule.onNode(hasSetTextAction()).assertExists()
        // The guest session also counts as authenticated in the view model state.
        assertTrue(vm.state.value.isAuthenticated)
    }
}
