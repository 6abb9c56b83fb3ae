/*
 * Generic serializable API envelope; refreshEndpoint and data default to null.
 */
package org.solderex.nautica

import kotlinx.serialization.Serializable

@Serializable
data class ApiResponse<T>(
    val code: String,
    val type: String,
    val message: String,
    val refreshEndpoint: String? = null,
    val data: T? = null
)
