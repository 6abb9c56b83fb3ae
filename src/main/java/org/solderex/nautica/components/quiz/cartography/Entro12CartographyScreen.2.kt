package org.solderex.nautica.components.quiz.cartography

import androidx.compose.runtime.MutableState

private fun readIntState7(
    localHintUsedSafe: MutableState<Int>
): Int = localHintUsedSafe.value

private fun writeIntState8(
    localHintUsedSafe: MutableState<Int>,
    value: Int
) {
    localHintUsedSafe.value = value
}

private fun readBoolState10(
    showAnswers: MutableState<Boolean>
): Boolean = showAnswers.value

private fun writeBoolState11(
    showAnswers: MutableState<Boolean>,
    value: Boolean
) {
    showAnswers.value = value
}

private fun readBoolState13(
    showAnswers: MutableState<Boolean>
): Boolean = showAnswers.value

private fun writeBoolState14(
    showAnswers: MutableState<Boolean>,
    value: Boolean
) {
    showAnswers.value = value
}

private fun readBoolState21(
    showAnswers: MutableState<Boolean>
): Boolean = showAnswers.value

private fun writeBoolState22(
    showAnswers: MutableState<Boolean>,
    value: Boolean
) {
    showAnswers.value = value
}

private fun readBoolState25(
    showAnswers: MutableState<Boolean>
): Boolean = showAnswers.value

private fun writeBoolState26(
    showFinalResults: MutableState<Boolean>,
    value: Boolean
) {
    showFinalResults.value = value
}

private fun readBoolState28(
    showFinalResults: MutableState<Boolean>
): Boolean = showFinalResults.value

private fun writeBoolState29(
    showFinalResults: MutableState<Boolean>,
    value: Boolean
) {
    showFinalResults.value = value
}

private fun readBoolState31(
    showFinalResults: MutableState<Boolean>
): Boolean = showFinalResults.value

private fun writeBoolState32(
    showFinalResults: MutableState<Boolean>,
    value: Boolean
) {
    showFinalResults.value = value
}

private fun readIntState34(
    totalAttempts: MutableState<Int>
): Int = totalAttempts.value

private fun writeIntState35(
    totalAttempts: MutableState<Int>,
    value: Int
) {
    totalAttempts.value = value
}

private fun readBoolState37(
    circleError: MutableState<Boolean>
): Boolean = circleError.value

private fun writeBoolState38(
    circleError: MutableState<Boolean>,
    value: Boolean
) {
    circleError.value = value
}

// Parses "HH:MM", "XhY" or a plain number into minutes.
private fun parseTimeToMinutes(timeStr: String?): Double? {
    if (timeStr.isNullOrBlank()) return null
    if (":" in timeStr) {
        val parts = timeStr.split(":")
        if (parts.size == 2) {
            val h = parts[0].toIntOrNull()
            val m = parts[1].toIntOrNull()
            if (h != null && m != null) return (h * 60 + m).toDouble()
        }
    }
    // In the 'h' form a missing side counts as 0: "1h30" gives 90, "2h" gives 120 and "h" gives 0.
    val hIdx = timeStr.indexOfFirst { it.lowercaseChar() == 'h' }
    if (hIdx != -1) {
        val hStr = timeStr.substring(0, hIdx).filter { it.isDigit() }
        val mStr = timeStr.substring(hIdx + 1).filter { it.isDigit() }
        val h = hStr.toIntOrNull() ?: 0
        val m = mStr.toIntOrNull() ?: 0
        return (h * 60 + m).toDouble()
    }
    return timeStr.filter { it.isDigit() }.toDoubleOrNull()
}

/**
 * Fractions are truncated and hours wrap at 24, so 1500.0 gives "01:00".
 */
private fun formatMinsToHHMM(minutes: Double): String {
    val m = minutes.toInt()
    val hours = (m / 60) % 24
    val rem = m % 60
    return hours.toString().padStart(2, '0') + ":" + rem.toString().padStart(2, '0')
}

