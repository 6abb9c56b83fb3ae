package org.solderex.nautica

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of googleAuth/login: the provider, the Google ID token and whether the terms are accepted.
 */
@Serializable
data class GoogleLoginRequest(
    val provider: String,
    @SerialName("id_token")
    val idToken: String,
    @SerialName("accepted_terms")
    val acceptedTerms: Boolean = false
)
