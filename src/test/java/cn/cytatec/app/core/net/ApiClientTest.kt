/*
 * Runs ApiClient against the stub server to check its 401 renewal and replay, and when it reports
 * a kicked session through onKicked.
 */
package cn.cytatec.app.core.net

import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.StubRule
import cn.cytatec.app.core.auth.AuthApi
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.stub.StubUser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiClientTest {
    @get:Rule
    val server = StubRule()

    /**
     * This is a getter, so the URL is built from AppConfig at use, after StubRule has set the base
     * URL. A property initializer would run before that.
     */
    private val list get() = "${AppConfig.v1Api}/conversation/list"

    /** A 401 renews once and replays with the new token; a replay still refused is returned as is. */
    @Test
    fun renewsOnceAndReplays() = runBlocking {
        val good = AuthApi().guestProvision("guest-1", "dev-1").accessToken
        var renewals = 0
        val kicks = mutableListOf<Int>()
        // The lambdas supply the token, the device id, a signed-in flag, the renewal and the kick
        // callback. Here renewal returns a real guest token, so the replay succeeds.
        val api = ApiClient({ "expired" }, { "dev-1" }, { true }, { renewals++; good }, { kicks += it })
        assertEquals(200, api.request("GET", list).status)
        val refused = ApiClient({ "expired" }, { "dev-1" }, { true }, { renewals++; "still-bad" }, { kicks += it })
        // Renewal returns another bad token, and the refused replay comes back without a second
        // renewal, so the count reaches 2.
        assertEquals(401, refused.request("GET", list).status)
        // Neither plain 401 calls onKicked.
        assertEquals(2 to emptyList<Int>(), renewals to kicks)
    }

    /** Still 401/403 with code 4004 while signed in calls onKicked; an anonymous call or another code does not. */
    @Test
    fun kickedSessionCallsOnKicked() = runBlocking {
        server.stub.auth.users += StubUser("u-li", "小李", null, null, "secret123", "", null)
        val kicked = AuthApi().login("小李", "secret123", "dev-1").accessToken
        // Logging the same user in from dev-2 turns the dev-1 token into a kicked one.
        val fresh = AuthApi().login("小李", "secret123", "dev-2").accessToken
        val kicks = mutableListOf<Int>()
        // This client is signed in, so the kicked refusal reaches onKicked with 4004.
        ApiClient({ kicked }, { "dev-1" }, { true }, { kicked }, { kicks += it }).request("GET", list)
        // Same token but signed out, so no kick is reported.
        ApiClient({ kicked }, { "dev-1" }, { false }, { null }, { kicks += it }).request("GET", list)
        val guestOnly = ApiClient({ fresh }, { "dev-2" }, { true }, { null }, { kicks += it })
            .request("POST", "${AppConfig.v1Api}/user/guest-turn", "{}")
        // The guest-only call fails with 403 under another code, so only the first client's 4004
        // is recorded.
        assertEquals(403 to listOf(4004), guestOnly.status to kicks)
    }
}
