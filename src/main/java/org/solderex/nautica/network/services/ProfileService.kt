/*
 * Fetches the current user's profile with an HTTP GET and returns it as an ApiResponse. Instead of
 * throwing, it turns 4xx, 5xx and other exceptions into error responses with type "error" and
 * separate codes.
 */
package org.solderex.nautica.network.services

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get

import org.solderex.nautica.ApiResponse
import org.solderex.nautica.AppHttpClient
import org.solderex.nautica.UserProfile

class ProfileService (private val client: HttpClient, private val baseUrl: String) {
    suspend fun getUserProfile(): ApiResponse<UserProfile> {
        return try {
            // The request goes through the shared application client
            val client = AppHttpClient.client
            val url = "$baseUrl/index.php?controller=user&action=getProfile"

            val response = client.get(url)

            // Deserializes the response body into ApiResponse<UserProfile>. A failure to parse it
            // falls through to the generic Exception handler.
            response.body()
        } catch (e: ClientRequestException) {
            ApiResponse(
                code = "error_client",
                type = "error",
                message = "Client error: ${e.response.status.value} - ${e.message}"
            )
        } catch (e: ServerResponseException) {
            ApiResponse(
                code = "error_server",
                type = "error",
                message = "Server error: ${e.response.status.value} - ${e.message}"
            )
        } catch (e: Exception) {
            // The stack trace is printed only in this fallback branch.
            e.printStackTrace()
            ApiResponse(
                code = "error_unknown",
                type = "error",
                message = "An unexpected error occurred: ${e.localizedMessage}"
            )
        }
    }
}
