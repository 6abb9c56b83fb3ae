/*
 * Lists the five fixed states the login UI can be in.
 */
package org.solderex.nautica.components.login

enum class LoginUiState {
    LOGIN,
    REQUEST_RECOVERY,
    CONFIRM_RECOVERY,
    LINK_SOCIAL_ACCOUNT,
    ACCEPT_TERMS
}
