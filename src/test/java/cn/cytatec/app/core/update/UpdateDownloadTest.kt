/*
 * Walks one download end to end. Version 25 is offered, then the stub switches to 26 so app-25.apk
 * is no longer served and the first download fails. The stub switches back to 25 and retry
 * succeeds. The test then checks that progress ends at 100, that the file in cacheDir/updates
 * matches the stub's packageSize, and that the installer intent opens the APK through the
 * FileProvider with read permission.
 */
package cn.cytatec.app.core.update

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateDownloadTest {
    @get:Rule
    val app = UpdateStart()

    @Test
    fun failedDownloadRetriedThenInstallerStarted() {
        val ui = app.compose
        val stub = app.server.stub
        waitUntil { UpdateCenter.phase == UpdatePhase.AVAILABLE }
        ui.waitForIdle()
        stub.versionCode = 26 // the server now serves another package: app-25.apk is gone
        ui.onNodeWithText("立即更新").performClick()
        waitUntil { UpdateCenter.phase == UpdatePhase.ERROR }
        ui.waitForIdle()
        ui.onNodeWithText("下载失败，请重试").assertExists()

        // Back at 25 the package exists again, so retry can finish.
        stub.versionCode = 25
        ui.onNodeWithText("重试").performClick()
        waitUntil { UpdateCenter.phase == UpdatePhase.DOWNLOADED }
        ui.waitForIdle()
        assertEquals(100, UpdateCenter.progress)
        ui.onNodeWithText("已下载完成，请在弹出的安装界面确认安装。").assertExists()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val apk = File(context.cacheDir, "updates/app-25.apk")
        // Comparing the length catches a download that stopped early but was still marked
        // complete.
        assertEquals(stub.packageSize.toLong(), apk.length())
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The URI carries the authority cn.cytatec.app.fileprovider and the path
        // updates/app-25.apk, which maps back to the cached file.
        assertEquals("content://cn.cytatec.app.fileprovider/updates/app-25.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Without the read grant the installer could not open the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
