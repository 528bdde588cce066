/*
 * Drives the automatic update check through the app's real start. The test waits for the offer at
 * launch, checks that a tap on the changelog keeps it, puts it off, and then fakes returning to
 * the foreground twice. The first return must skip the dismissed version 25, and the second must
 * offer 26. foregroundLater clears the private throttle timestamp and cycles the activity so
 * ProcessLifecycleOwner sees a stop and a start. work is the job of UpdateCenter's private scope,
 * read through reflection, so the test can wait until every check it launched has ended.
 */
package cn.cytatec.app.core.update

import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.waitUntil
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AutoUpdateCheckTest {
    @get:Rule
    val app = UpdateStart()

    /** UpdateCenter's checks and downloads. */
    private val work = (UpdateCenter::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(null) as CoroutineScope).coroutineContext.job

    /** The process comes back to the foreground after the 6 h throttle has passed. */
    private fun foregroundLater() {
        // Zero marks the last automatic check as long past, so the coming resume is not throttled.
        // get/setLong with null work only because the field is static, and a rename breaks this at
        // run time rather than at compile time.
        UpdateCenter::class.java.getDeclaredField("lastAutoCheckAt").apply { isAccessible = true }.setLong(null, 0L)
        val scenario = app.compose.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // ProcessLifecycleOwner's stop delay
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun newerVersionOfferedAtStartAndLaterHidesIt() {
        val ui = app.compose
        waitUntil { UpdateCenter.phase == UpdatePhase.AVAILABLE }
        ui.waitForIdle()
        ui.onNodeWithText("发现新版本").assertExists()
        ui.onNodeWithText("v0.3.1-stub（当前 v0.3.0-p23）").assertExists()
        ui.onNodeWithText(app.server.stub.changelog).performClick() // a tap on the panel keeps it
        ui.waitForIdle()
        assertEquals(UpdatePhase.AVAILABLE, UpdateCenter.phase)
        ui.onNodeWithText("以后再说").performClick()
        ui.waitForIdle()
        ui.onNodeWithText("发现新版本").assertDoesNotExist()

        // The dismissed version is skipped by the next automatic check; a newer one is offered.
        foregroundLater()
        // The test waits on the jobs rather than the phase, because a skipped version leaves the
        // phase at IDLE and there is no change to wait for.
        waitUntil { work.children.all { it.isCompleted } }
        assertEquals(UpdatePhase.IDLE, UpdateCenter.phase)
        // 26 is above the dismissed 25, so the next automatic check treats it as new.
        app.server.stub.versionCode = 26
        foregroundLater()
        waitUntil { UpdateCenter.phase == UpdatePhase.AVAILABLE }
        assertEquals(26, UpdateCenter.manifest?.versionCode)
    }
}
