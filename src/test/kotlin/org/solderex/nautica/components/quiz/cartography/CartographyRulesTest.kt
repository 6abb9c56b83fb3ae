/*
 * Checks, with plain JUnit and no Android runner, the pure rules behind the cartography exercises:
 * the validator's tolerances against one fixed ENTRO_12 target, coordinate and time parsing and
 * formatting, the explanation parser and the server DTO's answer field. Each test builds its
 * inputs inline and asserts exact outputs, so a changed format, rounding or fallback in those
 * helpers shows up here. The shared tolerance fixture and the answer builder work as a pair: the
 * builder's defaults hit the target exactly, and each case moves one value off it.
 */
package org.solderex.nautica.components.quiz.cartography

import androidx.compose.ui.text.AnnotatedString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The rules the cartography exercises rest on: tolerances, coordinate and time entry, explanation
 * steps and the answer field of the server's questions.
 */
class CartographyRulesTest {

    /**
     * Target 43° 30.0' N, 10° 20.0' E, Pv 1 and 200 litres; questionId 7 matches the answers built
     * below.
     */
    private val tolerance = CartographyToleranceDto(
        id = 1, questionId = 7, exerciseType = "ENTRO_12",
        targetLatDeg = 43, targetLatMin = 30.0, targetLonDeg = 10, targetLonMin = 20.0,
        targetPv = 1, targetFuelLiters = 200.0
    )

    /**
     * The defaults equal the target, so a call that overrides one argument tests that single
     * tolerance alone.
     */
    private fun answer(latMin: Double = 30.0, lonMin: Double = 20.0, pv: Int = 1, fuel: Double = 200.0) =
        CartographyUserAnswer(
            questionId = 7,
            latitudeInput = CoordinateInput(43, latMin, Hemisphere.NORTH),
            longitudeInput = CoordinateInput(10, lonMin, Hemisphere.EAST),
            trueHeadingPv = pv,
            fuelLiters = fuel
        )

    @Test
    fun validatorAppliesEachToleranceAndFailsAtOnceOnFuel() {
        val v = CartographyValidator()
        // 0.13' of longitude at 43° is 0.095 NM (inside 0.1); Pv 359 is 2° from 001 across north.
        val inside = v.validate(answer(latMin = 30.05, lonMin = 20.13, pv = 359, fuel = 209.0), tolerance)
        assertTrue(inside.feedbackMessage, inside.isCorrect)
        // Minutes of latitude map one to one onto nautical miles: 30.05 − 30.0 gives 0.05 NM.
        assertEquals(0.05, inside.latErrorNm!!, 1e-6)
        // The heading error wraps through north: from 359 to 1 is 2°, not 358°.
        assertEquals(2, inside.pvErrorDeg)

        // 0.2' of latitude is 0.2 NM off, outside the tolerance, yet it is not a critical error.
        val latOut = v.validate(answer(latMin = 30.2), tolerance)
        assertFalse(latOut.isCorrect)
        assertFalse(latOut.isCriticalError)
        assertTrue(latOut.feedbackMessage.contains("Latitudine fuori tolleranza"))
        // Pv 4 is 3° from the target of 1, which fails where the 2° case passed.
        assertFalse(v.validate(answer(pv = 4), tolerance).isCorrect)

        val fuelOut = v.validate(answer(fuel = 220.0), tolerance)
        assertFalse(fuelOut.isCorrect)
        assertTrue(fuelOut.isCriticalError)
        // The fuel error is a percentage of the target: |220 − 200| / 200 = 10%, while 209 gave
        // 4.5% and passed.
        assertEquals(10.0, fuelOut.fuelErrorPercent!!, 1e-9)

        // A chosen option is compared with the right one only.
        assertTrue(v.validate(CartographyUserAnswer(7, selectedOptionIndex = 2), tolerance, correctOptionIndex = 2).isCorrect)
        assertFalse(v.validate(CartographyUserAnswer(7, selectedOptionIndex = 1), tolerance, correctOptionIndex = 2).isCorrect)
    }

