/*
 * Serializable response with no meaningful content; its only property is a private flag defaulting
 * to false.
 */
package org.solderex.nautica

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordResponse(
    private val                              _dummy   : Boolean = false
)
