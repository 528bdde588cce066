package cn.cytatec.app

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.stub.StubKeyStore
import cn.cytatec.stub.StubServer
import java.nio.file.Files
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in server and points the app at it, before any activity of the test starts. */
class StubRule : ExternalResource() {
    val cloud = Files.createTempDirectory("cloud").toFile()
    val stub = StubServer(cloud)

    override fun before() {
        // Robolectric keeps statics between the tests of a class: the shared view model factory would
        // build this test's view model on the first test's Application, with its stored tokens.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        StubKeyStore.install()
        stub.start()
        AppConfig.setBaseUrl(stub.baseUrl)
        AppConfig.setUpdateBase(stub.updateBase)
    }

    override fun after() = stub.shutdown()
}

/** Idles the main looper until [cond] holds; requests run on real threads meanwhile. */
fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(10)
    }
}
