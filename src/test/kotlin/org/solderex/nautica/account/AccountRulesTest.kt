/*
 * Checks account rules below the UI: token renewal and session end, saving a profile picture
 * followed by a refused username, and the password reset's local and server refusals. StubServer
 * is started before every test. The tests work on the app's singletons (SessionManager,
 * AppHttpClient, AuthTokenManager) directly, or through real view models built on the shared
 * accounts service. The HTTP client reads its tokens from SessionManager, so after tokens are
 * swapped by hand the client is reset. Asynchronous view model work is awaited with until, which
 * idles the main looper.
 */
package org.solderex.nautica.account

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.solderex.nautica.AppHttpClient
import org.solderex.nautica.AppTest
import org.solderex.nautica.AuthState
import org.solderex.nautica.ForgotPasswordViewModel
import org.solderex.nautica.SessionManager
import org.solderex.nautica.StubServer
import org.solderex.nautica.components.profile.ProfileViewModel
import org.solderex.nautica.network.AuthTokenManager
import org.solderex.nautica.network.getBaseUrl
import org.solderex.nautica.network.getPlatformHttpClient
import org.solderex.nautica.network.services.ProfileService
import org.solderex.nautica.repository.AccountRepositoryImpl
import org.solderex.nautica.utils.Resource

/** J9 (token renewal, session end) and the refusals the profile and password reset branch on. */
class AccountRulesTest : AppTest() {
    /**
     * A getter, so each access returns the application context of the running test.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() = StubServer.start()

    /**
     * Sends a profile update for the seeded account through the app's HTTP client, so it carries
     * whatever tokens SessionManager holds at call time; the renewal checks below use it as the
     * request that triggers a renewal.
     */
    private fun updateProfile() =
        runBlocking { accounts.updateLoginUserProfile("mario.rossi", "Mario", "Rossi", "mario.rossi@example.com", null) }

    @Test
    fun expiredAccessTokenIsRenewedAndARevokedSessionIsCleared() {
        // Starts from a real login so the session holds a valid refresh token; data!! fails the
        // test if the seeded login is refused.
        SessionManager.saveLoginResponse(login().data!!)
        val firstRefresh = SessionManager.getRefreshToken()!!
        // Puts in an access token the server refuses, so the next request has to renew.
        SessionManager.updateTokens("at_expired", null)
        AppHttpClient.resetClientInstance() // the app's client reads the session's tokens anew, as after a login
        // The update still succeeds, so the refused token was renewed and the request retried;
        // both tokens must differ from the ones held before.
        assertEquals("positive", updateProfile().type)
        assertNotEquals("at_expired", SessionManager.getAuthToken())
        assertNotEquals(firstRefresh, SessionManager.getRefreshToken())

        // Refresh tokens are single use: the first one is revoked by the renewal above.
        SessionManager.updateTokens("at_expired", firstRefresh)
        // Without this reset the client would keep the tokens it had already read, and the revoked
        // refresh token would never be sent.
        AppHttpClient.resetClientInstance()
        // This time renewal is refused, so the update fails and the session is cleared: there is
        // no stored login and the state is LOGGED_OUT.
        assertNotEquals("positive", updateProfile().type)
        assertNull(SessionManager.getLoginResponse())
        assertEquals(AuthState.LOGGED_OUT, SessionManager.authState.value)
        // A direct renewal after the session is cleared also reports false.
        assertEquals(false, runBlocking { AuthTokenManager.renewToken() })
    }

    @Test
    fun profilePictureIsSavedAndAServerRefusalStaysAnError() {
        // A fresh account, so changing its picture and username leaves the seeded users as they
        // are for other tests.
        register("foto.utente@example.com")
        SessionManager.saveLoginResponse(login("foto.utente@example.com", "Prova2024!").data!!)
        val profiles = ProfileService(getPlatformHttpClient(), getBaseUrl())
        // The view model gets the same ProfileService instance that the test queries later, so the
        // stored picture is read back through the app's own service.
        val viewModel = ProfileViewModel(app, profiles, accounts, getBaseUrl())
        // Fills the form from the stored login so the view model has the current user's data to
        // send.
        viewModel.setInitialProfileData(SessionManager.getLoginResponse()!!)
        // Writes a short temp file with a .jpg name, whose file Uri is then handed to the view
        // model as the chosen picture.
        val jpeg = File.createTempFile("pic", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32) + ByteArray(64)) }
        viewModel.onProfilePictureUriChange(Uri.fromFile(jpeg))
        viewModel.updateProfile()
        // profileState stays Loading while the request runs; until idles the main looper so the
        // result can arrive.
        until { viewModel.profileState !is Resource.Loading }
        assertTrue(viewModel.profileState is Resource.Success && viewModel.showSuccessDialog)
        // The session's profilePic holds the file name the server assigned, and the profile
        // service must return it under the server's images/users/ path.
        val picture = SessionManager.getLoginResponse()!!.user.profilePic!!
        assertEquals(StubServer.url + "images/users/" + picture, runBlocking { profiles.getUserProfile() }.data!!.profilePictureUrl)

        viewModel.dismissSuccessDialog()
        // This username belongs to the seeded account, so the server refuses the change.
        viewModel.onUsernameChange("mario.rossi")
        viewModel.updateProfile()
        until { viewModel.profileState !is Resource.Loading }
        // The refusal surfaces as a Resource.Error with the server's message, and the stored
        // session keeps the old username.
        assertEquals("Il nome utente scelto è già in uso.", (viewModel.profileState as Resource.Error).message)
        assertEquals("foto.utente", SessionManager.getLoginResponse()!!.user.username)
    }

    @Test
    fun passwordResetRefusesDifferingPasswordsAndAWrongTemporaryPassword() {
        // The view model works through a repository that wraps the shared accounts service.
        val viewModel = ForgotPasswordViewModel(AccountRepositoryImpl(accounts))
        viewModel.onEmailChange("mario.rossi@example.com")
        viewModel.forgotPassword()
        // The reset fields are filled only after the server has accepted the email, as on the
        // screen.
        until { viewModel.uiState.value.isEmailSent }
        // The temporary password is wrong, but the first attempt stops earlier, on the two
        // differing new passwords.
        viewModel.onTemporaryPasswordChange("sbagliata1")
        viewModel.onNewPasswordChange("Nuova2024!")
        viewModel.onConfirmPasswordChange("Nuova2025!")
        // The mismatch message is asserted straight after the call without waiting, so it is set
        // synchronously, before any server request.
        viewModel.resetPassword()
        assertEquals("Le password non coincidono.", viewModel.uiState.value.message)

        viewModel.onConfirmPasswordChange("Nuova2024!")
        viewModel.resetPassword()
        // With matching passwords the request goes out; the wrong temporary password comes back as
        // an error message and the reset flag stays false.
        until { !viewModel.uiState.value.isLoading }
        assertEquals("Password temporanea non valida o scaduta.", viewModel.uiState.value.message)
        assertTrue(viewModel.uiState.value.isMessageError && !viewModel.uiState.value.isPasswordReset)
    }
}