private fun validateSubQ(dto: CartographySubQuestionDto, answer: SubQuestionAnswer?): Boolean {
    if (answer == null) return false
    // The type is matched case-insensitively. A null answer is always wrong.
    return when (dto.tipo.uppercase()) {
        "ORARIO" -> {
            val minutes = answer.textValue?.trim() ?: ""
            val parts = minutes.split(":")
            if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
                val h = parts[0].toIntOrNull() ?: 0
                val m = parts[1].toIntOrNull() ?: 0
                val total = h * 60 + m
                // Minute bounds take precedence over string bounds. A missing bound leaves that
                // side open, and reversed bounds are swapped, so the range is inclusive either
                // way.
                val minV = dto.valoreMinMinuti ?: parseTimeToMinutes(dto.valoreMinStringa) ?: Double.NEGATIVE_INFINITY
                val maxV = dto.valoreMaxMinuti ?: parseTimeToMinutes(dto.valoreMaxStringa) ?: Double.POSITIVE_INFINITY
                val (finalMin, finalMax) = if (minV <= maxV) Pair(minV, maxV) else Pair(maxV, minV)
                total.toDouble() in finalMin..finalMax
            } else {
                // A plain integer counts as minutes ("90" is 90). Other text goes through
                // parseTimeToMinutes, so "1h30" is also 90.
                val total = minutes.toIntOrNull()
                if (total != null) {
                    val minV = dto.valoreMinMinuti ?: parseTimeToMinutes(dto.valoreMinStringa) ?: Double.NEGATIVE_INFINITY
                    val maxV = dto.valoreMaxMinuti ?: parseTimeToMinutes(dto.valoreMaxStringa) ?: Double.POSITIVE_INFINITY
                    val (finalMin, finalMax) = if (minV <= maxV) Pair(minV, maxV) else Pair(maxV, minV)
                    total.toDouble() in finalMin..finalMax
                } else {
                    val parsedVal = parseTimeToMinutes(minutes)?.toInt() ?: return false
                    val minV = dto.valoreMinMinuti ?: parseTimeToMinutes(dto.valoreMinStringa) ?: Double.NEGATIVE_INFINITY
                    val maxV = dto.valoreMaxMinuti ?: parseTimeToMinutes(dto.valoreMaxStringa) ?: Double.POSITIVE_INFINITY
                    val (finalMin, finalMax) = if (minV <= maxV) Pair(minV, maxV) else Pair(maxV, minV)
                    parsedVal.toDouble() in finalMin..finalMax
                }
            }
        }
        "COORDINATE" -> {
            // Degrees and both hemisphere letters are required. Letters are trimmed and uppercased
            // and must be N/S and E/W.
            val c = answer.coordinatePair ?: return false
            val dLat = c.latDegrees ?: return false
            val dLon = c.lonDegrees ?: return false
            val hLat = c.latHemisphere.trim().uppercase()
            val hLon = c.lonHemisphere.trim().uppercase()
            if (hLat != "N" && hLat != "S") return false
            if (hLon != "E" && hLon != "W") return false

            // Missing minute limits default to 0..60, and reversed limits are swapped.
            val latMinMinLimit = dto.latPrimiMin ?: 0.0
            val latMinMaxLimit = dto.latPrimiMax ?: 60.0
            val lonMinMinLimit = dto.lonPrimiMin ?: 0.0
            val lonMinMaxLimit = dto.lonPrimiMax ?: 60.0
            val (m1LatLim, m2LatLim) = if (latMinMinLimit <= latMinMaxLimit) Pair(latMinMinLimit, latMinMaxLimit) else Pair(latMinMaxLimit, latMinMinLimit)
            val (mLat, MLat) = if (m1LatLim <= m2LatLim) Pair(m1LatLim, m2LatLim) else Pair(m2LatLim, m1LatLim)
            val (m1LonLim, m2LonLim) = if (lonMinMinLimit <= lonMinMaxLimit) Pair(lonMinMinLimit, lonMinMaxLimit) else Pair(lonMinMaxLimit, lonMinMinLimit)
            val (mLon, MLon) = if (m1LonLim <= m2LonLim) Pair(m1LonLim, m2LonLim) else Pair(m2LonLim, m1LonLim)

            // With no target degree, the answer's own degree is used, so any degree passes.
            // Missing target hemispheres default to N and E.
            val targetDegLat = dto.latGradi ?: dLat
            val targetDegLon = dto.lonGradi ?: dLon
            val targetHLat = dto.emisferoLat?.trim()?.uppercase() ?: "N"
            val targetHLon = dto.emisferoLon?.trim()?.uppercase() ?: "E"

            // Degrees must match exactly, while minutes get 0.01 of slack on both sides: 45.005
            // passes for a 45..50 range.
            val okLat = dLat == targetDegLat && hLat == targetHLat && c.latMinutes >= mLat - 0.01 && c.latMinutes <= MLat + 0.01
            val okLon = dLon == targetDegLon && hLon == targetHLon && c.lonMinutes >= mLon - 0.01 && c.lonMinutes <= MLon + 0.01
            okLat && okLon
        }
        "VELOCITA", "GRADI", "CARBURANTE", "DISTANZA" -> {
            // A missing bound leaves that side open, and the range is inclusive, so 12.0 passes
            // for 12.0..15.0.
            val v = answer.numericValue ?: return false
            val minV = dto.valoreMin ?: Double.NEGATIVE_INFINITY
            val maxV = dto.valoreMax ?: Double.POSITIVE_INFINITY
            v in minV..maxV
        }
        else -> {
            // Types not listed above accept any non-empty answer.
            if (answer.numericValue == null && answer.coordinatePair == null &&
                answer.textValue.isNullOrBlank()
            ) return false
            true
        }
    }
}

