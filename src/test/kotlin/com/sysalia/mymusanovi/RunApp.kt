/*
 * The run command's launcher, not a test (Surefire's default patterns skip it): starts the site
 * stand-in, opens the app the way a launcher does, waits past the splash and loading screens,
 * prints the texts of the screen it reaches and writes its screenshot to target/screen.png.
 */
package com.sysalia.mymusanovi

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysalia.mymusanovi.stubs.SiteStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val stub = SiteStub().start()
        val context = ApplicationProvider.getApplicationContext<MyMusanoviApp>()
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use { scenario ->
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Accueil")).fetchSemanticsNodes().isNotEmpty() }
            val texts = mutableListOf<String>()
            fun walk(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.children.forEach(::walk)
            }
            walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            println(texts.joinToString("\n", "--- Écran atteint ---\n"))
            val file = File("target/screen.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Capture : ${file.absolutePath}")
        }
        stub.stop()
    }
}
