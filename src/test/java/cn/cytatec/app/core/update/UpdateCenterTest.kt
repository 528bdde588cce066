package cn.cytatec.app.core.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.StubRule
import cn.cytatec.app.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** UpdateCenter's phase rules (one test: UpdateCenter lives for the whole JVM). */
@RunWith(AndroidJUnit4::class)
class UpdateCenterTest {
    @get:Rule
    val server = StubRule()

    @Test
    fun phaseRules() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A download under way is neither re-checked, dismissed nor reset.
        UpdateCenter.phase = UpdatePhase.DOWNLOADING
        UpdateCenter.checkNow()
        UpdateCenter.dismiss()
        UpdateCenter.reset()
        assertEquals(UpdatePhase.DOWNLOADING, UpdateCenter.phase)
        UpdateCenter.phase = UpdatePhase.IDLE

        // A manual check offers even the version the user put off; reset leaves an offer alone.
        UpdateCenter.checkNow()
        waitUntil { UpdateCenter.phase == UpdatePhase.AVAILABLE }
        UpdateCenter.dismiss()
        assertEquals(UpdatePhase.IDLE, UpdateCenter.phase)
        UpdateCenter.checkNow()
        waitUntil { UpdateCenter.phase == UpdatePhase.AVAILABLE }
        UpdateCenter.reset()
        assertEquals(UpdatePhase.AVAILABLE, UpdateCenter.phase)

        // Retry once downloaded: the installer again while the package is there, else a new download
        // (here from an absolute address).
        UpdateCenter.download()
        waitUntil { UpdateCenter.phase == UpdatePhase.DOWNLOADED }
        assertNotNull(shadowOf(app).nextStartedActivity)
        UpdateCenter.retry()
        assertEquals(UpdatePhase.DOWNLOADED, UpdateCenter.phase)
        assertNotNull(shadowOf(app).nextStartedActivity)
        val apk = File(app.cacheDir, "updates/app-25.apk")
        apk.delete()
        UpdateCenter.manifest = UpdateCenter.manifest!!.copy(url = "${server.stub.updateBase}/app-25.apk")
        UpdateCenter.retry()
        assertEquals(UpdatePhase.DOWNLOADING, UpdateCenter.phase)
        waitUntil { UpdateCenter.phase == UpdatePhase.DOWNLOADED }
        assertTrue(apk.exists())

        // "关闭" once downloaded closes the dialog.
        UpdateCenter.dismiss()
        assertEquals(UpdatePhase.IDLE, UpdateCenter.phase)
    }
}
