/*
 * Carries kotlinx-serializable tolerance settings for one cartography question: optional latitude,
 * longitude, Pv and fuel targets, each with a defaulted allowance.
 */
package org.solderex.nautica.components.quiz.cartography

import kotlinx.serialization.Serializable

/**
 * Decoding falls back to the declared defaults for absent keys, so bare payloads yield 0.1 nm, 2
 * degrees and 5 percent.
 */
@Serializable
data class CartographyToleranceDto(
    val id: Int,
    val questionId: Int,
    val exerciseType: String,
    val targetLatDeg: Int? = null,
    val targetLatMin: Double? = null,
    val latToleranceNm: Double = 0.1,
    val targetLonDeg: Int? = null,
    val targetLonMin: Double? = null,
    val lonToleranceNm: Double = 0.1,
    val targetPv: Int? = null,
    val pvToleranceDeg: Int = 2,
    val targetFuelLiters: Double? = null,
    val fuelTolerancePercent: Double = 5.0,
    val isCriticalFuel: Boolean = true,
)