private fun getExpectedAnswerText(dto: CartographySubQuestionDto): String {
    // For ORARIO the text comes from the first of these that is set: the solution string, both
    // string bounds, then both minute bounds. Equal bounds are shown as a single value.
    return when (dto.tipo.uppercase()) {
        "ORARIO" -> {
            val sol = dto.stringaSoluzione
            if (!sol.isNullOrBlank()) {
                sol
            } else {
                val minS = dto.valoreMinStringa
                val maxS = dto.valoreMaxStringa
                if (!minS.isNullOrBlank() && !maxS.isNullOrBlank()) {
                    if (minS == maxS) {
                        minS
                    } else {
                        "$minS .. $maxS"
                    }
                } else {
                    val minM = dto.valoreMinMinuti
                    val maxM = dto.valoreMaxMinuti
                    if (minM != null && maxM != null) {
                        val mStr = formatMinsToHHMM(minM)
                        val M = formatMinsToHHMM(maxM)
                        if (mStr == M) {
                            mStr
                        } else {
                            "$mStr .. $M"
                        }
                    } else {
                        "Intervallo orario valido"
                    }
                }
            }
        }
        "COORDINATE" -> {
            val dLat = dto.latGradi ?: 42
            val latMinMinLimit = dto.latPrimiMin ?: 0.0
            val latMinMaxLimit = dto.latPrimiMax ?: 0.0
            val dLon = dto.lonGradi ?: 10
            val lonMinMinLimit = dto.lonPrimiMin ?: 0.0
            val lonMinMaxLimit = dto.lonPrimiMax ?: 0.0

            val (mLat, MLat) = if (latMinMinLimit <= latMinMaxLimit) Pair(latMinMinLimit, latMinMaxLimit) else Pair(latMinMaxLimit, latMinMinLimit)
            val (mLon, MLon) = if (lonMinMinLimit <= lonMinMaxLimit) Pair(lonMinMinLimit, lonMinMaxLimit) else Pair(lonMinMaxLimit, lonMinMinLimit)

            "Lat: $dLat° $mLat′..$MLat′ N\nLon: $dLon° $mLon′..$MLon′ E"
        }
        "VELOCITA", "GRADI", "CARBURANTE", "DISTANZA" -> {
            val minV = dto.valoreMin
            val maxV = dto.valoreMax
            // The unit comes from unita, then unitaMisura, then nothing. If either bound is
            // missing, the text is empty.
            val unit = dto.unita ?: dto.unitaMisura ?: ""
            if (minV != null && maxV != null) {
                if (minV == maxV) {
                    "$minV $unit"
                } else {
                    "$minV .. $maxV $unit"
                }
            } else {
                ""
            }
        }
        else -> ""
    }
}
