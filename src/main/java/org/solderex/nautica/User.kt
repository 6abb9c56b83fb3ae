/*
 * Holds a user record that kotlinx.serialization converts to and from named keys, where several
 * keys differ from the property names.
 */
package org.solderex.nautica

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys id, user_name, first_name and email have no default, so decoding fails when one is missing,
 * although first_name may be null; every other field falls back to null.
 */
@Serializable
data class User (
    val id: Long,
    @SerialName("user_name")
    val username: String,
    @SerialName("first_name")
    val firstname: String?,
    @SerialName("last_name")
    val lastname: String? = null,
    @SerialName("profile_pic")
    val profilePic: String? = null,
    val role: String? = null,
    val email: String,
    val status: String? = null,
    val uuid: String? = null,
    val email_encrypted: String? = null,
    val terms_acceptance_date: String? = null,
    val terms_version: String? = null

)
