/*
 * Serializable request body holding the refresh token, encoded under the key refreshToken.
 */
package org.solderex.nautica

import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenRequest(
    val refreshToken: String
)
