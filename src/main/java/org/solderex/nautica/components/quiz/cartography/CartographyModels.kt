/*
 * Parses, formats and reshapes degree-and-minute coordinates, cleans duration entries, and maps a
 * cartography DTO to a quiz question. parseCoordinateString reads free text into a triple of
 * degree, minutes with tenths and direction letter, with a null degree when the value can't be
 * read or is off the globe. formatCoordinate renders such a triple for display.
 * formatRawCoordinatePair renders it as a digits-only string that parseCoordinateFromRaw reads
 * back. formatProgressiveCoordinate reshapes a text field on each edit by comparing the new text
 * with the previous one. cleanTimeInput and formatTimeForStorage cut time entries to at most four
 * digits and insert a colon.
 */
package org.solderex.nautica.components.quiz.cartography

import org.solderex.nautica.components.quiz.datamodel.AnswerType
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion

// --- LOGICA DI PARSING COORDINA GEOGRAFICHE ---

fun parseCoordinateString(input: String, isLatitude: Boolean): Triple<Int?, Double, String> {
    val cleanInput = input.trim().uppercase()
    if (cleanInput.isBlank()) return Triple(null, 0.0, "")

    // Longer words come first so that a word's prefix doesn't leave letters behind; LATITUDINE
    // removed before LAT leaves nothing, while the reverse would leave ITUDINE, whose last letter
    // would become the direction.
    val forbiddenWords = listOf("LATITUDINE", "LONGITUDINE", "LAT", "LONG", "LON")
    var dirtyInput = cleanInput
    forbiddenWords.forEach { dirtyInput = dirtyInput.replace(it, "") }

    // Any remaining letter counts, not only N, S, E or W; in "45 30 N" the direction is "N", and
    // with no letter it is "".
    val direction = dirtyInput.filter { it.isLetter() }.lastOrNull()?.toString() ?: ""

    // Symbols become spaces so they split tokens, and a comma becomes the decimal dot; minus signs
    // and letters are dropped, so degrees can't be negative and the hemisphere comes only from the
    // direction letter.
    val numericPart = dirtyInput
        .replace("°", " ")
        .replace("′", " ")
        .replace("'", " ")
        .replace("\"", " ")
        .replace(",", ".")
        .filter { it.isDigit() || it == '.' || it.isWhitespace() }
        .trim()

    val tokens = numericPart.split(Regex("\\s+")).filter { it.isNotBlank() }

    var degree: Int? = null
    var minute = -1.0

    // Tokens past the second are ignored; "45° 30.5' N" gives tokens 45 and 30.5. A degree token
    // holding a dot fails toIntOrNull and makes the result null.
    if (tokens.size >= 2) {
        degree = tokens[0].toIntOrNull()
        minute = tokens[1].toDoubleOrNull() ?: -1.0
    } else if (tokens.size == 1) {
        val token = tokens[0]
        val dotCount = token.count { it == '.' }

        // Dotted form such as "45.30.5" gives degree 45 and minutes 30 + 5 / 10 = 30.5.
        if (dotCount > 1) {
            val parts = token.split(".")
            degree = parts.getOrNull(0)?.toIntOrNull()
            val minPart = parts.getOrNull(1)?.toIntOrNull()
            val decPart = parts.getOrNull(2)?.toIntOrNull()
            if (minPart != null && decPart != null) {
                minute = minPart + (decPart / 10.0)
            }
        } else {
            // Bare digits are split by position. For a longitude with at least 6 digits, "0123456"
            // gives degree 012 = 12, minutes 34 and tenth 5, so 12° 34.5'. Too few digits become
            // the whole degree with 0.0 minutes, so "45" gives 45° 0.0'.
            val digits = token.filter { it.isDigit() }
            // La longitudine usa 3 cifre per i gradi solo se ci sono almeno 6 cifre
            val expectedDegreeDigits = if (!isLatitude && digits.length >= 6) 3 else 2

            if (digits.length >= expectedDegreeDigits + 2) {
                degree = digits.take(expectedDegreeDigits).toIntOrNull()
                val remainingDigits = digits.drop(expectedDegreeDigits)
                val minPart = remainingDigits.take(2).toIntOrNull()
                val decPart = remainingDigits.drop(2).take(1).toIntOrNull() ?: 0

                if (minPart != null) {
                    minute = minPart + (decPart / 10.0)
                }
            } else {
                degree = digits.toIntOrNull()
                minute = 0.0
            }
        }
    }

    // The direction is kept even when the number is rejected.
    if (degree == null) return Triple(null, 0.0, direction)

    // Latitude may be 0 to 90 and longitude 0 to 180. Minutes must lie in [0, 60), and the -1.0
    // default left by a failed minute parse is rejected here.
    val maxDegree = if (isLatitude) 90 else 180
    // At 90° or 180° only 0 minutes stay on the globe.
    if (degree !in 0..maxDegree || minute < 0 || minute >= 60.0 || (degree == maxDegree && minute > 0.0)) return Triple(null, 0.0, direction)

    return Triple(degree, minute, direction)
}

