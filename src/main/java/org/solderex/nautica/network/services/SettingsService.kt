/*
 * Wraps the server's settings and account endpoints: GDPR data requests, the GDPR archive
 * download, reading and updating notification settings, and account deletion. Each request goes
 * through the shared AppHttpClient.client to a URL built from baseUrl. Every method except the
 * download turns failures into an ApiResponse whose second argument is "error", so callers branch
 * on the returned object. The download throws on failure instead, and buffers the body in memory
 * while reporting progress. Reading notification settings also clears SessionManager's login state
 * when the server answers with the not-logged-in code.
 */
package org.solderex.nautica.network.services

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream
import org.solderex.nautica.ApiResponse
import org.solderex.nautica.AppHttpClient
import org.solderex.nautica.NotificationSettingsData
import org.solderex.nautica.SessionManager
import org.solderex.nautica.UpdateNotificationSettingsRequest
import org.solderex.nautica.UserGDPRData

/**
 * Holds only baseUrl and an HttpClient and keeps no other state between calls, so the methods can
 * be called in any order.
 */
class SettingsService(
    private val client: HttpClient,
    private val baseUrl: String
) {
    // GDPR-related methods
    suspend fun requestPersonalData(): ApiResponse<UserGDPRData> {
        return try {
            // The body is decoded straight into ApiResponse<UserGDPRData>; a body that does not
            // match that shape throws and ends up in the generic branch as error_unknown.
            AppHttpClient.client.post("$baseUrl/index.php?controller=user&action=requestData").body()
        } catch (e: ClientRequestException) {
            // The two Ktor response exceptions are caught before Exception, which would otherwise
            // take them. The status goes into the message, e.g. a 403 gives "Client error: 403 -
            // ...".
            ApiResponse(
                "error_client",
                "error",
                "Client error: ${e.response.status.value} - ${e.message}",
                null,
                null
            )
        } catch (e: ServerResponseException) {
            ApiResponse(
                "error_server",
                "error",
                "Server error: ${e.response.status.value} - ${e.message}",
                null,
                null
            )
        } catch (e: Exception) {
            ApiResponse(
                "error_unknown",
                "error",
                "An unexpected error occurred: ${e.localizedMessage}",
                null,
                null
            )
        }
    }
    
    /**
     * downloadUrl is appended to baseUrl with no separator added, so it must carry its own leading
     * slash if baseUrl lacks a trailing one. The whole file is held in memory and returned as one
     * array.
     */
    suspend fun downloadGdprZip(
        downloadUrl: String,
        accessToken: String,
        saveFileName: String,
        onProgress: (downloaded: Long, total: Long) -> Unit = { _, _ -> },
    ): ByteArray {
        try {
            val response: HttpResponse = AppHttpClient.client.prepareGet("$baseUrl$downloadUrl").execute()

            // Only 200 counts as success: 401 gets its own message, and any other status, e.g.
            // 204, becomes "HTTP 204".
            if (response.status.value == 401) {
                throw Exception("Unauthorized")
            } else if (response.status.value != 200) {
                throw Exception("HTTP ${response.status.value}")
            }

            // -1 marks an unknown total when the response has no Content-Length, so onProgress
            // handlers must check total before computing a fraction.
            val totalBytesFromHeader = response.contentLength() ?: -1L
            val outputStream = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024) // 8KB buffer
            var downloadedBytes = 0L

            val channel = response.bodyAsChannel()

            while (!channel.isClosedForRead) {
                // Each pass copies up to 8192 bytes and may return fewer; a non-positive count
                // ends the loop. For example, a 20,000-byte body yields at least three onProgress
                // calls, the last with (20000, 20000) when the header is present.
                val bytesRead = channel.readAvailable(buffer)
                if (bytesRead <= 0) break

                outputStream.write(buffer, 0, bytesRead)
                downloadedBytes += bytesRead

                // Report progress
                onProgress(downloadedBytes, totalBytesFromHeader)
            }

            // Return the complete file bytes
            return outputStream.toByteArray()

        } catch (e: Exception) {
            // The trace is logged and the same exception is rethrown, so callers still receive the
            // Unauthorized or HTTP status messages thrown above.
            e.printStackTrace()
            throw e
        }
    }

    // --- Notification Settings Methods ---
    suspend fun getNotificationSettings(): ApiResponse<NotificationSettingsData> {
        return try {
            val response: HttpResponse = AppHttpClient.client.get(
                "$baseUrl/index.php?controller=settings&action=getSettings"
            )
            // The response is decoded first so that its code can be checked. It is returned
            // unchanged even after the logout, so callers still see the not-logged-in code.
            val apiResponse: ApiResponse<NotificationSettingsData> = response.body()

            // The server reports the user as not logged in: clear the local login state
            if (apiResponse.code == "xNLIN") {
                Log.d("SettingsService", "Ricevuto codice xNLI: Utente non autenticato. Forza il logout per coerenza dello stato.")
                // This is the only place in the class that changes session state.
                SessionManager.clearLoginResponse()
            }

            apiResponse
        } catch (e: ClientRequestException) {
            ApiResponse(
                "error_client",
                "error",
                "Client error: ${e.response.status.value} - ${e.message}",
                null,
                null
            )
        } catch (e: ServerResponseException) {
            ApiResponse(
                "error_server",
                "error",
                "Server error: ${e.response.status.value} - ${e.message}",
                null,
                null
            )
        } catch (e: Exception) {
            ApiResponse(
                "error_unknown",
                "error",
                "An unexpected error occurred: ${e.localizedMessage}",
                null,
                null
            )
        }
    }

    suspend fun updateNotificationSettings(request: UpdateNotificationSettingsRequest?): ApiResponse<Unit> {
        return try {
            // The request is sent with PUT; setting the JSON content type makes setBody encode it
            // as JSON.
            AppHttpClient.client.put("$baseUrl/index.php?controller=settings&action=updateSettings") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }.body()
        } catch (e: ClientRequestException) {
            ApiResponse(
                "error_client",
                "error",
                "Client error: ${e.response.status.value} - ${e.message}",
                null,
                null
            )
        } catch (e: ServerResponseException) {
            ApiResponse(
                "error_server",
                "error",
                "Server error: ${e.response.status.value} - ${e.message}",
                null,
                null
            )
        } catch (e: Exception) {
            // Unlike the client and server branches, unexpected failures here are printed before
            // being folded into error_unknown; deleteAccount does the same.
            e.printStackTrace()
            ApiResponse(
                "error_unknown",
                "error",
                "An unexpected error occurred: ${e.localizedMessage}",
                null,
                null
            )
        }
    }

    suspend fun deleteAccount(): ApiResponse<Unit> {
        return try {
            // Account deletion is a POST with no body. The outcome is read only from the returned
            // ApiResponse, which carries no data type (Unit).
            AppHttpClient.client.post("$baseUrl/index.php?controller=user&action=deleteAccount").body()
        } catch (e: ClientRequestException) {
            ApiResponse(
                "error_client",
                "error",
                "Client error: ${e.response.status.value} - ${e.message}",
                null,
                null
            )
        } catch (e: ServerResponseException) {
            ApiResponse(
                "error_server",
                "error",
                "Server error: ${e.response.status.value} - ${e.message}",
                null,
                null
            )
        } catch (e: Exception) {
            e.printStackTrace()
            ApiResponse(
                "error_unknown",
                "error",
                "An unexpected error occurred: ${e.localizedMessage}",
                null,
                null
            )
        }
    }
}
