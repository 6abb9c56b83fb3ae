/*
 * Wraps the backend's account endpoints as suspend calls: terms acceptance, email and Google
 * login, social account linking, registration, password recovery, profile update and token
 * refresh. Each public method builds an index.php URL from baseUrl with controller and action
 * query parameters. JSON endpoints post the request object through AppHttpClient.client, while
 * registration and profile update send multipart form data. Public methods catch every Exception
 * and return an ApiResponse whose code is error_client, error_server or error_unknown, so callers
 * branch on the code rather than on exceptions. The private refresh path instead returns a
 * Boolean, writes new tokens into SessionManager, and clears the stored login before throwing when
 * the server says the session is over.
 */
package org.solderex.nautica.network.services

import android.util.Log

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

import kotlinx.coroutines.CancellationException
import org.solderex.nautica.ApiResponse
import org.solderex.nautica.AppHttpClient
import org.solderex.nautica.ForgotPasswordRequest
import org.solderex.nautica.ForgotPasswordResponse
import org.solderex.nautica.GoogleLoginRequest
import org.solderex.nautica.LinkSocialAccountRequest
import org.solderex.nautica.LoginRequest
import org.solderex.nautica.LoginResponse
import org.solderex.nautica.RefreshTokenRequest
import org.solderex.nautica.RegistrationResponse
import org.solderex.nautica.ResetPasswordRequest
import org.solderex.nautica.ResetPasswordResponse
import org.solderex.nautica.SessionManager
import org.solderex.nautica.components.login.AcceptTermsRequest
import org.solderex.nautica.components.quiz.datamodel.RefreshTokenResponseData
import org.solderex.nautica.components.quiz.datamodel.UserNeedToLoggedInException
import org.solderex.nautica.components.quiz.datamodel.UserNotLoggedInException

/**
 * baseUrl is joined to each path by plain string concatenation, so it should not end with a slash:
 * a baseUrl ending in "/api" gives ".../api/index.php?controller=user&action=login". The
 * constructor's client is used only by userRegister; every other request goes through
 * AppHttpClient.client.
 */
