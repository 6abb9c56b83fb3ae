/*
 * Serializable holder for a download link, its expiry details and an emailed flag.
 */
package org.solderex.nautica

import kotlinx.serialization.Serializable

@Serializable
data class UserGDPRData(
    val download_link: String,
    val expires_at: String,
    val validity_hours: Int,
    val emailed: Boolean
)
