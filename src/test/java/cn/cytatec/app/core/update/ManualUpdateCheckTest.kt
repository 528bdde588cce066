/*
 * Runs a manual check with the stub at versionCode 24, the installed build, so the up-to-date
 * notice appears and is gone 1.8 s later on the compose clock. The test then points the update
 * base at a missing path, so the next check ends in ERROR with its message and an acknowledge
 * button.
 */
package cn.cytatec.app.core.update

import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.ui.shell.UpdateCheckAction
import cn.cytatec.app.waitUntil
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ManualUpdateCheckTest {
    @get:Rule
    val app = UpdateStart { versionCode = 24 }

    @Test
    fun upToDateNoticeGoesAndUnreachableListShowsError() {
        val ui = app.compose
        // The trailing () runs the action built for the not-checking state.
        UpdateCheckAction(checking = false)()
        waitUntil { UpdateCenter.phase == UpdatePhase.UP_TO_DATE }
        ui.waitForIdle()
        ui.onNodeWithText("当前已是最新版本").assertExists()
        ui.onNodeWithText("已是最新版本 v0.3.0-p23").assertExists()
        ui.mainClock.advanceTimeBy(1_800)
        ui.waitForIdle()
        ui.onNodeWithText("当前已是最新版本").assertDoesNotExist()

        // /gone serves no manifest, so the check itself fails, not a download.
        AppConfig.setUpdateBase("${app.server.stub.baseUrl}/gone")
        UpdateCheckAction(checking = false)()
        waitUntil { UpdateCenter.phase == UpdatePhase.ERROR }
        ui.waitForIdle()
        ui.onNodeWithText("检查更新失败，请稍后再试").assertExists()
        ui.onNodeWithText("知道了").assertExists()
    }
}
