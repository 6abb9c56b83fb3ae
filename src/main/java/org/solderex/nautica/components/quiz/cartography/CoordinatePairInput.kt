/*
 * Holds one latitude and longitude answer as degrees, minutes and a hemisphere string,
 * serializable; degrees stay null until given.
 */
package org.solderex.nautica.components.quiz.cartography

import kotlinx.serialization.Serializable

@Serializable
data class CoordinatePairInput(
  val latDegrees: Int? = null,
  val latMinutes: Double = 0.0,
  val latHemisphere: String = "",
  val lonDegrees: Int? = null,
  val lonMinutes: Double = 0.0,
  val lonHemisphere: String = "",
)
