/*
 * Serializable login request body with email, password and a terms flag that is false unless set.
 */
package org.solderex.nautica

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    
    @SerialName("accepted_terms") // Explicitly map to snake_case
    val acceptedTerms: Boolean = false
)
