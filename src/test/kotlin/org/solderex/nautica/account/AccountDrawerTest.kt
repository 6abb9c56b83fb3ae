package org.solderex.nautica.account

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.solderex.nautica.AppTestRunner
import org.solderex.nautica.ForgotPasswordViewModel
import org.solderex.nautica.SessionManager
import org.solderex.nautica.components.login.LoginDrawerContent
import org.solderex.nautica.components.login.LoginViewModel
import org.solderex.nautica.host.HostCredentials
import org.solderex.nautica.network.getBaseUrl
import org.solderex.nautica.network.getPlatformHttpClient
import org.solderex.nautica.network.services.AccountService
import org.solderex.nautica.repository.AccountRepository
import org.solderex.nautica.repository.AccountRepositoryImpl

@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class AccountDrawerTest : AccountTestBase() {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    @Before
    fun openDrawer() {
        startKoin {
            androidContext(app)
            modules(module {
                single { AccountService(getPlatformHttpClient(), getBaseUrl()) }
                single<AccountRepository> { AccountRepositoryImpl(get()) }
                factory { LoginViewModel(get(), getBaseUrl()) }
                factory { ForgotPasswordViewModel(get()) }
            })
        }
        HostCredentials.install(app)
        compose.setContent {
            LoginDrawerContent(
                onLoginSuccess = {}, onLogout = { SessionManager.clearLoginResponse() },
                onNavigateToRegistration = {}, onNavigateToProfile = {}, onNavigateToSettings = {}
            )
        }
    }

    @After
    fun closeKoin() = stopKoin()

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    private fun type(label: String, text: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)
    private fun awaitText(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun emailLoginRefusesBlankFieldsAndAWrongPasswordThenKeepsTheSession() {
        click("Accedi")
        awaitText("Email e password sono obbligatori.")
        type("Email", "mario.rossi@example.com")
        type("Password", "Timone2023!")
        click("Accedi")
        awaitText("Email o password non corretti.")
        type("Password", "Timone2024!")
        click("Accedi")
        awaitText("Menu Utente")
        compose.onNodeWithText("mario.rossi").assertExists()
        assertEquals("mario.rossi@example.com", SessionManager.getLoginResponse()!!.user.email)
    }

    @Test
    fun newGoogleUserAcceptsTheTermsAndAPasswordAccountIsLinked() {
        HostCredentials.account = HostCredentials.Account("g-1001", "giulia.neri@example.com", "Giulia", "Neri")
        click("Accedi con Google")
        awaitText("Benvenuto!")
        compose.onNode(isToggleable()).performClick()
        click("Accetta e Continua")
        awaitText("Menu Utente")
        assertEquals("giulia.neri@example.com", SessionManager.getLoginResponse()!!.user.email)

        click("Logout")
        awaitText("Accedi con Google")
        HostCredentials.account = HostCredentials.Account("g-2002", "mario.rossi@example.com", "Mario", "Rossi")
        click("Accedi con Google")
        awaitText("Collega Account Social")
        type("Password", "Timone2024!")
        click("Collega Account")
        awaitText("Menu Utente")
        assertEquals("mario.rossi", SessionManager.getLoginResponse()!!.user.username)
    }

    @Test
    fun temporaryPasswordFromTheMailResetsThePassword() {
        click("Password dimenticata?")
        type("Email", "mario.rossi@example.com")
        click("Invia Richiesta")
        awaitText("Imposta Nuova Password")
        type("Password Temporanea (da email)", mailedTemporaryPassword())
        type("Nuova Password", "Vela2025!")
        type("Conferma Nuova Password", "Vela2025!")
        click("Reimposta Password")
        awaitText("Accedi con Google")
        assertEquals("xWRONGCRED", login().code)
        assertEquals("x0000", login(password = "Vela2025!").code)
    }
}
