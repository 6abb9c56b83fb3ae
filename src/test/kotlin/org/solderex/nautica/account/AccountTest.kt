/*
 * Drives the account journeys through the full app UI under Robolectric: email and Google login,
 * terms acceptance, account linking, registration with a picture, password reset from the mailed
 * temporary password, logout and profile editing. Before each test StubServer is started and
 * HostCredentials installed. Most tests then launch MainActivity and wait for the home text. Steps
 * go through the shared click, type and tick helpers. Outcomes are checked on screen and in
 * SessionManager, or by logging in again against the server.
 */
package org.solderex.nautica.account

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.solderex.nautica.AppTest
import org.solderex.nautica.GoogleLoginRequest
import org.solderex.nautica.InitialAppData
import org.solderex.nautica.MainActivity
import org.solderex.nautica.SessionManager
import org.solderex.nautica.StubServer
import org.solderex.nautica.host.HostCredentials
import org.solderex.nautica.navigationroutes.MainContent
import org.solderex.nautica.navigationroutes.ScreenRoute
import org.solderex.nautica.waitForText

/** J3–J8 and J10 from the app's start: drawer, registration, terms and profile screens. */
@Config(qualifiers = "h1600dp")
class AccountTest : AppTest() {
    /**
     * An empty rule: ActivityScenario launches the activity separately, and the rule finds
     * whatever content it shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        StubServer.start()
        // Installed before each test so Google sign-in has host credentials; tests choose the
        // signed-in account by assigning HostCredentials.account.
        HostCredentials.install(app)
    }

    /**
     * Waits for the home screen text so later steps do not run against a UI that is still being
     * built; callers close the scenario with use.
     */
    private fun startApp(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { compose.waitForText("Inizia i quiz") }

    private fun openDrawer() = compose.tick(hasContentDescription("Menu"))

    @Test
    fun emailLoginRefusesBlankFieldsAndAWrongPasswordThenKeepsTheSession() = startApp().use {
        openDrawer()
        // The first attempt, with both fields empty, must show the required-fields message.
        compose.click("Accedi")
        compose.waitForText("Email e password sono obbligatori.")
        compose.type("Email", "mario.rossi@example.com")
        // A wrong password keeps the user on the form and shows the credentials message.
        compose.type("Password", "Timone2023!")
        compose.click("Accedi")
        compose.waitForText("Email o password non corretti.")
        compose.type("Password", "Timone2024!")
        compose.click("Accedi")
        // On success the user menu and the email appear, and the session holds the seeded
        // username.
        compose.waitForText("Menu Utente")
        compose.waitForText("mario.rossi@example.com")
        assertEquals("mario.rossi", SessionManager.getLoginResponse()!!.user.username)
    }

    @Test
    fun newGoogleUserAcceptsTheTermsAndAPasswordAccountIsLinked() = startApp().use {
        // Set before the click, so the Google flow signs in as this account, which lands on the
        // welcome terms screen.
        HostCredentials.account = HostCredentials.Account("g-1001", "giulia.neri@example.com", "Giulia", "Neri")
        openDrawer()
        compose.click("Accedi con Google")
        compose.waitForText("Benvenuto!")
        // Ticks the first displayed toggleable node, the terms checkbox, before accepting.
        compose.tick(isToggleable())
        compose.click("Accetta e Continua")
        compose.waitForText("Menu Utente")
        assertEquals("giulia.neri@example.com", SessionManager.getLoginResponse()!!.user.email)

        openDrawer()
        compose.click("Logout")
        // Registers a password account with the same email that the next Google account uses, so
        // that Google sign-in asks to link the two accounts with the password.
        register("collega.utente@example.com")
        HostCredentials.account = HostCredentials.Account("g-2002", "collega.utente@example.com", "Collega", "Utente")
        openDrawer()
        compose.click("Accedi con Google")
        compose.waitForText("Collega Account Social")
        // The registered account's password confirms the link.
        compose.type("Password", "Prova2024!")
        compose.click("Collega Account")
        compose.waitForText("Menu Utente")
        assertEquals("collega.utente", SessionManager.getLoginResponse()!!.user.username)
    }

    @Test
    fun registrationShowsFieldErrorsAndATakenEmailThenCreatesTheAccountWithPicture() = startApp().use { scenario ->
        openDrawer()
        compose.click("Registrati")
        compose.waitForText("Registrazione")
        // Submitting the empty form shows the per-field errors, including the one for the
        // unaccepted terms.
        compose.click("Registrati")
        compose.waitForText("Il nome utente è obbligatorio")
        compose.waitForText("Devi accettare i termini per registrarti")
        // The seeded email is taken, so the first full submit is refused with the email message.
        mapOf("Nome Utente" to "nuovo.utente", "Nome" to "Nuovo", "Cognome" to "Utente", "Email" to "mario.rossi@example.com",
            "Password" to "Prova2024!", "Conferma Password" to "Prova2024!").forEach { (label, text) -> compose.type(label, text) }
        compose.tick(isToggleable())
        compose.click("Registrati")
        compose.waitForText("Esiste già un account registrato con questa email.")
        compose.click("OK")

        // Tapping the photo slot starts an activity for a result, and the shadow records that
        // request.
        compose.tick(hasContentDescription("Aggiungi foto profilo"))
        val jpeg = File.createTempFile("pic", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32) + ByteArray(64)) }
        // Answers the recorded picker request with the temp file's Uri, as a picker returning a
        // chosen image would.
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg)))
        }
        // Waits for the picture node to appear, showing the Uri was taken, before submitting.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Foto Profilo")).fetchSemanticsNodes().isNotEmpty() }
        // Only the email is changed; the other fields keep what was typed before the refusal.
        compose.type("Email", "nuovo.utente@example.com")
        compose.click("Registrati")
        compose.waitForText("Registrazione completata")
        compose.click("OK")
        compose.waitForText("Inizia i quiz")
        // Logging in as the new account shows that the server stored a picture for it.
        assertNotNull(login("nuovo.utente@example.com", "Prova2024!").data!!.user.profilePic)
    }

    @Test
    fun temporaryPasswordFromTheMailSetsTheNewPassword() = startApp().use {
        // A dedicated account, so changing its password does not affect the logins of other tests.
        register("reset.utente@example.com")
        openDrawer()
        compose.click("Password dimenticata?")
        compose.type("Email", "reset.utente@example.com")
        compose.click("Invia Richiesta")
        compose.waitForText("Imposta Nuova Password")
        // Reads the temporary password from the stub server's newest mail, so the reset request
        // must come before this line.
        compose.type("Password Temporanea (da email)", mailedTemporaryPassword())
        compose.type("Nuova Password", "Vela2025!")
        compose.type("Conferma Nuova Password", "Vela2025!")
        compose.click("Reimposta Password")
        compose.waitForText("Accedi con Google")
        // The old password now gets a different code from the new one, so after the reset only the
        // new password signs in.
        assertEquals("xWRONGCRED", login("reset.utente@example.com", "Prova2024!").code)
        assertEquals("x0000", login("reset.utente@example.com", "Vela2025!").code)
    }

    @Test
    fun termsRouteSavesTheAcceptedSessionAndAnnullaGoesBack() {
        // Registers ComponentActivity with the shadow package manager so that ActivityScenario can
        // launch it in place of MainActivity.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        val account = HostCredentials.Account("g-3003", "termini.utente@example.com", "Termini", "Utente")
        // Each call does a fresh Google login for an account that has not accepted the terms,
        // asserts the server's code for that case and returns the access token.
        fun tempToken() = runBlocking { accounts.googleLogin(GoogleLoginRequest("google", HostCredentials.idToken(account))) }
            .also { assertEquals("xTERMNOITACCEPTED", it.code) }.data!!.accessToken
        lateinit var nav: NavHostController
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { nav = rememberNavController().also { n -> MainContent(n, InitialAppData.EMPTY) {} } } }
            compose.waitForText("Inizia i quiz")
            // Navigation runs on the main thread through onActivity.
            scenario.onActivity { nav.navigate(ScreenRoute.TermsAcceptance.createRoute(tempToken(), account.email)) }
            // Cancelling returns home without saving a session.
            compose.click("Annulla")
            compose.waitForText("Inizia i quiz")
            assertNull(SessionManager.getLoginResponse())

            // A new token for the second attempt; the route is opened again from home.
            scenario.onActivity { nav.navigate(ScreenRoute.TermsAcceptance.createRoute(tempToken(), account.email)) }
            compose.waitForText("Benvenuto, termini.utente@example.com!")
            compose.tick(isToggleable())
            compose.click("Accetta e Continua")
            compose.waitForText("Inizia i quiz")
            assertEquals("termini.utente@example.com", SessionManager.getLoginResponse()!!.user.email)
        }
    }

    @Test
    fun logoutClearsTheSessionAndGoesHome() {
        // The session is saved before launch, so the app starts logged in.
        SessionManager.saveLoginResponse(login().data!!)
        startApp().use {
            openDrawer()
            compose.click("Visualizza Profilo")
            compose.waitForText("Il Mio Profilo")
            openDrawer()
            compose.click("Logout")
            compose.waitForText("Inizia i quiz")
            // The Google sign-in option appears again once logged out.
            compose.waitForText("Accedi con Google")
            assertNull(SessionManager.getLoginResponse())
        }
    }

    @Test
    fun profileShowsTheSessionAndSavesTheChangedName() {
        // A fresh account, so renaming it leaves the seeded user as it is.
        register("profilo.utente@example.com")
        SessionManager.saveLoginResponse(login("profilo.utente@example.com", "Prova2024!").data!!)
        startApp().use {
            openDrawer()
            compose.click("Visualizza Profilo")
            compose.waitForText("profilo.utente@example.com")
            compose.type("Nome", "Paola")
            compose.click("Salva Modifiche")
            compose.waitForText("Profilo Aggiornato")
            compose.click("OK")
            compose.waitForText("Inizia i quiz")
            assertEquals("Paola", SessionManager.getLoginResponse()!!.user.firstname)
            // Checked both in the local session and by a new server login, which shows the save
            // reached the server.
            assertEquals("Paola", login("profilo.utente@example.com", "Prova2024!").data!!.user.firstname)
        }
    }
}