// Formatta la coordinata man mano che l'utente digita, gestendo anche le cancellazioni dei separatori
fun formatProgressiveCoordinate(newText: String, oldText: String, isLatitude: Boolean): String {
    // Deleting one or both characters of an auto-inserted separator also removes the digit before
    // it. Old "45° " with new "45°" gives "45".
    if (newText.length < oldText.length) {
        if (oldText.endsWith("° ") && (newText == oldText.dropLast(1) || newText == oldText.dropLast(2))) {
            return oldText.removeSuffix("° ").dropLast(1)
        }
        if (oldText.endsWith("°") && newText == oldText.dropLast(1)) return oldText.removeSuffix("°").dropLast(1)
        if (oldText.endsWith(".") && newText == oldText.dropLast(1)) return oldText.removeSuffix(".").dropLast(1)
        if (oldText.endsWith("' ") && (newText == oldText.dropLast(1) || newText == oldText.dropLast(2))) {
            return oldText.removeSuffix("' ").dropLast(1)
        }
        if (oldText.endsWith("'") && newText == oldText.dropLast(1)) return oldText.removeSuffix("'").dropLast(1)
        return newText
    }

    // Typing a separator the formatter has already inserted is swallowed. Old "45° " plus "°"
    // returns "45° " unchanged.
    if (oldText.endsWith("° ") && (newText == oldText + "°" || newText == oldText + " ")) return oldText
    if (oldText.endsWith(".") && (newText == oldText + "." || newText == oldText + ",")) return oldText
    if (oldText.endsWith("' ") && (newText == oldText + "'" || newText == oldText + " " || newText == oldText + "′")) return oldText

    if (newText.trimStart().isEmpty()) return ""

    val newCharInserted = newText.lastOrNull()
    // A letter typed once minutes have begun becomes the hemisphere and replaces any previous one.
    // New "45° 30.5' Ns" gives "45° 30.5' " plus "S".
    if (newCharInserted?.isLetter() == true) {
        if (oldText.contains("'") || oldText.contains(".")) {
            val char = newCharInserted.uppercaseChar().toString()
            var cleanOld = oldText
            if (!cleanOld.endsWith(" ")) cleanOld += " "
            if (cleanOld.contains("' ")) cleanOld = cleanOld.substringBefore("' ") + "' "
            return cleanOld + char
        }
    }

    // With no degree sign yet, the whole text is rebuilt from its digits and its first letter.
    if (!oldText.contains("°")) {
        val hasSeparator = newText.any { it == '°' || it == ' ' || it == ',' || it == '.' || it == '\'' }
        val numberDigits = newText.filter { it.isDigit() }
        var direction = ""
        val dirChar = newText.filter { it.isLetter() }.firstOrNull()
        if (dirChar != null) direction = dirChar.uppercaseChar().toString()

        val expectedDegreeDigits = if (!isLatitude && numberDigits.length >= 6) 3 else 2
        // The full form is built once there are enough digits and a separator, or at least 5
        // digits. Latitude "45305" gives "45° 30.5'". Longitude "12345" has fewer than 6 digits,
        // so its 2-digit degree is padded to "012° 34.5'".
        if (numberDigits.length >= expectedDegreeDigits + 2 && (hasSeparator || numberDigits.length >= 5)) {
            val deg = numberDigits.take(expectedDegreeDigits)
            val deg2 = if (!isLatitude && deg.length == 2) "0$deg" else deg
            val afterDeg = numberDigits.drop(expectedDegreeDigits)
            val min = afterDeg.take(2)
            val dec = afterDeg.drop(2).take(1)
            return deg2 + "° " + min + "." + (if (dec.isNotEmpty()) dec else "0") + "'" + (if (direction.isNotEmpty()) " $direction" else "")
        } else {
            // Otherwise the degree takes a fixed 2 digits for latitude or 3 for longitude.
            // Latitude "453" gives "45° 3".
            val expectedSimpleDeg = if (isLatitude) 2 else 3
            if (numberDigits.length >= expectedSimpleDeg) {
                val deg = numberDigits.take(expectedSimpleDeg)

                val minStr = numberDigits.drop(expectedSimpleDeg)
                var result = "$deg° "
                if (minStr.isNotEmpty()) {
                    val min = minStr.take(2)
                    result += min
                    if (min.length == 2) {
                        result += "."
                        val dec = minStr.drop(2).take(1)
                        if (dec.isNotEmpty()) result += "$dec' "
                    }
                }
                return result
            } else {
                // Short input that ends in a separator gets padded degrees. Latitude "5 " gives
                // "05° ".
                if (hasSeparator && numberDigits.isNotEmpty()) {
                    val deg = if (isLatitude) numberDigits.padStart(2, '0') else numberDigits.padStart(3, '0')
                    return "$deg° "
                }
                return numberDigits
            }
        }
    } else {
        // Only the text before the first degree sign is kept as degrees, unchanged.
        val degreesPart = newText.substringBefore("°")
        val minutesPart = newText.substringAfter("°").trimStart()

        if (!minutesPart.contains(".")) {
            val onlyDigitsMinutes = minutesPart.filter { it.isDigit() }
            val hasMinSep = minutesPart.any { it == '.' || it == ',' || it == ' ' || it == '\'' }
            // Latitude "45° 305" gives "45° 30.5' ". "45° 3 " has a separator, so it is padded to
            // "45° 03.".
            if (onlyDigitsMinutes.length >= 2) {
                val minWhole = onlyDigitsMinutes.take(2)
                val remaining = onlyDigitsMinutes.drop(2)
                var result = "$degreesPart° $minWhole."
                if (remaining.isNotEmpty()) result += "${remaining.take(1)}' "
                return result
            } else if (hasMinSep && onlyDigitsMinutes.isNotEmpty()) {
                return "$degreesPart° ${onlyDigitsMinutes.padStart(2, '0')}."
            }
            return "$degreesPart° $onlyDigitsMinutes"
        }

        val realMinutesWhole = minutesPart.substringBefore(".")
        val afterDot = minutesPart.substringAfter(".")

        // After the dot, the first decimal digit or a separator closes the minutes with "' ". Only
        // one decimal digit is kept.
        if (!afterDot.contains("'")) {
            val onlyDigitsDecimals = afterDot.filter { it.isDigit() }
            val dirChar = afterDot.filter { it.isLetter() }.firstOrNull()?.uppercaseChar()?.toString()
            val hasDecSep = afterDot.any { it == '\'' || it == ' ' || it == '′' }

            return if (onlyDigitsDecimals.isNotEmpty()) {
                var result = "$degreesPart° $realMinutesWhole.${onlyDigitsDecimals.take(1)}' "
                if (dirChar != null) result += dirChar
                result
            } else if (hasDecSep) {
                var result = "$degreesPart° $realMinutesWhole.0' "
                if (dirChar != null) result += dirChar
                result
            } else {
                "$degreesPart° $realMinutesWhole."
            }
        } else {
            // Once the apostrophe exists, the decimals stay as typed and only the first letter
            // after it is used as the direction.
            val minutesDecimals = afterDot.substringBefore("'")
            val afterMin = afterDot.substringAfter("'").trimStart()

            var direction = ""
            val dirChar = afterMin.filter { it.isLetter() }.firstOrNull()
            if (dirChar != null) direction = dirChar.uppercaseChar().toString()

            return if (direction.isNotEmpty()) {
                "$degreesPart° $realMinutesWhole.$minutesDecimals' $direction"
            } else {
                "$degreesPart° $realMinutesWhole.$minutesDecimals' "
            }
        }
    }
}

