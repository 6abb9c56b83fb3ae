/*
 * Serializable request body that carries only the email address for a forgotten password.
 */
package org.solderex.nautica

import kotlinx.serialization.Serializable

@Serializable data class ForgotPasswordRequest(val email: String)
