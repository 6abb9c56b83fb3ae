/*
 * Immutable state for a forgot-password screen: the typed email and passwords, progress and
 * loading flags, and an optional message that isMessageError marks as an error.
 */
package org.solderex.nautica

data class ForgotPasswordUiState(
    val email: String = "",
    val temporaryPassword: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val isEmailSent: Boolean = false,
    val isPasswordReset: Boolean = false,
    val isLoading: Boolean = false,
    val message: String? = null,
    val isMessageError: Boolean = false
)
