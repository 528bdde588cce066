package cn.cytatec.app.core.update

import org.junit.Assert.assertEquals
import org.junit.Test

class AppUpdaterTest {
    @Test
    fun comparesWithTheInstalledVersion() {
        // The installed build is versionCode 24: only a higher code is an update.
        assertEquals(listOf(true, false, false), listOf(25, 24, 23).map { AppUpdater.hasUpdate(AppVersionManifest(versionCode = it)) })
        assertEquals(listOf(true, false), listOf(true, false).map { AppUpdater.isForced(AppVersionManifest(versionCode = 25, forced = it)) })
        assertEquals("0.3.0-p23", AppUpdater.currentVersionName)
    }
}