    @Test
    fun coordinatesAreReadInEveryFormTheFieldsAccept() {
        // Comma decimals, a "Lat" prefix, dots as separators and a packed digit string all parse
        // to the same degrees, minutes and hemisphere triple.
        assertEquals(Triple(45, 30.5, "N"), parseCoordinateString("45° 30,5' N", isLatitude = true))
        assertEquals(Triple(45, 30.0, "N"), parseCoordinateString("Lat 45 30 N", isLatitude = true))
        assertEquals(Triple(45, 30.5, "N"), parseCoordinateString("45.30.5N", isLatitude = true))
        // Longitude takes three degree digits: 012 | 34 | 5 reads as 12° 34.5'.
        assertEquals(Triple(12, 34.5, "E"), parseCoordinateString("012345E", isLatitude = false))
        // Out-of-range parts, a latitude over 90 or minutes of 60, give null degrees and 0.0
        // minutes but keep the hemisphere.
        assertEquals(Triple(null, 0.0, "N"), parseCoordinateString("95 10 N", isLatitude = true))
        assertEquals(Triple(null, 0.0, "E"), parseCoordinateString("10 60 E", isLatitude = false))

        // The raw fields of the exercises: GGMMm + N/S and GGGMMm + E/W.
        assertEquals(Triple(42, 53.1, "N"), parseCoordinateFromRaw("42531N", isLatitude = true))
        // The raw form drops the decimal point: 42531N is 42° 53.1' N, and longitude degrees take
        // three digits.
        assertEquals(Triple(10, 23.7, "E"), parseCoordinateFromRaw("010237E", isLatitude = false))
        // 99 degrees of latitude is rejected in the raw form too.
        assertEquals(Triple(null, 0.0, "N"), parseCoordinateFromRaw("99000N", isLatitude = true))
        // Formatting inverts the raw parse, pads longitude degrees to three digits and uppercases
        // the hemisphere.
        assertEquals("42531N", formatRawCoordinatePair(42, 53.1, "N", isLatitude = true))
        assertEquals("010237E", formatRawCoordinatePair(10, 23.7, "e", isLatitude = false))

        // One decimal of minutes is kept, so 30.25 shows as 30.2; an empty hemisphere leaves out
        // the suffix, and longitude degrees are zero-padded.
        assertEquals("45° 30.2' N", formatCoordinate(45, 30.25, "N", isLatitude = true))
        assertEquals("009° 05.0'", formatCoordinate(9, 5.0, "", isLatitude = false))
        assertEquals("45° 30.5'", formatProgressiveCoordinate("45305", "4530", isLatitude = true))
        // The progressive formatter takes the new text and the previous one; a comma after one
        // digit closes the degrees, padding 5 to "05° ".
        assertEquals("05° ", formatProgressiveCoordinate("5,", "5", isLatitude = true))
        // New text shorter than the previous one is a deletion: removing the space after the
        // degree sign also drops the sign and the digit before it, leaving "4".
        assertEquals("4", formatProgressiveCoordinate("45°", "45° ", isLatitude = true))
        // A typed hemisphere letter is uppercased and appended after the minutes.
        assertEquals("45° 30.5' N", formatProgressiveCoordinate("45° 30.5' n", "45° 30.5' ", isLatitude = true))

        // The transformation only inserts marks: a sixth digit beyond GGMMm stays visible after
        // the minutes.
        assertEquals("49° 28.6' 5", CoordinateVisualTransformation(isLatitude = true).filter(AnnotatedString("492865")).text.text)
    }

    @Test
    fun timesAreCleanedStoredAndShownAsHoursAndMinutes() {
        // A one-digit hour gains a leading zero when a separator follows it; "12:3" already has
        // two hour digits, so nothing is padded.
        assertEquals("0530", cleanTimeInput("5:30"))
        assertEquals("123", cleanTimeInput("12:3"))
        assertEquals("0928", cleanTimeInput("09.28"))
        // Non-digits are dropped and the result stops at four digits.
        assertEquals("1234", cleanTimeInput("1a2b3c4d5"))
        // The stored form puts a colon after the hours once two digits exist, even for partial
        // input.
        assertEquals("05:30", formatTimeForStorage("0530"))
        assertEquals("05:3", formatTimeForStorage("053"))
        assertEquals("05:", formatTimeForStorage("05"))

        val shown = TimeVisualTransformation().filter(AnnotatedString("0930"))
        assertEquals("09:30", shown.text.text)
        // Offsets past the colon shift by one: original 3 becomes transformed 4, and transformed 3
        // maps back to original 2.
        assertEquals(4, shown.offsetMapping.originalToTransformed(3))
        assertEquals(2, shown.offsetMapping.transformedToOriginal(3))
        assertEquals("09:", TimeVisualTransformation().filter(AnnotatedString("09")).text.text)
    }

