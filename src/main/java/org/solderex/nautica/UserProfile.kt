/*
 * Serializable record of a user's names and email; profilePictureUrl defaults to null, so input
 * may omit it.
 */
package org.solderex.nautica

import kotlinx.serialization.Serializable

@Serializable
data class UserProfile(
    val username: String,
    val firstname: String,
    val lastname: String,
    val email: String,
    val profilePictureUrl: String? = null
)
