package org.solderex.nautica

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config
import org.solderex.nautica.host.HostCredentials
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run): the stub server, then the app as Android
 * starts it (OdysseusApplication, MainActivity); waits for the first screen, saves its main window
 * as target/start-screen.png and prints the texts on screen (dialogs included).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StubServer.start()
        HostCredentials.install(ApplicationProvider.getApplicationContext())
        HostCredentials.account = HostCredentials.Account("100000000000000000001", "giulia.marino@example.com", "Giulia", "Marino")
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitForText("Inizia i quiz")
                // Lets pending composition and layout settle after the text appears, so the drawn
                // frame is complete.
                compose.waitForIdle()
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // Sized from the decor view; under the 400×800 dp xhdpi qualifiers (2 px per
                    // dp) that is about 800×1600 px.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    // PNG is lossless, so the quality of 100 has no effect; the target directory
                    // must already exist, or outputStream throws.
                    File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                // Collects the text and content descriptions of every non-root node in the merged
                // tree; nodes with neither add nothing.
                val texts = compose.onAllNodes(isRoot().not()).fetchSemanticsNodes().flatMap { node ->
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                }
                println("Screen saved to target/start-screen.png. Texts on screen:")
                texts.distinct().forEach { println("  $it") }
            }
        } finally {
            // In finally, so the python process ends even when waiting or capturing fails.
            StubServer.stop()
        }
    }
}
