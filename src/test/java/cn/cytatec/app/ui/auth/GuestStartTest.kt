/*
 * Checks that AuthViewModel.boot provisions a guest against the stub server and retries a failed
 * provisioning once within each boot call. The stub's failure counter carries over between the two
 * boot calls, so the second call starts with whatever failures the first one left.
 */
package cn.cytatec.app.ui.auth

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.StubRule
import cn.cytatec.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GuestStartTest {
    @get:Rule
    val server = StubRule()

    /** boot() provisions a guest in two tries at most; two failures leave the notice, one is retried. */
    @Test
    fun bootProvisionsGuestWithOneRetry() {
        val vm = AuthViewModel(ApplicationProvider.getApplicationContext())
        // With 3 queued failures, the first boot uses up two of them (the try and its one retry).
        // It then stops with the guest error and no session, which leaves 1 failure, as asserted
        // below.
        server.stub.guestProvisionFailures = 3
        vm.boot()
        waitUntil { !vm.state.value.guestBusy }
        assertEquals("服务暂时不可用，请稍后重试", vm.state.value.guestError)
        assertFalse(vm.state.value.isAuthenticated)
        assertEquals(1, server.stub.guestProvisionFailures)

        // The second boot meets the one remaining failure and then succeeds on its retry, so guest
        // sign-in and the model and conversation loads that follow can finish.
        vm.boot()
        waitUntil { vm.state.value.models.isNotEmpty() && !vm.state.value.loadingConversations }
        val s = vm.state.value
        assertEquals(true to true, s.isAuthenticated to s.isGuest)
        // The elvis chain yields null only if all three error fields are null.
        assertNull(s.guestError ?: s.conversationsError ?: s.modelsError)
    }
}
