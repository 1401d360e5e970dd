/*
 * Base of the tests that drive the app from MainActivity as a user taps: the site stand-in runs for
 * the whole class and the app is pointed at it before Robolectric creates the application.
 */
package com.sysalia.mymusanovi

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.sysalia.mymusanovi.stubs.SiteStub
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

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

    fun gone(text: String) = app.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

    companion object {
        val stub by lazy { SiteStub().start() }

        @BeforeClass @JvmStatic fun server() { stub }
    }
}
