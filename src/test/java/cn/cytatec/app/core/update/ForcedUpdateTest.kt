/*
 * Checks that a forced update, switched on through the stub's forced flag, holds the whole app.
 * There is no button to put it off, and neither a tap on the scrim nor a tap on the shell beneath
 * changes anything. After a failed download, retry is the only way out.
 */
package cn.cytatec.app.core.update

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ForcedUpdateTest {
    @get:Rule
    val app = UpdateStart { forced = true }

    @Test
    fun forcedUpdateCannotBeDismissed() {
        val ui = app.compose
        waitUntil { UpdateCenter.phase == UpdatePhase.AVAILABLE }
        ui.waitForIdle()
        ui.onNodeWithText("发现新版本（需更新）").assertExists()
        ui.onNodeWithText("以后再说").assertDoesNotExist()
        // The point is centred 4 px above the root's bottom edge, which lands on the scrim rather
        // than on the dialog.
        ui.onRoot().performTouchInput { click(Offset(width / 2f, height - 4f)) } // the scrim
        ui.waitForIdle()
        assertEquals(UpdatePhase.AVAILABLE, UpdateCenter.phase)
        // Nor do taps reach the shell beneath it.
        ui.onNodeWithText("会议").performClick()
        ui.waitForIdle()
        // meetingOpen staying false shows the tap on 会议 never reached the shell.
        assertEquals(false, ViewModelProvider(ui.activity)[AuthViewModel::class.java].state.value.meetingOpen)

        // Nor after a failed download: only retry is offered.
        app.server.stub.versionCode = 26 // app-25.apk is gone
        ui.onNodeWithText("立即更新").performClick()
        // The download fails because the stub now serves only app-26.apk.
        waitUntil { UpdateCenter.phase == UpdatePhase.ERROR }
        ui.waitForIdle()
        ui.onNodeWithText("重试").assertExists()
        ui.onNodeWithText("关闭").assertDoesNotExist()
    }
}
