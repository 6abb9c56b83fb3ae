/*
 * Holds one user's notification and display preferences, mapped to snake_case JSON keys; only id
 * and userUuid are required, so any absent optional key decodes to null.
 */
package org.solderex.nautica

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationSettingsData(
    val id: Int,
    @SerialName("user_uuid") val userUuid: String,
    @SerialName("push_notifications_enabled") val pushEnabled: Boolean? = null,
    @SerialName("email_notifications_enabled") val emailEnabled: Boolean? = null,
    @SerialName("email_newsletter_enabled") val emailNewsletterEnabled: Boolean? = null,
    @SerialName("theme") val theme: String? = null,
    @SerialName("language") val language: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null
)
