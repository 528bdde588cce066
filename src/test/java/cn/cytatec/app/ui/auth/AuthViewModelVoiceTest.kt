/*
 * Checks that voice input on a fresh AuthViewModel, never booted and so holding no token, is
 * refused with a sign-in error and leaves listening off.
 */
package cn.cytatec.app.ui.auth

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.StubRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthViewModelVoiceTest {
    @get:Rule
    val server = StubRule()

    @Test
    fun listeningWithoutTokenAsksToSignIn() {
        // 还没有令牌（未登录、游客也未领到）：不开麦克风。
        val vm = AuthViewModel(ApplicationProvider.getApplicationContext())
        vm.startListening()
        assertEquals("请先登录后使用语音", vm.state.value.error)
        assertFalse(vm.state.value.isListening)
    }
}
