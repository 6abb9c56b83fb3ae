/*
 * Runs the settings journey end to end through MainActivity against the stub server. A user is
 * registered and its session saved before launch, push is turned off from the drawer's settings,
 * and a fresh view model from Koin shows what the server stored. The test then logs out, signs in
 * a second user through the drawer form, turns off email, and reads both users' rows from the stub
 * server's state file. It ends by requesting and downloading the data export and then deleting the
 * account. Every wait goes through await, which moves the main looper's clock on.
 */
package org.solderex.nautica.settings

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowToast
import org.solderex.nautica.AppTest
import org.solderex.nautica.MainActivity
import org.solderex.nautica.SessionManager
import org.solderex.nautica.StubServer
import org.solderex.nautica.account.click
import org.solderex.nautica.account.login
import org.solderex.nautica.account.register
import org.solderex.nautica.account.tick
import org.solderex.nautica.account.type
import org.solderex.nautica.host.HostCredentials
import org.solderex.nautica.waitForText
import org.solderex.nautica.awaitOnMainLooper

/**
 * J17 from the app's start: drawer "Impostazioni", then switches (also after a logout and a login
 * as another user), personal data and account deletion.
 */
class SettingsJobTest : AppTest() {
    /**
     * The empty rule sets no content of its own; the screens come from the activity that
     * ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** The view model's calls resume on the main looper, some after a delay: its clock is moved on. */
    private fun await(condition: () -> Boolean) = compose.awaitOnMainLooper(10, 10_000, condition)

    /** Both switches shown and enabled: the settings are loaded. */
    private fun awaitSwitches() = await { compose.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().size == 2 }

    /**
     * Only the newest toast is checked, by prefix; each wait here uses a different prefix, so an
     * earlier toast cannot satisfy a later wait.
     */
    private fun awaitToast(prefix: String) = await { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    @Test
    fun switchesAreSavedDataIsDownloadedAndTheAccountIsDeleted() {
        StubServer.start()
        HostCredentials.install(ApplicationProvider.getApplicationContext())
        val email = "impostazioni.utente@example.com"
        register(email)
        // Saving the login before launch makes the activity start logged in; data!! fails the test
        // if the login did not succeed.
        SessionManager.saveLoginResponse(login(email, "Prova2024!").data!!)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Inizia i quiz")
            compose.tick(hasContentDescription("Menu"))
            compose.click("Impostazioni")
            awaitSwitches()
            // Switch 0 is push and starts on, so this click turns it off, as the push toast
            // confirms.
            compose.onAllNodes(isToggleable())[0].assertIsOn().performClick()
            awaitToast("Notifiche Push aggiornate.")

            // A new view model shows the values the server kept.
            val reopened = GlobalContext.get().get<SettingsViewModel>()
            await { !reopened.uiState.value.isLoading }
            // The pair is (push, email): push is now off and email is still on.
            assertEquals(false to true, reopened.uiState.value.run { pushEnabled to emailEnabled })

            // Logout and login as another user: the switches act on the account now logged in.
            compose.tick(hasContentDescription("Menu"))
            compose.click("Logout")
            val other = "impostazioni.altro@example.com"
            register(other)
            compose.tick(hasContentDescription("Menu"))
            compose.type("Email", other)
            compose.type("Password", "Prova2024!")
            compose.click("Accedi")
            // Waiting for the user menu and then for idle lets the new session settle before the
            // drawer is opened again.
            compose.waitForText("Menu Utente")
            compose.waitForIdle()
            compose.tick(hasContentDescription("Menu"))
            compose.click("Impostazioni")
            awaitSwitches()
            // Switch 1 is email; it starts on for the new account and is turned off here.
            compose.onAllNodes(isToggleable())[1].assertIsOn().performClick()
            awaitToast("Notifiche Email aggiornate.")
            // The second account has push on and email off, while the first keeps push off and
            // email on, so neither change reached the other account.
            assertEquals(true to false, serverSettings(other))
            assertEquals(false to true, serverSettings(email))

            compose.onNodeWithText("Richiedi i miei dati").performScrollTo().performClick()
            await { compose.onAllNodes(hasText("Scarica i miei dati")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Link valido fino a", substring = true).assertExists()
            compose.onNodeWithText("Scarica i miei dati").performScrollTo().performClick()
            awaitToast("Dati scaricati in ")
            // The text after the prefix is the path of the downloaded file.
            val data = File(ShadowToast.getTextOfLatestToast().removePrefix("Dati scaricati in ")).readText()
            // The export is checked by substring, so the space after each colon must match how the
            // server writes its JSON.
            assertTrue(data.contains("\"email\": \"$other\"") && data.contains("\"email_notifications_enabled\": false"))

            compose.onNodeWithText("Elimina Account").performScrollTo().performClick()
            compose.onNodeWithText("Conferma Elimina").performClick()
            // Deletion clears the local session and returns the app to its start screen, and the
            // server then refuses the deleted account's password.
            await { SessionManager.getLoginResponse() == null }
            compose.waitForText("Inizia i quiz")
            assertEquals("xWRONGCRED", login(other, "Prova2024!").code)
        }
    }

    /** Push and email switches as the server keeps them for this account (its state file). */
    private fun serverSettings(email: String): Pair<Boolean, Boolean> {
        val state = JSONObject(File(StubServer.stateDir, "state.json").readText())
        val users = state.getJSONObject("users")
        // first throws if no user has this email, which fails the test.
        val id = users.keys().asSequence().first { users.getJSONObject(it).getString("email") == email }
        // The settings object is keyed by the user id found under users.
        return state.getJSONObject("settings").getJSONObject(id).run { getBoolean("push_notifications_enabled") to getBoolean("email_notifications_enabled") }
    }
}