/**
 * Degrees are padded to 2 digits for latitude or 3 for longitude, and minutes to two whole digits
 * and one tenth. Degree 7, minutes 5.0, "N" and latitude give "07° 05.0' N". A null degree gives
 * "".
 */
fun formatCoordinate(deg: Int?, min: Double, hem: String, isLatitude: Boolean): String {
    if (deg == null) return ""
    // Minutes are rounded to tenths with Math.rint, which rounds halves to even: 30.25 gives
    // "30.2". 59.95 or more rounds to 60.0, which carries into the degrees: 44° 59.96' gives
    // "45° 00.0'".
    val rounded = Math.rint(min * 10.0).toInt()
    val totalDecimals = rounded % 600
    val degString = (deg + rounded / 600).toString()
    val validDeg = if (isLatitude) degString.padStart(2, '0') else degString.padStart(3, '0')
    val minWhole = (totalDecimals / 10).toString().padStart(2, '0')
    val minDec = (totalDecimals % 10).toString()
    val dirStr = if (hem.isNotBlank()) " $hem" else ""
    return "${validDeg}° $minWhole.$minDec'$dirStr"
}

/**
 * The rounding is the same as in formatCoordinate, but there are no separators and only the first
 * letter of the hemisphere is kept. 45, 30.5, "n" and latitude give "45305N", which
 * parseCoordinateFromRaw reads back.
 */
