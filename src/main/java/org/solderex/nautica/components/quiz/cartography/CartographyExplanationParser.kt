package org.solderex.nautica.components.quiz.cartography

import kotlinx.serialization.json.Json

object CartographyExplanationParser {

    /**
     * coerceInputValues turns invalid values, such as null in a non-null field, into the property
     * defaults.
     */
    private val jsonInstance = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Tenta di interpretare il testo della spiegazione come JSON strutturato,
     * altrimenti lo formatta come testo libero.
     * @param rawExplanation Il testo grezzo della spiegazione.
     * @param mainImageName Il nome dell'immagine principale del quesito per fallback.
     * @return Una lista di ExplanationStep.
     */
    fun parseExplanationSteps(rawExplanation: String?, mainImageName: String?): List<ExplanationStep> {
        // With no text, the main image alone becomes one step if present; otherwise there are no
        // steps.
        if (rawExplanation.isNullOrBlank()) {
            return if (!mainImageName.isNullOrBlank()) {
                 listOf(ExplanationStep(1, "Soluzione Grafica", "", mainImageName))
            } else emptyList()
        }

        val cleanRaw = rawExplanation.trim()

        // 1. Tentativo di parsing JSON (Struttura Rigida o Lista)
        if (cleanRaw.startsWith("{") || cleanRaw.startsWith("[")) {
            // Any parse error, or an empty steps list, falls through to the free-text parser
            // below.
            try {
                // Caso A: oggetto strutturato con la lista degli step
                if (cleanRaw.startsWith("{")) {
                     val explanation = jsonInstance.decodeFromString<StructuredExplanation>(cleanRaw)
                     // Steps numbered 0 or below get their 1-based position, and blank step images
                     // fall back to the main image.
                     if (explanation.steps.isNotEmpty()) {
                         // ExplanationStep è immutabile (val), va sostituito con una copia
                         return explanation.steps.mapIndexed { index, step ->
                             step.copy(
                                 stepNumber = if (step.stepNumber <= 0) index + 1 else step.stepNumber,
                                 stepImageName = step.stepImageName?.takeIf { it.isNotBlank() } ?: mainImageName
                             )
                         }
                     }
                } else if (cleanRaw.startsWith("[")) {
                    // Caso B: Lista diretta di step
                    val stepsList = jsonInstance.decodeFromString<List<ExplanationStep>>(cleanRaw)
                    if (stepsList.isNotEmpty()) {
                        return stepsList.mapIndexed { index, step ->
                            step.copy(
                                stepNumber = if (step.stepNumber <= 0) index + 1 else step.stepNumber,
                                stepImageName = step.stepImageName?.takeIf { it.isNotBlank() } ?: mainImageName
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Se il parsing JSON fallisce, non è un JSON valido -> passiamo al testo libero
            }
        }

        // 2. Parser di Testo Libero (Auto-splitting)
        // Cerca pattern come "1.", "1)", "Passo 1", "Step 1", "•", "*" a inizio riga
        val lines = cleanRaw.lines()
        val detectedSteps = mutableListOf<ExplanationStep>()
        
        var currentTitle: String? = null
        val currentDescription = StringBuilder()
        var stepCounter = 0

        // Adds the pending step unless it has neither text nor title, then resets the state in
        // both cases.
        fun flushStep() {
            val desc = currentDescription.toString().trim()
            if (desc.isNotEmpty() || currentTitle != null) {
                stepCounter++
                detectedSteps.add(ExplanationStep(
                    stepNumber = stepCounter,
                    title = currentTitle ?: "Passo $stepCounter",
                    text = desc,
                    stepImageName = mainImageName
                ))
            }
            currentTitle = null
            currentDescription.clear()
        }

        for (line in lines) {
            val trimmed = line.trim()
            // Regex per identificare l'inizio di un nuovo step
            val isNewStepStart = trimmed.matches(Regex("^(?:\\d+[\\.\\)]|•|\\*|Passo\\s+\\d+:?|Step\\s+\\d+:?).*"))
            
            // A marker closes the previous step only once text has built up. Lines before the
            // first marker become an untitled step, "Passo 1".
            if (isNewStepStart && currentDescription.isNotEmpty()) {
                // Chiudi lo step precedente prima di iniziare il nuovo
                flushStep()
            }

            // The title is the marker line without its marker, capped at 50 characters. A bare
            // marker such as "Passo 3:" leaves it null, so the default "Passo N" title is used.
            if (currentDescription.isEmpty() && isNewStepStart) {
                // Estrai titolo dalla prima riga se possibile
                 currentTitle = trimmed.replace(Regex("^(?:\\d+[\\.\\)]|•|\\*|Passo\\s+\\d+:?|Step\\s+\\d+:?)\\s*"), "").trim().take(50) // Cap title length
                 if (currentTitle.isNullOrBlank()) currentTitle = null
            }
            
            // The untrimmed line, marker included, stays in the description. Example: "1)
            // Rotta\nleggi la carta\n2) Deriva" gives the steps "Rotta" and "Deriva".
            currentDescription.append(line).append("\n")
        }
        // The last step has no following marker, so it is added here.
        flushStep() // Flush finale

        return if (detectedSteps.isEmpty()) {
            // Nessuno step rilevato: ritorna tutto come 1 step
             listOf(ExplanationStep(1, "Svolgimento", cleanRaw, mainImageName))
        } else {
            detectedSteps
        }
    }
}
