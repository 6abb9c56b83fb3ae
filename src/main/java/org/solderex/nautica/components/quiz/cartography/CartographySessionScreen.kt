/*
 * Runs a chart-plotting quiz session. It starts a CartographyTimerManager when first composed,
 * lets the user step through the questions one at a time, and on the last question grades every
 * exercise with CartographyValidator. The inputs on screen are Compose state. saveCurrentAnswers
 * copies them into userAnswersMap under the shown question's id, and loadSavedAnswers refills
 * them, so each index change needs a save before it and a load after it. The LIMITED category
 * shows five sub-question cards backed by subAnswersMap, while other categories show latitude,
 * longitude, heading and fuel fields. A result dialog applies a pass threshold to the reports and
 * hands the outcome to onFinishSession.
 */
package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.solderex.nautica.components.quiz.datamodel.Category
import org.solderex.nautica.components.quiz.datamodel.ChartType
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CartographySessionScreen(
    category: Category,
    isExamMode: Boolean,
    questions: List<QuizQuestion>,
    onFinishSession: (score: Int, isPassed: Boolean, elapsed: Long) -> Unit,
    onNavigateBack: () -> Unit
) {
    // Both helpers are remembered, so the same instances survive recomposition and the timer keeps
    // running across index changes and typing.
    val timerManager = remember { CartographyTimerManager() }
    val validator = remember { CartographyValidator() }
    
    // The timer's state flow is collected as Compose state, so each emission recomposes the screen
    // and updates the countdown in the top bar.
    val sessionState by timerManager.sessionState.collectAsState()
    
    // Gives 1,200,000 ms (20 minutes) for LIMITED and 3,600,000 ms (60 minutes) for every other
    // category.
    val duration = if (category == ChartType.LIMITED) 20 * 60 * 1000L else 60 * 60 * 1000L
    // Keyed on Unit, so startSession runs once when the screen enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        timerManager.startSession(duration, isExamMode, questions.size)
    }

    // Starts at 0 and is changed only by the two bottom buttons, whose guards keep it within 0
    // until questions.size - 1.
    var currentQuestionIndex by remember { mutableStateOf(0) }
    // This is null only when the index is outside questions, for example when the list is empty;
    // then the body shows nothing and saving is skipped.
    val currentQuestion = questions.getOrNull(currentQuestionIndex)

    // Stato dinamico per i 5 quesiti
    val subDefinitions = remember {
        // Ids 1 to 5 are the keys used in subAnswersMap and in the remember keys of the input
        // fields. This list is read only by the LIMITED branch of the UI.
        listOf(
            SubQuestionDefinition(1, "quesito 1: distanza", SubQuestionType.NUMERIC_DISTANCE),
            SubQuestionDefinition(2, "quesito 2: ora di arrivo", SubQuestionType.NUMERIC_TIME_SPEED),
            SubQuestionDefinition(3, "quesito 3: carburante da imbarcare", SubQuestionType.NUMERIC_FUEL),
            SubQuestionDefinition(4, "quesito 4: coordinate punto di partenza", SubQuestionType.COORDINATE_START),
            SubQuestionDefinition(5, "quesito 5: coordinate punto di arrivo", SubQuestionType.COORDINATE_END)
        )
    }
    
    // Holds only the current exercise's sub-answers. It is copied into userAnswersMap on save and
    // refilled when moving to another exercise.
    var subAnswersMap = remember { mutableStateMapOf<Int, SubQuestionAnswer>() }
    
    // Inputs per Solution finale (Senza Limiti)
    var latDegrees by remember { mutableStateOf("") }
    // Raw text. It is parsed only in saveCurrentAnswers, so "15,5" is kept on screen but saved as
    // minutes 0.0.
    var latMinutes by remember { mutableStateOf("") }
    var latHemisphere by remember { mutableStateOf(Hemisphere.NORTH) }
    
    // Longitude text fields follow the same rules as the latitude ones: the coordinate is saved
    // only when both are non-blank.
    var lonDegrees by remember { mutableStateOf("") }
    var lonMinutes by remember { mutableStateOf("") }
    var lonHemisphere by remember { mutableStateOf(Hemisphere.EAST) }
    
    // Parsed with toIntOrNull on save, so a decimal heading such as "45.5" is saved as null rather
    // than rounded.
    var heading by remember { mutableStateOf("") }
    var fuel by remember { mutableStateOf("") }

    // Mappa per salvare gli input utente per ogni esercizio durante la navigazione
    val userAnswersMap = remember { mutableStateMapOf<Int, CartographyUserAnswer>() }

    // Stores the inputs on screen under the shown exercise's id. Both buttons call it before the
    // index moves, so the inputs are never lost or stored under another exercise.
    fun saveCurrentAnswers() {
        // currentQuestion is the value read in the last composition, and it matches
        // currentQuestionIndex at the moment a button is clicked.
        if (currentQuestion != null) {
            // A coordinate is kept only when both degrees and minutes are non-blank, and
            // unparsable text becomes 0 or 0.0. Heading and fuel become null instead.
            userAnswersMap[currentQuestion.id] = CartographyUserAnswer(
                currentQuestion.id,
                latitudeInput = if (latDegrees.isNotBlank() && latMinutes.isNotBlank()) CoordinateInput(latDegrees.toIntOrNull() ?: 0, latMinutes.toDoubleOrNull() ?: 0.0, latHemisphere) else null,
                longitudeInput = if (lonDegrees.isNotBlank() && lonMinutes.isNotBlank()) CoordinateInput(lonDegrees.toIntOrNull() ?: 0, lonMinutes.toDoubleOrNull() ?: 0.0, lonHemisphere) else null,
                trueHeadingPv = heading.toIntOrNull(),
                fuelLiters = fuel.toDoubleOrNull(),
                subQuestionAnswers = subAnswersMap.toMap()
            )
        }
    }

    // Refills the inputs from the answers saved for the exercise now at currentQuestionIndex. An
    // exercise that was never saved comes back with empty strings.
    fun loadSavedAnswers() {
        // The lookup goes through questions again, not through currentQuestion, because it runs
        // right after the index changes, before recomposition refreshes currentQuestion.
        val saved = questions.getOrNull(currentQuestionIndex)?.id?.let { userAnswersMap[it] }
        // Numbers come back through toString. Minutes typed as "15" were saved as 15.0 and reload
        // as "15.0", and degrees typed as "x4" were saved as 0 and reload as "0".
        latDegrees = saved?.latitudeInput?.degrees?.toString() ?: ""
        latMinutes = saved?.latitudeInput?.minutes?.toString() ?: ""
        lonDegrees = saved?.longitudeInput?.degrees?.toString() ?: ""
        lonMinutes = saved?.longitudeInput?.minutes?.toString() ?: ""
        // A heading that did not parse was saved as null, so it reloads as an empty field rather
        // than the text the user typed.
        heading = saved?.trueHeadingPv?.toString() ?: ""
        fuel = saved?.fuelLiters?.toString() ?: ""

        // Reset sub-map e popolamento da salvataggio
        subAnswersMap.clear()
        // Save stored a snapshot made with toMap, so clearing this live map does not empty the
        // saved answer before it is copied back.
        saved?.subQuestionAnswers?.forEach { (k, v) -> subAnswersMap[k] = v }
    }

    // This is set to true only by the final submit and back to false only by the dialog's button.
    var showResultDialog by remember { mutableStateOf(false) }
    // Holds one report per question, in the order of questions. It stays empty until the submit.
    var validationReports by remember { mutableStateOf<List<CartographyValidationReport>>(emptyList()) }

    // The cast gives null for any state other than Active, and this hides the countdown.
    val activeState = sessionState as? CartographySessionState.Active

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(if (category == ChartType.LIMITED) "Carteggio Entro 12 Miglia" else "Carteggio Senza Limiti") },
                    navigationIcon = {
                        IconButton(onClick = onNavigateBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Indietro")
                        }
                    },
                    actions = {
                        if (activeState != null && isExamMode) {
                            // Integer division drops the milliseconds. For example, 754,300 ms
                            // gives 754 s, which is 12 min and 34 s, shown as "⏱️ 12:34".
                            val remainingSecs = activeState.timeRemainingMillis / 1000
                            val mins = remainingSecs / 60
                            val secs = remainingSecs % 60
                            Text(
                                text = "⏱️ %02d:%02d".format(mins, secs),
                                modifier = Modifier.padding(end = 16.dp),
                                style = MaterialTheme.typography.titleMedium,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                )
            },
            bottomBar = {
                Surface(tonalElevation = 8.dp) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The button is disabled on the first exercise, and the same check inside
                        // onClick keeps the index from going below 0.
                        Button(
                            onClick = {
                                if (currentQuestionIndex > 0) {
                                    // Saving before the decrement stores the inputs under the
                                    // exercise being left, and the load after it shows the
                                    // previous exercise's saved inputs.
                                    saveCurrentAnswers()
                                    currentQuestionIndex--
                                    loadSavedAnswers()
                                }
                            },
                            enabled = currentQuestionIndex > 0
                        ) {
                            Text("Precedente")
                        }
                        
                        // When the list is empty, the save does nothing and 0 < -1 is false, so
                        // the click goes straight to validation with no reports.
                        Button(
                            onClick = {
                                // Salvataggio degli input dell'esercizio corrente. Saving runs
                                // before the index moves, so the last exercise is also stored
                                // before validation.
                                saveCurrentAnswers()
                                if (currentQuestionIndex < questions.size - 1) {
                                    // Fields are reloaded only after the increment.
                                    currentQuestionIndex++
                                    // Caricamento dati salvati
                                    loadSavedAnswers()
                                } else {
                                    // Valida e concludi. Each exercise is graded on its own
                                    // quesiti: its first COORDINATE, GRADI and CARBURANTE give the
                                    // targets, at the middle of their accepted range, with half
                                    // the range as tolerance. An exercise without quesiti keeps
                                    // the standard one (43° 15' N, 10° 30' E, Pv 45°, 120 litri).
                                    fun mid(a: Double?, b: Double?) = if (a != null && b != null) (a + b) / 2 else a ?: b
                                    // When both bounds are present, the result is the absolute
                                    // half-width, so reversed bounds give the same value. With one
                                    // or no bound it is 0.0. For example, valoreMin 110 and
                                    // valoreMax 130 give mid 120 and half 10.
                                    fun half(a: Double?, b: Double?) = if (a != null && b != null) Math.abs(b - a) / 2 else 0.0
                                    // An exercise the user never saved is graded with an answer
                                    // built from its id alone.
                                    val reports = questions.map { q ->
                                        val ans = userAnswersMap[q.id] ?: CartographyUserAnswer(q.id)
                                        // The match ignores case, so "coordinate" also counts.
                                        // Only the first sub-question of each tipo is used, and
                                        // later ones are ignored.
                                        val c = q.subQuestions.firstOrNull { it.tipo.uppercase() == "COORDINATE" }
                                        val g = q.subQuestions.firstOrNull { it.tipo.uppercase() == "GRADI" }
                                        val f = q.subQuestions.firstOrNull { it.tipo.uppercase() == "CARBURANTE" }
                                        // When only one bound exists, mid returns that bound, so a
                                        // fuel target can exist while its tolerance is 0.
                                        val fuelMid = mid(f?.valoreMin, f?.valoreMax)
                                        // When an exercise has quesiti but none of a given tipo,
                                        // that part gets null targets and 0 tolerances. With PV
                                        // bounds 44 and 47, targetPv becomes round(45.5) = 46 and
                                        // pvToleranceDeg becomes 1.5 truncated to 1. With fuel
                                        // bounds 110 and 130, the fuel tolerance is 10 / 120 × 100
                                        // ≈ 8.33 percent. With longitude minutes 29 to 31 at
                                        // latGradi 43, lonToleranceNm is 1.0 × cos 43° ≈ 0.73, and
                                        // 43 is also used when latGradi is null.
                                        val tol = if (q.subQuestions.isEmpty()) CartographyToleranceDto(
                                            q.id, q.id, "CARTOGRAPHY", 43, 15.0,
                                            targetLonDeg = 10,
                                            targetLonMin = 30.0,
                                            targetPv = 45,
                                            targetFuelLiters = 120.0
                                        ) else CartographyToleranceDto(
                                            q.id, q.id, "CARTOGRAPHY", c?.latGradi, mid(c?.latPrimiMin, c?.latPrimiMax),
                                            latToleranceNm = half(c?.latPrimiMin, c?.latPrimiMax),
                                            targetLonDeg = c?.lonGradi,
                                            targetLonMin = mid(c?.lonPrimiMin, c?.lonPrimiMax),
                                            // The validator scales longitude minutes by the cosine of the target's degrees.
                                            lonToleranceNm = half(c?.lonPrimiMin, c?.lonPrimiMax) * Math.cos(Math.toRadians((c?.latGradi ?: 43).toDouble())),
                                            targetPv = mid(g?.valoreMin, g?.valoreMax)?.let { Math.round(it).toInt() },
                                            pvToleranceDeg = half(g?.valoreMin, g?.valoreMax).toInt(),
                                            targetFuelLiters = fuelMid,
                                            fuelTolerancePercent = if (fuelMid != null && fuelMid > 0.0) half(f?.valoreMin, f?.valoreMax) / fuelMid * 100.0 else 0.0
                                        )
                                        // This yields one report per question, in the same order
                                        // as questions. Exercises carry no options (their
                                        // correctAnswerId is a placeholder), so only a question
                                        // with options is graded on the selected option.
                                        validator.validate(ans, tol, q.correctAnswerId.takeIf { q.answersListOptions.isNotEmpty() })
                                    }
                                    // Assigning the reports before showing the dialog means the
                                    // dialog's first composition already has the counts it needs.
                                    validationReports = reports
                                    showResultDialog = true
                                    timerManager.stopSession()
                                }
                            }
                        ) {
                            // The label switches to submit on the last index, which is the same
                            // index where onClick validates instead of advancing.
                            Text(if (currentQuestionIndex == questions.size - 1) "Invia Risultati" else "Successivo")
                        }
                    }
                }
            }
        ) { paddingValues ->
            if (currentQuestion != null) {
                // The column scrolls vertically, so the five sub-question cards and the solution
                // view stay reachable on short screens.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .padding(16.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The question text is the same in both categories; only the input area below
                    // it differs.
                    Text(
                        text = currentQuestion.questionText,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )

                    // The solution view is shown when either the image name or the explanation is
                    // non-blank. It is skipped only when both are null or blank.
                    if (!currentQuestion.imageName.isNullOrBlank() || !currentQuestion.explanation.isNullOrBlank()) {
                        CartographyInteractiveSolutionView(
                            explanation = currentQuestion.explanation,
                            imageName = currentQuestion.imageName
                        )
                    }

                    // The category picks which set of inputs is live. LIMITED edits subAnswersMap,
                    // and every other category edits the text fields declared above. Both sets are
                    // saved together.
                    if (category == ChartType.LIMITED) {
                        Text(
                            text = "Rispondi ai 5 quesiti richiesti dal problema:",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary
                        )

                        subDefinitions.forEach { def ->
                            val existing = subAnswersMap[def.id] ?: SubQuestionAnswer(subQuestionId = def.id)
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
                            ) {
                                Column(
                                    modifier = Modifier.padding(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // Only the first character is capitalized, so "quesito 1:
                                    // distanza" is shown as "Quesito 1: distanza".
                                    Text(
                                        text = def.label.replaceFirstChar { it.uppercase() },
                                        style = MaterialTheme.typography.bodyLarge,
                                        fontWeight = FontWeight.Bold
                                    )

                                    when (def.type) {
                                        SubQuestionType.NUMERIC_DISTANCE, SubQuestionType.NUMERIC_TIME_SPEED, SubQuestionType.NUMERIC_FUEL -> {
                                            // Keyed on def.id and the exercise shown, so the text
                                            // resets after subAnswersMap is refilled for another
                                            // exercise, but not while the user types. Text that
                                            // does not parse stores a null numericValue, while
                                            // the field keeps showing the raw text.
                                            var inputVal by remember(def.id, currentQuestionIndex) { mutableStateOf(existing.numericValue?.toString() ?: "") }
                                            OutlinedTextField(
                                                value = inputVal,
                                                onValueChange = {
                                                    inputVal = it
                                                    subAnswersMap[def.id] = existing.copy(numericValue = it.toDoubleOrNull())
                                                },
                                                modifier = Modifier.fillMaxWidth(),
                                                label = { Text(if (def.type == SubQuestionType.NUMERIC_FUEL) "Valore in Litri" else "Valore numerico") }
                                            )
                                        }
                                        SubQuestionType.COORDINATE_START, SubQuestionType.COORDINATE_END -> {
                                            // Keyed like inputVal above: each field keeps its own
                                            // text while the user types.
                                            var degreesIn by remember(def.id, currentQuestionIndex) { mutableStateOf(existing.coordinateValue?.degrees?.toString() ?: "") }
                                            var minIn by remember(def.id, currentQuestionIndex) { mutableStateOf(existing.coordinateValue?.minutes?.toString() ?: "") }
                                            // The hemisphere comes from the stored coordinate or
                                            // defaults to NORTH for the start point and EAST for
                                            // the end point. No control in this card changes it.
                                            val hemSph = existing.coordinateValue?.hemisphere ?: if (def.type == SubQuestionType.COORDINATE_START) Hemisphere.NORTH else Hemisphere.EAST
                                            
                                            Row(
                                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                                verticalAlignment = Alignment.Top
                                            ) {
                                                // Unlike the save for the other category, a
                                                // coordinate is stored as soon as either field
                                                // changes. For example, degrees "43" with empty
                                                // minutes stores CoordinateInput(43, 0.0, NORTH).
                                                OutlinedTextField(
                                                    value = degreesIn,
                                                    onValueChange = {
                                                        degreesIn = it
                                                        subAnswersMap[def.id] = existing.copy(coordinateValue = CoordinateInput(it.toIntOrNull() ?: 0, minIn.toDoubleOrNull() ?: 0.0, hemSph))
                                                    },
                                                    modifier = Modifier.weight(1f),
                                                    label = { Text("Grad.") }
                                                )
                                                // This field builds the coordinate from the current
                                                // degrees text, so blank or non-numeric degrees are
                                                // stored as 0 alongside the new minutes.
                                                OutlinedTextField(
                                                    value = minIn,
                                                    onValueChange = {
                                                        minIn = it
                                                        subAnswersMap[def.id] = existing.copy(coordinateValue = CoordinateInput(degreesIn.toIntOrNull() ?: 0, it.toDoubleOrNull() ?: 0.0, hemSph))
                                                    },
                                                    modifier = Modifier.weight(1f),
                                                    label = { Text("Minuti") }
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // UI Classica Senza Limiti
                        Card(modifier = Modifier.fillMaxWidth()) {
                            // These fields bind plain strings with no parsing while typing. Their
                            // values reach userAnswersMap only through saveCurrentAnswers when a
                            // button is pressed.
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Text("Inserimento Soluzione (Risoluzione su Carta)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                                
                                // Latitudine
                                Text("Latitudine", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                    OutlinedTextField(value = latDegrees, onValueChange = { latDegrees = it }, modifier = Modifier.weight(1f), label = { Text("Gradi") })
                                    OutlinedTextField(value = latMinutes, onValueChange = { latMinutes = it }, modifier = Modifier.weight(1f), label = { Text("Minuti") })
                                }
                                
                                // Longitudine
                                Text("Longitudine", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                    OutlinedTextField(value = lonDegrees, onValueChange = { lonDegrees = it }, modifier = Modifier.weight(1f), label = { Text("Gradi") })
                                    OutlinedTextField(value = lonMinutes, onValueChange = { lonMinutes = it }, modifier = Modifier.weight(1f), label = { Text("Minuti") })
                                }
                                
                                // Rotta e Carb
                                OutlinedTextField(value = heading, onValueChange = { heading = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Prora Vera (PV)") })
                                OutlinedTextField(value = fuel, onValueChange = { fuel = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Carburante da imbarcare (Litri)") })
                            }
                        }
                    }
                }
            }
        }
    }

    if (showResultDialog) {
        // Only reports marked correct are counted, and this count is passed as the score to
        // onFinishSession.
        val passedCount = validationReports.count { it.isCorrect }
        // A single critical error fails the session, whatever the count of correct reports.
        val criticalFound = validationReports.any { it.isCriticalError }
        // For example, in LIMITED, 4 correct reports out of 5 with no critical error pass, while 3
        // correct fail. Every other category needs 3 correct.
        val threshold = if (category == ChartType.LIMITED) 4 else 3
        val isPassed = passedCount >= threshold && !criticalFound

        // onDismissRequest is empty, so tapping outside the dialog or pressing back does not close
        // it. Only the confirm button does.
        AlertDialog(
            onDismissRequest = { },
            title = { Text(if (isPassed) "🎉 Esame Superato!" else "❌ Esame Non Superato") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The denominator is the number of questions, which is also the number of
                    // reports.
                    Text("Risultati corretti: $passedCount su ${questions.size}")
                    if (criticalFound) {
                        Text("⚠️ Rilevati errori critici sul consumo carburante (bocciatura immediata).", color = MaterialTheme.colorScheme.error)
                    }
                    // The reports are listed in question order, each labeled with the questionId
                    // carried by its report.
                    validationReports.forEach { report ->
                        Text("Quesito ${report.questionId}: ${report.feedbackMessage}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    showResultDialog = false
                    onFinishSession(passedCount, isPassed, 0L)
                }) { Text("Esci all'Hub") }
            }
        )
    }
}
