/*
 * Base of the tests that drive the app from MainActivity as a user taps: one site stand-in, started
 * once, serves every test class, and the app is pointed at it before Robolectric creates the
 * application.
 */
package com.sysalia.mymusanovi

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import com.sysalia.mymusanovi.stubs.SiteStub
import androidx.compose.ui.test.ExperimentalTestApi
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The screens' coroutines run on a test dispatcher whose work the main thread takes up whenever it
     * idles, where a device resumes them after a call (an unconfined one would go on in the network
     * thread, beside the main thread's layout).
     */
    private val main = StandardTestDispatcher()

    /**
     * Runs what the app posted to the main thread while its activity closed: Robolectric drops the
     * main looper's messages between tests, and a dropped Compose dispatch (its global snapshot
     * notice) leaves every later Compose test in the JVM unable to get idle.
     */
    @get:Rule(order = 0) val drain = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() = try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>(main)

    private val pumping = AtomicBoolean(true)

    @Before fun resumeOnMainThread() {
        val mainHandler = Handler(Looper.getMainLooper())
        val posted = AtomicBoolean(false)
        thread(isDaemon = true) {
            while (pumping.get()) {
                if (posted.compareAndSet(false, true)) mainHandler.post { posted.set(false); main.scheduler.runCurrent() }
                Thread.sleep(2)
            }
        }
    }

    @After fun stopPumping() = pumping.set(false)

    /** Waits until a node shows the text (a part of it when part is true). */
    fun see(text: String, part: Boolean = false) =
        app.waitUntil(15_000) { app.onAllNodes(hasText(text, substring = part)).fetchSemanticsNodes().isNotEmpty() }

    fun tap(text: String, part: Boolean = false) {
        see(text, part)
        app.onAllNodes(hasText(text, substring = part)).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        app.waitForIdle()
    }

    /** Types into the text field labelled label. */
    fun type(label: String, value: String) {
        see(label)
        app.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().apply { runCatching { performScrollTo() } }.performTextInput(value)
    }

    /** Replaces what the text field labelled label holds. */
    fun retype(label: String, value: String) = app.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextReplacement(value)

    fun gone(text: String, part: Boolean = false) = app.onAllNodes(hasText(text, substring = part)).fetchSemanticsNodes().isEmpty()

    /** Taps the n-th clickable node showing the text (a button, where a title shows it too). */
    fun press(text: String, n: Int = 0) {
        see(text)
        app.onAllNodes(hasText(text) and hasClickAction())[n].apply { runCatching { performScrollTo() } }.performClick()
        app.waitForIdle()
    }

    /** The page's back arrow. */
    fun back() {
        app.onNodeWithContentDescription("Retour").performClick()
        app.waitForIdle()
    }

    /** Opens an entry of the Plus tab. */
    fun plus(entry: String) {
        tap("Plus")
        tap(entry)
    }

    /** The text of the first node showing part. */
    fun read(part: String): String {
        see(part, true)
        return app.onAllNodes(hasText(part, substring = true)).onFirst().fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
    }

    /** The first web view in the activity's views, or null. */
    fun webView(): WebView? {
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(app.activity.window.decorView)
    }

    /** The next intent the activity started, or null. */
    fun started() = shadowOf(app.activity).nextStartedActivity

    companion object {
        val stub by lazy { SiteStub().start() }

        @BeforeClass @JvmStatic fun server() { stub }
    }
}
