/*
 * Configures a Ktor client with JSON decoding that tolerates unknown keys, followed redirects,
 * header-level logging sent to Kermit, and bearer authentication. Tokens are loaded from the login
 * response held by SessionManager. On refresh, AuthTokenManager.renewToken gets the current access
 * token, and the new pair is then read back from SessionManager.
 */
package org.solderex.nautica

import co.touchlab.kermit.Logger
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.solderex.nautica.network.AuthTokenManager

fun HttpClientConfig<*>.configureHttp() {
    install(ContentNegotiation) {
        json(Json {
            // Extra response fields are skipped instead of failing decoding.
            ignoreUnknownKeys = true
        })
    }

    followRedirects = true

    install(Logging) {
        logger = object : io.ktor.client.plugins.logging.Logger {
            override fun log(message: String) {
                Logger.d("HttpClient") { message }
            }
        }
        level = LogLevel.HEADERS
        // HEADERS level would print the bearer token, so the Authorization value is masked in log
        // output.
        sanitizeHeader { header -> header == HttpHeaders.Authorization }
    }


    install(Auth) {
        bearer {
            loadTokens {
                val accessToken = SessionManager.getLoginResponse()?.accessToken
                val refreshToken = SessionManager.getLoginResponse()?.refreshToken
                // Both tokens are required; a response missing either one yields no tokens at all.
                if (accessToken != null && refreshToken != null) {
                    BearerTokens(accessToken, refreshToken)
                } else {
                    null
                }
            }

            refreshTokens {
                Logger.d("AuthAuthenticator") {"Attempting to refresh tokens via Auth plugin..."}

                val currentAccessToken = SessionManager.getAuthToken()
                // A failed renewal or a missing token returns null, so the request is not retried
                // with new credentials.
                if (AuthTokenManager.renewToken(currentAccessToken)) {
                    val newAccessToken = SessionManager.getAuthToken()
                    val newRefreshToken = SessionManager.getRefreshToken()
                    if (newAccessToken != null && newRefreshToken != null) {
                        BearerTokens(newAccessToken, newRefreshToken)
                    } else { null }
                } else { null }
            }
            // Send the token up front for API calls, except the auth endpoints themselves
            sendWithoutRequest { request ->
                val requestUrl = request.url.toString()
                // Matching uses a prefix and substrings, so a URL containing one of these action
                // parameters anywhere is excluded; other URLs get the token only after an auth
                // challenge.
                requestUrl.startsWith(Config.serverUrl("https://www.portal.example/ulysses/")) &&
                        !requestUrl.contains("action=renew") &&
                                !requestUrl.contains("action=login") &&
                                !requestUrl.contains("action=register") &&
                                !requestUrl.contains("action=forgotPassword")
            }
        }
    }
}
