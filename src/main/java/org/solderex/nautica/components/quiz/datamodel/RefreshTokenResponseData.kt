/*
 * Carries a token refresh reply; refreshToken becomes null when the JSON leaves it out.
 */
package org.solderex.nautica.components.quiz.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenResponseData(
    val accessToken: String,
    val refreshToken: String? = null
)
