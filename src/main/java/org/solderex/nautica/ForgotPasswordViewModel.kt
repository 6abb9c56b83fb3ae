/*
 * Drives the two-step password recovery. The screen writes its fields through the change handlers,
 * forgotPassword sends the email, and resetPassword later sends that same email from the state
 * along with the temporary and new passwords. All state lives in one ForgotPasswordUiState that is
 * replaced through update and exposed read-only. In both calls a response code of x0000 counts as
 * success and any other code as a server error whose message is shown, while a failed Result
 * becomes a connection error.
 */
package org.solderex.nautica

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.solderex.nautica.repository.AccountRepository

/**
 * Password recovery: asks the server for a temporary password, then sets the new one with it.
 */
class ForgotPasswordViewModel(
    private val accountRepository: AccountRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(ForgotPasswordUiState())
    val uiState: StateFlow<ForgotPasswordUiState> = _uiState

    fun onEmailChange(email: String) = _uiState.update { it.copy(email = email) }
    fun onTemporaryPasswordChange(password: String) = _uiState.update { it.copy(temporaryPassword = password) }
    fun onNewPasswordChange(password: String) = _uiState.update { it.copy(newPassword = password) }
    fun onConfirmPasswordChange(password: String) = _uiState.update { it.copy(confirmPassword = password) }

    fun forgotPassword() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, message = null) }
            accountRepository.forgotPassword(_uiState.value.email).fold(
                onSuccess = { response ->
                    val sent = response.code == "x0000"
                    _uiState.update {
                        // The server's message is shown either way. Code x0000 gives isEmailSent
                        // true and a non-error message; any other code leaves isEmailSent false
                        // and marks the message as an error.
                        it.copy(isLoading = false, isEmailSent = sent, message = response.message, isMessageError = !sent)
                    }
                },
                onFailure = { e -> showError("Errore di connessione: ${e.message}") }
            )
        }
    }

    fun resetPassword() {
        val state = _uiState.value
        // Checked before any coroutine starts, so a blank field or a mismatch shows its message
        // without setting isLoading or calling the server.
        if (state.temporaryPassword.isBlank() || state.newPassword.isBlank() || state.confirmPassword.isBlank()) {
            showError("Compila tutti i campi.")
            return
        }
        if (state.newPassword != state.confirmPassword) {
            showError("Le password non coincidono.")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, message = null) }
            // Built from the snapshot taken before launch, so edits made while the request runs
            // are not sent.
            val request = ResetPasswordRequest(state.email, state.temporaryPassword, state.newPassword)
            accountRepository.resetPassword(request).fold(
                onSuccess = { response ->
                    val reset = response.code == "x0000"
                    _uiState.update {
                        it.copy(isLoading = false, isPasswordReset = reset, message = response.message, isMessageError = !reset)
                    }
                },
                onFailure = { e -> showError("Errore di connessione: ${e.message}") }
            )
        }
    }

    fun resetAllState() {
        _uiState.value = ForgotPasswordUiState()
    }

    /**
     * Also clears isLoading, so every failure path ends the loading state.
     */
    private fun showError(message: String) =
        _uiState.update { it.copy(isLoading = false, message = message, isMessageError = true) }
}
