/*
 * Holds one process-wide update state machine whose Compose snapshot properties the UI can read
 * but only this module can write. Process foreground events start throttled silent checks, and the
 * settings screen calls checkNow. Both go through runCheck, which fetches the manifest on a
 * main-thread coroutine and moves phase to AVAILABLE, UP_TO_DATE or ERROR. download then moves
 * phase from AVAILABLE to DOWNLOADING to DOWNLOADED and hands the file to the installer, while
 * retry and dismiss cover failed installs and ignored versions. Checks, downloads and retries do
 * nothing until init has stored a context.
 */
package cn.cytatec.app.core.update

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 更新中心：进程级单例，所有检查/下载/安装逻辑与状态集中于此。
 * - **自动检查**：进程回到前台（[onStart]）触发，节流 [autoThrottleMs]，
 *   发现新版本仅驱动 [phase]=AVAILABLE，由 UI 层统一弹出弹窗。
 * - **手动检查**：设置页入口 [checkNow]，结果通过 [phase]（UP_TO_DATE/ERROR/AVAILABLE）反馈，
 *   避免多处各自起协程导致状态竞争。
 * - **强制更新**：[UpdatePhase.AVAILABLE] 且 [forced]。
 * - **非强制更新**：可被忽略（[dismissedCode] 自此版本不再主动弹出；手动检查不受限）。
 */
object UpdateCenter : DefaultLifecycleObserver {

    var phase by mutableStateOf(UpdatePhase.IDLE)
        internal set

    var manifest by mutableStateOf<AppVersionManifest?>(null)
        internal set

    /** 下载进度。 */
    var progress by mutableIntStateOf(0)
        internal set

    /** 检查/下载结果说明。 */
    var message by mutableStateOf("")
        internal set

    /** 当前是否为强制更新。 */
    var forced by mutableStateOf(false)
        internal set

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later ones, and the Main
     * dispatcher keeps every state write on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var appContext: Context? = null

    /** 用户忽略的版本号（仅非强制更新）。 */
    private var dismissedCode = 0
    /** 已下载完成、待安装的安装包文件。 */
    private var downloadedFile: File? = null

    private var lastAutoCheckAt = 0L
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms. Because lastAutoCheckAt starts at 0, the first
     * foreground event after launch always passes the throttle.
     */
    private val autoThrottleMs = 6 * 60 * 60 * 1000L // 自动检查 6 小时节流

    /** 注册进程生命周期观察（仅首次调用生效）。 */
    fun init(context: Context) {
        if (appContext != null) return
        appContext = context.applicationContext
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        // 进程回到前台：静默检查新版本（不影响下载中/已下载态）
        val now = System.currentTimeMillis()
        // Only IDLE allows an auto check, so an UP_TO_DATE or ERROR left by a manual check also
        // blocks it until reset runs.
        if (phase == UpdatePhase.IDLE && now - lastAutoCheckAt >= autoThrottleMs) {
            autoCheck()
        }
    }

    /** 自动检查：节流 + 静默，仅在存在新版本时驱动 AVAILABLE。 */
    private fun autoCheck() {
        // The time is stamped before the fetch, so a failed or empty check still uses up the
        // six-hour window.
        lastAutoCheckAt = System.currentTimeMillis()
        runCheck(manual = false)
    }

    /** 手动检查：设置页入口，明确告知"已是最新"/失败原因。 */
    fun checkNow() {
        if (phase == UpdatePhase.CHECKING || phase == UpdatePhase.DOWNLOADING) return
        runCheck(manual = true)
    }

