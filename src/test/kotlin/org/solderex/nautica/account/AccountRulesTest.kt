package org.solderex.nautica.account

import android.app.Application
import android.net.Uri
import android.os.Looper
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.solderex.nautica.AppTestRunner
import org.solderex.nautica.AuthState
import org.solderex.nautica.ForgotPasswordViewModel
import org.solderex.nautica.LoginRequest
import org.solderex.nautica.SessionManager
import org.solderex.nautica.components.profile.ProfileViewModel
import org.solderex.nautica.network.AuthTokenManager
import org.solderex.nautica.network.getBaseUrl
import org.solderex.nautica.network.getPlatformHttpClient
import org.solderex.nautica.network.services.AccountService
import org.solderex.nautica.network.services.ProfileService
import org.solderex.nautica.repository.AccountRepositoryImpl
import org.solderex.nautica.utils.Resource

@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class AccountRulesTest {
    private lateinit var server: Process
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val accounts get() = AccountService(getPlatformHttpClient(), getBaseUrl())

    @Before
    fun startServer() {
        server = ProcessBuilder("python3", "stubs/server.py", "--state-dir", Files.createTempDirectory("account").toString())
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val port = server.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim()
        System.setProperty("odysseus.server.url", "http://127.0.0.1:$port/ulysses/")
        SessionManager.initialize(app)
        SessionManager.clearLoginResponse()
    }

    @After
    fun stopServer() = server.destroy()

    private fun login() = runBlocking {
        SessionManager.saveLoginResponse(accounts.userLogin(LoginRequest("mario.rossi@example.com", "Timone2024!", false)).data!!)
    }

    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun updateProfile(service: AccountService = accounts) =
        runBlocking { service.updateLoginUserProfile("mario.rossi", "Mario", "Rossi", "mario.rossi@example.com", null) }

    @Test
    fun expiredAccessTokenIsRenewedAndARevokedSessionIsCleared() {
        login()
        val firstRefresh = SessionManager.getRefreshToken()!!
        SessionManager.updateTokens("at_expired", null)
        assertEquals("positive", updateProfile().type)
        assertNotEquals("at_expired", SessionManager.getAuthToken())
        assertNotEquals(firstRefresh, SessionManager.getRefreshToken())

        // Refresh tokens are single use: the first one is revoked by the renewal above.
        SessionManager.updateTokens("at_expired", firstRefresh)
        assertNotEquals("positive", updateProfile().type)
        assertNull(SessionManager.getLoginResponse())
        assertEquals(AuthState.LOGGED_OUT, SessionManager.authState.value)
        assertEquals(false, runBlocking { AuthTokenManager.renewToken() })
    }

    @Test
    fun profileChangesAreSavedAndARefusalStaysAnError() {
        login()
        val profiles = ProfileService(getPlatformHttpClient(), getBaseUrl())
        val viewModel = ProfileViewModel(app, profiles, accounts, getBaseUrl())
        viewModel.setInitialProfileData(SessionManager.getLoginResponse()!!)
        val jpeg = File.createTempFile("pic", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32) + ByteArray(64)) }
        viewModel.onFirstnameChange("Marco")
        viewModel.onProfilePictureUriChange(Uri.fromFile(jpeg))
        viewModel.updateProfile()
        until { viewModel.profileState !is Resource.Loading }
        assertTrue(viewModel.profileState is Resource.Success && viewModel.showSuccessDialog)
        val user = SessionManager.getLoginResponse()!!.user
        assertEquals("Marco", user.firstname)
        assertTrue(user.profilePic!!.endsWith(".jpg"))
        assertEquals("Marco", runBlocking { profiles.getUserProfile() }.data!!.firstname)

        viewModel.dismissSuccessDialog()
        viewModel.onUsernameChange("anna.bianchi")
        viewModel.updateProfile()
        until { viewModel.profileState !is Resource.Loading }
        assertEquals("Il nome utente scelto è già in uso.", (viewModel.profileState as Resource.Error).message)
        assertEquals("mario.rossi", SessionManager.getLoginResponse()!!.user.username)
    }

    @Test
    fun passwordResetRefusesDifferingPasswordsAndAWrongTemporaryPassword() {
        val viewModel = ForgotPasswordViewModel(AccountRepositoryImpl(accounts))
        viewModel.onEmailChange("mario.rossi@example.com")
        viewModel.forgotPassword()
        until { viewModel.uiState.value.isEmailSent }
        viewModel.onTemporaryPasswordChange("sbagliata1")
        viewModel.onNewPasswordChange("Nuova2024!")
        viewModel.onConfirmPasswordChange("Nuova2025!")
        viewModel.resetPassword()
        assertEquals("Le password non coincidono.", viewModel.uiState.value.message)

        viewModel.onConfirmPasswordChange("Nuova2024!")
        viewModel.resetPassword()
        until { !viewModel.uiState.value.isLoading }
        assertEquals("Password temporanea non valida o scaduta.", viewModel.uiState.value.message)
        assertTrue(viewModel.uiState.value.isMessageError && !viewModel.uiState.value.isPasswordReset)
    }
}