    @Test
    fun explanationsBecomeNumberedStepsWithTheirImages() {
        // Steps numbered 0 are renumbered from 1 by position, and an empty step image falls back
        // to the image passed for the question.
        val structured = CartographyExplanationParser.parseExplanationSteps(
            """{"steps": [{"stepNumber": 0, "title": "Rotta", "text": "Rv 059°", "step_image_name": ""},
               {"stepNumber": 0, "text": "7,7 M", "step_image_name": "fig2"}]}""", "main"
        )
        assertEquals(listOf(1, 2), structured.map { it.stepNumber })
        assertEquals(listOf("main", "fig2"), structured.map { it.stepImageName })

        // A bare JSON array is read too, and a non-zero step number is kept as given.
        val list = CartographyExplanationParser.parseExplanationSteps("""[{"stepNumber": 3, "text": "ETA 09:28"}]""", "main")
        assertEquals(3, list.single().stepNumber)
        assertEquals("main", list.single().stepImageName)

        // Free text is split at "n)" markers; the title is the rest of the marker's line, while
        // the step text keeps the whole chunk.
        val free = CartographyExplanationParser.parseExplanationSteps("1) Rotta\nleggi la carta\n2) Deriva", "main")
        assertEquals(listOf("Rotta", "Deriva"), free.map { it.title })
        assertEquals("1) Rotta\nleggi la carta", free.first().text)

        // Unparsable input still yields one step, titled "Passo 1"; blank text yields a step with
        // the main image, and null yields none.
        val broken = CartographyExplanationParser.parseExplanationSteps("{ non json", null)
        assertEquals("Passo 1", broken.single().title)
        assertEquals(listOf("main"), CartographyExplanationParser.parseExplanationSteps(" ", "main").map { it.stepImageName })
        assertTrue(CartographyExplanationParser.parseExplanationSteps(null, null).isEmpty())
    }

    @Test
    fun answerFieldIsReadAsObjectOrStringAndWrittenAsString() {
        val json = Json { ignoreUnknownKeys = true }
        // The answer payload, embedded once as a JSON object and once as a JSON-encoded string.
        val quesiti = """{"quesiti": [{"num": 1, "tipo": "ORARIO", "valore_min_minuti": 563.0, "stringa_soluzione": "09:28"}]}"""
        fun question(answer: String) = json.decodeFromString(
            CartographyQuestionDto.serializer(),
            """{"id": 1001, "question_text": "Problema 1: rotta", "topic_id": 10, "topic_name": "Rotta", "category_id": 3, "answer": $answer}"""
        )
        val fromObject = question(quesiti)
        val fromString = question(json.encodeToString(kotlinx.serialization.serializer<String>(), quesiti))
        // Both shapes decode to equal DTOs; a malformed string or a number becomes a null answer
        // instead of failing the decode.
        assertEquals(fromObject, fromString)
        assertEquals(563.0, fromObject.answer!!.quesiti!!.single().valoreMinMinuti!!, 0.0)
        assertNull(question("\"{ rotto\"").answer)
        assertNull(question("42").answer)

        // Written back as stringified JSON, and read again to the same question.
        val written = json.encodeToString(CartographyQuestionDto.serializer(), fromObject)
        // Encoding writes the string form, with its inner quotes escaped, and that output decodes
        // back to the same DTO.
        assertTrue(written, written.contains("\"answer\":\"{\\\"quesiti"))
        assertEquals(fromObject, json.decodeFromString(CartographyQuestionDto.serializer(), written))
        assertEquals("09:28", fromObject.toDomainModel().subQuestions.single().stringaSoluzione)
    }
}
