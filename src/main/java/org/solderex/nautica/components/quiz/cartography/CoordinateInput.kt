/*
 * A serializable degrees-and-minutes position that converts to signed decimal degrees.
 */
package org.solderex.nautica.components.quiz.cartography

import kotlinx.serialization.Serializable

@Serializable
data class CoordinateInput(
    val degrees: Int,
    val minutes: Double,
    val hemisphere: Hemisphere
) {
    fun toDecimal(): Double {
        val sign = if (hemisphere == Hemisphere.SOUTH || hemisphere == Hemisphere.WEST) -1.0 else 1.0
        // Example: 43° 30' WEST gives -(43 + 30/60) = -43.5.
        return sign * (degrees + (minutes / 60.0))
    }
}
