/*
 * Serializable request body that carries a single temporary token string.
 */
package org.solderex.nautica.components.login

import kotlinx.serialization.Serializable

@Serializable
data class AcceptTermsRequest(val tempToken: String)
