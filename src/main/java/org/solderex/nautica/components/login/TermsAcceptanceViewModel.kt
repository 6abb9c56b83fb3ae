/*
 * Sends a terms-acceptance request with a temporary token and publishes the result as observable
 * state. acceptTerms sets isLoading around the service call and writes TermsAccepted or ShowError
 * into uiEvent. The screen reads that value and then calls clearUiEvent.
 */
package org.solderex.nautica.components.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.solderex.nautica.network.services.AccountService

class TermsAcceptanceViewModel(
    private val accountService: AccountService
) : ViewModel() {

    /**
     * Keeps the last outcome until it is cleared. A StateFlow ignores a value equal to the current
     * one, so a repeated identical ShowError shows again only after clearing.
     */
    private val _uiEvent = MutableStateFlow<TermsAcceptanceUiEvent?>(null)
    val uiEvent: StateFlow<TermsAcceptanceUiEvent?> = _uiEvent

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    fun clearUiEvent() {
        _uiEvent.value = null
    }

    fun acceptTerms(tempToken: String) {
        viewModelScope.launch {
            _isLoading.value = true
            val requestData = AcceptTermsRequest(tempToken = tempToken)
            val result = accountService.acceptTerms(requestData)

            // Success needs both the expected code and non-null data. Otherwise the server
            // message, or a fixed fallback text, becomes the error.
            if (result.code == "x0000" && result.data != null) {
                _uiEvent.value = TermsAcceptanceUiEvent.TermsAccepted(result.data)
            } else {
                val errorMessage = result.message ?: "Errore sconosciuto"
                _uiEvent.value = TermsAcceptanceUiEvent.ShowError(errorMessage)
            }
            _isLoading.value = false
        }
    }
}
