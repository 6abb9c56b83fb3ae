/*
 * Tests the settings screen on its own, set with setContent, in two failure cases: a session the
 * server will not renew, and a server that stops after the screen has loaded. Each test instance
 * makes a new email from a random UUID prefix, so registering never clashes with an account made
 * earlier. The server is started before every test, and the test that stops it starts it again in
 * finally.
 */
package org.solderex.nautica.settings

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.solderex.nautica.AppHttpClient
import org.solderex.nautica.AppTest
import org.solderex.nautica.LoginResponse
import org.solderex.nautica.SessionManager
import org.solderex.nautica.StubServer
import org.solderex.nautica.User
import org.solderex.nautica.account.login
import org.solderex.nautica.account.register
import org.solderex.nautica.awaitOnMainLooper

/** J17's error paths: the settings screen on the view model Koin gives, against the stub server. */
class SettingsScreenTest : AppTest() {
    private val compose = createComposeRule()
    /**
     * compose is not a rule by itself; it runs inside the rule chain that screenRule builds around
     * it.
     */
    @get:Rule val rules = screenRule(compose)
    private val email = "velista.${UUID.randomUUID().toString().take(8)}@example.com"

    @Before
    fun startServer() = StubServer.start()

    /** A new account of its own, logged in as the drawer's login does. */
    private fun loginNewUser() {
        register(email)
        SessionManager.saveLoginResponse(login(email, "Prova2024!").data!!)
        AppHttpClient.resetClientInstance()
    }

    /**
     * The second callback is passed as a no-op; only back and logout are observed.
     */
    private fun openSettings(onBack: () -> Unit = {}, onLogout: () -> Unit = {}) =
        compose.setContent { SettingsScreen(onBack, {}, onLogout) }

    /** The view model's calls resume on the main looper, some after a delay: its clock is moved on. */
    private fun await(condition: () -> Boolean) = compose.awaitOnMainLooper(10, 10_000, condition)

    private fun awaitToast(prefix: String) = await { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    private fun switch(index: Int) = compose.onAllNodes(isToggleable())[index]

    private fun awaitLoaded() = await { compose.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().size == 2 }

    @Test
    fun anExpiredSessionClosesTheScreen() {
        val user = User(id = 1, username = "mario.rossi", firstname = "Mario", email = "mario.rossi@example.com")
        SessionManager.saveLoginResponse(LoginResponse("scaduto", "revocato", user))
        var closed = false
        openSettings(onBack = { closed = true })
        // The screen reports the refused session by calling onBack, so the flag shows that the
        // screen closed itself.
        await { closed }
        assertEquals("Sessione scaduta: accesso non autorizzato.", ShadowToast.getTextOfLatestToast())
        // The refused renewal ended the local session too.
        assertNull(SessionManager.getLoginResponse())
    }

    @Test
    fun withTheServerGoneSwitchesKeepTheirValueAndTheDownloadStops() {
        loginNewUser()
        openSettings()
        awaitLoaded()
        compose.onNodeWithText("Richiedi i miei dati").performScrollTo().performClick()
        await { compose.onAllNodes(hasText("Scarica i miei dati")).fetchSemanticsNodes().isNotEmpty() }
        // The server stops only after the export link is shown, so both the switch update and the
        // download then hit an unreachable server.
        StubServer.stop()
        try {
            switch(1).performClick()
            awaitToast("An unexpected error")
            awaitLoaded()
            // Switch 1 was on, and after the failed update it shows on again: the old value is
            // kept instead of the value that was clicked.
            switch(1).assertIsOn()

            compose.onNodeWithText("Scarica i miei dati").performScrollTo().performClick()
            awaitToast("Download non riuscito")
            // The switches become enabled again after the failed download, so the screen is usable
            // once more.
            awaitLoaded()
        } finally {
            // The server restarts even if an assertion fails, so later tests find it running.
            StubServer.start()
        }
    }
}
