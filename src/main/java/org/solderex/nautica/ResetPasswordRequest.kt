/*
 * Serializable password-reset request pairing an email with its temporary and new passwords.
 */
package org.solderex.nautica

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(
    val email: String,
    val temporaryPassword: String,
    val newPassword: String
)
