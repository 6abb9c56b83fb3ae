package org.solderex.nautica.settings

import android.app.Application
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import org.solderex.nautica.AppHttpClient
import org.solderex.nautica.AppTestRunner
import org.solderex.nautica.LoginRequest
import org.solderex.nautica.LoginResponse
import org.solderex.nautica.SessionManager
import org.solderex.nautica.User
import org.solderex.nautica.network.getBaseUrl
import org.solderex.nautica.network.getPlatformHttpClient
import org.solderex.nautica.network.services.AccountService
import org.solderex.nautica.network.services.SettingsService

@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class SettingsScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = screenRule(compose)
    private lateinit var server: Process
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val accounts get() = AccountService(getPlatformHttpClient(), getBaseUrl())

    @Before
    fun startServer() {
        server = ProcessBuilder("python3", "stubs/server.py", "--state-dir", Files.createTempDirectory("settings").toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val port = server.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim()
        System.setProperty("odysseus.server.url", "http://127.0.0.1:$port/ulysses/")
        SessionManager.initialize(app)
        SessionManager.clearLoginResponse()
    }

    @After
    fun stopServer() = server.destroy()

    private fun login() =
        runBlocking { accounts.userLogin(LoginRequest("mario.rossi@example.com", "Timone2024!", true)) }

    private fun openSettings(onBack: () -> Unit = {}, onLogout: () -> Unit = {}): SettingsViewModel {
        AppHttpClient.resetClientInstance()
        val viewModel = SettingsViewModel(SettingsService(getPlatformHttpClient(), getBaseUrl()), app)
        compose.setContent { SettingsScreen(onBack, {}, onLogout, viewModel) }
        return viewModel
    }

    private fun await(condition: () -> Boolean) = compose.waitUntil(10_000) {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        condition()
    }

    private fun SettingsViewModel.awaitIdle() = await { !uiState.value.isLoading }

    @Test
    fun switchesAreSavedDataIsDownloadedAndTheAccountIsDeleted() {
        SessionManager.saveLoginResponse(login().data!!)
        var loggedOut = false
        val viewModel = openSettings(onLogout = { loggedOut = true })
        viewModel.awaitIdle()
        compose.onAllNodes(isToggleable())[0].assertIsOn().performClick()
        await { ShadowToast.getTextOfLatestToast() == "Notifiche Push aggiornate." }

        // A new screen shows the values the server kept.
        val reopened = SettingsViewModel(SettingsService(getPlatformHttpClient(), getBaseUrl()), app)
        await { !reopened.uiState.value.isLoading }
        assertEquals(false to true, reopened.uiState.value.run { pushEnabled to emailEnabled })

        compose.onNodeWithText("Richiedi i miei dati").performScrollTo().performClick()
        await { viewModel.uiState.value.downloadLink != null }
        compose.onNodeWithText("Scarica i miei dati").performScrollTo().performClick()
        await { ShadowToast.getTextOfLatestToast().startsWith("Dati scaricati in ") }
        val file = File(ShadowToast.getTextOfLatestToast().removePrefix("Dati scaricati in "))
        assertTrue(file.readText().contains("\"email\": \"mario.rossi@example.com\""))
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
        SessionManager.saveLoginResponse(login().data!!)
        val viewModel = openSettings()
        viewModel.awaitIdle()
        compose.onNodeWithText("Richiedi i miei dati").performScrollTo().performClick()
        await { viewModel.uiState.value.downloadLink != null }
        server.destroy()
        server.waitFor()

        compose.onAllNodes(isToggleable())[1].performClick()
        await { ShadowToast.getTextOfLatestToast().startsWith("An unexpected error") }
        viewModel.awaitIdle()
        compose.onAllNodes(isToggleable())[1].assertIsOn()

        compose.onNodeWithText("Scarica i miei dati").performScrollTo().performClick()
        await { ShadowToast.getTextOfLatestToast().startsWith("Download non riuscito") }
        assertEquals(false, viewModel.uiState.value.isLoading)
    }
}
