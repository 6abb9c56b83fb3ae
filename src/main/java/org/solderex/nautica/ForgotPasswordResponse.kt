/*
 * Serializable reply with no real content; a data class needs a parameter, so a private flag
 * defaulting to false fills that slot.
 */
package org.solderex.nautica

import kotlinx.serialization.Serializable

@Serializable data class ForgotPasswordResponse(private val _dummy: Boolean = false)
