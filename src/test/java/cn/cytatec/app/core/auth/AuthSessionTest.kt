package cn.cytatec.app.core.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.StubRule
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.stub.StubUser
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthSessionTest {
    @get:Rule
    val server = StubRule()

    private fun session() = AuthSession(ApplicationProvider.getApplicationContext<Context>())

    /** ensureGuestToken reuses the stored guest token only with more than a minute left (tokenLeftMs). */
    @Test
    fun guestTokenReusedOnlyWithOverAMinuteLeft() = runBlocking {
        val s = session()
        server.stub.accessTtlSeconds = 50
        val short = s.ensureGuestToken()
        assertNotEquals(short, s.ensureGuestToken())
        server.stub.accessTtlSeconds = 3600
        val long = s.ensureGuestToken()
        assertEquals(long, s.ensureGuestToken())
        assertEquals(true, s.isGuest)
    }

    /**
     * renewToken: a caller queued behind a refresh takes its token instead of spending the refresh
     * token again; a refused refresh signs out, with the notice only for a kicked session; a network
     * failure keeps the session.
     */
    @Test
    fun renewToken() = runBlocking {
        server.stub.auth.users += StubUser("u-li", "小李", null, null, "secret123", "", null)
        val s = session()
        var signedOut = 0
        s.onSignedOut = { signedOut++ }
        s.login("小李", "secret123")
        // The server is held until both callers have started, so the second one always queues
        // behind the first one's refresh instead of starting after it has already finished.
        val (held, gate) = CountDownLatch(1) to CountDownLatch(1)
        thread { synchronized(server.stub.lock) { held.countDown(); gate.await() } }
        held.await()
        val first = async { s.renewToken() }
        val second = async { s.renewToken() }
        yield()
        gate.countDown()
        assertEquals(first.await(), second.await())
        assertEquals(true to s.accessToken, s.isAuthenticated to first.await())

        AuthApi().logout(s.accessToken!!)
        assertNull(s.renewToken())
        assertEquals(Triple(false, null, 1), Triple(s.isAuthenticated, s.kickedMessage, signedOut))

        s.login("小李", "secret123")
        AuthApi().login("小李", "secret123", "another-device")
        assertNull(s.renewToken())
        assertEquals(Triple(false, "已在其他设备登录", 2), Triple(s.isAuthenticated, s.kickedMessage, signedOut))

        s.login("小李", "secret123")
        val token = s.accessToken
        AppConfig.setBaseUrl("http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        assertNull(s.renewToken())
        assertEquals(Triple(true, token, 2), Triple(s.isAuthenticated, s.accessToken, signedOut))
    }
}
