/*
 * Each test launches MainActivity against the stub server and checks the quiz-data load, its cache
 * file, the connection-error dialog and the update downloads. Tests that stop the server start it
 * again in finally, so it is left running.
 */
package org.solderex.nautica

import android.app.DownloadManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J1 (start and initial quiz data) and J2 (update check and download). */
class StartTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each read gives the current test's Application instead of one captured earlier.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun firstStartDownloadsTheDataThenALaterStartUsesTheCacheWithoutServer() {
        StubServer.start()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Inizia i quiz")
            compose.onNodeWithText("Odysseus Nautica").assertExists()
            compose.onNodeWithContentDescription("Menu").assertExists()
        }
        // The first start writes the server's quiz data here; the category name Vela shows it came
        // from the stub.
        val cache = File(context.filesDir, "quiz_cache.json")
        assertTrue(cache.readText().contains("\"name\":\"Vela\""))

        StubServer.stop()
        // With the server down and Koin rebuilt but the files kept, the second launch can reach
        // the menu only from the cache.
        restartProcess()
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForText("Inizia i quiz")
            }
        } finally {
            StubServer.start()
        }
    }

    @Test
    fun aDamagedCacheFallsBackToTheServer() {
        StubServer.start()
        // Malformed JSON is planted before launch; the assertion below holds only if the app
        // fetched again and rewrote the file.
        File(context.filesDir, "quiz_cache.json").writeText("{non è json")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Inizia i quiz")
        }
        assertTrue(File(context.filesDir, "quiz_cache.json").readText().contains("\"name\":\"Vela\""))
    }

    @Test
    fun firstStartWithoutServerShowsTheErrorThenChiudiAppClosesAndRiprovaLoads() {
        StubServer.stop()
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitForText("Connessione non riuscita")
                compose.onNodeWithText("Chiudi App").performClick()
                // Chiudi App must finish the activity; the check runs on the main thread through
                // onActivity.
                scenario.onActivity { assertTrue(it.isFinishing) }
            }
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForText("Connessione non riuscita")
                // The server comes up while the error shows, so Riprova must retry the load
                // instead of reusing the failure.
                StubServer.start()
                compose.onNodeWithText("Riprova").performClick()
                compose.waitForText("Inizia i quiz")
            }
        } finally {
            StubServer.start()
        }
    }

    @Test
    fun newerVersionOnTheServerOffersTheDownloadInTheDialogAndTheDrawer() {
        StubServer.start()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Aggiornamento disponibile")
            compose.onNodeWithText("Aggiorna ora").performClick()
            compose.waitForText("Inizia i quiz")
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText("Versione 1.1 disponibile").assertExists()
            // Invokes the node's click action directly, with no touch gesture.
            compose.onNodeWithContentDescription("Aggiorna").performSemanticsAction(SemanticsActions.OnClick)
        }
        val downloads = shadowOf(context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Two requests: one from Aggiorna ora in the dialog, one from the drawer's Aggiorna.
        assertEquals(2, downloads.requestCount)
        // Reads the requests by ids 0 and 1, the ids the two enqueued downloads are expected to
        // have.
        val urls = (0L..1L).map { shadowOf(downloads.getRequest(it)).uri.toString() }
        assertTrue(urls.all { it.startsWith(StubServer.url) && it.endsWith(".apk") })
    }
}
