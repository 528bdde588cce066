/*
 * Checks the cloud drive panel against files the test writes into server.cloud, which the stub
 * serves as the drive's root. It first checks that the guest calls change no cloud, memory or
 * console state. It then signs in, opens the panel and checks the root listing. It expands a
 * folder whose children load on first open and then come from the already-fetched list. Finally it
 * previews a file and refreshes after a new file is added.
 */
package cn.cytatec.app.ui.file

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.MainActivity
import cn.cytatec.app.StubRule
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.signIn
import cn.cytatec.app.ui.tap
import cn.cytatec.app.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** 云盘：从 app 启动、登录后，经外壳的「云盘」入口与 DxFilePanel，对着替身后端的磁盘目录。 */
@RunWith(AndroidJUnit4::class)
class DxFilePanelTest {
    @get:Rule(order = 0)
    val server = StubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun rootLoadsFoldersToggleFileOpensRefreshReloads() {
        // The root holds one folder and one file, hence "共 2 项" below.
        File(server.cloud, "项目文档").mkdirs()
        File(server.cloud, "项目文档/计划.md").writeText("# 计划\n第一步：搭好替身")
        File(server.cloud, "readme.txt").writeText("hello")
        val vm = ViewModelProvider(rule.activity)[AuthViewModel::class.java]
        // 游客：云盘、记忆与控制台都被 view model 自己挡下，不发请求。
        waitUntil { vm.state.value.run { isGuest && models.isNotEmpty() } }
        // All four calls are made as a guest; the assertion below checks that none set a loading,
        // loaded or open flag.
        vm.ensureCloudLoaded(); vm.refreshCloud(); vm.ensureMemoryLoaded(); vm.openMe()
        rule.waitForIdle()
        vm.state.value.run { assertFalse(cloudLoadingRoot || cloudLoaded || memoryLoading || meOpen || meLoading) }

        signIn(vm, "files@stub.cn", "存文件的人")
        rule.tap("云盘", scroll = false)
        waitUntil { vm.state.value.cloudLoaded }
        rule.waitForIdle()
        rule.onNodeWithText("共 2 项").assertExists()
        rule.onNodeWithText("readme.txt").assertExists()
        // The folder's child is not listed until the folder is expanded.
        rule.onNodeWithText("计划.md").assertDoesNotExist()

        // 展开、折叠、再展开（用已拉到的子表，不再请求）。
        rule.tap("项目文档")
        // The first expansion fetches the folder's children; the test waits until no directory is
        // still loading.
        waitUntil { vm.state.value.cloudLoadingDirs.isEmpty() }
        rule.onNodeWithText("计划.md").assertExists()
        rule.tap("项目文档")
        rule.onNodeWithText("计划.md").assertDoesNotExist()
        // The third tap asserts with no wait, relying on the children fetched by the first
        // expansion.
        rule.tap("项目文档")
        rule.onNodeWithText("计划.md").assertExists()

        rule.tap("计划.md")
        // A null preview does not pass, because null == false is false, so this waits for a
        // preview that has finished loading.
        waitUntil { vm.state.value.filePreview?.loading == false }
        rule.waitForIdle()
        rule.onNodeWithText("# 计划\n第一步：搭好替身").assertExists()
        vm.closeFilePreview()
        rule.waitForIdle()
        rule.onNodeWithText("readme.txt").assertExists()

        // A file added after the first load appears only after refresh, making 3 items.
        File(server.cloud, "新增.txt").writeText("后来放进来的")
        rule.tap("刷新", scroll = false)
        waitUntil { vm.state.value.run { cloudLoaded && !cloudLoadingRoot } }
        rule.waitForIdle()
        rule.onNodeWithText("共 3 项").assertExists()
        rule.onNodeWithText("新增.txt").assertExists()
        assertEquals(null, vm.state.value.cloudError)
    }
}
