/*
 * Starts the app as a fresh TV would (no saved session) against the panel stand-in, prints every
 * text of the first screen (lines starting "START| ") and saves a picture of it to
 * target/start.png: mvn -B test -Dtest=StartApp. It runs with the other tests too and checks that
 * the sign-in screen shows.
 */
package com.garsadex.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)

    @Test fun firstScreen() {
        // This configuration gets its own Robolectric sandbox, with its own copy of Panel: when
        // the other tests' stand-in already listens on the port, that one answers.
        runCatching { Panel.stub }
        val app = ActivityScenario.launch(MainActivity::class.java)
        // The first screen is complete once the automatic MAC check and the update check answered.
        for (t in listOf("isn't activated yet", "is available")) compose.waitUntil(30_000) {
            runCatching { compose.onNodeWithText(t, substring = true).assertExists() }.isSuccess
        }
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        texts.forEach { println("START| $it") }
        app.onActivity { a ->
            val root = a.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            root.draw(canvas)
            // Dialogs (the update offer) are windows of their own, drawn centred like Android does.
            windows().filter { it !== root }.forEach { w ->
                canvas.save(); canvas.translate((root.width - w.width) / 2f, (root.height - w.height) / 2f)
                w.draw(canvas); canvas.restore()
            }
            File("target").mkdirs()
            File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        assertTrue(texts.containsAll(listOf("Sign in with this device", "Device MAC", "Username", "Password", "Sign in")))
    }

    /** Every window's root view, from WindowManagerGlobal (no public call lists them). */
    private fun windows(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val g = wmg.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val names = wmg.getMethod("getViewRootNames").invoke(g) as Array<String>
        return names.map { wmg.getMethod("getRootView", String::class.java).invoke(g, it) as View }
    }
}
