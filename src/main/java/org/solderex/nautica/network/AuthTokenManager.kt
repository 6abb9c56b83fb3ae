/*
 * Renews the access token by posting the stored refresh token to the server's renew endpoint,
 * reading and writing tokens through SessionManager. A mutex runs renewals one at a time. Callers
 * pass the access token they last used, so a waiting caller can skip the request when another
 * caller has already replaced it. Returns true only when new tokens are stored or were already
 * renewed.
 */
package org.solderex.nautica.network

import co.touchlab.kermit.Logger

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.solderex.nautica.ApiResponse
import org.solderex.nautica.AppHttpClient
import org.solderex.nautica.LoginResponseData
import org.solderex.nautica.RefreshTokenRequest
import org.solderex.nautica.SessionManager

object AuthTokenManager {

    private const val TAG = "AuthTokenManager"

    /**
     * Held for the whole renewal, so concurrent callers queue and each one sees the tokens written
     * by the caller before it.
     */
    private val refreshMutex = Mutex()

    suspend fun renewToken(oldAccessToken: String? = null): Boolean = refreshMutex.withLock {
        val loginResponse = SessionManager.getLoginResponse()
        val refreshToken = loginResponse?.refreshToken
        val currentAccessToken = loginResponse?.accessToken

        if (refreshToken.isNullOrBlank()) {
            Logger.w(TAG) { "Nessun refresh token disponibile." }
            return false
        }

        // Example: two requests fail with token A. The first renews it to B; the second then gets
        // the lock, sees that B differs from A and returns true without a new request. Passing
        // null skips this check.
        if (oldAccessToken != null && currentAccessToken != null && currentAccessToken != oldAccessToken) {
            // Il token è stato rinnovato in modo concorrente da un'altra richiesta parallela
            Logger.i(TAG) { "Token già rinnovato da una richiesta concorrente." }
            return true
        }

        try {
            Logger.i(TAG) { "Invio richiesta rinnovo token al server..." }

            val response: ApiResponse<List<LoginResponseData>> = AppHttpClient.client.post("${getBaseUrl()}index.php?controller=token&action=renew") {
                contentType(ContentType.Application.Json)
                setBody(RefreshTokenRequest(refreshToken))
            }.body()

            // Only x0000 with a non-empty data list stores tokens. The four codes below clear the
            // session, and any other code leaves it untouched.
            return when (response.code) {
                "x0000" -> {
                    val newTokens = response.data?.firstOrNull()
                    if (newTokens != null) {
                        SessionManager.updateTokens(newTokens.accessToken, newTokens.refreshToken)
                        Logger.i(TAG) { "Token rinnovato con successo!" }
                        true
                    } else {
                        Logger.e(TAG) { "Dati vuoti nella risposta di rinnovo token." }
                        false
                    }
                }
                "xNLIN", "xRELG", "xREVK", "xAUTH_EXPIRED" -> {
                    // Sessione scaduta, revocata o accesso negato sul server
                    Logger.w(TAG) { "Sessione scaduta o revocata sul server (${response.code}): ${response.message}. Reset sessione locale." }
                    SessionManager.clearLoginResponse()
                    false
                }
                else -> {
                    Logger.w(TAG) { "Errore risposta rinnovo: ${response.code} - ${response.message}" }
                    false
                }
            }
        } catch (e: Exception) {
            // Network or decoding failures end here as false, leaving the stored session as it is.
            Logger.e(e, tag = TAG) { "Eccezione durante il rinnovo del token: ${e.message}" }
            return false
        }
    }
}
