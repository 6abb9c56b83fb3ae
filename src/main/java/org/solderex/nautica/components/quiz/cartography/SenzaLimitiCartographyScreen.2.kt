package org.solderex.nautica.components.quiz.cartography

import androidx.compose.runtime.MutableState

private fun getReeferCount(state: MutableState<Int>) = state.value

private fun setReeferCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getDeckLash(state: MutableState<Boolean>) = state.value

private fun setDeckLash(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getDeckWindowsOpen(state: MutableState<Boolean>) = state.value

private fun setDeckWindowsOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getEngineRoomVents(state: MutableState<Boolean>) = state.value

private fun setEngineRoomVents(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getShowPromptSuggestion(state: MutableState<Boolean>) = state.value

private fun setShowPromptSuggestion(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getHatchSecured(state: MutableState<Boolean>) = state.value

private fun setHatchSecured(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getConfidenceScore(state: MutableState<Int>) = state.value

private fun setConfidenceScore(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getBottomPumpOn(state: MutableState<Boolean>) = state.value

private fun setBottomPumpOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getStormWarningShown(state: MutableState<Boolean>) = state.value

private fun setStormWarningShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun parseTimeToMinutes(str: String?): Double? {
    if (str.isNullOrBlank()) return null
    // Format 12:30
    if (str.contains(":")) {
        val parts = str.split(":")
        if (parts.size == 2) {
            val h = parts[0].toIntOrNull()
            val m = parts[1].toIntOrNull()
            if (h != null && m != null) return (h * 60 + m).toDouble()
        }
    }
    // Format 12h30 or 12H30
    val hIdx = str.indexOfFirst { it.equals('h', ignoreCase = true) }
    if (hIdx != -1) {
        val hStr = str.substring(0, hIdx).filter { it.isDigit() }
        val mStr = str.substring(hIdx + 1).filter { it.isDigit() }
        return ((hStr.toIntOrNull() ?: 0) * 60 + (mStr.toIntOrNull() ?: 0)).toDouble()
    }
    // With no ':' or 'h', the digits alone become the number, so "1230" gives 1230.0 and is not
    // read as hours and minutes.
    return str.filter { it.isDigit() }.toDoubleOrNull()
}

/**
 * Fractions are dropped and hours wrap at 24, so 1500.0 gives "01:00".
 */
private fun formatMinsToHHMM(mins: Double): String {
    val m = mins.toInt()
    val h = (m / 60) % 24
    val mm = m % 60
    return "${h.toString().padStart(2, '0')}:${mm.toString().padStart(2, '0')}"
}

/**
 * A null answer always fails. Each type reads its own field of the answer, so a value in the wrong
 * field counts as missing.
 */
private fun validateSubQ(dto: CartographySubQuestionDto, answer: SubQuestionAnswer?): Boolean {
    if (answer == null) return false
    val upperType = dto.tipo.uppercase()
    return when (upperType) {
        "VELOCITA", "DISTANZA", "GRADI", "CARBURANTE" -> {
            val ans = answer.numericValue
            if (ans != null) {
                // A missing bound leaves that end of the range open.
                val minV = dto.valoreMin ?: Double.NEGATIVE_INFINITY
                val maxV = dto.valoreMax ?: Double.POSITIVE_INFINITY
                ans in minV..maxV
            } else false
        }
        "ORARIO" -> {
            val gradedTextValue = answer.textValue?.trim().orEmpty()
            val ans = if (gradedTextValue.contains(":")) {
                val parts = gradedTextValue.split(":")
                if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
                    // A side that is not a number counts as 0, so "12:3a" grades as 720.
                    val h = parts[0].toIntOrNull() ?: 0
                    val m = parts[1].toIntOrNull() ?: 0
                    h * 60 + m
                } else {
                    // A bare integer is taken as minutes, so "750" means 12:30. Other forms go
                    // through parseTimeToMinutes.
                    gradedTextValue.toIntOrNull() ?: parseTimeToMinutes(gradedTextValue)?.toInt() ?: return false
                }
            } else {
                gradedTextValue.toIntOrNull() ?: parseTimeToMinutes(gradedTextValue)?.toInt() ?: return false
            }
            // Explicit minute bounds win over the string forms. A missing bound leaves that end
            // open, and minOf/maxOf lets the two bounds be given in either order.
            val minV = dto.valoreMinMinuti ?: parseTimeToMinutes(dto.valoreMinStringa) ?: Double.NEGATIVE_INFINITY
            val maxV = dto.valoreMaxMinuti ?: parseTimeToMinutes(dto.valoreMaxStringa) ?: Double.POSITIVE_INFINITY
            ans.toDouble() in minOf(minV, maxV)..maxOf(minV, maxV)
        }
        "COORDINATE" -> {
            val ans = answer.coordinatePair ?: return false
            val gradiLat = ans.latDegrees ?: return false
            val gradiLon = ans.lonDegrees ?: return false
            val latEmisfero = ans.latHemisphere.trim().uppercase()
            val lonEmisfero = ans.lonHemisphere.trim().uppercase()
            
            if (latEmisfero != "N" && latEmisfero != "S") return false
            if (lonEmisfero != "E" && lonEmisfero != "W") return false
            
            // Minute bounds default to the whole 0..60 range. The check below adds 0.01 at each
            // end to absorb rounding.
            val minPrimiLat = dto.latPrimiMin ?: 0.0
            val maxPrimiLat = dto.latPrimiMax ?: 60.0
            val minPrimiLon = dto.lonPrimiMin ?: 0.0
            val maxPrimiLon = dto.lonPrimiMax ?: 60.0

            val min1Lat = minOf(minPrimiLat, maxPrimiLat)
            val max1Lat = maxOf(minPrimiLat, maxPrimiLat)
            val min1Lon = minOf(minPrimiLon, maxPrimiLon)
            val max1Lon = maxOf(minPrimiLon, maxPrimiLon)
            
            // A missing expected degree or hemisphere is filled from the answer or set to N/E, so
            // that part never rejects an answer.
            val expGLat = dto.latGradi ?: gradiLat
            val expGLon = dto.lonGradi ?: gradiLon
            val expELat = dto.emisferoLat?.trim()?.uppercase() ?: "N"
            val expELon = dto.emisferoLon?.trim()?.uppercase() ?: "E"

            // Verifica Latitudine e Longitudine
            gradiLat == expGLat && latEmisfero == expELat && ans.latMinutes in (min1Lat - 0.01)..(max1Lat + 0.01) &&
            gradiLon == expGLon && lonEmisfero == expELon && ans.lonMinutes in (min1Lon - 0.01)..(max1Lon + 0.01)
        }
        else -> {
            // For any other type, a non-blank answer in any field counts as correct.
            answer.numericValue != null || answer.coordinatePair != null || !answer.textValue.isNullOrBlank()
        }
    }
}

private fun getExpectedAnswerText(dto: CartographySubQuestionDto): String {
    val upperType = dto.tipo.uppercase()
    return when (upperType) {
        "VELOCITA", "DISTANZA", "GRADI", "CARBURANTE" -> {
            val min = dto.valoreMin
            val max = dto.valoreMax
            val unit = dto.unita ?: dto.unitaMisura ?: ""
            // Text is built only when both bounds exist. A range with equal ends prints once, e.g.
            // "12.0 kn".
            if (min != null && max != null) {
                if (min == max) "$min $unit" else "$min .. $max $unit"
            } else ""
        }
        "ORARIO" -> {
            // The stored solution text wins. The string bounds are used only when both are
            // present, then the minute bounds, then a generic label.
            dto.stringaSoluzione?.takeIf { it.isNotBlank() }
                ?: dto.valoreMinStringa?.takeIf { it.isNotBlank() }?.let { min ->
                    val max = dto.valoreMaxStringa?.takeIf { it.isNotBlank() }
                    if (max == null) null else if (min == max) min else "$min .. $max"
                }
                ?: run {
                    val minM = dto.valoreMinMinuti
                    val maxM = dto.valoreMaxMinuti
                    if (minM != null && maxM != null) {
                        val minStr = formatMinsToHHMM(minM)
                        val maxStr = formatMinsToHHMM(maxM)
                        if (minStr == maxStr) minStr else "$minStr .. $maxStr"
                    } else "Intervallo orario valido"
                }
        }
        "COORDINATE" -> {
            val gradiLat = dto.latGradi ?: 43
            val primiLatMin = dto.latPrimiMin ?: 0.0
            val primiLatMax = dto.latPrimiMax ?: 0.0
            val gradiLon = dto.lonGradi ?: 10
            val primiLonMin = dto.lonPrimiMin ?: 0.0
            val primiLonMax = dto.lonPrimiMax ?: 0.0
            val minPrimiLat = minOf(primiLatMin, primiLatMax)
            val maxPrimiLat = maxOf(primiLatMin, primiLatMax)
            val minPrimiLon = minOf(primiLonMin, primiLonMax)
            val maxPrimiLon = maxOf(primiLonMin, primiLonMax)
            "Lat: $gradiLat° $minPrimiLat′..$maxPrimiLat′ N\nLon: $gradiLon° $minPrimiLon′..$maxPrimiLon′ E"
        }
        else -> ""
    }
}
