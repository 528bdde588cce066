/*
 * Starts the real app in Robolectric with native graphics and records what it shows. The device
 * rule (order 0) installs the software keystore, finds or starts a backend, points AppConfig at it
 * and creates the startup and file providers. Only after that does the Compose rule (order 1)
 * launch MainActivity. The test then pumps the main looper until guest setup, model loading and
 * conversation loading settle, prints every text node and writes target/start-screen.png.
 */
package cn.cytatec.app.start

import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.MainActivity
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.stub.StubKeyStore
import cn.cytatec.stub.StubServer
import java.io.File
import java.net.URL
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine: Robolectric plays the device. Points the app at the stand-in
 * server (-Dstub.url, default http://127.0.0.1:8787; one is started in-process when none answers),
 * launches MainActivity, lets the main looper settle, prints the texts on screen and saves a PNG.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Set only when this run started its own server, so after() shuts that one down and leaves an
     * external server running.
     */
    private var local: StubServer? = null

    @get:Rule(order = 0)
    val device = object : ExternalResource() {
        override fun before() {
            StubKeyStore.install()
            var url = System.getProperty("stub.url", "http://127.0.0.1:8787")
            // Probes the update manifest; any failure, such as a refused connection, counts as no
            // server at that address.
            if (runCatching { URL("$url/update/app.json").readBytes() }.isFailure) {
                // start() with its default port 0 takes a free port; the working directory becomes
                // the cloud root.
                url = StubServer(File(".").canonicalFile).also { it.start(); local = it }.baseUrl
                println("No stand-in server at the given address; started one at $url")
            }
            AppConfig.setBaseUrl(url)
            AppConfig.setUpdateBase("$url/update")
            // What the system does for the manifest's providers before the first activity.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "cn.cytatec.app.androidx-startup")
            Robolectric.buildContentProvider(FileProvider::class.java).create(
                ProviderInfo().apply { authority = "cn.cytatec.app.fileprovider"; grantUriPermissions = true },
            )
        }

        override fun after() { local?.shutdown() }
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val vm = ViewModelProvider(app.activity)[AuthViewModel::class.java]
        // Polls for at most 15 seconds, idling the main looper on each pass so posted work runs.
        // The loop ends early once every loading flag is clear and either models arrived or guest
        // setup reported an error.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val s = vm.state.value
            if (!s.guestBusy && !s.loadingModels && !s.loadingConversations && (s.models.isNotEmpty() || s.guestError != null)) break
            Thread.sleep(20)
        }
        // A further half second and idle let work posted after the state settled run before the
        // screen is read.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        app.waitForIdle()

        // Collects every node with a Text property; a node can hold several text parts, hence
        // flatMap.
        val texts = app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("== On screen (against ${AppConfig.baseUrl}) ==")
        texts.forEach { println(it) }

        val view = app.activity.window.decorView
        // Draws the decor view into an ARGB_8888 bitmap of its own size; native graphics mode is
        // what gives real pixels here.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start-screen.png").absoluteFile
        png.parentFile.mkdirs()
        // PNG is lossless, so the quality value of 100 is ignored by compress.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screen saved to $png ==")
    }
}