class AccountService(
    private val client: HttpClient,
    private val baseUrl: String
) {

    // === Token Refresh ===
    private suspend fun refreshToken(refreshEndpoint: String, currentRefreshToken: String): Boolean {
        // Returns true only when the server answers x0000 with at least one token pair. It returns
        // false for other codes, empty data or ordinary exceptions, and throws for the codes that
        // end the session. refreshEndpoint is appended straight after baseUrl, so it must bring
        // its own leading separator.
        return try {
            val refreshResponse = AppHttpClient.client.post {
                method = HttpMethod.Post
                url(baseUrl + refreshEndpoint)
                contentType(ContentType.Application.Json)
                // Only the current refresh token is sent, and the reply is decoded as an
                // ApiResponse whose data is a list of token records.
                setBody(RefreshTokenRequest(currentRefreshToken))
            }.body<ApiResponse<List<RefreshTokenResponseData>>>()

            // The outcome is chosen by the application-level code string in the body, not by the
            // HTTP status.
            when (refreshResponse.code) {
                "x0000" -> {
                    // Only the first record is used. Null data falls to the run branch below, but
                    // an empty list makes first() throw NoSuchElementException, which the general
                    // catch turns into false.
                    refreshResponse.data?.first()?.let { tokens ->
                        SessionManager.updateTokens(tokens.accessToken, tokens.refreshToken)
                        Log.d("RestQuizApi", "Token refreshed successfully.")
                        // The let block's last expression is its value, so true becomes the result
                        // of the whole try.
                        true
                    } ?: run {
                        Log.e("RestQuizApi", "Empty data in refresh response.")
                        false
                    }
                }

                "xNLIN" -> {
                    // The stored login is cleared before throwing, so it is gone even if a caller
                    // catches and ignores the exception.
                    SessionManager.clearLoginResponse()
                    Log.e("RestQuizApi", "Refresh token invalid: ${refreshResponse.message}")
                    // Thrown inside the try, but the matching catch below rethrows it instead of
                    // turning it into false.
                    throw UserNotLoggedInException(refreshResponse.message)
                }

                "xRELG", "xREVK" -> {
                    // Expired and revoked sessions are handled the same way: the login is wiped
                    // and the caller is told to log in again.
                    SessionManager.clearLoginResponse()
                    Log.e("RestQuizApi", "Sessione scaduta o revocata. Effettua nuovamente il login.")
                    throw UserNeedToLoggedInException("Sessione scaduta o revocata. Effettua nuovamente il login.")
                }

                else -> {
                    // For any unrecognised code the stored tokens are left untouched and the
                    // caller only sees false.
                    Log.e("RestQuizApi", "Failed to refresh token: ${refreshResponse.message}")
                    false
                }
            }
        } catch (e: UserNeedToLoggedInException) {
            // These two catches come before the general Exception catch, so session-ending errors
            // reach the caller instead of being swallowed as a refresh failure.
            Log.e("RestQuizApi", "User need to login again: ${e.message}")
            throw e
        } catch (e: UserNotLoggedInException) {
            Log.e("RestQuizApi", "User not logged in exception during token refresh: ${e.message}")
            throw e
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation propagating, rather than having it reported
            // as a failed refresh.
            throw e
        } catch (e: Exception) {
            // Network, decoding and empty-list errors all end here: SessionManager is not modified
            // and the method returns false.
            Log.e("RestQuizApi", "Exception during token refresh: ${e.message}")
            false
        }
    }


    /**
     * Returns the server's decoded ApiResponse as it is, including its own error codes. The
     * error_* responses are built locally only when the call itself throws.
     */
    suspend fun acceptTerms(request: AcceptTermsRequest): ApiResponse<LoginResponse> {
        return try {
            // 1. Costruiamo l'URL completo usando il baseUrl memorizzato nella classe
            val fullUrl = "$baseUrl/index.php?controller=user&action=acceptTerms"

            // 2. Inviamo la request come body JSON
            AppHttpClient.client.post {
                method = HttpMethod.Post
                url(fullUrl)
                contentType(ContentType.Application.Json)
                setBody(request)
            }.body<ApiResponse<LoginResponse>>()

        } catch (e: ClientRequestException) {
            // The error responses use the class-wide five-argument shape with null in the last two
            // positions, and carry fixed user-facing text without the HTTP status.
            ApiResponse(
                "error_client",
                "error",
                "Si è verificato un errore di richiesta. Riprova.",
                null,
                null
            )
        } catch (e: ServerResponseException) {
            ApiResponse(
                "error_server",
                "error",
                "Si è verificato un errore sul server. Riprova più tardi.",
                null,
                null
            )
        } catch (e: Exception) {
            // Only the unknown-error branch prints the stack trace, so client and server failures
            // leave no trace here.
            e.printStackTrace()
            ApiResponse(
                "error_unknown",
                "error",
                "Si è verificato un errore inatteso. Riprova più tardi.",
                null,
                null
            )
        }
    }



    /**
     * body() takes its target type from the declared return type, so it decodes as
     * ApiResponse<LoginResponse> just like the explicit calls elsewhere.
     */
    suspend fun userLogin(request: LoginRequest): ApiResponse<LoginResponse> {
        return try {
            // 1. Costruiamo l'URL completo direttamente qui
            val fullUrl = "$baseUrl/index.php?controller=user&action=login"

            // 2. Inviamo la request come body JSON
            AppHttpClient.client.post {
                method = HttpMethod.Post
                url(fullUrl)
                contentType(ContentType.Application.Json)
                setBody(request)
            }.body()

        } catch (e: ClientRequestException) {
            ApiResponse(
                "error_client",
                "error",
                "Si è verificato un errore di richiesta. Riprova.",
                null,
                null
            )
        } catch (e: ServerResponseException) {
            ApiResponse(
                "error_server",
                "error",
                "Si è verificato un errore sul server. Riprova più tardi.",
                null,
                null
            )
        } catch (e: Exception) {
            // Unlike acceptTerms, this branch prints nothing, so connection or decoding failures
            // during login are visible only through the error_unknown code.
            ApiResponse(
                "error_unknown",
                "error",
                "Si è verificato un errore inatteso. Riprova più tardi.",
                null,
                null
            )
        }
    }


    /**
     * Same flow as userLogin, but the request goes to the googleAuth controller with the
     * GoogleLoginRequest serialized as the JSON body.
     */
    suspend fun googleLogin(request: GoogleLoginRequest): ApiResponse<LoginResponse> {
        return try {
            // 1. Costruiamo l'URL completo
            val fullUrl = "$baseUrl/index.php?controller=googleAuth&action=login"

            // 2. Inviamo la request come body JSON
            AppHttpClient.client.post {
                method = HttpMethod.Post
                url(fullUrl)
                contentType(ContentType.Application.Json)
                setBody(request)
            }.body<ApiResponse<LoginResponse>>()

        } catch (e: ClientRequestException) {
            ApiResponse(
                "error_client",
                "error",
                "Si è verificato un errore di richiesta. Riprova.",
                null,
                null
            )
        } catch (e: ServerResponseException) {
            ApiResponse(
                "error_server",
                "error",
                "Si è verificato un errore sul server. Riprova più tardi.",
                null,
                null
            )
        } catch (e: Exception) {
            ApiResponse(
                "error_unknown",
                "error",
                "Si è verificato un errore inatteso. Riprova più tardi.",
                null,
                null
            )
        }
    }


    /**
     * Uses the same googleAuth controller as googleLogin, with the linkSocialAccount action.
     */
    suspend fun linkSocialAccount(request: LinkSocialAccountRequest): ApiResponse<LoginResponse> {
        return try {
            // Costruiamo l'URL completo includendo il controller e l'action corretti
            val fullUrl = "$baseUrl/index.php?controller=googleAuth&action=linkSocialAccount"

            // On success the decoded LoginResponse is returned unchanged, so the caller decides
            // whether to store any session it contains.
            AppHttpClient.client.post {
                method = HttpMethod.Post
                url(fullUrl)
                contentType(ContentType.Application.Json)
                setBody(request)
            }.body<ApiResponse<LoginResponse>>()

        } catch (e: ClientRequestException) {
            // Gestione degli errori 4xx (es. 400 Bad Request, 401 Unauthorized)
            ApiResponse(
                "error_client",
                "error",
                "Client error: ${e.response.status.value} - ${e.message}",
                null,
                null
            )
        } catch (e: ServerResponseException) {
            // Gestione degli errori 5xx
            ApiResponse(
                "error_server",
                "error",
                "Server error: ${e.response.status.value} - ${e.message}",
                null,
                null
            )
        } catch (e: Exception) {
            // Qualsiasi altro errore (es. connessione, parsing)
            e.printStackTrace()
            // Unlike the other methods, the error messages here embed the HTTP status and
            // exception text, for example "Client error: 401 - ...". localizedMessage may be null,
            // and a string template then renders it as the text "null".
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
     * Sends the registration as a multipart form. The GDPR fields are plain strings that are
     * passed through without being checked or formatted.
     */
    suspend fun userRegister(
        username: String,
        firstname: String,
        lastname: String,
        email: String,
        password: String,
        profilePicture: ByteArray?,
        gdprAcceptedAt: String,
        gdprVersion: String
    ): ApiResponse<RegistrationResponse> {
        try {
            // Each branch has its own return because the try is used as a statement here, not as
            // an expression.
            return client.submitFormWithBinaryData(
                url = "$baseUrl/index.php?controller=user&action=register",
                formData = formData {
                    // All text fields, the password included, travel as ordinary form parts rather
                    // than as a JSON body.
                    append("username", username)
                    append("firstname", firstname)
                    append("lastname", lastname)
                    append("email", email)
                    append("password", password)

                    // The picture part is added only for non-null bytes. It is always labelled
                    // image/jpeg with the filename profile.jpg, whatever format the bytes really
                    // are.
                    profilePicture?.let {
                        append("profile_pic_file", it, Headers.build {
                            append("Content-Type", ContentType.Image.JPEG.toString())
                            append("Content-Disposition", "filename=\"profile.jpg\"")
                        })
                    }

                    // Part order affects only the body layout; the server reads parts by name.
                    append("gdprAcceptedAt", gdprAcceptedAt)
                    append("gdprVersion", gdprVersion)
                }
            ).body()
        } catch (e: ClientRequestException) {
            // HTTP failures are turned into the same error shape as the JSON endpoints, so callers
            // handle registration errors in the same way.
            return ApiResponse(
                "error_client",
                "error",
                "Si è verificato un errore di richiesta. Riprova.",
                null,
                null
            )
        } catch (e: ServerResponseException) {
            return ApiResponse(
                "error_server",
                "error",
                "Si è verificato un errore sul server. Riprova più tardi.",
                null,
                null
            )
        } catch (e: Exception) {
            // As in acceptTerms, only the unknown branch prints a stack trace.
            e.printStackTrace()
            return ApiResponse(
                "error_unknown",
                "error",
                "Si è verificato un errore inatteso. Riprova più tardi.",
                null,
                null
            )
        }
    }



    /**
     * Posts the ForgotPasswordRequest as JSON to user/forgotPassword. The decoded
     * ForgotPasswordResponse comes back without any local interpretation.
     */
    suspend fun forgotPassword(
        request: ForgotPasswordRequest,
    ): ApiResponse<ForgotPasswordResponse> {
        return try {
            // 1. Costruiamo l'URL completo
            val fullUrl = "$baseUrl/index.php?controller=user&action=forgotPassword"

            // 2. Inviamo la request come body JSON
            AppHttpClient.client.post {
                method = HttpMethod.Post
                url(fullUrl)
                contentType(ContentType.Application.Json)
                setBody(request)
            }.body<ApiResponse<ForgotPasswordResponse>>()

        } catch (e: ClientRequestException) {
            ApiResponse(
                "error_client",
                "error",
                "Si è verificato un errore di richiesta. Riprova.",
                null,
                null
            )
        } catch (e: ServerResponseException) {
            ApiResponse(
                "error_server",
                "error",
                "Si è verificato un errore sul server. Riprova più tardi.",
                null,
                null
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // The fallback ApiResponse keeps the ForgotPasswordResponse type parameter, with null
            // in the last two positions.
            ApiResponse(
                "error_unknown",
                "error",
                "Si è verificato un errore inatteso. Riprova più tardi.",
                null,
                null
            )
        }
    }


    /**
     * Same pattern as forgotPassword, aimed at the resetPassword action. The request object alone
     * decides what the server receives.
     */
    suspend fun resetPassword(
        request: ResetPasswordRequest,
    ): ApiResponse<ResetPasswordResponse> {
        return try {
            // 1. Costruiamo l'URL completo
            val fullUrl = "$baseUrl/index.php?controller=user&action=resetPassword"

            // 2. Inviamo la request come body JSON
            AppHttpClient.client.post {
                method = HttpMethod.Post
                url(fullUrl)
                contentType(ContentType.Application.Json)
                setBody(request)
            }.body<ApiResponse<ResetPasswordResponse>>()

        } catch (e: ClientRequestException) {
            ApiResponse(
                "error_client",
                "error",
                "Si è verificato un errore di richiesta. Riprova.",
                null,
                null
            )
        } catch (e: ServerResponseException) {
            ApiResponse(
                "error_server",
                "error",
                "Si è verificato un errore sul server. Riprova più tardi.",
                null,
                null
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // Any non-HTTP failure, such as a lost connection or an unreadable body, ends here as
            // error_unknown.
            ApiResponse(
                "error_unknown",
                "error",
                "Si è verificato un errore inatteso. Riprova più tardi.",
                null,
                null
            )
        }
    }


    /**
     * Updates the profile through a multipart form. There is no password field, and
     * removeProfilePicture defaults to null so the flag is left out unless the caller sets it.
     */
    suspend fun updateLoginUserProfile(
        username: String,
        firstname: String,
        lastname: String,
        email: String,
        profilePicture: ByteArray?,
        removeProfilePicture: Boolean? = null
    ): ApiResponse<LoginResponse> {

        // This multipart call goes through AppHttpClient.client, while userRegister uses the
        // injected client.
        return try {
            // 1. Chiamata HTTP e deserializzazione del body
            AppHttpClient.client.submitFormWithBinaryData(
                url = "$baseUrl/index.php?controller=user&action=updateProfile",
                formData = formData {
                    append("username", username)
                    append("firstname", firstname)
                    append("lastname", lastname)
                    append("email", email)

                    // A new picture is attached only when bytes are given, with the same fixed
                    // JPEG labelling as in registration.
                    profilePicture?.let {
                        append(
                            key = "profile_pic_file",
                            value = it,
                            headers = Headers.build {
                                append("Content-Type", ContentType.Image.JPEG.toString())
                                append("Content-Disposition", "filename=\"profile.jpg\"")
                            }
                        )
                    }

                    // Controllo sicuro sul Boolean nullable
                    removeProfilePicture?.let {
                        // The flag is sent as the text "true" or "false", and null leaves it out
                        // entirely, so the server can tell three states apart. Sending new bytes
                        // together with true sends both parts, and the server decides which one
                        // wins.
                        append("removeProfilePicture", it.toString())
                    }
                }
            ).body() // Trasforma la risposta in ApiResponse<LoginResponse>

        } catch (e: ClientRequestException) {
            // Gestione errori 4xx (es. 400 Bad Request)
            ApiResponse(
                "error_client",
                "error",
                "Client error: ${e.response.status.value} - ${e.message}",
                null,
                null
            )
        } catch (e: ServerResponseException) {
            // Gestione errori 5xx
            ApiResponse(
                "error_server",
                "error",
                "Server error: ${e.response.status.value} - ${e.message}",
                null,
                null
            )
        } catch (e: Exception) {
            // Altri errori (timeout, mancanza di rete, ecc.)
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
