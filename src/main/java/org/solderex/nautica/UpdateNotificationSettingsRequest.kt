/*
 * Holds push and email notification on/off flags as one serializable value.
 */
package org.solderex.nautica

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails unless both keys are present.
 */
@Serializable
data class UpdateNotificationSettingsRequest(
    val pushEnabled: Boolean,
    val emailEnabled: Boolean
)