fun formatRawCoordinatePair(deg: Int?, min: Double, hem: String, isLatitude: Boolean): String {
    if (deg == null) return ""
    // Minutes rounding to 60.0 carry into the degrees, as in formatCoordinate.
    val rounded = Math.rint(min * 10.0).toInt()
    val totalDecimals = rounded % 600
    val degreeStr = (deg + rounded / 600).toString()
    val validDeg = if (isLatitude) degreeStr.padStart(2, '0') else degreeStr.padStart(3, '0')
    val minWhole = (totalDecimals / 10).toString().padStart(2, '0')
    val minDec = (totalDecimals % 10).toString()
    val dirChar = hem.trim().uppercase().filter { it.isLetter() }.take(1)
    return "$validDeg$minWhole$minDec$dirChar"
}

fun parseCoordinateFromRaw(raw: String, isLatitude: Boolean): Triple<Int?, Double, String> {
    val clean = raw.trim().uppercase()
    val expectedDegLength = if (isLatitude) 2 else 3

    val numericOnly = clean.filter { it.isDigit() }
    val direction = clean.filter { it.isLetter() }.lastOrNull()?.toString() ?: ""

    // With fewer digits than the degree width, the partial degree is returned as it stands without
    // the range check. Latitude "4" gives degree 4 and 0.0.
    if (numericOnly.length < expectedDegLength) return Triple(numericOnly.toIntOrNull(), 0.0, direction)

    val deg = numericOnly.take(expectedDegLength).toIntOrNull()
    val rest = numericOnly.drop(expectedDegLength)

    // Two or more remaining digits give minutes and a tenth, so "45305N" gives 45, 30.5 and "N". A
    // single digit is taken as whole minutes, so "453" gives 45° 3.0'.
    val min = if (rest.length >= 2) {
        val minWhole = rest.take(2).toIntOrNull() ?: 0
        val minDec = rest.drop(2).take(1).toIntOrNull() ?: 0
        minWhole + (minDec / 10.0)
    } else if (rest.length == 1) {
        rest.take(1).toDoubleOrNull() ?: 0.0
    } else 0.0

    val finalMax = if (isLatitude) 90 else 180
    // The bounds are the same as in parseCoordinateString: degrees within 0 to the maximum,
    // minutes in [0, 60), and zero minutes at 90 or 180.
    if (deg == null || deg !in 0..finalMax || min < 0 || min >= 60.0 || (deg == finalMax && min > 0.0)) return Triple(null, 0.0, direction)
    return Triple(deg, min, direction)
}

// --- LOGICA DI FORMATTAZIONE DURATA ---
// Ripulisce l'input lasciando solo cifre (massimo 4), aggiungendo uno zero se la parte prima del separatore ha una sola cifra
fun cleanTimeInput(input: String): String {
    val clean = input.trim()
    // Only the first separator is examined. "9:30" gets a leading zero and becomes "0930". "12:30"
    // falls through to plain digit filtering and becomes "1230".
    if (clean.contains(":") || clean.contains(".") || clean.contains(",")) {
        for (char in clean) {
            if (char == ':' || char == '.' || char == ',') {
                val firstPart = clean.substringBefore(char).filter { it.isDigit() }
                val afterPart = clean.substringAfter(char).filter { it.isDigit() }
                if (firstPart.length == 1) return (("0${firstPart}$afterPart").take(4))
                break
            }
        }
    }
    return clean.filter { it.isDigit() }.take(4)
}

// Inserisce i due punti dopo le prime due cifre
fun formatTimeForStorage(rawDigits: String): String {
    val onlyDigits = rawDigits.filter { it.isDigit() }.take(4)
    return when {
        // "0930" gives "09:30". Three digits split after two, so "930" gives "93:0". Two digits
        // get a trailing colon, so "09" gives "09:".
        onlyDigits.length >= 3 -> {
            val hours = onlyDigits.take(2)
            val minutes = onlyDigits.drop(2)
            "$hours:$minutes"
        }
        onlyDigits.length == 2 -> "$onlyDigits:"
        else -> onlyDigits
    }
}

/**
 * Answer options are empty and correctAnswerId is 0, so the content lives only in subQuestions,
 * taken from answer.quesiti. subQuestions is an empty list when answer or quesiti is null.
 */
fun CartographyQuestionDto.toDomainModel(): QuizQuestion {
    return QuizQuestion(
        id = this.id,
        questionText = this.questionText,
        answersListOptions = emptyList(),
        correctAnswerId = 0,
        imageName = this.imageName,
        answerType = AnswerType.MULTIPLE_CHOICE,
        explanation = this.explanation,
        topicId = this.topicId,
        topicName = this.topicName,
        topicImage = this.topicImage,
        subQuestions = this.answer?.quesiti ?: emptyList()
    )
}
