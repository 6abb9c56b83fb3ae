/*
 * Sealed set of one-off login events, so a when over them can cover every case; four carry data
 * and two are plain singletons.
 */
package org.solderex.nautica.components.login

import org.solderex.nautica.LoginResponse

sealed class LoginUiEvent {
    data class LoginSuccess(val sessionData: LoginResponse) : LoginUiEvent()
    data class ShowMessage(val message: String, val type: String) : LoginUiEvent()
    object NavigateToRegistration : LoginUiEvent()
    data class NavigateToTermsAcceptance(val tempToken: String, val email: String, val isNewUserAcceptingTerms: Boolean) : LoginUiEvent()
    /**
     * Both social fields are nullable, so either may be absent.
     */
    data class LinkSocialAccountRequired(val email: String, val socialProviderId: String?, val socialIdToken: String?) : LoginUiEvent()
    object ClearEvent : LoginUiEvent()
}
