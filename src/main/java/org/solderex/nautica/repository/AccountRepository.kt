package org.solderex.nautica.repository

import org.solderex.nautica.ApiResponse
import org.solderex.nautica.ForgotPasswordResponse
import org.solderex.nautica.ResetPasswordRequest
import org.solderex.nautica.ResetPasswordResponse

/**
 * Interface for the Account Repository.
 *
 * Defines the contract for data operations related to account management,
 * such as forgot password requests and password resets.
 */
interface AccountRepository {
    /**
     * Initiates the forgot password process by sending a request to the API.
     *
     * @param email The email address associated with the account.
     * @return A [Result] containing the [ApiResponse] from the forgot password request.
     *         Returns [Result.success] with the response on success, or [Result.failure]
     *         with an exception on error (e.g., network failure).
     */
    suspend fun forgotPassword(email: String): Result<ApiResponse<ForgotPasswordResponse>>

    /**
     * Resets the user's password.
     *
     * @param request The [ResetPasswordRequest] containing the necessary information.
     * @return A [Result] containing the [ApiResponse] from the reset password request.
     *         Returns [Result.success] with the response on success, or [Result.failure]
     *         with an exception on error (e.g., network failure).
     */
    suspend fun resetPassword(request: ResetPasswordRequest): Result<ApiResponse<ResetPasswordResponse>>
}
