/*
 * Runs a screen of chart-plotting problems made of sub-questions, used both for practice and for a
 * one-hour timed exam. The top composable owns all session state: the current index, the
 * per-question answer maps, the confirmation and result maps, and the dialog flags. It passes the
 * state objects down to the scaffold, top bar, action row and input cards, which read and write
 * them directly. Typed input is cleaned, parsed and stored per sub-question, and on confirmation
 * validateSubQ grades each answer against the ranges of its sub-question. Practice reports each
 * problem through onAnswered, while the exam grades everything at its last problem, counts fully
 * correct problems and opens a result dialog. A timer session starts on entry and stops on
 * disposal, and onFinished is reached only through a wrapper that supplies the timer's measured
 * duration.
 */
package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import org.solderex.nautica.components.quiz.PracticeStats
import org.solderex.nautica.components.quiz.card.StatisticsHeaderRow
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion

/**
 * Hosts one run of problems, as practice or, when isExam is true, as a timed exam. All state lives
 * here in remembered MutableState objects and snapshot maps keyed by question id. The objects
 * themselves, not their values, are handed to the child composables and click handlers, so a write
 * anywhere recomposes this screen. currentStats feeds the position counter and the completion
 * texts. isEmpty opens the screen directly on the completion summary.
 */
@Composable
fun SenzaLimitiCartographyScreen(
    questions: List<QuizQuestion>,
    isExam: Boolean,
    practiceMode: PracticeMode? = null,
    onlyErrors: Boolean = false,
    currentStats: PracticeStats? = null,
    isEmpty: Boolean = false,
    onAnswered: (Int, Boolean) -> Unit = { _, _ -> },
    onFinished: (finalScorePercentage: Int, passed: Boolean, timeSpentMillis: Long, results: List<Boolean>) -> Unit,
    onBack: () -> Unit,
    onStartSurfNext: () -> Unit = {},
    onResetDeck: () -> Unit = {}
) {
    // The timer manager is created once and kept across recompositions. The start and stop effects
    // below, the exam's final confirmation and the two reset buttons all drive this single
    // instance.
    val timerManager = remember { CartographyTimerManager() }
    // The time spent is the one the timer measured up to its stop.
    val onFinishSession: (Int, Boolean, Long, List<Boolean>) -> Unit = { score, passed, _, results -> onFinished(score, passed, timerManager.stopAndGetDuration(), results) }
    // The state is collected as Compose state, so each session state the manager publishes
    // recomposes the screen. The countdown chip, the pause banner, the progress bar and the
    // Finished effect below all read it.
    val sessionState by timerManager.sessionState.collectAsState()

    // An exam gets one hour, 3,600,000 ms, and practice passes 0 to the timer. The same value goes
    // to the reset buttons, so a restarted exam again gets a full hour.
    val examDurationMs = if (isExam) 60 * 60 * 1000L else 0L
    // Keyed on Unit, so the session starts once per entry into composition. A later change to
    // questions or isExam does not restart it.
    LaunchedEffect(Unit) {
        // The timer is told whether this is an exam and how many questions the session has, as
        // counted when the effect first runs.
        timerManager.startSession(examDurationMs, isExam, questions.size)
    }
    // The timer stops when the screen leaves the composition.
    DisposableEffect(Unit) {
        onDispose { timerManager.stopSession() }
    }

    val currentIndexState = remember { mutableStateOf(0) }
    var currentIndex by currentIndexState
    // getOrNull gives null when the index is past the end or the list is empty. questionId then
    // falls back to 0, and the content area shows no question while the round is not completed.
    val currentQuestion = questions.getOrNull(currentIndex)
    val questionId = currentQuestion?.id ?: 0

    // Reset whenever the question or the error-only flag changes. In error-only mode it starts as
    // marked for review.
    val markedForReviewState = remember(questionId, onlyErrors) { mutableStateOf(onlyErrors) }
    var markedForReview by markedForReviewState
    // This state is keyed on questionId only, so the solution panel closes again each time another
    // question comes up, and coming back to a question finds it closed.
    val solutionVisibleState = remember(questionId) { mutableStateOf(false) }
    var solutionVisible by solutionVisibleState
    // The exam's last confirmation in onConfirmOrAdvance opens this dialog. Its Review and Finish
    // buttons both close it, and while it is up the action row shows the end-of-round buttons
    // instead of the confirm button.
    val showFinishDialogState = remember { mutableStateOf(false) }
    var showFinishDialog by showFinishDialogState

    val isByTopicSession = practiceMode is PracticeMode.ByTopic
    // The title also replaces the "Problema n / total" label in the top bar once the round is
    // completed.
    val screenTitle = if (isExam) "Esame Senza Limiti" else "Senza Limiti"

    // Questions without their own sub-questions fall back to the standard three-part chart exercise.
    val fixedSubQuestions = currentQuestion?.subQuestions?.takeIf { it.isNotEmpty() } ?: listOf(
        CartographySubQuestionDto(
            num = 1,
            tipo = "COORDINATE",
            etichetta = "Quesito 1: Punto Nave (Coordinate)",
            latGradi = 43, latPrimiMin = 15.0, latPrimiMax = 20.0, lonGradi = 10, lonPrimiMin = 30.0, lonPrimiMax = 35.0
        ),
        CartographySubQuestionDto(
            num = 2,
            tipo = "GRADI",
            etichetta = "Quesito 2: Prora Vera (Pv)",
            unita = "°",
            valoreMin = 40.0,
            valoreMax = 50.0
        ),
        CartographySubQuestionDto(
            num = 3,
            tipo = "CARBURANTE",
            etichetta = "Quesito 3: Carburante",
            unita = "lt",
            valoreMin = 100.0,
            valoreMax = 140.0
        )
    )

    // These are per-question answer maps, keyed by question id and then by sub-question number.
    // They live outside any single question, so answers survive moving between questions. The
    // exam's bulk grading reads them for questions that were never confirmed one by one.
    val rememberedAllAnswersBySubQuestion = remember { androidx.compose.runtime.mutableStateMapOf<Int, SnapshotStateMap<Int, SubQuestionAnswer>>() }
    // This map holds a confirmed flag per question id. Its size drives the practice counter, and a
    // true entry makes that question's cards read-only and shows their verdicts.
    val confirmedQuestionsMap = remember { androidx.compose.runtime.mutableStateMapOf<Int, Boolean>() }
    // This map holds, per question id, the list of (sub-question number, valid) pairs written at
    // confirmation. The exam count, the percentage in the leave dialog and every result list
    // handed to onFinishSession are built from it.
    val subQuestionResultsMap = remember { androidx.compose.runtime.mutableStateMapOf<Int, List<Pair<Int, Boolean>>>() }

    // A new question list restarts at the first question and drops all confirmations, results and
    // answers, since these maps are keyed by question id.
    LaunchedEffect(questions) {
        // The index is reset in the same effect that clears the maps, so the first question of the
        // new list never shows state left over from an old id.
        currentIndex = 0
        confirmedQuestionsMap.clear()
        subQuestionResultsMap.clear()
        rememberedAllAnswersBySubQuestion.clear()
    }

    // On the first visit to a question id, this creates that question's map with an empty
    // SubQuestionAnswer for each sub-question number, so every card finds an entry. Later visits
    // reuse the map. With the default three sub-questions, the new map holds keys 1, 2 and 3.
    val currentQuestionAnswers = rememberedAllAnswersBySubQuestion.getOrPut(questionId) {
        androidx.compose.runtime.mutableStateMapOf<Int, SubQuestionAnswer>().apply {
            fixedSubQuestions.forEach { sub ->
                put(sub.num, SubQuestionAnswer(sub.num))
            }
        }
    }

    // A question with no entry counts as not confirmed.
    val isConfirmed = confirmedQuestionsMap[questionId] ?: false
    // This stays null until the question is confirmed. The cards then show the neutral colour and
    // no verdict line.
    val currentQuestionResults = subQuestionResultsMap[questionId]

    // Only the exam's back arrow raises this flag. It drives the leave dialog at the end of this
    // composable.
    var showIrreversibleActionAlert by remember { mutableStateOf(false) }
    var isLoadingMore by remember { mutableStateOf(false) }
    // Starting from isEmpty means an empty deck opens directly on the completion summary, with the
    // end-of-round buttons in the bottom bar.
    val isPracticeCompletedState = remember { mutableStateOf(isEmpty) }
    var isPracticeCompleted by isPracticeCompletedState
    // This holds the exam score. The final confirmation stores the number of fully correct
    // problems here, while the leave dialog's "Chiudi" stores a percentage.
    val finalScoreState = remember { mutableStateOf(0) }
    var finalScore by finalScoreState
    // The leave dialog's "Chiudi" sets this flag, and so does the exam's final confirmation. Once
    // it is true, the leave dialog switches its title and body to the score.
    val isExamFinishedState = remember { mutableStateOf(false) }
    var isExamFinished by isExamFinishedState
    // Set while the finished exam is reviewed, and by the exam's final check.
    val reviewModeState = remember { mutableStateOf(false) }
    // This holds the pass verdict of the exam's final check. The result dialog shows it, and its
    // finish and review paths report it.
    val passedState = remember { mutableStateOf(false) }

    // This is the divisor of the practice counter. An error review divides by the stats' error
    // count when it is above zero, and otherwise by the list size. Other practice uses the stats
    // total, or the list size when there are no stats. With 4 errors and 10 questions it is 4;
    // with 0 errors it is 10.
    val displayDivisorPractice = remember(onlyErrors, questions) { if (onlyErrors) (currentStats?.errors?.takeIf { it > 0 } ?: questions.size) else (currentStats?.total ?: questions.size) }
    // This is keyed on onlyErrors only. It keeps the errorIndex of the stats present when the key
    // last changed and ignores later updates to currentStats.
    val statsOffset = remember(onlyErrors) { currentStats?.errorIndex ?: 0 }
    // Position shown in practice is the stats offset plus the number of questions with a confirmed
    // entry, capped at the divisor. With offset 5, 3 entries and divisor 20 it shows 8; with
    // offset 19 and 3 entries it stops at 20.
    val practiceCurrentDisplay = min(statsOffset + confirmedQuestionsMap.size, displayDivisorPractice)

    // This is null whenever the session is not Active. That hides the exam countdown chip and the
    // pause banner, and leaves the exam progress bar at 0.
    val timerStateObj = sessionState as? CartographySessionState.Active
    // When the exam's hour runs out the timer publishes Finished with its verdict (failed): the exam
    // ends there, reported with the results confirmed so far.
    LaunchedEffect(sessionState) {
        val finished = sessionState as? CartographySessionState.Finished ?: return@LaunchedEffect
        // Any state other than Finished returns at once, so only a Finished state reports. The 0L
        // passed here is replaced by the timer's measure inside onFinishSession.
        onFinishSession(finished.score, finished.passed, 0L, subQuestionResultsMap.values.flatMap { r -> r.map { it.second } })
    }

    Surface(modifier = Modifier
        .fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // In an exam the back arrow only raises the leave dialog, and the session ends
                    // only through its "Chiudi" button. Practice leaves at once through onBack.
                    IconButton(onClick = {
                        if (isExam) {
                            showIrreversibleActionAlert = true
                        } else {
                            onBack()
                        }
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Indietro")
                    }
                    Spacer(modifier = Modifier.width(6.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = screenTitle,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.ExtraBold,
                            color = if (isExam) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                        )
                        // Only practice shows the counter, as position over divisor, for example
                        // "8 / 20".
                        if (!isExam) {
                            Text(
                                text = "$practiceCurrentDisplay / $displayDivisorPractice",
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }

                    // The exam shows its countdown chip here, and practice shows a reset button in
                    // the same place.
                    if (isExam) {
                        if (timerStateObj != null) {
                            Surface(
                                shape = MaterialTheme.shapes.medium,
                                color = MaterialTheme.colorScheme.secondaryContainer,
                                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.2f))
                            ) {
                                Row(
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    Text(
                                        text = timerStateObj.formattedTime,
                                        style = MaterialTheme.typography.labelLarge,
                                        fontWeight = FontWeight.ExtraBold,
                                        color = when {
                                            // One minute or less uses the error colour, five
                                            // minutes or less a fixed warning colour, and anything
                                            // more the normal chip text colour. At 4:30 left,
                                            // which is 270,000 ms, the second rule applies.
                                            timerStateObj.timeRemainingMillis <= 60 * 1000L -> MaterialTheme.colorScheme.error
                                            timerStateObj.timeRemainingMillis <= 5 * 60 * 1000L -> Color(0xFFF57C00)
                                            else -> MaterialTheme.colorScheme.onSecondaryContainer
                                        }
                                    )
                                    // The small pause icon shows while the timer reports
                                    // isPauseLegal. The wide banner below uses the same condition.
                                    if (timerStateObj.isPauseLegal) {
                                        Icon(Icons.Default.Coffee, contentDescription = "Pausa", tint = Color(0xFF43A047), modifier = Modifier.size(14.dp))
                                    }
                                }
                            }
                        }
                    } else {
                        // This button only calls onResetDeck. Unlike the end-of-round buttons, it
                        // clears no local maps and restarts no timer.
                        IconButton(onClick = onResetDeck) {
                            Icon(
                                imageVector = Icons.Default.RestartAlt,
                                contentDescription = "Refresh Statistics",
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                }

                // The banner takes extra space under the header only in an exam during a pause, so
                // the layout below moves while the pause lasts.
                if (isExam && timerStateObj?.isPauseLegal == true) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                        color = Color(0xFFC8E6C9),
                        tonalElevation = 0.dp
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.Coffee, contentDescription = null, tint = Color(0xFF2E7D32), modifier = Modifier.size(14.dp))
                            Spacer(modifier = Modifier.width(6.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    text = "PAUSA LEGALE AVVIATA",
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.ExtraBold,
                                    color = Color(0xFF1B5E20),
                                    fontSize = 10.sp
                                )
                                Text(
                                    text = "Riposo obbligatorio ed inamovibile di ",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = Color(0xFF1B5E20),
                                    fontWeight = FontWeight.Medium,
                                    fontSize = 9.sp
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                LinearProgressIndicator(
                    progress = {
                        if (isExam) {
                            if (timerStateObj != null) {
                                // Exam progress is the remaining fraction of one hour, so the bar
                                // empties as time runs out: 15 minutes left gives 0.25.
                                timerStateObj.timeRemainingMillis.toFloat() / (60 * 60 * 1000f)
                            } else 0f
                        } else {
                            // Practice progress is the displayed position divided by
                            // questions.size (at least 1: an empty practice shows its finished round).
                            practiceCurrentDisplay.toFloat() / questions.size.coerceAtLeast(1).toFloat()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(CircleShape),
                    color = if (isExam && timerStateObj != null && timerStateObj.timeRemainingMillis <= 60 * 1000L) Color(0xFFD32F2F) else MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
            }

            // The problem itself: its bar with the statistics, the sub-question cards and the
            // action row.
            senzaLimitiProblemScaffold(
                isExam, currentStats, screenTitle, timerStateObj, isConfirmed, markedForReviewState,
                isPracticeCompletedState, practiceCurrentDisplay, onlyErrors, displayDivisorPractice, currentIndexState,
                questions, onBack, onResetDeck, timerManager, examDurationMs, onFinishSession, onAnswered, onStartSurfNext,
                fixedSubQuestions, currentQuestionAnswers, questionId, showFinishDialogState, confirmedQuestionsMap,
                subQuestionResultsMap, rememberedAllAnswersBySubQuestion, reviewModeState, finalScoreState, passedState,
                isExamFinishedState, currentQuestion, solutionVisibleState, currentQuestionResults
            )
        }
    }

    // The score is integer percent of correct results, rounded down: 7 correct out of 9 gives 700
    // / 9 = 77. An empty result list scores 0. Passing needs, as in the exam's final check, three
    // confirmed problems with all their results correct.
    if (showIrreversibleActionAlert) {
        // Dismissing by tapping outside or pressing back does nothing, so the user must pick a
        // button. "Continua" only closes the dialog and the exam goes on. "Chiudi" ends the
        // session with the time the timer measured and reports every sub-question result across
        // all questions, flattened into one list.
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                Button(
                    onClick = {
                        showIrreversibleActionAlert = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                ) {
                    // "Continua" only lowers the flag. The timer and the answers are untouched.
                    Text("Continua", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = {
                        showIrreversibleActionAlert = false
                        isExamFinished = true
                        val results = subQuestionResultsMap.values.flatMap { reports -> reports.map { it.second } }
                        finalScore = if (results.isEmpty()) 0 else results.count { it } * 100 / results.size
                        onFinishSession(finalScore, subQuestionResultsMap.values.count { r -> r.all { it.second } } >= 3, 0L, results)
                    }
                ) {
                    // "Chiudi" stores the percentage in finalScore before reporting. Its pass
                    // check counts result lists that are entirely true. For example, three
                    // confirmed problems with every sub-question valid pass, even if the others
                    // were never confirmed.
                    Text("Chiudi", color = MaterialTheme.colorScheme.error)
                }
            },
            title = { Text(if (isExamFinished) "Sessione terminata" else "Attenzione", fontWeight = FontWeight.Bold) },
            text = { Text(if (isExamFinished) "Punteggio: $finalScore%" else "Uscendo ora la sessione verrà terminata.") }
        )
    }

    // Result of the exam's final check: review it, or send it and leave.
    if (showFinishDialog) {
        // This dialog can only be left through its two buttons. ReviewButton reopens all problems
        // read-only for review, and FinishButton reports the result. The title and body read
        // passedState and finalScoreState, which the final confirmation set just before opening
        // the dialog.
        AlertDialog(
            onDismissRequest = { },
            confirmButton = { ReviewButton(questions, showFinishDialogState, reviewModeState, confirmedQuestionsMap, currentIndexState) },
            dismissButton = { FinishButton(onFinishSession, subQuestionResultsMap, showFinishDialogState, finalScoreState, passedState) },
            title = { ResultBanner(passedState) },
            text = { ResultSummary(finalScoreState, passedState) }
        )
    }
}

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

/**
 * Turns a time text into minutes after midnight, or null for null or blank text. "12:30" and
 * "12h30" both give 750.0, and in the h form missing digits count as zero, so "8H" gives 480.0.
 * Text matching neither form falls back to all its digits read as one number, so "1230" gives
 * 1230.0. A colon form with a non-numeric part takes the same fallback: "12:3a" gives 123.0. Text
 * without digits gives null.
 */
private fun parseTimeToMinutes(str: String?): Double? {
    if (str.isNullOrBlank()) return null
    // Format 12:30
    if (str.contains(":")) {
        // The colon form needs exactly two parts, both whole numbers. "12:30:00" has three parts
        // and falls through to the later rules.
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
    return str.filter { it.isDigit() }.toDoubleOrNull()
}

/**
 * Formats minutes as zero-padded HH:MM. Fractions are cut off and the hours wrap at 24: 750.0
 * gives "12:30" and 1530.0 gives "01:30".
 */
private fun formatMinsToHHMM(mins: Double): String {
    val m = mins.toInt()
    val h = (m / 60) % 24
    val mm = m % 60
    return "${h.toString().padStart(2, '0')}:${mm.toString().padStart(2, '0')}"
}

/**
 * Grades one answer against its sub-question, choosing the rule by type without regard to case. A
 * missing answer is always wrong. Numeric types pass when the value lies in the inclusive range,
 * and a missing bound leaves that side open. Any type not listed passes once a number, a
 * coordinate pair or non-blank text is present.
 */
private fun validateSubQ(dto: CartographySubQuestionDto, answer: SubQuestionAnswer?): Boolean {
    if (answer == null) return false
    return when (dto.tipo.uppercase()) {
        "VELOCITA", "DISTANZA", "GRADI", "CARBURANTE" -> {
            val ans = answer.numericValue
            if (ans != null) {
                // With bounds 40.0 and 50.0, both 40.0 and 50.0 pass and 50.1 fails. With
                // valoreMax null, any value from 40.0 up passes.
                val minV = dto.valoreMin ?: Double.NEGATIVE_INFINITY
                val maxV = dto.valoreMax ?: Double.POSITIVE_INFINITY
                ans in minV..maxV
            } else false
        }
        "ORARIO" -> {
            // Time answers are read from textValue. The branches below turn it into whole minutes,
            // or return false when nothing parses.
            val gradedTextValue = answer.textValue?.trim().orEmpty()
            val ans = if (gradedTextValue.contains(":")) {
                val parts = gradedTextValue.split(":")
                // When both sides of the colon are filled, the answer is hours times 60 plus
                // minutes, and a non-numeric side counts as 0: "14:30" gives 870 and "14:xx" gives
                // 840.
                if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
                    val h = parts[0].toIntOrNull() ?: 0
                    val m = parts[1].toIntOrNull() ?: 0
                    h * 60 + m
                } else {
                    // A colon with an empty side is first read as a plain integer, then through
                    // parseTimeToMinutes, and the answer fails if neither gives a number. The
                    // branch below does the same for text without a colon.
                    gradedTextValue.toIntOrNull() ?: parseTimeToMinutes(gradedTextValue)?.toInt() ?: return false
                }
            } else {
                gradedTextValue.toIntOrNull() ?: parseTimeToMinutes(gradedTextValue)?.toInt() ?: return false
            }
            // Each bound comes from the minute field, else from the bound string parsed to
            // minutes, else stays open. minOf and maxOf let the bounds come in either order, so
            // bounds 900 and 840 still accept 870.
            val minV = dto.valoreMinMinuti ?: parseTimeToMinutes(dto.valoreMinStringa) ?: Double.NEGATIVE_INFINITY
            val maxV = dto.valoreMaxMinuti ?: parseTimeToMinutes(dto.valoreMaxStringa) ?: Double.POSITIVE_INFINITY
            ans.toDouble() in minOf(minV, maxV)..maxOf(minV, maxV)
        }
        "COORDINATE" -> {
            // Both degree values must be present, and the hemispheres must be N or S and E or W
            // after trimming and upper-casing. Otherwise the answer fails before any range check.
            val ans = answer.coordinatePair ?: return false
            val gradiLat = ans.latDegrees ?: return false
            val gradiLon = ans.lonDegrees ?: return false
            val latEmisfero = ans.latHemisphere.trim().uppercase()
            val lonEmisfero = ans.lonHemisphere.trim().uppercase()
            
            if (latEmisfero != "N" && latEmisfero != "S") return false
            if (lonEmisfero != "E" && lonEmisfero != "W") return false
            
            // Minute bounds default to 0 and 60 and may come in either order. The final check
            // widens each by 0.01, so bounds 15 and 20 accept 14.995 and 20.005 but not 20.02.
            val minPrimiLat = dto.latPrimiMin ?: 0.0
            val maxPrimiLat = dto.latPrimiMax ?: 60.0
            val minPrimiLon = dto.lonPrimiMin ?: 0.0
            val maxPrimiLon = dto.lonPrimiMax ?: 60.0

            val minLat = minOf(minPrimiLat, maxPrimiLat)
            val maxLat = maxOf(minPrimiLat, maxPrimiLat)
            val minLon = minOf(minPrimiLon, maxPrimiLon)
            val maxLon = maxOf(minPrimiLon, maxPrimiLon)
            
            // With no expected degrees, the answer's own degrees are used, so any degrees match.
            // The expected hemispheres default to N and E.
            val expGLat = dto.latGradi ?: gradiLat
            val expGLon = dto.lonGradi ?: gradiLon
            val expELat = dto.emisferoLat?.trim()?.uppercase() ?: "N"
            val expELon = dto.emisferoLon?.trim()?.uppercase() ?: "E"

            // Verifica Latitudine e Longitudine
            gradiLat == expGLat && latEmisfero == expELat && ans.latMinutes in (minLat - 0.01)..(maxLat + 0.01) &&
            gradiLon == expGLon && lonEmisfero == expELon && ans.lonMinutes in (minLon - 0.01)..(maxLon + 0.01)
        }
        else -> {
            answer.numericValue != null || answer.coordinatePair != null || !answer.textValue.isNullOrBlank()
        }
    }
}

/**
 * Builds the text that a read-only card shows under its verdict, and an empty text hides that
 * block. Numeric types need both bounds, printed as Doubles with the unit. Bounds 40.0 and 50.0
 * with "°" give "40.0 .. 50.0 °", and equal bounds print once. Types not listed give an empty
 * text.
 */
private fun getExpectedAnswerText(dto: CartographySubQuestionDto): String {
    return when (dto.tipo.uppercase()) {
        "VELOCITA", "DISTANZA", "GRADI", "CARBURANTE" -> {
            val min = dto.valoreMin
            val max = dto.valoreMax
            val unit = dto.unita ?: dto.unitaMisura ?: ""
            if (min != null && max != null) {
                if (min == max) "$min $unit" else "$min .. $max $unit"
            } else ""
        }
        "ORARIO" -> {
            // A time uses the first source that applies. That is the solution string, then the two
            // bound strings (both must be present, and equal ones print once), then the minute
            // bounds formatted as HH:MM, and last a fixed generic line.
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
            // Coordinates fall back to 43 and 10 degrees and 0.0 minutes, order the minute bounds,
            // and print N and E as the hemispheres. The two lines are joined by a newline, and the
            // card splits them into separate texts.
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

/**
 * Writes the given value into the question index. The retry button passes the index minus one.
 */
private fun setCurrentIndex(value: Int, currentIndex: MutableState<Int>) { currentIndex.value = value }

/**
 * This is the bottom action row. Outside the result dialog and the completion summary, it offers
 * exit, a step back when the index is above zero, and the confirm-or-advance button; otherwise it
 * offers the end-of-round choices. Click handlers are remembered. MutableState objects are read at
 * click time, so they stay current, while plain values such as isConfirmed, questionId and the
 * counter are remember keys, so the confirm handler is rebuilt when they change.
 */
@Composable
@Suppress("LongMethod")
private fun cartographyButtons(
    stats: PracticeStats?, onlyErrors: Boolean, onBack: () -> Unit, onResetDeck: () -> Unit,
    manager: CartographyTimerManager, durationMillis: Long, isExam: Boolean,
    questions: List<QuizQuestion>, onFinishSession: (Int, Boolean, Long, List<Boolean>) -> Unit,
    onAnswered: (Int, Boolean) -> Unit, onStartSurfNext: () -> Unit, isConfirmed: Boolean,
    subQuestions: List<CartographySubQuestionDto>, answerMap: SnapshotStateMap<Int, SubQuestionAnswer>, questionId: Int,
    markedForReview: MutableState<Boolean>, practiceCurrentDisplay: Int, displayDivisorPractice: Int,
    showFinishDialog: MutableState<Boolean>, isPracticeCompleted: MutableState<Boolean>,
    confirmedQuestions: SnapshotStateMap<Int, Boolean>, subQuestionResults: SnapshotStateMap<Int, List<Pair<Int, Boolean>>>,
    allSubQuestionAnswers: SnapshotStateMap<Int, SnapshotStateMap<Int, SubQuestionAnswer>>, currentIndex: MutableState<Int>,
    reviewState: MutableState<Boolean>, finalScore: MutableState<Int>,
    passed: MutableState<Boolean>, isExamFinished: MutableState<Boolean>,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both flags are MutableStates read during composition, so opening the result dialog
            // or completing a round swaps this row on the next recomposition.
            if (!showFinishDialog.value && !isPracticeCompleted.value) {
                // In review mode the exit button reports the session through onExitClick;
                // otherwise it just leaves.
                OutlinedIconButton(
                    onClick = remember(onFinishSession, onBack) { { onExitClick(subQuestionResults, onFinishSession, onBack, reviewState, finalScore, passed) } },
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.5f)),
                    colors = IconButtonDefaults.outlinedIconButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) {
                    Icon(Icons.AutoMirrored.Filled.ExitToApp, if (reviewState.value) "Termina Revisione" else "Esci")
                }
                // The retry button shows only while currentIndex is above zero, and each tap
                // lowers it by one. Starting from 2, two taps hide the button.
                if (currentIndex.value > 0) {
                    // The button only lowers the index. The earlier question keeps its confirmed
                    // flag and answers, so it shows read-only if it was confirmed.
                    OutlinedIconButton({ setCurrentIndex(currentIndex.value - 1, currentIndex) }) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Riprova tutto")
                    }
                }
                // One button both confirms and advances. onConfirmOrAdvance picks the action from
                // isConfirmed, the mode and the position, and buttonContent picks a matching
                // label.
                Button(
                    onClick = remember(isConfirmed, subQuestions, answerMap, questionId, isExam, markedForReview, onAnswered, questions, manager, onlyErrors, practiceCurrentDisplay, displayDivisorPractice, onFinishSession, onStartSurfNext) {
                        { onConfirmOrAdvance(isConfirmed, subQuestions, subQuestionResults, questionId, confirmedQuestions, isExam, onAnswered, questions, manager, onlyErrors, practiceCurrentDisplay, displayDivisorPractice, onFinishSession, onStartSurfNext, answerMap, markedForReview, currentIndex, allSubQuestionAnswers, finalScore, passed, showFinishDialog, isExamFinished, isPracticeCompleted, reviewState) }
                    },
                    modifier = Modifier.weight(1f),
                ) { buttonContent(isConfirmed, isExam, onlyErrors, practiceCurrentDisplay, displayDivisorPractice, currentIndex, questions, reviewState) }
            } else {
                // Null stats count as zero errors, so an error review without stats offers only a new
                // exercise.
                val errorCount = stats?.errors ?: 0
                // An error review with errors left offers both review and a fresh start. One without
                // errors offers just a new exercise. Other sessions always get both
                // buttons.
                if (onlyErrors) {
                    // The error count decides between the two-button and the one-button layout of
                    // an error review.
                    if (errorCount > 0) {
                        OutlinedButton(
                            onClick = onBack, modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                        ) { Text("Ripeti Riposa") }
                        // "Ora Prova!" calls the reset callback, clears the maps, returns to the
                        // first question, lowers both end flags and starts a new timer session.
                        Button(
                            onClick = remember(onResetDeck, manager, durationMillis, isExam, questions) {
                                { resetAndStartSessionPrimary(onResetDeck, confirmedQuestions, subQuestionResults, allSubQuestionAnswers, manager, durationMillis, isExam, questions, currentIndex, showFinishDialog, isPracticeCompleted) }
                            },
                            modifier = Modifier.weight(1f),
                        ) { Text("Ora Prova!") }
                    } else {
                        Button(onBack, modifier = Modifier.fillMaxWidth()) {
                            Text("Nuovo Esercizio")
                        }
                    }
                } else {
                    OutlinedButton(
                        onClick = onBack, modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    ) { Text("Ripeti Riposa") }
                    Button(
                        onClick = remember(onResetDeck, manager, durationMillis, isExam, questions) {
                            { resetAndStartSessionSecondary(onResetDeck, confirmedQuestions, subQuestionResults, allSubQuestionAnswers, manager, durationMillis, isExam, questions, currentIndex, showFinishDialog, isPracticeCompleted) }
                        },
                        modifier = Modifier.weight(1f),
                    ) { Text("Nuova Prova!") }
                }
            }
        }
    }
}

/**
 * The callback runs first, then the confirmed, result and answer maps are cleared, the index is
 * zeroed and both end flags are reset. Only after that does the timer session start, for
 * questions.size questions. Resetting showFinishDialog and isPracticeCompleted switches the row
 * back to the in-session controls.
 */
private fun resetAndStartSessionPrimary(onResetDeck: () -> Unit, confirmedQuestions: SnapshotStateMap<Int, Boolean>, subQuestionResults: SnapshotStateMap<Int, List<Pair<Int, Boolean>>>, allSubQuestionAnswers: SnapshotStateMap<Int, SnapshotStateMap<Int, SubQuestionAnswer>>, manager: CartographyTimerManager, durationMillis: Long, isExam: Boolean, questions: List<QuizQuestion>, currentIndex: MutableState<Int>, showFinishDialog: MutableState<Boolean>, isPracticeCompleted: MutableState<Boolean>) {
    // The flags are lowered before startSession, so the row is already back in session mode when
    // the timer restarts.
    onResetDeck(); confirmedQuestions.clear(); subQuestionResults.clear(); allSubQuestionAnswers.clear(); currentIndex.value = 0; showFinishDialog.value = false; isPracticeCompleted.value = false; manager.startSession(durationMillis, isExam, questions.size)
}

/**
 * Runs the same steps in the same order as resetAndStartSessionPrimary, for the "Nuova Prova!"
 * button.
 */
private fun resetAndStartSessionSecondary(onResetDeck: () -> Unit, confirmedQuestions: SnapshotStateMap<Int, Boolean>, subQuestionResults: SnapshotStateMap<Int, List<Pair<Int, Boolean>>>, allSubQuestionAnswers: SnapshotStateMap<Int, SnapshotStateMap<Int, SubQuestionAnswer>>, manager: CartographyTimerManager, durationMillis: Long, isExam: Boolean, questions: List<QuizQuestion>, currentIndex: MutableState<Int>, showFinishDialog: MutableState<Boolean>, isPracticeCompleted: MutableState<Boolean>) {
    onResetDeck(); confirmedQuestions.clear(); subQuestionResults.clear(); allSubQuestionAnswers.clear(); currentIndex.value = 0; showFinishDialog.value = false; isPracticeCompleted.value = false; manager.startSession(durationMillis, isExam, questions.size)
}

/**
 * In review mode, reports the stored score and verdict with every sub-question result through
 * onSessionFinished. Outside review mode it calls onBack, without the leave dialog that the exam's
 * back arrow opens.
 */
private fun onExitClick(
    subQuestionResults: SnapshotStateMap<Int, List<Pair<Int, Boolean>>>,
    onSessionFinished: (correctCount: Int, passed: Boolean, elapsedMs: Long, answers: List<Boolean>) -> Unit,
    onBack: () -> Unit,
    reviewMode: MutableState<Boolean>,
    finalScore: MutableState<Int>,
    passed: MutableState<Boolean>
) {
    if (reviewMode.value) {
        // There is one Boolean per sub-question, not per question; the elapsed time passed here is
        // replaced by the timer's measure (onFinishSession).
        val allAnswers = subQuestionResults.values.flatMap { subResults -> subResults.map { it.second } }
        onSessionFinished(finalScore.value, passed.value, 0L, allAnswers)
    } else {
        onBack()
    }
}

/**
 * The first tap on an unconfirmed question grades every sub-question with validateSubQ and stores
 * the pairs and the confirmed flag under the question id. Those writes make the cards read-only
 * and show their verdicts. A later tap on the confirmed question advances, completes the error
 * round, ends a review or asks for the next set. showFinalResult and submitted are the screen's
 * finish-dialog and exam-finished flags.
 */
private fun onConfirmOrAdvance(
    isConfirmed: Boolean,
    subQuestions: List<CartographySubQuestionDto>,
    subQuestionResults: SnapshotStateMap<Int, List<Pair<Int, Boolean>>>,
    questionId: Int,
    confirmedQuestions: SnapshotStateMap<Int, Boolean>,
    isExam: Boolean,
    onQuestionValidated: (Int, Boolean) -> Unit,
    questions: List<QuizQuestion>,
    timerManager: CartographyTimerManager,
    onlyErrors: Boolean,
    practiceCurrentDisplay: Int,
    displayDivisorPractice: Int,
    onSessionFinished: (correctCount: Int, passed: Boolean, elapsedMs: Long, answers: List<Boolean>) -> Unit,
    onStartSurfNext: () -> Unit,
    subQuestionAnswers: SnapshotStateMap<Int, SubQuestionAnswer>,
    markedForReview: MutableState<Boolean>,
    currentIndex: MutableState<Int>,
    allSubQuestionAnswers: SnapshotStateMap<Int, SnapshotStateMap<Int, SubQuestionAnswer>>,
    finalScore: MutableState<Int>,
    passed: MutableState<Boolean>,
    showFinalResult: MutableState<Boolean>,
    submitted: MutableState<Boolean>,
    isPracticeCompleted: MutableState<Boolean>,
    reviewMode: MutableState<Boolean>
) {
    if (!isConfirmed) {
        // A sub-question with no saved answer grades false.
        val results = subQuestions.map { sq ->
            sq.num to validateSubQ(sq, subQuestionAnswers[sq.num])
        }
        // The results are stored before the confirmed flag is set. Any read of a confirmed
        // question then already finds its pairs.
        subQuestionResults[questionId] = results
        confirmedQuestions[questionId] = true

        if (!isExam) {
            // A question marked for review is never reported as all correct, even when every
            // sub-answer validated true.
            val allCorrect = results.all { it.second } && !markedForReview.value
            // Three valid sub-answers with no review mark report (id, true). One invalid
            // sub-answer, or a set mark, reports false.
            onQuestionValidated(questionId, allCorrect)
        }

        // In an exam, confirming moves to the next question. Only the last question
        // triggers bulk validation and scoring, and onQuestionValidated is never called.
        if (isExam) {
            // Advance until the last question before finishing
            if (currentIndex.value < questions.size - 1) {
                // Every exam question except the last moves on at once after grading, without
                // pausing on its verdict.
                currentIndex.value = currentIndex.value + 1
            } else {
                // Validate every question that hasn't been validated yet
                for (q in questions) {
                    // Questions already confirmed keep their stored results. The rest are graded
                    // now from whatever answers were saved for them.
                    val isAnswered = confirmedQuestions[q.id] == true
                    if (isAnswered) continue
                    // A question without its own sub-questions is graded against the list passed
                    // in, which is the current question's list.
                    val qSqs = q.subQuestions.ifEmpty { subQuestions }
                    // A question that was never shown has no answer map, so every sub-question in
                    // it grades false.
                    val sa: Map<Int, SubQuestionAnswer> = allSubQuestionAnswers[q.id] ?: emptyMap()
                    val qResults = qSqs.map { sq -> sq.num to validateSubQ(sq, sa[sq.num]) }
                    subQuestionResults[q.id] = qResults
                    confirmedQuestions[q.id] = true
                }
                // Compute final score
                var correctCount = 0
                // A question counts when all its pairs are true. With 5 questions and 3 fully
                // correct, the count is 3 and the exam passes; with 2 it fails.
                for ((_, sqResults) in subQuestionResults) {
                    if (sqResults.all { it.second }) correctCount++
                }
                // In this path finalScore holds the count of fully correct problems, not a
                // percentage.
                finalScore.value = correctCount
                passed.value = correctCount >= 3
                // Raising the dialog flag also swaps the action row to its end-of-round layout.
                showFinalResult.value = true
                submitted.value = true
                timerManager.stopSession()
            }
        }
    } else if (onlyErrors) {
        // An error review advances only while its shown position is below the divisor and
        // questions follow. Otherwise it completes the round.
        if (practiceCurrentDisplay < displayDivisorPractice && currentIndex.value < questions.size - 1) {
            currentIndex.value = currentIndex.value + 1
        } else {
            // isPracticeCompleted switches the content to the summary and the bottom bar to the
            // end-of-round buttons.
            isPracticeCompleted.value = true
        }
    } else {
        // Normal practice, the exam and review all step forward one question at a time here.
        if (currentIndex.value < questions.size - 1) {
            currentIndex.value = currentIndex.value + 1
        } else if (reviewMode.value) {
            val allAnswers = subQuestionResults.values.flatMap { subResults -> subResults.map { it.second } }
            onSessionFinished(finalScore.value, passed.value, 0L, allAnswers)
        } else if (!isExam) {
            // At the end of practice, the caller is asked for the next set. A confirmed last exam
            // question outside review does nothing here.
            onStartSurfNext()
        }
    }
}

/**
 * Picks the main button's icon and label in priority order, mirroring onConfirmOrAdvance. At the
 * last practice question, a list of fewer than 5 problems reads "Termina" and a longer one
 * "Prossima", though both call onStartSurfNext. A confirmed exam question reads "Termina", and
 * review mode, checked earlier, reads "Termina Revisione".
 */
@Composable
private fun RowScope.buttonContent(
    isConfirmed: Boolean,
    isExam: Boolean,
    onlyErrors: Boolean,
    practiceCurrentDisplay: Int,
    displayDivisorPractice: Int,
    currentIndex: MutableState<Int>,
    questions: List<QuizQuestion>,
    reviewMode: MutableState<Boolean>
) {
    // An unconfirmed question always reads "Conferma", whatever the mode.
    val (icon, label) = when {
        !isConfirmed -> Icons.Default.Check to "Conferma"
        reviewMode.value -> Icons.Default.Check to "Termina Revisione"
        isExam -> Icons.Default.Check to "Termina"
        // These conditions mirror the error-review branch in onConfirmOrAdvance, so the label
        // matches what the button does.
        onlyErrors && practiceCurrentDisplay < displayDivisorPractice && currentIndex.value < questions.size - 1 ->
            Icons.AutoMirrored.Filled.ArrowForward to "Prossima"
        onlyErrors -> Icons.Default.Check to "Termina"
        currentIndex.value < questions.size - 1 ->
            Icons.AutoMirrored.Filled.ArrowForward to "Prossima"
        questions.size < 5 -> Icons.Default.Check to "Termina"
        else -> Icons.AutoMirrored.Filled.ArrowForward to "Prossima"
    }
    Icon(icon, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(label)
}

// The content of one sub-question card: the input fields for a coordinate, a time or a numeric
// answer.
@Composable
private fun ColumnScope.cartographySubQuestionCard(
    label: String,
    dto: CartographySubQuestionDto,
    answer: SubQuestionAnswer,
    questionId: Int,
    readOnly: Boolean,
    answers: SnapshotStateMap<Int, SubQuestionAnswer>,
    evaluationResult: Boolean?,
    unit: String
) {
    // The card shows one input, chosen by type without regard to case: two coordinate fields, a
    // four-digit time field, or a free numeric field for any other type. Each field keeps its own
    // text state, seeded once from the saved answer. Every edit goes through an apply function
    // that rewrites the text and replaces the entry in answers. readOnly disables the fields once
    // the question is confirmed.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
        when (dto.tipo.uppercase()) {
            "COORDINATE" -> {
                // The key is the question id and sub-question number only, so the field is
                // seeded from the saved answer once per card. Later changes to `answer` do not
                // overwrite what the user is typing.
                val latState = remember(questionId, dto.num) {
                    // A coordinate pair without latitude degrees seeds an empty field, even when
                    // minutes or a hemisphere are stored.
                    val coords = answer.coordinatePair
                    mutableStateOf(
                        if (coords != null && coords.latDegrees != null) {
                            formatRawCoordinatePair(coords.latDegrees, coords.latMinutes, coords.latHemisphere, isLatitude = true)
                        } else {
                            ""
                        }
                    )
                }
                val lonState = remember(questionId, dto.num) {
                    val coords = answer.coordinatePair
                    mutableStateOf(
                        if (coords != null && coords.lonDegrees != null) {
                            formatRawCoordinatePair(coords.lonDegrees, coords.lonMinutes, coords.lonHemisphere, isLatitude = false)
                        } else {
                            ""
                        }
                    )
                }

                val latRaw = readLatitudeText(latState)
                // Parsing is remembered per raw text, so it reruns only when the text changes.
                // first is read as the degrees and third as the hemisphere letter.
                val latParsed = remember(latRaw) { parseCoordinateFromRaw(latRaw, isLatitude = true) }
                val latHemiRaw = latParsed.third
                // The latitude is flagged when it is not blank and any of these holds: five or
                // more characters with no hemisphere, a hemisphere other than N or S, or no
                // degrees parsed from two or more characters. The supporting text checks the same
                // cases in order, missing hemisphere first.
                val isLatInvalid = latRaw.isNotBlank() && ((latRaw.length >= 5 && latHemiRaw.isBlank()) || (latHemiRaw.isNotBlank() && latHemiRaw != "N" && latHemiRaw != "S") || (latParsed.first == null && latRaw.length >= 2))

                val lonRaw = readLongitudeText(lonState)
                val lonParsed = remember(lonRaw) { parseCoordinateFromRaw(lonRaw, isLatitude = false) }
                val lonHemiRaw = lonParsed.third
                // Longitude uses the same rules with thresholds one higher, six characters and
                // three characters, and E or W as its hemispheres.
                val isLonInvalid = lonRaw.isNotBlank() && ((lonRaw.length >= 6 && lonHemiRaw.isBlank()) || (lonHemiRaw.isNotBlank() && lonHemiRaw != "E" && lonHemiRaw != "W") || (lonParsed.first == null && lonRaw.length >= 3))

                // Both transformations are created once per card and reused on every
                // recomposition.
                val latTransformation = remember { CoordinateVisualTransformation(true) }
                val lonTransformation = remember { CoordinateVisualTransformation(false) }

                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The field shows the cleaned text kept in latState, not the raw keystrokes.
                    OutlinedTextField(
                        value = readLatitudeText(latState),
                        onValueChange = { newValue ->
                            applyLatitudeInput(answers, dto, latState, newValue)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !readOnly,
                        label = { Text("Latitudine") },
                        placeholder = { Text("Es. 4530.0N") },
                        supportingText = if (isLatInvalid) {
                            {
                                Text(
                                    if (latHemiRaw.isBlank()) "Manca l'emisfero (N o S)"
                                    else if (latHemiRaw != "N" && latHemiRaw != "S") "Emisfero errato: '$latHemiRaw' (deve essere N o S)"
                                    else "Formato non valido",
                                    color = MaterialTheme.colorScheme.error
                                )
                            }
                        } else {
                            null
                        },
                        isError = isLatInvalid,
                        visualTransformation = latTransformation,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Next,
                            autoCorrectEnabled = false
                        ),
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = readLongitudeText(lonState),
                        onValueChange = { newValue ->
                            applyLongitudeInput(answers, dto, lonState, newValue)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !readOnly,
                        label = { Text("Longitudine") },
                        placeholder = { Text("Es. 01230.0E") },
                        supportingText = if (isLonInvalid) {
                            {
                                Text(
                                    if (lonHemiRaw.isBlank()) "Manca l'emisfero (E o W)"
                                    else if (lonHemiRaw != "E" && lonHemiRaw != "W") "Emisfero errato: '$lonHemiRaw' (deve essere E o W)"
                                    else "Formato non valido",
                                    color = MaterialTheme.colorScheme.error
                                )
                            }
                        } else {
                            null
                        },
                        isError = isLonInvalid,
                        visualTransformation = lonTransformation,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Done,
                            autoCorrectEnabled = false
                        ),
                        singleLine = true
                    )
                }
            }
            "ORARIO" -> {
                // The time field keeps only digits from the saved answer, at most four, so a saved
                // "14:30" seeds "1430".
                val timeState = remember(questionId, dto.num) {
                    mutableStateOf(answer.textValue?.filter { it.isDigit() }?.take(4) ?: "")
                }
                val timeTransformation = remember { TimeVisualTransformation() }
                // Hours are the first two digits once there are at least two, and minutes the last
                // two only at exactly four digits. "2575" reports the hour, "1275" reports the
                // minutes, and "127" has no minutes yet. An hour of 24 is accepted.
                val hours = if (readTimeText(timeState).length >= 2) readTimeText(timeState).take(2).toIntOrNull() else null
                val minutes = if (readTimeText(timeState).length == 4) readTimeText(timeState).drop(2).toIntOrNull() else null
                val timeIsError = (hours != null && hours > 24) || (minutes != null && minutes >= 60)
                val timeError = when {
                    hours != null && hours > 24 -> "Ora non valida (00-24)"
                    minutes != null && minutes >= 60 -> "Minuti non validi (00-59)"
                    else -> null
                }

                OutlinedTextField(
                    value = readTimeText(timeState),
                    onValueChange = { newValue ->
                        applyTimeInput(answers, dto, timeState, newValue)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !readOnly,
                    label = { Text("Orario") },
                    placeholder = { Text("HHMM") },
                    supportingText = if (timeIsError && timeError != null) {
                        { Text(timeError, color = MaterialTheme.colorScheme.error) }
                    } else null,
                    isError = timeIsError,
                    visualTransformation = timeTransformation,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                        autoCorrectEnabled = false
                    ),
                    singleLine = true
                )
            }
            else -> {
                // A saved 0.0 or a missing value starts the field empty. Other values start as
                // Double text, so 45.0 shows "45.0".
                val numericState = remember(questionId, dto.num) {
                    mutableStateOf(
                        answer.numericValue?.let { 
                            if (it == 0.0) "" else it.toString() 
                        } ?: ""
                    )
                }
                OutlinedTextField(
                    value = readDecimalText(numericState),
                    onValueChange = { newValue ->
                        applyDecimalInput(answers, dto, numericState, newValue)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !readOnly,
                    label = { Text(if (unit.isNotBlank()) "Valore ($unit)" else "Valore numerico") }
                )
            }
        }
        // The verdict and expected value appear only on confirmed cards that have a stored result.
        if (readOnly && evaluationResult != null) {
            Spacer(modifier = Modifier.height(4.dp))
            val expectedVal = getExpectedAnswerText(dto)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = if (evaluationResult) "✅ Valido (Entro la tolleranza)" else "❌ Fuori tolleranza",
                    fontWeight = FontWeight.Bold,
                    color = if (evaluationResult) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
                if (expectedVal.isNotBlank()) {
                    Text(
                        text = "Valore corretto / Intervallo atteso:",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Each line of the expected text becomes its own Text, which puts a
                    // coordinate's latitude and longitude on separate rows.
                    expectedVal.split("\n").forEach { line ->
                        Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

private fun readLatitudeText(state: MutableState<String>): String = state.value

private fun readLongitudeText(state: MutableState<String>): String = state.value

/**
 * Keeps only letters and digits, upper-cased and capped at six characters, so dots and spaces drop
 * out: "45 30.0n" becomes "45300N". The cleaned text goes into the field state before parsing. The
 * parsed degrees, minutes and hemisphere then replace the latitude half of the stored answer.
 */
private fun applyLatitudeInput(
    answers: SnapshotStateMap<Int, SubQuestionAnswer>,
    dto: CartographySubQuestionDto,
    latitudeText: MutableState<String>,
    input: String
) {
    // Rimuove tutto tranne lettere e cifre e forza maiuscolo
    val filtered = input.filter { it.isLetterOrDigit() }.uppercase().take(6)
    writeLatitudeText(latitudeText, filtered)
    
    val (degrees, minutes, hemisphere) = parseCoordinateFromRaw(filtered, isLatitude = true)
    // A missing answer entry is created on the spot, so editing works even if the seeding in the
    // screen did not add one.
    val current = answers[dto.num] ?: SubQuestionAnswer(subQuestionId = dto.num)
    // Only the latitude fields are replaced, so a longitude entered earlier survives
    // this edit.
    val coord = current.coordinatePair ?: CoordinatePairInput()
    
    // Putting a new copy into the snapshot map is what lets the cards and grading read the change.
    answers[dto.num] = current.copy(
        coordinatePair = coord.copy(
            latDegrees = degrees,
            latMinutes = minutes,
            latHemisphere = hemisphere
        )
    )
}

/**
 * Filters like the latitude, with a cap of seven characters. When the raw input held a space, a
 * degree sign or a dot and has three to five digits, the first two digits are padded to three and
 * any letters move to the end: "12 30E" becomes "01230E". The parsed values replace only the
 * longitude half of the stored answer.
 */
private fun applyLongitudeInput(
    answers: SnapshotStateMap<Int, SubQuestionAnswer>,
    dto: CartographySubQuestionDto,
    longitudeText: MutableState<String>,
    input: String
) {
    var filtered = input.filter { it.isLetterOrDigit() }.uppercase()
    
    // Se l'utente inserisce spazi o separatori (° o .), normalizza le cifre
    if (input.contains(" ") || input.contains("°") || input.contains(".")) {
        val digits = filtered.filter { it.isDigit() }
        val letters = filtered.filter { it.isLetter() }
        // Six or more digits are left as typed, so "01230.0E" keeps "012300E".
        if (digits.length in 3..5) {
            // pad the first two digits to 3, keep the rest and the label -> 0xx ddd letters
            filtered = digits.take(2).padStart(3, '0') + digits.drop(2) + letters
        }
    }
    
    filtered = filtered.take(7)
    // The cap applies after padding, so a padded text is cut back to seven characters.
    writeLongitudeText(longitudeText, filtered)
    
    val (degrees, minutes, hemisphere) = parseCoordinateFromRaw(filtered, isLatitude = false)
    val current = answers[dto.num] ?: SubQuestionAnswer(subQuestionId = dto.num)
    // An existing latitude in the pair is kept by the copy below.
    val coord = current.coordinatePair ?: CoordinatePairInput()
    
    answers[dto.num] = current.copy(
        coordinatePair = coord.copy(
            lonDegrees = degrees,
            lonMinutes = minutes,
            lonHemisphere = hemisphere
        )
    )
}

private fun readTimeText(state: MutableState<String>): String = state.value

/**
 * The field keeps the cleaned text, while the answer stores the storage form that validateSubQ
 * reads for time answers. The stored form is derived from the cleaned text, not from the raw
 * input.
 */
private fun applyTimeInput(
    answers: SnapshotStateMap<Int, SubQuestionAnswer>,
    dto: CartographySubQuestionDto,
    timeText: MutableState<String>,
    input: String
) {
    val filtered = cleanTimeInput(input)
    writeTimeText(timeText, filtered)
    val formatted = formatTimeForStorage(filtered)
    val current = answers[dto.num] ?: SubQuestionAnswer(subQuestionId = dto.num)
    answers[dto.num] = current.copy(textValue = formatted)
}

private fun readDecimalText(state: MutableState<String>): String = state.value

private fun applyDecimalInput(
    answers: SnapshotStateMap<Int, SubQuestionAnswer>,
    dto: CartographySubQuestionDto,
    decimalText: MutableState<String>,
    input: String
) {
    writeDecimalText(decimalText, input)
    val current = answers[dto.num] ?: SubQuestionAnswer(subQuestionId = dto.num)
    answers[dto.num] = current.copy(numericValue = input.toDoubleOrNull())
}

/**
 * This is the result dialog's title, reading the pass verdict on each composition.
 */
@Composable
internal fun ResultBanner(passed: MutableState<Boolean>) {
    Text(
        text = if (readPassed(passed)) "🎉 Esercizio Superato!" else "❌ Esercizio Non Superato"
    )
}

/**
 * This is the body of the result dialog. The count shown is whatever the score state holds, which
 * after the exam's final confirmation is the number of fully correct problems.
 */
@Composable
internal fun ResultSummary(validCount: MutableState<Int>, passed: MutableState<Boolean>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Totale risposte valide: ${readValidCount(validCount)}")
        Text(
            text = if (readPassed(passed)) {
                "Superato con successo entro le tolleranze."
            } else {
                "Non hai raggiunto il numero minimo di risposte corrette."
            }
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            "Puoi accedere alla revisione dello svolgimento e del grafico per verificare i tuoi errori.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * The handler is remembered on questions. The states and map it captures are the screen's
 * remembered ones, so it keeps writing to live state.
 */
@Composable
internal fun ReviewButton(
    questions: List<QuizQuestion>,
    showResult: MutableState<Boolean>,
    reviewMode: MutableState<Boolean>,
    confirmedQuestions: SnapshotStateMap<Int, Boolean>,
    currentIndex: MutableState<Int>
) {
    val onStartReview = remember(questions) {
        {
            startReview(questions, showResult, reviewMode, confirmedQuestions, currentIndex)
        }
    }

    Button(onClick = onStartReview) {
        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text("Nuova consegna", fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * Marking every question confirmed makes all cards read-only with their verdicts. With reviewMode
 * set, the main button then steps through the problems and ends the session at the last one.
 */
private fun startReview(
    questions: List<QuizQuestion>,
    showResult: MutableState<Boolean>,
    reviewMode: MutableState<Boolean>,
    confirmedQuestions: SnapshotStateMap<Int, Boolean>,
    currentIndex: MutableState<Int>
) {
    // The result dialog is hidden before review mode is set and every question is marked confirmed,
    // and the current index returns to zero last.
    writeShowResult(showResult, false)
    writeReviewing(reviewMode, true)
    questions.forEach { q -> confirmedQuestions[q.id] = true }
    writeReviewStartIndex(currentIndex, 0)
}

/**
 * Sends the exam result as it stands: the stored count, the verdict and every sub-question result.
 * The 0L time is replaced by the timer's measure inside the screen's onFinishSession.
 */
@Composable
internal fun FinishButton(
    onFinish: (Int, Boolean, Long, List<Boolean>) -> Unit,
    subQuestionResults: SnapshotStateMap<Int, List<Pair<Int, Boolean>>>,
    showResult: MutableState<Boolean>,
    validCount: MutableState<Int>,
    passed: MutableState<Boolean>
) {
    val onClick = remember(onFinish) {
        {
            finishQuiz(subQuestionResults, onFinish, showResult, validCount, passed)
        }
    }

    OutlinedButton(onClick = onClick) {
        Icon(Icons.Default.Done, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text("Verifica finale", fontWeight = FontWeight.ExtraBold)
    }
}

private fun finishQuiz(
    subQuestionResults: SnapshotStateMap<Int, List<Pair<Int, Boolean>>>,
    onFinish: (Int, Boolean, Long, List<Boolean>) -> Unit,
    showResult: MutableState<Boolean>,
    validCount: MutableState<Int>,
    passed: MutableState<Boolean>
) {
    // The dialog flag is lowered before the caller is told, so the dialog is gone whatever the
    // caller does next.
    writeShowResult(showResult, false)
    // The results are flattened with one Boolean per sub-question, across all questions in the
    // map's order.
    val results = subQuestionResults.values.flatMap { answer ->
        answer.map { it.second }
    }
    onFinish(
        readValidCount(validCount),
        readPassed(passed),
        0L,
        results
    )
}

private fun writeLatitudeText(state: MutableState<String>, formatted: String) {
    state.value = formatted
}

private fun writeLongitudeText(state: MutableState<String>, formatted: String) {
    state.value = formatted
}

private fun writeTimeText(state: MutableState<String>, formatted: String) {
    state.value = formatted
}

private fun writeDecimalText(state: MutableState<String>, input: String) {
    state.value = input
}

private fun readSessionState(state: State<CartographySessionState>): CartographySessionState = state.value

// Composable body that lays out the scaffold with its top bar, bottom bar and content.
@Composable
internal fun senzaLimitiProblemScaffold(
    isExam: Boolean,
    stats: PracticeStats?,
    title: String,
    active: CartographySessionState.Active?,
    isConfirmed: Boolean,
    markedForReview: MutableState<Boolean>,
    isPracticeCompleted: MutableState<Boolean>,
    practiceCurrentDisplay: Int,
    onlyErrors: Boolean,
    displayDivisorPractice: Int,
    currentIndex: MutableState<Int>,
    questions: List<QuizQuestion>,
    onBack: () -> Unit,
    onResetDeck: () -> Unit,
    manager: CartographyTimerManager,
    examDurationMs: Long,
    onFinishSession: (Int, Boolean, Long, List<Boolean>) -> Unit,
    onAnswered: (Int, Boolean) -> Unit,
    onStartSurfNext: () -> Unit,
    subQuestions: List<CartographySubQuestionDto>,
    currentQuestionAnswers: SnapshotStateMap<Int, SubQuestionAnswer>,
    questionId: Int,
    showFinishDialog: MutableState<Boolean>,
    confirmedQuestions: SnapshotStateMap<Int, Boolean>,
    subQuestionResults: SnapshotStateMap<Int, List<Pair<Int, Boolean>>>,
    allSubQuestionAnswers: SnapshotStateMap<Int, SnapshotStateMap<Int, SubQuestionAnswer>>,
    reviewMode: MutableState<Boolean>,
    finalScore: MutableState<Int>,
    passed: MutableState<Boolean>,
    isExamFinished: MutableState<Boolean>,
    question: QuizQuestion?,
    solutionVisible: MutableState<Boolean>,
    currentQuestionResults: List<Pair<Int, Boolean>>?,
) {
    // Lays out a top bar with the position and review mark, a bottom bar with the action row
    // lifted above the keyboard by imePadding, and the question content. isExam is passed to the
    // content as its hideSolution and onlyErrors as its isReview. In an exam the solution toggle
    // never shows and the panel opens only after confirmation.
    Scaffold(
        topBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 4.dp
            )  {
                senzaLimitiProblemTopBar(
                    isExam,
                    stats,
                    title,
                    active,
                    isConfirmed,
                    markedForReview,
                    isPracticeCompleted,
                    practiceCurrentDisplay,
                    onlyErrors,
                    displayDivisorPractice,
                    currentIndex,
                    questions
                )
            }
        },
        bottomBar = {
            Surface(
                modifier = Modifier.imePadding(),
                tonalElevation = 8.dp
            )  {
                cartographyButtons(
                    stats,
                    onlyErrors,
                    onBack,
                    onResetDeck,
                    manager,
                    examDurationMs,
                    isExam,
                    questions,
                    onFinishSession,
                    onAnswered,
                    onStartSurfNext,
                    isConfirmed,
                    subQuestions,
                    currentQuestionAnswers,
                    questionId,
                    markedForReview,
                    practiceCurrentDisplay,
                    displayDivisorPractice,
                    showFinishDialog,
                    isPracticeCompleted,
                    confirmedQuestions,
                    subQuestionResults,
                    allSubQuestionAnswers,
                    currentIndex,
                    reviewMode,
                    finalScore,
                    passed,
                    isExamFinished
                )
            }
        }
    ) { paddingValues ->
        SenzaLimitiScreenPaddingContent(
            question,
            isPracticeCompleted,
            onlyErrors,
            stats,
            isExam,
            isConfirmed,
            solutionVisible,
            subQuestions,
            currentQuestionAnswers,
            currentQuestionResults,
            questionId,
            paddingValues
        )
    }
}

// Bar above the problem: its place in the list and, in practice, the "Ripassa" mark (it can be
// set until the answer is confirmed: a marked problem is recorded as to review) with the
// statistics line.
@Composable
private fun senzaLimitiProblemTopBar(
    isExamMode: Boolean,
    stats: PracticeStats?,
    title: String,
    active: CartographySessionState.Active?,
    isAnswered: Boolean,
    markedForReview: MutableState<Boolean>,
    roundCompleted: MutableState<Boolean>,
    statsIndex: Int,
    onlyErrors: Boolean,
    statsTotal: Int,
    currentIndex: MutableState<Int>,
    questions: List<QuizQuestion>
) {
    // Once the round is completed, the bar shows the screen title instead of the position.
    // Otherwise index 2 of 7 questions shows "Problema 3 / 7".
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (roundCompleted.value) title else "Problema ${currentIndex.value + 1} / ${questions.size}",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold
            )
            if (!isExamMode && !roundCompleted.value) {
                // The mark can be toggled freely until confirmation, when onConfirmOrAdvance reads
                // it. A new question id resets it.
                OutlinedButton(onClick = { markedForReview.value = !markedForReview.value }, enabled = !isAnswered) {
                    Icon(
                        if (markedForReview.value) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                        contentDescription = "Segna come da ripassare",
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("Ripassa")
                }
            }
        }
        if (!isExamMode && stats != null) {
            // Practice with stats shows the stats row, fed with the screen's counter position and
            // divisor.
            StatisticsHeaderRow(stats.answered, stats.correct, stats.total, statsIndex, onlyErrors, statsTotal)
        }
    }
}

// Screen content inside the scaffold padding: the completion summary once the round is
// finished, otherwise the current question with its solution controls and sub-question cards.
@Composable
internal fun SenzaLimitiScreenPaddingContent(
    q: QuizQuestion?,
    finishedState: MutableState<Boolean>,
    isReview: Boolean,
    currentStats: PracticeStats?,
    hideSolution: Boolean,
    isConfirmed: Boolean,
    solutionVisible: MutableState<Boolean>,
    subQuestions: List<CartographySubQuestionDto>,
    studentAnswers: SnapshotStateMap<Int, SubQuestionAnswer>,
    checkedResults: List<Pair<Int, Boolean>>?,
    questionId: Int,
    innerPadding: PaddingValues
) {
        // The summary replaces the question whenever the completed flag is set. Its texts depend
        // on isReview, which receives onlyErrors, and on the stats' error count, with null stats
        // counting as none.
        if (finishedState.value) {
            // Final Completion Screen
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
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
                        Text(
                            if (!isReview) {
                                "🎉 Hai completato tutti i problemi di questo argomento!"
                            } else {
                                if ((currentStats?.errors ?: 0) > 0) {
                                    "🎉 Hai completato tutti i problemi di questo giro, ma non tutti in modo corretto!"
                                } else {
                                    "🎉 Bravo! Hai risposto a tutti i problemi in modo corretto!"
                                }
                            },
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            if (!isReview) {
                                "Puoi scegliere se ripetere l'argomento (resettando i progressi) oppure tornare alla pagina di selezione."
                            } else {
                                if ((currentStats?.errors ?: 0) > 0) {
                                    "Ti rimangono ancora ${currentStats?.errors} problemi errati da ripassare. Vuoi ricominciare il ripasso oppure tornare alla selezione?"
                                } else {
                                    "Ottimo lavoro! Non ci sono più errori da ripassare per questo argomento."
                                }
                            },
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        } else if (q != null) {
            // Real Quiz Content
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Remove prefix from text (e.g. "Problema 1: ...")
                // Strips a leading "Problema N:" or "Problema N (…):" prefix, ignoring case and
                // only at the start. For example, "problema 3 (bis): Calcola la rotta" becomes
                // "Calcola la rotta". Text without the prefix is only trimmed.
                val cleanTitle = q.questionText.replace(Regex("^Problema\\s*\\d+(\\s*\\([^)]+\\))?:\\s*", RegexOption.IGNORE_CASE), "").trim()

                // The title shows the stripped question text, so the position appears only once,
                // in the top bar.
                Text(
                    text = cleanTitle,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )

                // Toggle solution button — hidden when solutions are hidden or a confirmed answer forces them open
                val showToggleButton = !hideSolution && !isConfirmed && (!q.imageName.isNullOrBlank() || !q.explanation.isNullOrBlank())
                // A confirmed answer forces the panel open even when hideSolution is set. Otherwise it
                // opens only if solutions aren't hidden and the user toggled it on.
                val showSolutionInline = isConfirmed || (!hideSolution && solutionVisible.value)
                // The toggle appears only before the answer is confirmed, with solutions not hidden and an
                // image or explanation to show. Once confirmed the panel is already open, so no
                // button is needed.
                if (showToggleButton) {
                    // The toggle only flips solutionVisible. That state resets with each new
                    // question id.
                    OutlinedButton(
                        onClick = { solutionVisible.value = !solutionVisible.value },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            if (solutionVisible.value) "Nascondi Svolgimento & Grafico"
                            else "💡 Mostra Svolgimento e Soluzione Grafica"
                        )
                    }
                }

                // Inline solution panel (toggled by button above, always open once the answer is confirmed)
                if (showSolutionInline) {
                    // The panel is given the question's explanation and image name as they stand,
                    // either of which may be null.
                    CartographyInteractiveSolutionView(
                        explanation = q.explanation,
                        imageName = q.imageName
                    )
                }

                // Sub-question answer cards
                subQuestions.forEach { sq ->
                    val ans = studentAnswers[sq.num] ?: SubQuestionAnswer(sq.num)
                    // A sub-question without a stored pair gets null, which gives the neutral card
                    // colour and no verdict line.
                    val result = checkedResults?.find { it.first == sq.num }?.second

                    // Without a label, the card reads "Quesito" with the number and the raw type.
                    // The unit falls back from unita to unitaMisura to empty.
                    val label = sq.etichetta ?: "Quesito ${sq.num}: ${sq.tipo}"
                    val unit = sq.unita ?: sq.unitaMisura ?: ""

                    val cardColor = when (result) {
                        true -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f)
                        false -> MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.4f)
                        null -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
                    }

                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = cardColor)
                    ) {
                        // isConfirmed is passed as readOnly, so confirming a question locks all
                        // its fields at once.
                        cartographySubQuestionCard(label, sq, ans, questionId, isConfirmed, studentAnswers, result, unit)
                    }
                }
            }
        }
}

private fun readPassed(state: MutableState<Boolean>): Boolean = state.value

private fun readValidCount(state: MutableState<Int>): Int = state.value

private fun writeShowResult(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeReviewing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeReviewStartIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}
