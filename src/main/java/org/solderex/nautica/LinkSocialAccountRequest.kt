/*
 * Request body for linking a social account; providerId is sent under the key provider_id.
 */
package org.solderex.nautica

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LinkSocialAccountRequest(
    val provider: String,
    @SerialName("provider_id")
    val providerId: String,
    val email: String,
    val password: String)
