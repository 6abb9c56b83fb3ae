/*
 * Drives a login screen: typed input sits in state flows, and each login path calls AccountService
 * inside viewModelScope. It turns the server's type and code strings into one LoginUiEvent slot
 * that the screen observes, and stores the session through SessionManager on success. Google
 * sign-in, email login, linking and the terms step share socialProviderId, socialIdToken and
 * tempToken. A server answer asking for terms or linking fills some of these, and
 * linkSocialAccount or continueRegistration then reads and clears them before calling a login
 * method again.
 */
package org.solderex.nautica.components.login

import dev.icerock.moko.mvvm.viewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.solderex.nautica.GoogleLoginRequest
import org.solderex.nautica.LinkSocialAccountRequest
import org.solderex.nautica.LoginRequest
import org.solderex.nautica.Config
import org.solderex.nautica.LoginResponse
import org.solderex.nautica.SessionManager
import org.solderex.nautica.network.services.AccountService

/**
 * ViewModel for the login screen.
 * Handles email/password login, Google sign-in and social account linking.
 */
class LoginViewModel(
    private val accountService: AccountService,
    private val baseUrl: String
) : ViewModel() {

    private val _emailInput = MutableStateFlow("")
    val emailInput: StateFlow<String> = _emailInput

    private val _passwordInput = MutableStateFlow("")
    val passwordInput: StateFlow<String> = _passwordInput

    /**
     * Holds at most one pending event. clearUiEvent empties it so that a later event equal to the
     * last one still reaches collectors, because StateFlow skips values equal to its current one.
     */
    private val _uiEvent = MutableStateFlow<LoginUiEvent?>(null)
    val uiEvent: StateFlow<LoginUiEvent?> = _uiEvent

    /**
     * Set from a Google id token when the server asks for terms or linking, and cleared after
     * linking succeeds or the terms step ends. A non-null socialIdToken is what sends
     * continueRegistration back to the Google path.
     */
    var socialProviderId: String? = null
    var socialIdToken: String? = null
    /**
     * Access token returned with a terms code; on the Google path it replaces the id token once
     * terms are accepted.
     */
    private var tempToken: String? = null

    fun onEmailChange(email: String) { _emailInput.value = email }
    fun onPasswordChange(password: String) { _passwordInput.value = password }

    fun clearUiEvent() {
        _uiEvent.value = null
    }

    /**
     * Null or blank gives null, and an absolute http or https URL is returned unchanged. Any other
     * name, such as "a.jpg", becomes the relative path "images/users//a.jpg?v=<current millis>"
     * passed to Config.serverUrl, so each call yields a different query value.
     */
    fun getProfilePicUrl(filename: String?): String? = filename?.let {
        if (it.isBlank()) null
        else if (it.startsWith("http://") || it.startsWith("https://")) it
        else Config.serverUrl("https://www.app-server.example/ulysses/", "images/users//$it?v=${System.currentTimeMillis()}")
    }

    fun handleGoogleSignInResult(idToken: String, acceptedTerms: Boolean = false) {
        // Read once, before launching: continueRegistration clears tempToken right after this
        // call, and a retry must still send the terms step's token.
        val activeToken = tempToken?.takeIf { acceptedTerms } ?: idToken
        viewModelScope.launch {
            val maxRetries = 2
            var retryCount = 0
            var success = false

            // Only exceptions lead to another attempt; any server answer ends the loop.
            while (retryCount < maxRetries && !success) {
                try {
                    // Counted before the call, so the first exception leaves 1 and loops again,
                    // and the second reaches 2 and reports. maxRetries is therefore the total
                    // number of attempts.
                    retryCount++
                    val googleLoginRequest = GoogleLoginRequest("google", activeToken, acceptedTerms)
                    val response = accountService.googleLogin(googleLoginRequest)

                    if (response.type == "positive") {
                        // A positive answer lacking an access token, or carrying a code other than
                        // x0000, is only shown as a message and stores no session.
                        if (response.data?.accessToken != null && response.code == "x0000") {
                            val loginResponse = LoginResponse.fromLoginResponse(response.data)

                            SessionManager.updateSession(loginResponse)

                            _uiEvent.value = LoginUiEvent.LoginSuccess(loginResponse)
                            success = true
                            return@launch
                        } else {
                            _uiEvent.value = LoginUiEvent.ShowMessage(response.message, response.type)
                            success = true
                            return@launch
                        }

                    } else {
                        // Both terms codes keep the returned token and the id token so
                        // continueRegistration can retry. They differ only in the last flag of the
                        // event: false here and true for xTERMNOITACCEPTED. A missing token is
                        // passed as an empty string.
                        if (response.code == "xTUPD") {
                            tempToken = response.data?.accessToken
                            socialIdToken = idToken
                            _uiEvent.value = LoginUiEvent.NavigateToTermsAcceptance(response.data?.accessToken ?: "", _emailInput.value, false)
                            success = true
                            return@launch

                        } else if (response.code == "xTERMNOITACCEPTED") {
                            tempToken = response.data?.accessToken
                            socialIdToken = idToken
                            _uiEvent.value = LoginUiEvent.NavigateToTermsAcceptance(response.data?.accessToken ?: "", _emailInput.value, true)
                            success = true
                            return@launch

                        } else if (response.code == "x0PWD_2CONNECT") {
                            // The id token goes into both fields because linkSocialAccount does
                            // nothing while socialProviderId is null. The email is lowercased here
                            // and later reused by linkSocialAccount.
                            socialProviderId = idToken
                            socialIdToken = idToken
                            _emailInput.value = _emailInput.value.lowercase()
                            _uiEvent.value = LoginUiEvent.LinkSocialAccountRequired(_emailInput.value, socialProviderId, socialIdToken)
                            success = true
                            return@launch

                        } else {
                            _uiEvent.value = LoginUiEvent.ShowMessage(response.message, response.type)
                            success = true
                            return@launch
                        }
                    }
                } catch (e: Exception) {
                    // After the first failure nothing is shown, and the loop tries again at once
                    // with no delay.
                    if (retryCount >= maxRetries) {
                        _uiEvent.value = LoginUiEvent.ShowMessage(
                            "Login Google fallito (dopo $maxRetries tentativi): ${e.message}",
                            "negative"
                        )
                        success = true
                        return@launch
                    }
                }
            }
        }
    }

    fun performEmailPasswordLogin(acceptedTerms: Boolean = false) {
        // Blank input is rejected before any coroutine starts.
        if (emailInput.value.isBlank() || passwordInput.value.isBlank()) {
            _uiEvent.value = LoginUiEvent.ShowMessage("Email e password sono obbligatori.", "negative")
            return
        }

        viewModelScope.launch {
            try {
                _uiEvent.value = LoginUiEvent.ShowMessage("Login in corso...", "info")

                val loginRequest = LoginRequest(emailInput.value, passwordInput.value, acceptedTerms)
                val response = accountService.userLogin(loginRequest)

                if (response.type == "positive") {
                    if (response.data?.accessToken != null && response.code == "x0000") {
                        val loginResponse = LoginResponse.fromLoginResponse(response.data)

                        SessionManager.updateSession(loginResponse)

                        _uiEvent.value = LoginUiEvent.LoginSuccess(loginResponse)
                        // Inputs are cleared only on full success, so a failed attempt keeps them
                        // for editing.
                        _emailInput.value = ""
                        _passwordInput.value = ""
                    } else {
                        _uiEvent.value = LoginUiEvent.ShowMessage(response.message, response.type)
                    }

                } else {
                    // Unlike the Google path, socialIdToken is not set here. Unless an earlier
                    // Google answer left it set, continueRegistration therefore falls back to
                    // performEmailPasswordLogin.
                    if (response.code == "xTUPD") {
                        tempToken = response.data?.accessToken
                        _uiEvent.value = LoginUiEvent.NavigateToTermsAcceptance(response.data?.accessToken ?: "", _emailInput.value, false)
                    } else if (response.code == "xTERMNOITACCEPTED") {
                        tempToken = response.data?.accessToken
                        _uiEvent.value = LoginUiEvent.NavigateToTermsAcceptance(response.data?.accessToken ?: "", _emailInput.value, true)
                    } else {
                        _uiEvent.value = LoginUiEvent.ShowMessage(response.message, response.type)
                    }
                }
            } catch (e: Exception) {
                _uiEvent.value = LoginUiEvent.ShowMessage("Errore di connessione: ${e.message}", "negative")
            }
        }
    }

    fun linkSocialAccount(password: String) {
        // Copied before launching, so the request uses the state as it was when the method was
        // called.
        val currentEmail = emailInput.value
        val currentProviderId = socialProviderId
        val currentIdToken = socialIdToken

        if (currentProviderId != null && currentEmail.isNotBlank() && password.isNotBlank()) {
            viewModelScope.launch {
                try {
                    val linkRequest = LinkSocialAccountRequest("google", currentProviderId, currentEmail, password)
                    val response = accountService.linkSocialAccount(linkRequest)
                    if (response.type == "positive" && response.code == "U_LINK_OK") {
                        _uiEvent.value = LoginUiEvent.ShowMessage(response.message, "positive")
                        _passwordInput.value = ""
                        // The fields are cleared before sign-in runs again, so the saved
                        // currentIdToken is what makes that call possible. The call launches its
                        // own coroutine and may land in the terms or linking branch again.
                        socialProviderId = null
                        socialIdToken = null
                        currentIdToken?.let { handleGoogleSignInResult(it) }
                    } else {
                        _uiEvent.value = LoginUiEvent.ShowMessage(response.message, response.type)
                    }
                } catch (e: Exception) {
                    _uiEvent.value = LoginUiEvent.ShowMessage("Errore durante il collegamento social.", "negative")
                }
            }
        } else {
            _uiEvent.value = LoginUiEvent.ShowMessage("Dati insufficienti per il collegamento.", "negative")
        }
    }

    fun continueRegistration(accepted: Boolean) {
        if (accepted) {
            // The Google call reads tempToken before it returns, so the clearing below does not
            // affect that request; the email call never reads tempToken.
            socialIdToken?.let { handleGoogleSignInResult(it, acceptedTerms = true) } ?: performEmailPasswordLogin(acceptedTerms = true)
        } else {
            socialIdToken = null
            tempToken = null
            _uiEvent.value = LoginUiEvent.ShowMessage("Registrazione annullata.", "info")
        }
        // Runs on both branches, so every terms decision leaves no social or temporary token
        // behind.
        socialIdToken = null
        tempToken = null
    }
}