    private fun runCheck(manual: Boolean) {
        // Without init, even a manual check returns here and leaves phase untouched.
        if (appContext == null) return
        // 已有可用更新/下载态时，自动检查不打断；手动检查可强制重检并刷新弹窗
        if (!manual &&
            (phase == UpdatePhase.DOWNLOADING || phase == UpdatePhase.DOWNLOADED ||
                phase == UpdatePhase.AVAILABLE)
        ) return
        // Auto checks never enter CHECKING, so a silent check that fails or finds nothing leaves
        // phase IDLE and shows nothing.
        if (manual) {
            phase = UpdatePhase.CHECKING
            message = ""
            progress = 0
        }
        scope.launch {
            val remote = AppUpdater.fetchManifest()
            if (remote == null) {
                if (manual) {
                    phase = UpdatePhase.ERROR
                    message = "检查更新失败，请稍后再试"
                }
                return@launch
            }
            if (!AppUpdater.hasUpdate(remote)) {
                if (manual) {
                    phase = UpdatePhase.UP_TO_DATE
                    message = "已是最新版本 v${AppUpdater.currentVersionName}"
                }
                return@launch
            }
            val isForced = AppUpdater.isForced(remote)
            // 非强制且用户已忽略该版本：自动检查不再弹，手动检查仍提示（用户主动要看）
            if (!isForced && !manual && remote.versionCode == dismissedCode) return@launch
            manifest = remote
            forced = isForced
            progress = 0
            // Clearing the file stops retry from reinstalling a package that belongs to an earlier
            // manifest.
            downloadedFile = null
            phase = UpdatePhase.AVAILABLE
        }
    }

    /** 开始下载（AVAILABLE → DOWNLOADING → DOWNLOADED → 安装器）。 */
    fun download() {
        val ctx = appContext ?: return
        val m = manifest ?: return
        // ERROR is still allowed, so a failed download can be restarted from the same manifest.
        if (phase == UpdatePhase.DOWNLOADING || phase == UpdatePhase.DOWNLOADED) return
        scope.launch {
            phase = UpdatePhase.DOWNLOADING
            progress = 0
            // Each value the callback reports is written straight into progress, and its range is
            // whatever AppUpdater.download reports.
            val file = AppUpdater.download(ctx, m) { p -> progress = p }
            if (file == null) {
                phase = UpdatePhase.ERROR
                message = "下载失败，请重试"
                return@launch
            }
            downloadedFile = file
            phase = UpdatePhase.DOWNLOADED
            AppUpdater.launchInstall(ctx, file)
        }
    }

    /** 安装拉起失败等场景下的重试：已下载则直接重新拉起安装，否则重新下载。 */
    fun retry() {
        val ctx = appContext ?: return
        val file = downloadedFile
        // The exists check catches a package deleted after download. In that case the code falls
        // through and downloads again.
        if (phase == UpdatePhase.DOWNLOADED && file != null && file.exists()) {
            AppUpdater.launchInstall(ctx, file)
        } else if (manifest != null) {
            // download() 不接已下载态：先退回可下载
            if (phase == UpdatePhase.DOWNLOADED) phase = UpdatePhase.AVAILABLE
            download()
        }
    }

    /** "稍后再说"：非强制更新忽略该版本（下次自动检查不再弹）。 */
    fun dismiss() {
        val m = manifest
        // The version code is recorded even during DOWNLOADING, so that version stays suppressed
        // for later auto checks.
        if (!forced && m != null) dismissedCode = m.versionCode
        // 下载中不应被丢弃状态，仅关闭可忽略的弹窗（强制更新不可忽略）
        if (!forced && phase != UpdatePhase.DOWNLOADING) {
            phase = UpdatePhase.IDLE
            manifest = null
            progress = 0
            message = ""
        }
    }

    /** 清除一次性手动检查反馈（UP_TO_DATE/ERROR/CHECKING）。 */
    fun reset() {
        // AVAILABLE, DOWNLOADING and DOWNLOADED are left alone, so clearing feedback cannot drop a
        // pending or running update.
        if (phase == UpdatePhase.UP_TO_DATE || phase == UpdatePhase.ERROR ||
            phase == UpdatePhase.CHECKING
        ) {
            phase = UpdatePhase.IDLE
            message = ""
        }
    }
}
