package org.solderex.nautica.network.services

/**
 * Custom exception to signal that the access token has expired.
 */
class AccessTokenException(message: String = "Access Token expired.") : Exception(message)
