/*
 * Opens About from the drawer on the home screen and waits for its text. It then clicks each of
 * the two link buttons and checks that a view intent with the expected address was started.
 * Started activities are read back from the shadowed application one at a time, in click order.
 */
package org.solderex.nautica.components.about

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.solderex.nautica.AppTest
import org.solderex.nautica.MainActivity
import org.solderex.nautica.StubServer
import org.solderex.nautica.account.click
import org.solderex.nautica.account.tick
import org.solderex.nautica.waitForText

/** J18 from the app's start: the drawer's "Info" entry opens About. */
class AboutContentTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun drawerInfoShowsTheTextsAndTheButtonsOpenTheirLinks() {
        StubServer.start()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Inizia i quiz")
            compose.tick(hasContentDescription("Menu"))
            compose.click("Info")
            compose.waitForText("Partiamo Ulisse!\nIl viaggio non è la meta.")
            // The shadow of the application context records the activities started from the app.
            val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
            for ((button, url) in listOf(
                "Visita il sito web ufficiale" to "https://boat-app.example/",
                "Il Progetto & Chi Siamo" to "https://boat-app.example/chi-siamo"
            )) {
                compose.click(button)
                // Takes the next recorded start, so each button's intent is checked right after
                // its click.
                val intent = app.nextStartedActivity
                // Compares action and data as one pair, so a mismatch in either shows both values.
                assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
            }
        }
    }
}
