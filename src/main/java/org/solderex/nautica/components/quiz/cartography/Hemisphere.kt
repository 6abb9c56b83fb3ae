package org.solderex.nautica.components.quiz.cartography

import kotlinx.serialization.Serializable

/**
 * Hemisphere enumeration for latitude and longitude.
 */
@Serializable
enum class Hemisphere { NORTH, SOUTH, EAST, WEST }
