package org.solderex.nautica.settings

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.solderex.nautica.AppHttpClient
import org.solderex.nautica.AppTest
import org.solderex.nautica.LoginRequest
import org.solderex.nautica.LoginResponse
import org.solderex.nautica.SessionManager
import org.solderex.nautica.StubServer
import org.solderex.nautica.User
import org.solderex.nautica.network.services.AccountService

/** J17: the settings screen on the view model Koin gives, against the stub server. */
class SettingsScreenTest : AppTest() {
    private val compose = createComposeRule()
    @get:Rule val rules = screenRule(compose)
    private val accounts get() = GlobalContext.get().get<AccountService>()
    private val email = "velista.${UUID.randomUUID().toString().take(8)}@example.com"

    @Before
    fun startServer() = StubServer.start()

    private fun login() = runBlocking { accounts.userLogin(LoginRequest(email, "Scotta2024!", true)) }

    /** A new account of its own (this one gets deleted), logged in as the drawer's login does. */
    private fun loginNewUser() {
        runBlocking { accounts.userRegister(email.substringBefore('@'), "Vela", "Test", email, "Scotta2024!", null, "2026-01-01", "1.0") }
        SessionManager.saveLoginResponse(login().data!!)
        AppHttpClient.resetClientInstance()
    }

    private fun openSettings(onBack: () -> Unit = {}, onLogout: () -> Unit = {}) =
        compose.setContent { SettingsScreen(onBack, {}, onLogout) }

    /** The view model's calls resume on the main looper, some after a delay: its clock is moved on. */
    private fun await(condition: () -> Boolean) = compose.waitUntil(10_000) {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        condition()
    }

    private fun awaitToast(prefix: String) = await { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    private fun switch(index: Int) = compose.onAllNodes(isToggleable())[index]

    private fun awaitLoaded() = await { compose.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().size == 2 }

    @Test
    fun switchesAreSavedDataIsDownloadedAndTheAccountIsDeleted() {
        loginNewUser()
        var loggedOut = false
        openSettings(onLogout = { loggedOut = true })
        awaitLoaded()
        switch(0).assertIsOn().performClick()
        awaitToast("Notifiche Push aggiornate.")

        // A new view model shows the values the server kept.
        val reopened = GlobalContext.get().get<SettingsViewModel>()
        await { !reopened.uiState.value.isLoading }
        assertEquals(false to true, reopened.uiState.value.run { pushEnabled to emailEnabled })

        compose.onNodeWithText("Richiedi i miei dati").performScrollTo().performClick()
        await { compose.onAllNodes(hasText("Scarica i miei dati")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Link valido fino a", substring = true).assertExists()
        compose.onNodeWithText("Scarica i miei dati").performScrollTo().performClick()
        awaitToast("Dati scaricati in ")
        val file = File(ShadowToast.getTextOfLatestToast().removePrefix("Dati scaricati in "))
        assertTrue(file.readText().contains("\"email\": \"$email\""))
        assertTrue(file.readText().contains("\"push_notifications_enabled\": false"))

        compose.onNodeWithText("Elimina Account").performScrollTo().performClick()
        compose.onNodeWithText("Conferma Elimina").performClick()
        await { loggedOut }
        assertNotEquals("x0000", login().code)
    }

    @Test
    fun anExpiredSessionClosesTheScreen() {
        val user = User(id = 1, username = "mario.rossi", firstname = "Mario", email = "mario.rossi@example.com")
        SessionManager.saveLoginResponse(LoginResponse("scaduto", "revocato", user))
        var closed = false
        openSettings(onBack = { closed = true })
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
        StubServer.stop()
        try {
            switch(1).performClick()
            awaitToast("An unexpected error")
            awaitLoaded()
            switch(1).assertIsOn()

            compose.onNodeWithText("Scarica i miei dati").performScrollTo().performClick()
            awaitToast("Download non riuscito")
            awaitLoaded()
        } finally {
            StubServer.start()
        }
    }
}
