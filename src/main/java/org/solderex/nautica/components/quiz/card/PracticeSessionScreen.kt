/*
 * Runs a practice quiz session. Questions from initialQuestions are shown one at a time through
 * QuizCardCoreScreen. A completion card, or a spinner while loading, replaces the question once
 * the session counts as complete. The current position and the chosen answers live in remembered
 * local state, while correctness is reported to the parent through onPracticeQuestionAnswered.
 * Restart buttons clear the local state and call onResetStatistics. While a question is on screen,
 * the system back action is consumed and does nothing.
 */
package org.solderex.nautica.components.quiz.card

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.solderex.nautica.components.quiz.PracticeStats
import org.solderex.nautica.components.quiz.datamodel.Category
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.datamodel.QuizMode
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion

/**
 * questionImageResIds is looked up by question id, so a missing key and a null value both reach
 * the card as null. onlyErrors switches totals, completion rules, buttons and texts to the
 * errors-review variant.
 */
@Composable
fun PracticeSessionScreen(
    initialQuestions: List<QuizQuestion>,
    questionImageResIds: Map<Int, Int?>,
    stats: PracticeStats?,
    practiceMode: PracticeMode,
    category: Category? = null,
    onPracticeQuestionAnswered: (Int, Boolean) -> Unit,
    onSessionFinished: () -> Unit,
    onExaminationPaper: () -> Unit,
    onAdvanceToNextQuestion: () -> Unit,
    logoutSignaled: Boolean,
    onLogoutRequested: () -> Unit,
    onlyErrors: Boolean,
    isLoading: Boolean = false,
    onResetStatistics: () -> Unit = {}
) {
    // Indexes initialQuestions and may reach initialQuestions.size, which is the completion
    // signal. The question branch only reads the list when the index is below that size.
    var currentIndex by remember { mutableStateOf(0) }
    // Maps question id to chosen answer id, or to -1 when onAnswerCorrect fires with nothing
    // selected. It has no remember key, so it survives replacement of the question list.
    var answers by remember { mutableStateOf<Map<Int, Int>>(emptyMap()) }
    // Ensures the finish-then-logout sequence below runs at most once while this composable stays
    // in composition.
    var logoutHandled by remember { mutableStateOf(false) }

    // Reset indice quando la pool di domande viene sostituita (solo fuori dalla modalità errori)
    LaunchedEffect(initialQuestions) {
        // In errors mode a new list keeps the current index. For example, an index of 3 with a new
        // list of 3 questions makes the session complete at once. The effect runs after the frame
        // that first sees the new list, so that frame is still computed with the previous index.
        if (!onlyErrors) {
            currentIndex = 0
        }
    }

    // Numero di domande della pool iniziale, usato come totale in modalità errori
    val initialSize = remember(initialQuestions) { initialQuestions.size }

    // Sessione completata: tutti gli errori risposti OPPURE tutte le domande in modalità generica
    val isComplete = when {
        // Errors mode cases: loading with an empty pool is not complete, so the spinner shows. A
        // pool of 4 with index 4 is complete. A pool of 4 with index 2 is not. Not loading with an
        // empty pool is complete.
        onlyErrors -> {
            // Se stiamo caricando E la pool è vuota, NON siamo completati (aspettiamo che carichi).
            // Se la pool ha risultati, aspettiamo che currentIndex raggiunga la fine.
            if (isLoading || initialQuestions.isNotEmpty()) {
                // While loading, an empty pool yields false here, so an in-flight reload never
                // shows the completion card.
                initialQuestions.isNotEmpty() && currentIndex >= initialQuestions.size
            } else {
                // Non stiamo caricando e la pool è vuota → davvero vuuota, sessione completata
                true
            }
        }
        // initialQuestions vuota → sessione completata solo se non stiamo caricando (es. categoria vuota)
        initialQuestions.isEmpty() -> !isLoading
        // altrimenti: sessione completata quando l'indice ha raggiunto o superato il numero di domande
        else -> currentIndex >= initialQuestions.size
    }

    // Keys on both values, so it re-checks when either one changes. The session is finished before
    // logout is requested, and the flag then blocks a repeat when the same keys come back true.
    LaunchedEffect(isComplete, logoutSignaled) {
        if (isComplete && logoutSignaled && !logoutHandled) {
            onSessionFinished()
            onLogoutRequested()
            logoutHandled = true
        }
    }

    // Con la pool vuota non c'è una domanda da mostrare: si attende il caricamento
    if (isComplete || initialQuestions.isEmpty()) {
        // Loading wins over completion: with isLoading true, the spinner shows even if isComplete
        // is already true.
        if (isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // A null stats object counts as zero errors, so errors mode then shows the all-correct
            // title and the single return button.
            val errors = stats?.errors ?: 0
            Scaffold(
                bottomBar = {
                    Surface(tonalElevation = 8.dp) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Errors mode offers a restart only while stats still report errors.
                            // Otherwise returning to selection is the only action, and its button
                            // spans the full width.
                            if (onlyErrors) {
                                if (errors > 0) {
                                    // Error-tinted outlined style sets the return action apart
                                    // from the restart button beside it.
                                    OutlinedButton(
                                        onClick = onSessionFinished,
                                        modifier = Modifier.weight(1f),
                                        colors = ButtonDefaults.outlinedButtonColors(
                                            contentColor = MaterialTheme.colorScheme.error
                                        )
                                    ) { Text("Torna alla selezione") }
                                    // Restarting sets the index back to 0 and clears the answers
                                    // before the parent resets statistics. Which questions return
                                    // afterwards depends on the list the parent supplies next.
                                    Button(
                                        onClick = {
                                            currentIndex = 0
                                            answers = emptyMap()
                                            onResetStatistics()
                                        },
                                        modifier = Modifier.weight(1f)
                                    ) { Text("Ricomincia ripasso errori") }
                                } else {
                                    // Sole action when there are no errors left to review.
                                    Button(
                                        onClick = onSessionFinished,
                                        modifier = Modifier.fillMaxWidth()
                                    ) { Text("Torna alla selezione") }
                                }
                            } else {
                                // In practice mode both actions are always offered, whatever the
                                // error count.
                                OutlinedButton(
                                    onClick = onSessionFinished,
                                    modifier = Modifier.weight(1f),
                                    colors = ButtonDefaults.outlinedButtonColors(
                                        contentColor = MaterialTheme.colorScheme.error
                                    )
                                ) { Text("Torna alla selezione") }
                                // Same reset as the errors-mode restart. With a non-empty pool the
                                // first question reappears on the next composition.
                                Button(
                                    onClick = {
                                        currentIndex = 0
                                        answers = emptyMap()
                                        onResetStatistics()
                                    },
                                    modifier = Modifier.weight(1f)
                                ) { Text("Ricomincia sessione") }
                            }
                        }
                    }
                }
            ) { padding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Practice mode ignores the error count. In errors mode, for example,
                            // 2 errors gives the partial-success title and 0 gives the all-correct
                            // title.
                            val title = when {
                                !onlyErrors -> "🎉 Hai completato tutti i quiz di questa sessione!"
                                errors > 0 -> "🎉 Hai completato tutti i quiz di questo giro, ma non tutti in modo corretto!"
                                else -> "🎉 Bravo! Hai risposto a tutti i quiz in modo corretto!"
                            }
                            Text(
                                text = title,
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold
                            )
                            // The body mirrors the title's three cases and, in errors mode, embeds
                            // the remaining error count from stats.
                            val body = when {
                                !onlyErrors -> "Puoi scegliere se ripetere (resettando i progressi) oppure tornare alla pagina di selezione."
                                errors > 0 -> "Ti rimangono ancora $errors quiz errati da ripassare. Vuoi ricominciare il ripasso oppure tornare alla selezione?"
                                else -> "Ottimo lavoro! Non ci sono più errori da ripassare."
                            }
                            Text(
                                text = body,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }
        }
    } else {
        // currentIndex is below initialQuestions.size here, because a non-empty pool with a larger
        // index makes isComplete true.
        val question = initialQuestions[currentIndex]
        // Keyed on question.id, so moving to another question reloads that question's stored
        // answer from answers, or null if it has none.
        var selected by remember(question.id) { mutableStateOf(answers[question.id]) }

        // In errors mode the total shown is the pool size captured with the current list. A
        // practice answer with nothing selected is stored as -1. onAnswerSelectionChanged goes
        // straight to the parent callback and leaves answers untouched.
        QuizCardCoreScreen(
            currentQuestion = question,
            questionImageResId = questionImageResIds[question.id],
            questions = initialQuestions,
            mode = QuizMode.SINGLE_QUESTION,
            practiceMode = practiceMode,
            currentIndex = currentIndex,
            totalQuestions = if (onlyErrors) initialSize else initialQuestions.size,
            stats = stats,
            userAnswers = answers,
            answerCorrectness = emptyMap(),
            areAllQuestionsAnswered = false,
            timeRemainingMillis = 0L,
            
            onAnswerCorrect = { correct ->
                val answerId = selected ?: -1
                answers = answers + (question.id to answerId)
                onPracticeQuestionAnswered(question.id, correct)
            },
            onAnswerSelectionChanged = onPracticeQuestionAnswered,
            onNextQuestionsClicked = {
                currentIndex++
                if (!onlyErrors && currentIndex >= initialQuestions.size) {
                    // Only in practice mode is the parent told once the index passes the last
                    // question. In errors mode the end is detected solely through isComplete.
                    onAdvanceToNextQuestion()
                }
            },
            onConfirmAnswerClicked = {
                // Registra la risposta selezionata, se presente
                val answeredId = selected
                if (answeredId != null) {
                    // Stored only when an answer is selected, so confirming with nothing chosen
                    // changes nothing and reports nothing.
                    answers = answers + (question.id to answeredId)
                    // Correctness is derived here by comparing against correctAnswerId.
                    // onAnswerCorrect, by contrast, receives it ready-made from the card.
                    onPracticeQuestionAnswered(question.id, answeredId == question.correctAnswerId)
                }
            },
            onIndexChanged = { /* No effect for now */ },
            onTimeUp = onSessionFinished,
            onReturnToHomeScreen = { /* Do not process */ },
            
            currentSelectedAnswerId = selected,
            onAnswerSelected = { selected = it },
            onShowResultsClicked = { /* No effect in practice mode */ },
            onShowExaminationPaperClicked = onExaminationPaper,
            isOnlyErrorMode = onlyErrors,
            category = category
        )
        
        // --- BLOCCO NAVIGAZIONE PRATICA (Solo Back) ---
        BackHandler(enabled = true) {
            // Back disabilitato
        }
    }
}
