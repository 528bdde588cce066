package cn.cytatec.app.core.update

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.startup.InitializationProvider
import cn.cytatec.app.MainActivity
import cn.cytatec.app.StubRule
import cn.cytatec.stub.StubServer
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric

/**
 * The app's start as the update jobs see it: the stand-in server (set up by [configure]), the
 * manifest's startup provider (ProcessLifecycleOwner), then MainActivity. UpdateCenter and
 * ProcessLifecycleOwner live for the whole JVM, so each class using this rule holds one test.
 */
class UpdateStart(configure: StubServer.() -> Unit = {}) : TestRule {
    val server = StubRule().apply { stub.configure() }
    val compose = createAndroidComposeRule<MainActivity>()
    private val startup = object : ExternalResource() {
        override fun before() {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "cn.cytatec.app.androidx-startup")
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(server).around(startup).around(compose).apply(base, description)
}
