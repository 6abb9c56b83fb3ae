/*
 * Serializable login reply: the access token is read from the key "jwt", alongside a refresh token
 * and a user.
 */
package org.solderex.nautica

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    @SerialName("jwt")
    val accessToken: String,
    val refreshToken: String,
    val user: User
) {
    companion object {
        /**
         * Copies all three fields into a new instance; a null argument throws at the `!!`.
         */
        fun fromLoginResponse(loginResponse: LoginResponse?): LoginResponse {
            return LoginResponse(accessToken = loginResponse!!.accessToken, refreshToken = loginResponse.refreshToken, user = loginResponse.user)
        }
    }
}
