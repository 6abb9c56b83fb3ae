/*
 * Serializable registration response whose only field is a private flag defaulting to false, since
 * a data class needs at least one constructor parameter.
 */
package org.solderex.nautica

import kotlinx.serialization.Serializable

@Serializable
data class RegistrationResponse(
    private val _dummy: Boolean = false
)
