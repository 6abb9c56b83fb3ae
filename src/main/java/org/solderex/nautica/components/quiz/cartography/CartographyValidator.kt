package org.solderex.nautica.components.quiz.cartography

class CartographyValidator {

    /**
     * Valida la risposta dell'utente confrontandola con i parametri tecnici della risposta esatta.
     * In caso di domande a risposta multipla il confronto è fatto direttamente
     * sull'indice dell'opzione selezionata.
     */
    fun validate(
        userAnswer: CartographyUserAnswer,
        tolerance: CartographyToleranceDto,
        correctOptionIndex: Int? = null
    ): CartographyValidationReport {

        // 1. Caso di domanda a Opzioni Multiple
        if (correctOptionIndex != null) {
            // A question with a correct index is graded here only; with no option selected the
            // indexes differ, so an unanswered question is wrong.
            val isMatch = userAnswer.selectedOptionIndex == correctOptionIndex
            return CartographyValidationReport(
                questionId = userAnswer.questionId,
                isCorrect = isMatch,
                isCriticalError = false,
                feedbackMessage = if (isMatch) "Risposta esatta!" else "Risposta errata."
            )
        }

        // Every check starts as passed, so a check missing its target counts as correct; a check
        // whose target is set but whose input is missing fails below. If no target is set, the
        // whole answer is correct.
        var isLatCorrect = true
        var isLonCorrect = true
        var isPvCorrect = true
        var isFuelCorrect = true
        var isCritical = false

        // 2. Verifica della Latitudine
        var latErrorNm: Double? = null
        if (tolerance.targetLatDeg != null && tolerance.targetLatMin != null && userAnswer.latitudeInput != null) {
            val targetLatDecimal = tolerance.targetLatDeg + (tolerance.targetLatMin / 60.0)
            val inputLatDecimal = userAnswer.latitudeInput.toDecimal()

            // 1 Grado di latitudine è circa 60 miglia nautiche. Calcoliamo l'errore in Miglia Nautiche (NM).
            val diffLatMin = Math.abs(inputLatDecimal - targetLatDecimal) * 60.0
            // Example: target 43° 30', input 43° 32.4' N gives 0.04° × 60 = 2.4 NM.
            latErrorNm = diffLatMin

            // Latitude passes only when the input hemisphere is NORTH, whatever the distance.
            if (diffLatMin > tolerance.latToleranceNm || userAnswer.latitudeInput.hemisphere != Hemisphere.NORTH) {
                isLatCorrect = false
            }
        }

        // 3. Verifica della Longitudine
        var lonErrorNm: Double? = null
        if (tolerance.targetLonDeg != null && tolerance.targetLonMin != null && userAnswer.longitudeInput != null) {
            val targetLonDecimal = tolerance.targetLonDeg + (tolerance.targetLonMin / 60.0)
            val inputLonDecimal = userAnswer.longitudeInput.toDecimal()

            // L'errore in Longitudine varia con la latitudine per il coseno del parallelo.
            // Usiamo la latitudine del target se disponibile, altrimenti 43°
            val cosineFactor = Math.cos((tolerance.targetLatDeg?.toDouble() ?: 43.0) * (Math.PI / 180.0))
            // Example: 1' of longitude at 43° gives 1 × cos 43° ≈ 0.73 NM. Only the target's whole
            // degrees feed the cosine.
            val diffLonMinAdjusted = Math.abs(inputLonDecimal - targetLonDecimal) * 60.0 * cosineFactor
            lonErrorNm = diffLonMinAdjusted

            // Longitude passes only when the input hemisphere is EAST, whatever the distance.
            if (diffLonMinAdjusted > tolerance.lonToleranceNm || userAnswer.longitudeInput.hemisphere != Hemisphere.EAST) {
                isLonCorrect = false
            }
        }

        // 4. Verifica della Prora Vera (Pv)
        var pvErrorDeg: Int? = null
        if (tolerance.targetPv != null && userAnswer.trueHeadingPv != null) {
            // With both headings in 0..360, the wrapped difference falls in 0..180.
            var diffPv = Math.abs(userAnswer.trueHeadingPv - tolerance.targetPv)
            if (diffPv > 180) diffPv = 360 - diffPv // gestisce lo zero-crossing (es. target 10, input 350 -> diff 20)
            pvErrorDeg = diffPv

            if (diffPv > tolerance.pvToleranceDeg) {
                isPvCorrect = false
            }
        }

        // 5. Verifica del Consumo Carburante (Fuel)
        var fuelErrorPercent: Double? = null
        if (tolerance.targetFuelLiters != null && userAnswer.fuelLiters != null) {
            val targetFuel = tolerance.targetFuelLiters
            val inputFuel = userAnswer.fuelLiters

            var diffPercent = 0.0
            // A target of zero or less leaves the error at 0%, which also avoids a division by
            // zero. Fuel then always passes and can never be critical.
            if (targetFuel > 0.0) {
                // Example: target 200 L, input 220 L gives 10%.
                diffPercent = (Math.abs(inputFuel - targetFuel) / targetFuel) * 100.0
            }
            fuelErrorPercent = diffPercent
            if (diffPercent > tolerance.fuelTolerancePercent) {
                isFuelCorrect = false
                // The answer is critical only when fuel is out of tolerance and the question marks
                // fuel as critical.
                if (tolerance.isCriticalFuel) {
                    isCritical = true // ESAME NAUTICO BOCCIATO!
                }
            }
        }

        // A target with no input to compare is a missing answer, not a correct one.
        if (tolerance.targetLatDeg != null && tolerance.targetLatMin != null && userAnswer.latitudeInput == null) isLatCorrect = false
        if (tolerance.targetLonDeg != null && tolerance.targetLonMin != null && userAnswer.longitudeInput == null) isLonCorrect = false
        if (tolerance.targetPv != null && userAnswer.trueHeadingPv == null) isPvCorrect = false
        if (tolerance.targetFuelLiters != null && userAnswer.fuelLiters == null) isFuelCorrect = false

        val isAllCorrect = isLatCorrect && isLonCorrect && isPvCorrect && isFuelCorrect

        // Generazione del messaggio di feedback dettagliato
        val feedbackBuilder = StringBuilder()
        if (isAllCorrect) {
            feedbackBuilder.append("Esercizio risolto correttamente entro le tolleranze ammesse.")
        } else {
            feedbackBuilder.append("Errore nel superamento delle tolleranze:")
            if (!isLatCorrect) {
                // An error value is null here only when the input was missing.
                feedbackBuilder.append(latErrorNm?.let { " Latitudine fuori tolleranza (${String.format("%.2f", it)} NM)." } ?: " Latitudine mancante.")
            }
            if (!isLonCorrect) {
                feedbackBuilder.append(lonErrorNm?.let { " Longitudine fuori tolleranza (${String.format("%.2f", it)} NM)." } ?: " Longitudine mancante.")
            }
            if (!isPvCorrect) {
                feedbackBuilder.append(pvErrorDeg?.let { " Prora Vera (Pv) errata di ${it}° (Tolleranza: ±${tolerance.pvToleranceDeg}°)." } ?: " Prora Vera (Pv) mancante.")
            }
            if (!isFuelCorrect) {
                feedbackBuilder.append(fuelErrorPercent?.let { " Consumo carburante errato del ${String.format("%.1f", it)}%." } ?: " Consumo carburante mancante.")
            }
            if (isCritical) {
                feedbackBuilder.append(" Errore critico sul carburante: bocciatura immediata.")
            }
        }

        return CartographyValidationReport(
            questionId = userAnswer.questionId,
            isCorrect = isAllCorrect,
            isCriticalError = isCritical,
            latErrorNm = latErrorNm,
            lonErrorNm = lonErrorNm,
            pvErrorDeg = pvErrorDeg,
            fuelErrorPercent = fuelErrorPercent,
            feedbackMessage = feedbackBuilder.toString()
        )
    }
}
