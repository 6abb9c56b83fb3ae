package org.solderex.nautica.repository

import java.util.concurrent.CancellationException

import org.solderex.nautica.ApiResponse
import org.solderex.nautica.ForgotPasswordRequest
import org.solderex.nautica.ForgotPasswordResponse
import org.solderex.nautica.ResetPasswordRequest
import org.solderex.nautica.ResetPasswordResponse
import org.solderex.nautica.network.services.AccountService

/**
 * Implementation of the [AccountRepository] interface.
 *
 * This repository communicates with the [AccountService] to perform operations.
 * It uses a [safeApiCall] helper function to handle exceptions and wrap the results
 * in a [Result] object, adhering to the repository pattern.
 *
 * @property service The service for Account endpoints.
 */
class AccountRepositoryImpl(
    private val service: AccountService
) : AccountRepository {

    /**
     * Generic helper to safely execute suspend functions.
     * It catches exceptions and returns them as [Result.failure]; cancellation is rethrown.
     * @param call The suspend lambda to execute.
     * @return A [Result] encapsulating the success or failure of the call.
     */
    private suspend fun <T> safeApiCall(call: suspend () -> T): Result<T> {
        return try {
            Result.success(call())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }


    override suspend fun forgotPassword(email: String): Result<ApiResponse<ForgotPasswordResponse>> {
        return safeApiCall {
            // Building the request inside the lambda means a failure here also returns as
            // Result.failure.
            val request = ForgotPasswordRequest(email)
            service.forgotPassword(request)
        }
    }

    override suspend fun resetPassword(request: ResetPasswordRequest): Result<ApiResponse<ResetPasswordResponse>> {
        return safeApiCall {
            service.resetPassword(request)
        }
    }
}
