/*
 * Outcomes of a terms-acceptance request that the view model hands to the screen.
 */
package org.solderex.nautica.components.login

import org.solderex.nautica.LoginResponse

sealed class TermsAcceptanceUiEvent {
    data class ShowError(val message: String) : TermsAcceptanceUiEvent()
    data class TermsAccepted(val sessionData: LoginResponse) : TermsAcceptanceUiEvent()
}
