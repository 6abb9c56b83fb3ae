package org.solderex.nautica.components.about

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.solderex.nautica.AppTestRunner
import org.solderex.nautica.settings.screenRule

@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class AboutContentTest {
    private val compose = createComposeRule()
    @get:Rule val rules = screenRule(compose)

    @Test
    fun textsShowAndButtonsOpenTheirLinks() {
        compose.setContent { AboutContent() }
        compose.onNodeWithText("Partiamo Ulisse!\nIl viaggio non è la meta.").assertExists()
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        for ((button, url) in listOf(
            "Visita il sito web ufficiale" to "https://boat-app.example/",
            "Il Progetto & Chi Siamo" to "https://boat-app.example/chi-siamo"
        )) {
            compose.onNodeWithText(button).performClick()
            val intent = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
        }
    }
}
