/*
 * Serializable token pair; a missing refresh token decodes as null.
 */
package org.solderex.nautica

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponseData(
    val accessToken: String,
    val refreshToken: String? = null
)
