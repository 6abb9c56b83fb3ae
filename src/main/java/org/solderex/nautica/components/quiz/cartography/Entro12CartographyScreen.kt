/*
 * Runs a timed or untimed chart-plotting quiz in Compose, in which each problem holds several
 * sub-answers (distance, time, fuel, coordinates) that are checked against tolerance ranges.
 * Entro12CartographyScreen owns the session state: question index, per-question answer maps,
 * confirmed flags, per-sub-answer results and the exam dialog flags. It hands these state objects
 * by reference to ScreenBody, which draws the header, the scrolling problem and the bottom action
 * row. The main button calls handleNavigation. The first press on a question scores every
 * sub-answer with validateSubQ and stores the results. Later presses advance, close the round or,
 * in an exam, compute the score and open the finish dialog. Every result report passes through
 * onFinishSession, which puts the timer's measured duration in place of the caller's value.
 */
package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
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
import androidx.compose.runtime.mutableStateMapOf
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
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.solderex.nautica.components.quiz.PracticeStats
import org.solderex.nautica.components.quiz.card.StatisticsHeaderRow
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.datamodel.QuizMode
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion

// Cartography quiz screen ("Entro 12 Miglia"): sets up the session timer, the question index,
// the per-question answer maps and flags, then lays out the surface and the finish dialog.
@Composable
fun Entro12CartographyScreen(
    questions: List<QuizQuestion>,
    isExam: Boolean,
    practiceMode: PracticeMode? = null,
    onlyErrors: Boolean = false,
    currentStats: PracticeStats? = null,
    isEmpty: Boolean = false,
    onAnswered: (Int, Boolean) -> Unit = { _, _ -> },
    onFinished: (Int, Boolean, Long, List<Boolean>) -> Unit,
    onBack: () -> Unit,
    onStartSurfNext: () -> Unit = {},
    onResetDeck: () -> Unit = {},
) {
    // One manager per screen instance. The header reads it through sessionState, the exam branch
    // of handleNavigation stops it, and the end-of-round restart starts it again.
    val timerManager = remember { CartographyTimerManager() }
    // The time spent is the one the timer measured up to its stop.
    val onFinishSession: (Int, Boolean, Long, List<Boolean>) -> Unit = { score, passed, _, results -> onFinished(score, passed, timerManager.stopAndGetDuration(), results) }
    // Collected as Compose state, so each state the manager publishes recomposes the screen and
    // re-runs the LaunchedEffect keyed on it below.
    val sessionState by timerManager.sessionState.collectAsState()
    // Session length: 20 minutes
    val durationMillis = 1_200_000L

    // Keyed on Unit, so it runs once when the screen enters composition, with the question count
    // at that moment. A later change of the list does not restart the session here; only the
    // restart button in ScreenBody does.
    LaunchedEffect(Unit) {
        timerManager.startSession(durationMillis, isExam, questions.size)
    }
    // The timer stops when the screen leaves the composition.
    DisposableEffect(Unit) {
        // Pairs with the start above, so leaving the screen never leaves a session running in the
        // manager.
        onDispose { timerManager.stopSession() }
    }

    // The MutableState object is kept alongside the delegate because the navigation helpers take
    // the state itself and write through it. Both names read and write the same value.
    val currentIndexState = remember { mutableStateOf(0) }
    var currentIndex by currentIndexState
    // This is null when the list is empty or the index is past its end. The content then draws no
    // problem, and questionId falls back to 0 for all map lookups.
    val currentQuestion = questions.getOrNull(currentIndex)
    // Keyed on index and question id, so the solution panel closes whenever the shown question
    // changes.
    val solutionVisible = remember(currentIndex, currentQuestion?.id) { mutableStateOf(false) }
    // This is the review flag of a finished exam. reviewButton sets it, and onExitClick,
    // NavigationButtonLabel and handleNavigation read it under the name reviewingState.
    val showExamResults = remember { mutableStateOf(false) }

    val topBarTitle = if (isExam) "Esame Entro 12 Miglia" else "Entro 12 Miglia"

    // Questions without their own sub-questions fall back to the standard five
    val subQuestions = currentQuestion?.subQuestions?.takeIf { it.isNotEmpty() } ?: listOf(
        CartographySubQuestionDto(num = 1, tipo = "DISTANZA", etichetta = "Quesito 1: Distanza", unita = "M", valoreMin = 1.0, valoreMax = 100.0),
        CartographySubQuestionDto(num = 2, tipo = "ORARIO", etichetta = "Quesito 2: Orario (ETA)", valoreMinMinuti = 0.0, valoreMaxMinuti = 1440.0, stringaSoluzione = "10:00"),
        CartographySubQuestionDto(num = 3, tipo = "CARBURANTE", etichetta = "Quesito 3: Carburante", unita = "lt", valoreMin = 1.0, valoreMax = 500.0),
        CartographySubQuestionDto(num = 4, tipo = "COORDINATE", etichetta = "Quesito 4: Coordinate Partenza", latGradi = 42, latPrimiMin = 35.0, latPrimiMax = 50.0, lonGradi = 10, lonPrimiMin = 0.0, lonPrimiMax = 20.0),
        CartographySubQuestionDto(num = 5, tipo = "COORDINATE", etichetta = "Quesito 5: Coordinate Arrivo", latGradi = 42, latPrimiMin = 35.0, latPrimiMax = 50.0, lonGradi = 10, lonPrimiMin = 0.0, lonPrimiMax = 20.0),
    )

    // The outer key is the question id and the inner key is the sub-question num. The inner maps
    // are snapshot maps, so a keystroke written by an input handler recomposes the card that reads
    // it.
    val subQuestionValuesMap = remember { mutableStateMapOf<Int, SnapshotStateMap<Int, SubQuestionAnswer>>() }
    // An id gets true once its question is confirmed, and the shown code never writes false. Its
    // size is the count of confirmed questions that feeds answeredCount.
    val confirmedMap = remember { mutableStateMapOf<Int, Boolean>() }
    // Holds, per question id, the (num, correct) pairs from validateSubQ, in sub-question order.
    // All reports flatten the values into one Boolean list, so questions never confirmed
    // contribute nothing.
    val reportsMap = remember { mutableStateMapOf<Int, List<Pair<Int, Boolean>>>() }

    // Runs on first composition and again whenever a different list is passed. It returns to the
    // first question and drops all answers and results, so nothing typed for one deck carries into
    // the next. The completion and review flags are not touched here.
    LaunchedEffect(questions) {
        currentIndex = 0
        confirmedMap.clear()
        reportsMap.clear()
        subQuestionValuesMap.clear()
    }

    // Every per-question map is keyed on this id, so two questions that share an id would also
    // share answers, confirmation and results.
    val questionId = currentQuestion?.id ?: 0

    // Because the key includes questionId, moving to another question, or back to a previous one,
    // starts a fresh flag equal to onlyErrors. In an errors-only round each question therefore
    // starts marked. It must be unmarked before confirming, or handleNavigation reports it as
    // wrong.
    val markedForReview = remember(questionId, onlyErrors) { mutableStateOf(onlyErrors) }

    // getOrPut runs during composition. The first time a question is shown it stores a blank
    // answer for each sub-question num. Later visits reuse that inner map, so answers survive
    // moving back and forth between questions.
    val currentSubQuestionValues = subQuestionValuesMap.getOrPut(questionId) {
        mutableStateMapOf<Int, SubQuestionAnswer>().also { newMap ->
            subQuestions.forEach { sq ->
                newMap[sq.num] = SubQuestionAnswer(subQuestionId = sq.num)
            }
        }
    }

    // Once true, this value drives four things. It locks the fields, forces the solution view,
    // shows the per-card verdicts, and turns the main button from confirm into navigation.
    val currentQuestionAnswered = confirmedMap[questionId] == true
    // This is null until the question is confirmed. The cards then use the neutral colour and show
    // no verdict.
    val currentQuestionReports = reportsMap[questionId]

    val showFinishDialog = remember { mutableStateOf(false) }
    val isExamFullyFinished = remember { mutableStateOf(false) }
    // Starts as isEmpty, so an empty deck opens directly on the completion card and the
    // end-of-round buttons.
    val practiceCompleted = remember { mutableStateOf(isEmpty) }
    // Written only by the exam branch of handleNavigation. The finish dialog and the review submit
    // read them back.
    val examScore = remember { mutableStateOf(0) }
    val examPassed = remember { mutableStateOf(false) }

    // Recomputed only when onlyErrors or the list changes, using currentStats as it is at that
    // moment. For example, in an errors-only round with 3 recorded errors this gives 3, and with 0
    // errors it gives questions.size. Outside that round it gives stats.total, or the list size
    // when there are no stats.
    val totalQuestions = remember(onlyErrors, questions) {
        if (onlyErrors) {
            currentStats?.errors?.takeIf { it > 0 } ?: questions.size
        } else {
            currentStats?.total ?: questions.size
        }
    }
    // This is the offset of progress already recorded before this screen. It is added to the
    // questions confirmed here.
    val startIndex = remember(onlyErrors) { currentStats?.errorIndex ?: 0 }
    // For example, errorIndex 2 with one question confirmed gives 3. With totalQuestions 3 the
    // value is capped at 3 even after more confirmations, and this cap ends an errors-only round
    // in handleNavigation.
    val answeredCount = (startIndex + confirmedMap.size).coerceAtMost(totalQuestions)

    // This is null in every state other than Active, and the header then shows no countdown.
    val cartographyState = sessionState as? CartographySessionState.Active
    // When the exam's time runs out the timer publishes Finished with its verdict (failed): the
    // exam ends there, reported with the results confirmed so far.
    LaunchedEffect(sessionState) {
        // The effect restarts on every published state and returns early unless the state is
        // Finished. Score and verdict come from the timer's state, not from examScore or
        // examPassed.
        val finished = sessionState as? CartographySessionState.Finished ?: return@LaunchedEffect
        onFinishSession(finished.score, finished.passed, 0L, reportsMap.values.flatten().map { it.second })
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // The arguments are positional, so their order must follow ScreenBody's parameter list
        // exactly. Many neighbouring parameters share the type MutableState<Boolean>, and a swap
        // would still compile.
        ScreenBody(
            isExam,
            currentStats,
            answeredCount,
            onlyErrors,
            totalQuestions,
            topBarTitle,
            cartographyState,
            currentQuestionAnswered,
            markedForReview,
            practiceCompleted,
            onBack,
            onResetDeck,
            timerManager,
            questions,
            onFinishSession,
            onAnswered,
            onStartSurfNext,
            subQuestions,
            currentSubQuestionValues,
            questionId,
            isExamFullyFinished,
            confirmedMap,
            reportsMap,
            subQuestionValuesMap,
            durationMillis,
            currentIndexState,
            showExamResults,
            examScore,
            examPassed,
            showFinishDialog,
            currentQuestion,
            practiceMode,
            solutionVisible,
            currentQuestionReports,
        )
    }

    // Only the exam branch of handleNavigation sets this flag, after it has written the score and
    // the verdict.
    if (showFinishDialog.value) {
        // The confirm slot enters review of the finished exam, and the dismiss slot reports the
        // result straight away.
        AlertDialog(
            // The dialog is closed only through its buttons
            onDismissRequest = {},
            confirmButton = { reviewButton(questions, showFinishDialog, showExamResults, confirmedMap, currentIndexState) },
            dismissButton = { submitButton(onFinishSession, reportsMap, showFinishDialog, examScore, examPassed) },
            title = { resultHeadline(examPassed) },
            text = { resultDetails(examScore, examPassed) }
        )
    }
}

// Scaffold of the screen: the header on top, the action row at the bottom (lifted above the
// keyboard) and the current problem in between.
@Composable
private fun ScreenBody(
    isExamMode: Boolean,
    stats: PracticeStats?,
    answeredCount: Int,
    onlyErrors: Boolean,
    totalQuestions: Int,
    topBarTitle: String,
    cartographyState: CartographySessionState.Active?,
    currentQuestionAnswered: Boolean,
    markedForReview: MutableState<Boolean>,
    practiceCompleted: MutableState<Boolean>,
    onNavigateBack: () -> Unit,
    onResetStatistics: () -> Unit,
    timerManager: CartographyTimerManager,
    questions: List<QuizQuestion>,
    onFinishSession: (Int, Boolean, Long, List<Boolean>) -> Unit,
    onAnswerSubmitted: (Int, Boolean) -> Unit,
    onLoadMoreQuestions: () -> Unit,
    subQuestions: List<CartographySubQuestionDto>,
    currentSubQuestionValues: SnapshotStateMap<Int, SubQuestionAnswer>,
    questionId: Int,
    isExamFullyFinished: MutableState<Boolean>,
    confirmedMap: SnapshotStateMap<Int, Boolean>,
    reportsMap: SnapshotStateMap<Int, List<Pair<Int, Boolean>>>,
    subQuestionValuesMap: SnapshotStateMap<Int, SnapshotStateMap<Int, SubQuestionAnswer>>,
    durationMillis: Long,
    currentIndexState: MutableState<Int>,
    showExamResults: MutableState<Boolean>,
    examScore: MutableState<Int>,
    examPassed: MutableState<Boolean>,
    showFinishDialog: MutableState<Boolean>,
    currentQuestion: QuizQuestion?,
    practiceMode: PracticeMode?,
    solutionVisible: MutableState<Boolean>,
    currentQuestionReports: List<Pair<Int, Boolean>>?,
) {
    // Scaffold measures the bars and passes their insets as paddingValues to the content, so the
    // problem never scrolls under the header or the button row.
    Scaffold(
        topBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 4.dp
            ) {
                // The header sees only the Active timer state. It receives the current question's
                // answered flag so it can freeze the review bookmark once the question is
                // confirmed.
                CartographyHeaderContent(isExamMode, stats, answeredCount, onlyErrors, totalQuestions, topBarTitle, cartographyState, currentQuestionAnswered, markedForReview, practiceCompleted)
            }
        },
        bottomBar = {
            Surface(
                modifier = Modifier.imePadding(),
                tonalElevation = 8.dp
            ) {
                // The row holds either the in-round controls or the end-of-round choices, never
                // both.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The in-round controls are shown while the round is running. Once
                    // practiceCompleted is set, the row switches to the restart and back choices
                    // below.
                    if (!isExamFullyFinished.value && !practiceCompleted.value) {
                        // Exit leaves the screen; in the review of a finished exam it reports the result.
                        OutlinedIconButton(
                            onClick = { onExitClick(reportsMap, onFinishSession, onNavigateBack, showExamResults, examScore, examPassed) },
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.5f)),
                            colors = IconButtonDefaults.outlinedIconButtonColors(contentColor = MaterialTheme.colorScheme.error)
                        ) {
                            // The content description follows the review flag, matching what
                            // onExitClick does on the same click.
                            Icon(Icons.AutoMirrored.Filled.ExitToApp, if (isReviewing(showExamResults)) "Termina Revisione" else "Esci")
                        }
                        // Shown from the second question on. It only moves the index back. The
                        // earlier question keeps its answers, confirmation and results because all
                        // of them are stored by question id.
                        if (currentIndex(currentIndexState) > 0) {
                            OutlinedIconButton(
                                onClick = { setCurrentIndex(currentIndexState, currentIndex(currentIndexState) - 1) },
                                content = ComposableSingletonsEntro12CartographyScreen.previousArrowIcon
                            )
                        }
                        // Each press first confirms the current question, then navigates on the
                        // next press. The 22 arguments are positional and must keep
                        // handleNavigation's order.
                        Button(
                            onClick = {
                                handleNavigation(currentQuestionAnswered, subQuestions, reportsMap, questionId, confirmedMap, isExamMode, onAnswerSubmitted, onlyErrors, answeredCount, totalQuestions, questions, onFinishSession, timerManager, onLoadMoreQuestions, currentSubQuestionValues, markedForReview, currentIndexState, practiceCompleted, showExamResults, examScore, examPassed, showFinishDialog)
                            },
                            modifier = Modifier.weight(1f)
                        ) {
                            // The label is worked out from the same flags and index that
                            // handleNavigation reads on click.
                            NavigationButtonLabel(currentQuestionAnswered, isExamMode, onlyErrors, answeredCount, totalQuestions, questions, showExamResults, currentIndexState)
                        }
                    } else {
                        // End of the round: back to the selection, or a new round from the start.
                        val onRestart = {
                            onResetStatistics()
                            confirmedMap.clear()
                            reportsMap.clear()
                            subQuestionValuesMap.clear()
                            setCurrentIndex(currentIndexState, 0)
                            setPracticeCompleted(practiceCompleted, false)
                            timerManager.startSession(durationMillis, isExamMode, questions.size)
                        }
                        // There are three endings. A normal round offers back or restart. An
                        // errors-only round that still has errors offers back or another review
                        // pass. An errors-only round with no errors left offers only back.
                        if (!onlyErrors) {
                            OutlinedButton(onClick = onNavigateBack, modifier = Modifier.weight(1f), content = ComposableSingletonsEntro12CartographyScreen.topicBackToSelectionText)
                            Button(onClick = onRestart, modifier = Modifier.weight(1f), content = ComposableSingletonsEntro12CartographyScreen.restartResetText)
                        } else if ((stats?.errors ?: 0) > 0) {
                            OutlinedButton(onClick = onNavigateBack, modifier = Modifier.weight(1f), content = ComposableSingletonsEntro12CartographyScreen.reviewBackToSelectionText)
                            Button(onClick = onRestart, modifier = Modifier.weight(1f), content = ComposableSingletonsEntro12CartographyScreen.restartReviewText)
                        } else {
                            Button(onClick = onNavigateBack, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsEntro12CartographyScreen.reviewDoneBackToSelectionText)
                        }
                    }
                }
            }
        }
    ) { paddingValues ->
        entro12CartographyScreenContent(currentQuestion, practiceCompleted, onlyErrors, stats, isExamMode, practiceMode, currentQuestionAnswered, solutionVisible, subQuestions, currentSubQuestionValues, currentQuestionReports, questionId, paddingValues)
    }
}

private fun readHintsUsed(
    localHintUsedSafe: MutableState<Int>
): Int = localHintUsedSafe.value

private fun writeHintsUsed(
    localHintUsedSafe: MutableState<Int>,
    value: Int
) {
    localHintUsedSafe.value = value
}

private fun readShowAnswers(
    showAnswers: MutableState<Boolean>
): Boolean = showAnswers.value

private fun writeShowAnswers(
    showAnswers: MutableState<Boolean>,
    value: Boolean
) {
    showAnswers.value = value
}

private fun readAnswersShown(
    showAnswers: MutableState<Boolean>
): Boolean = showAnswers.value

private fun writeAnswersShown(
    showAnswers: MutableState<Boolean>,
    value: Boolean
) {
    showAnswers.value = value
}

private fun readAnswersVisible(
    showAnswers: MutableState<Boolean>
): Boolean = showAnswers.value

private fun writeAnswersVisible(
    showAnswers: MutableState<Boolean>,
    value: Boolean
) {
    showAnswers.value = value
}

private fun readShowAnswersFlag(
    showAnswers: MutableState<Boolean>
): Boolean = showAnswers.value

private fun writeShowFinalResults(
    showFinalResults: MutableState<Boolean>,
    value: Boolean
) {
    showFinalResults.value = value
}

private fun readFinalResultsShown(
    showFinalResults: MutableState<Boolean>
): Boolean = showFinalResults.value

private fun writeFinalResultsShown(
    showFinalResults: MutableState<Boolean>,
    value: Boolean
) {
    showFinalResults.value = value
}

private fun readFinalResultsVisible(
    showFinalResults: MutableState<Boolean>
): Boolean = showFinalResults.value

private fun writeFinalResultsVisible(
    showFinalResults: MutableState<Boolean>,
    value: Boolean
) {
    showFinalResults.value = value
}

private fun readTotalAttempts(
    totalAttempts: MutableState<Int>
): Int = totalAttempts.value

private fun writeTotalAttempts(
    totalAttempts: MutableState<Int>,
    value: Int
) {
    totalAttempts.value = value
}

private fun readCircleError(
    circleError: MutableState<Boolean>
): Boolean = circleError.value

private fun writeCircleError(
    circleError: MutableState<Boolean>,
    value: Boolean
) {
    circleError.value = value
}

// Parses "HH:MM", "XhY" or a plain number into minutes.
private fun parseTimeToMinutes(timeStr: String?): Double? {
    // Null, empty and whitespace-only strings all give null, so callers fall through to their next
    // bound source.
    if (timeStr.isNullOrBlank()) return null
    // Handles the colon form, for example "10:30" gives 630.0. Anything that is not exactly two
    // integer parts, such as "10:30:00" or "10:3x", falls through to the later forms.
    if (":" in timeStr) {
        val parts = timeStr.split(":")
        if (parts.size == 2) {
            val h = parts[0].toIntOrNull()
            val m = parts[1].toIntOrNull()
            if (h != null && m != null) return (h * 60 + m).toDouble()
        }
    }
    // The search is case-insensitive, so "1H5" and "1h5" both give 65.0. Non-digits on either side
    // are dropped, and a missing side counts as 0, so a lone "h" gives 0.0 rather than null.
    val hIdx = timeStr.indexOfFirst { it.lowercaseChar() == 'h' }
    if (hIdx != -1) {
        val hStr = timeStr.substring(0, hIdx).filter { it.isDigit() }
        val mStr = timeStr.substring(hIdx + 1).filter { it.isDigit() }
        val h = hStr.toIntOrNull() ?: 0
        val m = mStr.toIntOrNull() ?: 0
        return (h * 60 + m).toDouble()
    }
    // Last resort: every digit is joined into one number. "630" gives 630.0, "10:3x" gives 103.0,
    // and a string with no digits gives null.
    return timeStr.filter { it.isDigit() }.toDoubleOrNull()
}

/**
 * Drops the fraction and wraps the hours modulo 24. For example, 630.9 gives "10:30", 1500 gives
 * "01:00" and 1440 gives "00:00".
 */
private fun formatMinsToHHMM(minutes: Double): String {
    val m = minutes.toInt()
    val hours = (m / 60) % 24
    val rem = m % 60
    return hours.toString().padStart(2, '0') + ":" + rem.toString().padStart(2, '0')
}

/**
 * Returns whether one sub-answer lies within the tolerance set on its DTO. The rule is chosen by
 * tipo: times as minutes, coordinates by degrees, hemisphere and minute band, and numeric types by
 * an inclusive range. Any other type accepts any non-empty value.
 */
private fun validateSubQ(dto: CartographySubQuestionDto, answer: SubQuestionAnswer?): Boolean {
    // A sub-question with no stored answer counts as wrong. Normally getOrPut has already stored a
    // blank one.
    if (answer == null) return false
    // tipo is upper-cased first, so a type sent as "orario" still uses the time rule.
    return when (dto.tipo.uppercase()) {
        "ORARIO" -> {
            // The text may arrive in three forms, tried in order: "H:M", a bare integer, or
            // anything parseTimeToMinutes accepts.
            val answerText = answer.textValue?.trim() ?: ""
            val parts = answerText.split(":")
            if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
                // When both sides are present but a side is not a number, that side counts as 0.
                // For example, "10:xx" is checked as 600 minutes.
                val h = parts[0].toIntOrNull() ?: 0
                val m = parts[1].toIntOrNull() ?: 0
                val total = h * 60 + m
                // Each bound takes the minute value first, then the parsed string, and otherwise
                // stays open. A reversed pair is swapped, so min 700 and max 600 still accepts
                // 650.
                val minV = dto.valoreMinMinuti ?: parseTimeToMinutes(dto.valoreMinStringa) ?: Double.NEGATIVE_INFINITY
                val maxV = dto.valoreMaxMinuti ?: parseTimeToMinutes(dto.valoreMaxStringa) ?: Double.POSITIVE_INFINITY
                val (finalMin, finalMax) = if (minV <= maxV) Pair(minV, maxV) else Pair(maxV, minV)
                // Both ends are inclusive. With bounds 600..660, both "10:00" and "11:00" pass.
                total.toDouble() in finalMin..finalMax
            } else {
                // A bare integer is taken as minutes, not as HHMM. "630" is 10:30, but "1030" is
                // 1030 minutes, which is 17:10.
                val total = answerText.toIntOrNull()
                if (total != null) {
                    val minV = dto.valoreMinMinuti ?: parseTimeToMinutes(dto.valoreMinStringa) ?: Double.NEGATIVE_INFINITY
                    val maxV = dto.valoreMaxMinuti ?: parseTimeToMinutes(dto.valoreMaxStringa) ?: Double.POSITIVE_INFINITY
                    val (finalMin, finalMax) = if (minV <= maxV) Pair(minV, maxV) else Pair(maxV, minV)
                    total.toDouble() in finalMin..finalMax
                } else {
                    // Covers forms such as "10h30", which gives 630. Text that parses to nothing
                    // makes the sub-answer wrong.
                    val parsedVal = parseTimeToMinutes(answerText)?.toInt() ?: return false
                    val minV = dto.valoreMinMinuti ?: parseTimeToMinutes(dto.valoreMinStringa) ?: Double.NEGATIVE_INFINITY
                    val maxV = dto.valoreMaxMinuti ?: parseTimeToMinutes(dto.valoreMaxStringa) ?: Double.POSITIVE_INFINITY
                    val (finalMin, finalMax) = if (minV <= maxV) Pair(minV, maxV) else Pair(maxV, minV)
                    parsedVal.toDouble() in finalMin..finalMax
                }
            }
        }
        "COORDINATE" -> {
            // A coordinate needs the pair and both degree values. A half-typed position fails
            // before any range check.
            val c = answer.coordinatePair ?: return false
            val dLat = c.latDegrees ?: return false
            val dLon = c.lonDegrees ?: return false
            val hLat = c.latHemisphere.trim().uppercase()
            val hLon = c.lonHemisphere.trim().uppercase()
            // Only the four hemisphere letters are accepted, after trimming and upper-casing.
            if (hLat != "N" && hLat != "S") return false
            if (hLon != "E" && hLon != "W") return false

            // A missing minute bound falls back to 0 or 60, so a DTO without bounds accepts any
            // minute value on that axis.
            val latMinMinLimit = dto.latPrimiMin ?: 0.0
            val latMinMaxLimit = dto.latPrimiMax ?: 60.0
            val lonMinMinLimit = dto.lonPrimiMin ?: 0.0
            val lonMinMaxLimit = dto.lonPrimiMax ?: 60.0
            // After these swaps each min is at most its max, whatever order the DTO gave.
            val (m1LatLim, m2LatLim) = if (latMinMinLimit <= latMinMaxLimit) Pair(latMinMinLimit, latMinMaxLimit) else Pair(latMinMaxLimit, latMinMinLimit)
            val (minLat, maxLat) = if (m1LatLim <= m2LatLim) Pair(m1LatLim, m2LatLim) else Pair(m2LatLim, m1LatLim)
            val (m1LonLim, m2LonLim) = if (lonMinMinLimit <= lonMinMaxLimit) Pair(lonMinMinLimit, lonMinMaxLimit) else Pair(lonMinMaxLimit, lonMinMinLimit)
            val (minLon, maxLon) = if (m1LonLim <= m2LonLim) Pair(m1LonLim, m2LonLim) else Pair(m2LonLim, m1LonLim)

            // When the DTO gives no degrees, the user's own degrees become the target, so the
            // degree test on that axis always holds.
            val targetDegLat = dto.latGradi ?: dLat
            val targetDegLon = dto.lonGradi ?: dLon
            // Without a hemisphere on the DTO the target is north and east. A typed S or W then
            // fails.
            val targetHLat = dto.emisferoLat?.trim()?.uppercase() ?: "N"
            val targetHLon = dto.emisferoLon?.trim()?.uppercase() ?: "E"

            // Minutes get a 0.01 slack on each side. For a 35..50 band, 34.995 passes and 34.98
            // fails, and 43° fails when 42° is expected.
            val okLat = dLat == targetDegLat && hLat == targetHLat && c.latMinutes >= minLat - 0.01 && c.latMinutes <= maxLat + 0.01
            val okLon = dLon == targetDegLon && hLon == targetHLon && c.lonMinutes >= minLon - 0.01 && c.lonMinutes <= maxLon + 0.01
            okLat && okLon
        }
        "VELOCITA", "GRADI", "CARBURANTE", "DISTANZA" -> {
            // A field whose text did not parse, such as "12,5" with a comma, has no numeric value
            // and counts as wrong.
            val v = answer.numericValue ?: return false
            val minV = dto.valoreMin ?: Double.NEGATIVE_INFINITY
            val maxV = dto.valoreMax ?: Double.POSITIVE_INFINITY
            // The range is inclusive and a missing bound is open. With 1.0..100.0, both 1.0 and
            // 100.0 pass.
            v in minV..maxV
        }
        else -> {
            // Types without a rule only require something to have been entered, in any of the
            // three answer slots.
            if (answer.numericValue == null && answer.coordinatePair == null &&
                answer.textValue.isNullOrBlank()
            ) return false
            true
        }
    }
}

/**
 * Builds the expected value shown under a locked card. An empty string hides that block in
 * CartographySubQuestionContent.
 */
private fun getExpectedAnswerText(dto: CartographySubQuestionDto): String {
    return when (dto.tipo.uppercase()) {
        "ORARIO" -> {
            // Preference order: the solution string, then the string bounds, then the minute
            // bounds formatted, then a generic phrase. The fallback ORARIO sub-question therefore
            // shows "10:00".
            val sol = dto.stringaSoluzione
            if (!sol.isNullOrBlank()) {
                sol
            } else {
                val minS = dto.valoreMinStringa
                val maxS = dto.valoreMaxStringa
                if (!minS.isNullOrBlank() && !maxS.isNullOrBlank()) {
                    // Equal bounds collapse to a single value instead of a range.
                    if (minS == maxS) {
                        minS
                    } else {
                        "$minS .. $maxS"
                    }
                } else {
                    val minM = dto.valoreMinMinuti
                    val maxM = dto.valoreMaxMinuti
                    if (minM != null && maxM != null) {
                        // Both bounds go through formatMinsToHHMM, so a 0..1440 band formats as
                        // "00:00" twice and is shown as a single "00:00".
                        val minText = formatMinsToHHMM(minM)
                        val maxText = formatMinsToHHMM(maxM)
                        if (minText == maxText) {
                            minText
                        } else {
                            "$minText .. $maxText"
                        }
                    } else {
                        "Intervallo orario valido"
                    }
                }
            }
        }
        "COORDINATE" -> {
            // Missing degrees fall back to 42 and 10, and missing minute bounds to 0.0. The text
            // always labels north and east, whatever emisferoLat and emisferoLon hold. The
            // fallback coordinate sub-question prints "Lat: 42° 35.0′..50.0′ N" and "Lon: 10°
            // 0.0′..20.0′ E" on two lines.
            val dLat = dto.latGradi ?: 42
            val latMinMinLimit = dto.latPrimiMin ?: 0.0
            val latMinMaxLimit = dto.latPrimiMax ?: 0.0
            val dLon = dto.lonGradi ?: 10
            val lonMinMinLimit = dto.lonPrimiMin ?: 0.0
            val lonMinMaxLimit = dto.lonPrimiMax ?: 0.0

            val (minLat, maxLat) = if (latMinMinLimit <= latMinMaxLimit) Pair(latMinMinLimit, latMinMaxLimit) else Pair(latMinMaxLimit, latMinMinLimit)
            val (minLon, maxLon) = if (lonMinMinLimit <= lonMinMaxLimit) Pair(lonMinMinLimit, lonMinMaxLimit) else Pair(lonMinMaxLimit, lonMinMinLimit)

            "Lat: $dLat° $minLat′..$maxLat′ N\nLon: $dLon° $minLon′..$maxLon′ E"
        }
        "VELOCITA", "GRADI", "CARBURANTE", "DISTANZA" -> {
            // The unit comes from unita, else unitaMisura, else nothing. The fallback distance
            // reads "1.0 .. 100.0 M". If either bound is missing the result is empty and no
            // expected value is shown.
            val minV = dto.valoreMin
            val maxV = dto.valoreMax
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

// Header of a quiz card: the title, the live timer or the review toggle,
// and the statistics line.
@Composable
private fun CartographyHeaderContent(
    timed: Boolean,
    stats: PracticeStats?,
    answeredCount: Int,
    onlyErrors: Boolean,
    totalQuestions: Int,
    title: String,
    active: CartographySessionState.Active?,
    isAnswered: Boolean,
    bookmarked: MutableState<Boolean>,
    practiceCompleted: MutableState<Boolean>
) {
    // The top row holds the title and either the countdown or the review toggle. The stats line
    // sits below it only in untimed rounds.
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            // For example, 754321 ms remaining gives 754 s, shown as "⏱️ 12:34". A timed screen
            // without an Active state shows nothing in this slot.
            if (active != null && timed) {
                val totalSeconds = active.timeRemainingMillis / 1000
                val minutes = totalSeconds / 60
                val seconds = totalSeconds % 60
                val timerText = "⏱️ %02d:%02d".format(minutes, seconds)
                Text(
                    text = timerText,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.titleMedium
                )
            } else if (!timed) {
                // The toggle disappears once the round is completed, so bookmarking is possible
                // only before then.
                if (!isPracticeCompleted(practiceCompleted)) {
                    // The highlight, icon, tint and weight all read the same flag, so the toggle
                    // redraws as one unit.
                    val areaBg = if (isBookmarked(bookmarked)) MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.5f) else Color.Transparent
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(areaBg)
                            .clickable(enabled = !isAnswered) {
                                // The click is disabled once the question is answered, so the flag
                                // that handleNavigation read at confirmation stays as shown.
                                setBookmarked(bookmarked, !isBookmarked(bookmarked))
                            }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(
                            imageVector = if (isBookmarked(bookmarked)) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                            contentDescription = "Segna come da ripassare",
                            modifier = Modifier.size(18.dp),
                            tint = if (isBookmarked(bookmarked)) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = "Ripassa",
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = if (isBookmarked(bookmarked)) FontWeight.Bold else FontWeight.Normal,
                            color = if (isBookmarked(bookmarked)) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }

        // Only untimed rounds with stats get this line. answeredCount and totalQuestions are the
        // values the screen computed for the current round.
        if (!timed && stats != null) {
            Spacer(Modifier.height(4.dp))

            // Stats line via shared composable
            StatisticsHeaderRow(
                stats.answered,
                stats.correct,
                stats.total,
                answeredCount,
                onlyErrors,
                totalQuestions
            )
        }
    }
}

// Action row under the cartography quiz: exit, hint and finish buttons while answering,
// retry and close buttons once feedback or the review is shown.
@Composable
private fun CartographyActionRow(
    stats: PracticeStats?,
    isComplete: Boolean,
    onNext: () -> Unit,
    onRestart: () -> Unit,
    timerManager: CartographyTimerManager,
    isTimed: Boolean,
    questions: List<QuizQuestion>,
    onAnswer: (List<CartographicEntity>, Int, QuizMode, Long) -> Unit,
    onSelect: (String, String) -> Unit,
    onExit: () -> Unit,
    showResults: Boolean,
    answers: List<String>,
    selections: SnapshotStateMap<Int, String>,
    attemptCount: Int,
    currentIndex: MutableState<Int>,
    totalCount: Int,
    correctCount: Int,
    showFeedback: MutableState<Boolean>,
    isReviewing: MutableState<Boolean>,
    pinned: SnapshotStateMap<Int, String>,
    hints: SnapshotStateMap<Int, String>,
    notes: SnapshotStateMap<String, String>,
    durationMillis: Long,
    hintsUsed: MutableState<Int>,
    isFinalStep: MutableState<Boolean>,
    showHint: MutableState<Boolean>,
    showSummary: MutableState<Boolean>,
    isPaused: MutableState<Boolean>,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val isReviewingFinal = showFeedback.value || isReviewing.value
                if (!isReviewingFinal) {
                    // Exit button
                    OutlinedIconButton(
                        onClick = { 
                            onAnswer(hints.values.mapNotNull { entityId -> italyEntities.find { it.id == entityId } }, hints.size, QuizMode.SINGLE_QUESTION, System.currentTimeMillis())
                            if (isFinalStep.value) {
                                showSummary.value = true
                            } else onNext() 
                        },
                        colors = IconButtonDefaults.outlinedIconButtonColors(
                            contentColor = MaterialTheme.colorScheme.error
                        ),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.5f))
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = if (isFinalStep.value) "Termina Revisione" else "Esci")
                    }

                    if (hintsUsed.value > 0) {
                        OutlinedIconButton(
                            onClick = { hintsUsed.value = hintsUsed.value - 1 }
                        ) {
                            Icon(Icons.Default.Lightbulb, contentDescription = "Hint rimanenti")
                        }
                    }

                    Button(
                        onClick = {
                            if (showResults || if (isTimed) timerManager.isSessionComplete else (currentIndex.value >= totalCount - 1)) {
                                onAnswer(hints.values.mapNotNull { entityId -> italyEntities.find { it.id == entityId } }, attemptCount, QuizMode.SINGLE_QUESTION, System.currentTimeMillis())
                                if (isFinalStep.value) {
                                    showSummary.value = true
                                } else onExit()
                            } else {
                                timerManager.stopSession()
                                isPaused.value = true
                                selections.clear()
                                currentIndex.value = 0
                                isReviewing.value = false
                            }
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(if (isTimed && !isComplete) "STOP" else if (isFinalStep.value) "CHIUDI REVISIONE" else "TERMINA")
                    }
                } else {
                    val errors = stats?.errors ?: 0
                    if (!isComplete) {
                        OutlinedButton(
                            onClick = onNext,
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
                        ) {
                            Text("ESCI")
                        }
                        
                        Button(
                            onClick = {
                                onRestart()
                                pinned.clear()
                                hints.clear()
                                notes.clear()
                                hintsUsed.value = 0
                                showFeedback.value = false
                                isReviewing.value = false
                                timerManager.startSession(durationMillis, isTimed, questions.size)
                            },
                            modifier = Modifier.weight(1f)
                        ) {
                            Text("RIPROVA")
                        }
                    } else {
                        if (errors > 0) {
                            OutlinedButton(
                                onClick = onNext,
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
                            ) {
                                Text("ERRORI", maxLines = 1)
                            }
                            Button(
                                onClick = {
                                    onRestart()
                                    pinned.clear()
                                    hints.clear()
                                    notes.clear()
                                    hintsUsed.value = 0
                                    showFeedback.value = false
                                    isReviewing.value = false
                                    timerManager.startSession(durationMillis, isTimed, questions.size)
                                },
                                modifier = Modifier.weight(1f)
                            ) {
                                Text("RIPROVA")
                            }
                        } else {
                            Button(
                                onClick = onNext,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("CHIUDI RIPASSO", fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
}

/**
 * Gestisce l'azione di submit. In revisione scorre tutte le risposte validate e
 * notifica il chiamante con il punteggio e il dettaglio binario per sotto-domanda;
 * altrimenti esegue il fallback.
 */
private fun onExitClick(
    answersByQuestion: Map<Int, List<Pair<Int, Boolean>>>,
    onSubmit: (score: Int, passed: Boolean, durationMs: Long, detailedScore: List<Boolean>) -> Unit,
    onBack: () -> Unit,
    reviewingState: MutableState<Boolean>,
    scoreState: MutableState<Int>,
    passedState: MutableState<Boolean>
) {
    if (isReviewing(reviewingState)) {
        // The duration passed here is replaced by the timer's measure (onFinishSession), and
        // detailedScore has one Boolean per validated sub-answer, in the map's iteration order.
        onSubmit(score(scoreState), passed(passedState), 0L,
            answersByQuestion.values
                .flatten()
                .map { (_, correct) -> correct })
    } else {
        // Outside review, exit goes back without reporting any result.
        onBack()
    }
}

/**
 * Gestisce la navigazione tra sotto-domande e il completamento dell'esame:
 * - Nello step di conferma sotto-domande: valida le risposte, aggiorna lo stato,
 *   e notifica al chiamante l'esito della domanda se non è l'ultimo step.
 * - Nello step di conferma: avanza alla sotto-domanda successiva se possibile,
 *   altrimenti richiede la chiusura.
 * - Negli step intermedi: avanza alla sotto-domanda successiva.
 * - Nell'ultima sotto-domanda:
 *   - In revisione: esegue il submit normale.
 *   - Nell'ultimo step dell'esame: calcola il punteggio finale basato
 *     su tutte le risposte validate e completa l'esame.
 *   - Altrimenti: notifica al chiamante di passare alla domanda successiva.
 */
private fun handleNavigation(
    isAnswered: Boolean,
    subQuestions: List<CartographySubQuestionDto>,
    answersByQuestion: SnapshotStateMap<Int, List<Pair<Int, Boolean>>>,
    questionId: Int,
    answeredByQuestion: SnapshotStateMap<Int, Boolean>,
    isExam: Boolean,
    onQuestionValidated: (questionId: Int, isCorrect: Boolean) -> Unit,
    onlyErrors: Boolean,
    answeredCount: Int,
    totalQuestions: Int,
    questions: List<QuizQuestion>,
    onSubmit: (score: Int, passed: Boolean, durationMs: Long, detailedScore: List<Boolean>) -> Unit,
    manager: CartographyTimerManager,
    onLoadMoreQuestions: () -> Unit,
    subAnswers: Map<Int, SubQuestionAnswer>,
    markedForReviewState: MutableState<Boolean>,
    currentIndexState: MutableState<Int>,
    practiceCompletedState: MutableState<Boolean>,
    reviewingState: MutableState<Boolean>,
    scoreState: MutableState<Int>,
    passedState: MutableState<Boolean>,
    finishDialogState: MutableState<Boolean>
) {
    // The first press on a question scores it, and every later press navigates. The confirmed flag
    // set below is what separates the two.
    if (!isAnswered) {
        // Step di conferma: valida il sotto-set completo delle risposte.
        val completedAnswers = subQuestions.map { dto ->
            dto.num to validateSubQ(dto, subAnswers[dto.num])
        }
        // Replaces any earlier entry for this id. The pairs follow the order of subQuestions,
        // which fixes the order of the reported Boolean list.
        answersByQuestion[questionId] = completedAnswers
        // Setting this flips currentQuestionAnswered on the next composition. The fields lock and
        // the solution and verdicts appear.
        answeredByQuestion[questionId] = true

        // An exam fires no per-question callback; its result goes into the total computed
        // in the isExam branch.
        if (!isExam) {
            // For example, with five sub-answers of which four are correct, the question is
            // reported as wrong. In an errors-only round the review flag starts set, so it must
            // also be cleared first.
            val isFullyCorrect = completedAnswers.all { (_, correct) -> correct }
            // The question counts as correct only when every sub-answer is correct and it is not
            // marked for review; a marked question is always reported as wrong.
            onQuestionValidated(questionId, isFullyCorrect && !isMarkedForReview(markedForReviewState))
        }
    } else {
        // Branch order matters: the errors-only round wins, then moving to the next question, then
        // review, and only then the final score.
        when {
            onlyErrors -> {
                // Advances only while answeredCount is below totalQuestions and this is not the last
                // question; otherwise a finish is requested.
                if (answeredCount < totalQuestions && currentIndex(currentIndexState) < questions.size - 1) {
                    setCurrentIndex(currentIndexState, currentIndex(currentIndexState) + 1)
                } else {
                    setPracticeCompleted(practiceCompletedState, true)
                }
            }
            // Outside errors-only rounds, any question but the last simply advances, whatever the
            // exam or review state.
            currentIndex(currentIndexState) < questions.size - 1 -> {
                setCurrentIndex(currentIndexState, currentIndex(currentIndexState) + 1)
            }
            // Reports the score and verdict kept from the finish dialog, along with every stored
            // per-sub-answer result.
            isReviewing(reviewingState) -> {
                onSubmit(score(scoreState), passed(passedState), 0L,
                    answersByQuestion.values
                        .flatten()
                        .map { (_, correct) -> correct })
            }
            isExam -> {
                // Punteggio finale: tutte le sotto-domande corrette di tutte le domande.
                val totalCorrect = answersByQuestion.values
                    .flatten()
                    .count { (_, correct) -> correct }

                // The count spans all sub-answers of all questions. With one problem of five
                // sub-answers, four correct passes and three fails.
                setScore(scoreState, totalCorrect)
                setPassed(passedState, totalCorrect >= 4)
                setFinishDialogShown(finishDialogState, true)
                // The timer session stops only after score, passed and the finish dialog are set.
                manager.stopSession()
            }
            else -> {
                // Reached on the last question of a normal practice round. It calls the screen's
                // onStartSurfNext callback.
                onLoadMoreQuestions()
            }
        }
    }
}

/**
 * Contenuto del pulsante di navigazione: icona ed etichetta adeguate al contesto.
 */
@Composable
private fun RowScope.NavigationButtonLabel(
    isAnswered: Boolean,
    isExam: Boolean,
    onlyErrors: Boolean,
    answeredCount: Int,
    totalQuestions: Int,
    questions: List<QuizQuestion>,
    reviewingState: MutableState<Boolean>,
    currentIndexState: MutableState<Int>
) {
    // The first matching case wins, so an unconfirmed question always reads "Conferma", even
    // during review.
    val (icon, label) = when {
        // Until the answer is submitted the label is always "Conferma", whatever the review or
        // exam state.
        !isAnswered -> Icons.Default.Check to "Conferma"
        isReviewing(reviewingState) -> Icons.Default.Check to "Termina Revisione"
        isExam -> Icons.Default.Check to "Termina"
        onlyErrors -> {
            // The same test as the errors-only branch of handleNavigation, so "Prossima" appears
            // exactly when the click will advance.
            if (answeredCount < totalQuestions && currentIndex(currentIndexState) < questions.size - 1)
                Icons.AutoMirrored.Filled.ArrowForward to "Prossima"
            else Icons.Default.Check to "Termina"
        }
        currentIndex(currentIndexState) < questions.size - 1 ->
            Icons.AutoMirrored.Filled.ArrowForward to "Prossima"
        // On the last question, fewer than 5 questions shows "Termina"; otherwise
        // "Prossima".
        questions.size < 5 ->
            Icons.Default.Check to "Termina"
        else -> Icons.AutoMirrored.Filled.ArrowForward to "Prossima"
    }

    // The icon has no description of its own. The label beside it carries the meaning.
    Icon(icon, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(label)
}

private fun latitudeText(state: MutableState<String>): String = state.value

private fun longitudeText(state: MutableState<String>): String = state.value

// Latitude field: keeps letters and digits only, upper-cased, at most 6 characters
private fun onLatitudeInput(
    answers: SnapshotStateMap<Int, SubQuestionAnswer>,
    dto: CartographySubQuestionDto,
    state: MutableState<String>,
    input: String,
) {
    // Only letters and digits are kept, upper-cased and cut to 6 characters. For example, "42
    // 35.5n" becomes "42355N". The field never holds separators, and the visual transformation
    // draws them.
    val cleaned = input.filter { it.isDigit() || it.isLetter() }.uppercase().take(6)
    setLatitudeText(state, cleaned)
    // The cleaned text is re-parsed on every keystroke, so the stored degrees, minutes and
    // hemisphere always follow what the field shows.
    val (degrees, minutes, direction) = parseCoordinateFromRaw(cleaned, true)
    val answer = answers[dto.num] ?: SubQuestionAnswer(dto.num)
    val pair = answer.coordinatePair ?: CoordinatePairInput()
    // Copies the existing pair, so typing latitude keeps any longitude already entered.
    answers[dto.num] = answer.copy(
        coordinatePair = pair.copy(latDegrees = degrees, latMinutes = minutes, latHemisphere = direction)
    )
}

// Longitude field: keeps letters and digits only, upper-cased, at most 7 characters
private fun onLongitudeInput(
    answers: SnapshotStateMap<Int, SubQuestionAnswer>,
    dto: CartographySubQuestionDto,
    state: MutableState<String>,
    input: String,
) {
    // Like latitude, the field keeps only upper-cased letters and digits. Its limit is one
    // character longer, leaving room for three-digit degrees.
    var cleaned = input.filter { it.isDigit() || it.isLetter() }.uppercase()
    // Typed with separators: pad the degrees to three digits
    if (input.contains(" ") || input.contains("°") || input.contains(".")) {
        val digits = cleaned.filter { it.isDigit() }
        val letters = cleaned.filter { it.isLetter() }
        // For example, "10 05.3 E" cleans to "10053E", and its five digits become "010" + "053" +
        // "E" = "010053E". The check reads the raw input, and the stored text never holds
        // separators, so this fires when the new text itself holds a space, degree sign or dot.
        if (digits.length in 3 until 6) {
            cleaned = digits.take(2).padStart(3, '0') + digits.drop(2) + letters
        }
    }
    // The cut happens after padding, so a padded value keeps its hemisphere letter only while the
    // total stays within 7 characters.
    val limited = cleaned.take(7)
    setLongitudeText(state, limited)
    // Only the longitude half of the pair is replaced, so the latitude already entered is kept.
    val (degrees, minutes, direction) = parseCoordinateFromRaw(limited, false)
    val answer = answers[dto.num] ?: SubQuestionAnswer(dto.num)
    val pair = answer.coordinatePair ?: CoordinatePairInput()
    answers[dto.num] = answer.copy(
        coordinatePair = pair.copy(lonDegrees = degrees, lonMinutes = minutes, lonHemisphere = direction)
    )
}

private fun timeText(state: MutableState<String>): String = state.value

private fun onTimeInput(
    answers: SnapshotStateMap<Int, SubQuestionAnswer>,
    dto: CartographySubQuestionDto,
    state: MutableState<String>,
    input: String,
) {
    // The field and the answer hold separate forms. The field keeps the cleaned text, while
    // validateSubQ reads the storage form written below.
    val cleaned = cleanTimeInput(input)
    setTimeText(state, cleaned)
    val stored = formatTimeForStorage(cleaned)
    val answer = answers[dto.num] ?: SubQuestionAnswer(dto.num)
    answers[dto.num] = answer.copy(textValue = stored)
}

private fun numericText(state: MutableState<String>): String = state.value

private fun onNumericInput(
    answers: SnapshotStateMap<Int, SubQuestionAnswer>,
    dto: CartographySubQuestionDto,
    state: MutableState<String>,
    value: String,
) {
    // The text is kept exactly as typed. Only the parsed value reaches the answer, and it is null
    // when the text is not a valid number, for example "12,5".
    setNumericText(state, value)
    val answer = answers[dto.num] ?: SubQuestionAnswer(dto.num)
    answers[dto.num] = answer.copy(numericValue = value.toDoubleOrNull())
}

@Composable
private fun resultHeadline(passedState: MutableState<Boolean>) {
    // The headline reads the verdict stored by the exam branch of handleNavigation.
    val passed = isPassed(passedState)
    Text(
        if (passed) "🎉 Esercizio Superato!" else "❌ Esercizio Non Superato",
    )
}

@Composable
private fun resultDetails(scoreState: MutableState<Int>, passedState: MutableState<Boolean>) {
    // This value is the exam score: the number of correct sub-answers across all questions.
    val vCount = validCount(scoreState)
    val passed = isPassed(passedState)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Totale risposte valide: $vCount", )
        Text(
            if (passed) "Superato con successo entro le tolleranze." else "Non hai raggiunto il numero minimo di risposte corrette.",
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Puoi accedere alla revisione dello svolgimento e del grafico per verificare i tuoi errori.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun reviewButton(
    questions: List<QuizQuestion>,
    finishDialogState: MutableState<Boolean>,
    reviewingState: MutableState<Boolean>,
    confirmedMap: SnapshotStateMap<Int, Boolean>,
    currentIndexState: MutableState<Int>,
) {
    // The handler is rebuilt only when the list changes. The state objects it writes are the
    // screen's remembered ones, so a cached handler still reaches the live state.
    val onClick = remember<() -> Unit>(questions) {
        {
            // Closing the dialog and setting the review flag happen together in one click. Review
            // then makes the bottom row end the review through onExitClick or the last question.
            setFinishDialogVisible(finishDialogState, false)
            setReviewing(reviewingState, true)

            // Every question id is set to true, and the question index is reset to zero.
            questions.forEach { confirmedMap[it.id] = true }

            // Marking every question confirmed makes every problem render as answered. That means
            // locked fields, the forced solution and the stored verdicts, starting from the first
            // problem.
            setReviewStartIndex(currentIndexState, 0)
        }
    }
    Button(onClick = onClick) {
        Text("NUOVA SIMULAZIONE")
    }
}

@Composable
private fun submitButton(
    onFinishSession: (Int, Boolean, Long, List<Boolean>) -> Unit,
    reportsMap: SnapshotStateMap<Int, List<Pair<Int, Boolean>>>,
    finishDialogState: MutableState<Boolean>,
    scoreState: MutableState<Int>,
    passedState: MutableState<Boolean>,
) {
    // The handler is rebuilt whenever a different report lambda is passed.
    val onClick = remember<() -> Unit>(onFinishSession) {
        {
            // The dialog is closed before reporting, so it is already down when the callback runs.
            setFinishDialogVisible(finishDialogState, false)

            // Each pair's number is dropped, and only its boolean is passed on, in the map's
            // iteration order.
            val isCorrectList = reportsMap.values.flatten().map { it.second }

            // The third argument is replaced by the timer's measure (onFinishSession).
            onFinishSession.invoke(validCount(scoreState), isPassed(passedState), 0L, isCorrectList)
        }
    }
    OutlinedButton(onClick = onClick) {
        Text("INVIA")
    }
}

private fun setLatitudeText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setLongitudeText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setTimeText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setNumericText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun sessionStateOf(state: State<CartographySessionState>): CartographySessionState = state.value

// Padded content of the cartography screen: a completion card at the end of a round, otherwise
// the question with its solution toggle, the interactive solution view and the sub-question cards.
@Composable
private fun entro12CartographyScreenContent(
    question: QuizQuestion?,
    isRoundComplete: MutableState<Boolean>,
    isReviewRound: Boolean,
    progress: PracticeStats?,
    isExam: Boolean,
    practiceMode: PracticeMode?,
    showSolution: Boolean,
    showSolOverride: MutableState<Boolean>,
    subQuestions: List<CartographySubQuestionDto>,
    subAnswers: SnapshotStateMap<Int, SubQuestionAnswer>,
    resultsPerSub: List<Pair<Int, Boolean>>?,
    questionId: Int,
    innerPadding: PaddingValues
) {
  // The completion card takes precedence over the question, so a finished round never shows a
  // problem, even while currentQuestion is non-null.
  if (isRoundComplete.value) {
    Column(
        modifier = Modifier.fillMaxSize().padding(innerPadding).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
          // There are three cases: a normal round, an errors-only round with errors left, and an
          // errors-only round with none left. They match the button choices that ScreenBody
          // offers.
          val title =
              when {
                !isReviewRound -> "🎉 Hai completato tutti i problemi di questo argomento!"
                (progress?.errors ?: 0) > 0 ->
                    "🎉 Hai completato tutti i problemi di questo giro, ma non tutti in modo corretto!"
                else -> "🎉 Bravo! Hai risposto a tutti i problemi in modo corretto!"
              }
          Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
          val msg =
              when {
                !isReviewRound ->
                    "Puoi scegliere se ripetere l'argomento (resettando i progressi) oppure tornare alla pagina di selezione."
                (progress?.errors ?: 0) > 0 ->
                    "Ti rimangono ancora ${progress?.errors} problemi errati da ripassare. Vuoi ricominciare il ripasso oppure tornare alla selezione?"
                else -> "Ottimo lavoro! Non ci sono più errori da ripassare per questo argomento."
              }
          Text(msg, style = MaterialTheme.typography.bodyMedium)
        }
      }
    }
  } else if (question != null) {
    Column(
        modifier =
            Modifier.fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
      // Question title
      val cleanTitle =
          question.questionText
              .replace(
                  Regex("^Problema\\s*\\d+(\\s*\\([^)]+\\))?:\\s*", RegexOption.IGNORE_CASE), "")
              .trim()
      Text(cleanTitle, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)

      // Exams never count as random mode, and a null practice mode is treated as random.
      val isRandomMode = !isExam && (practiceMode is PracticeMode.Random || practiceMode == null)

      // Solution toggle, offered outside random mode when the solution isn't already forced visible
      val showToggleButton =
          !isRandomMode && !isExam && !showSolution &&
              (question.imageName?.isNotBlank() == true || question.explanation?.isNotBlank() == true)

      // Random mode hides the solution even when showSolution is set, and the manual override only
      // counts outside exams.
      val showSolutionView =
          !isRandomMode && (showSolution || (!isExam && showSolOverride.value))

      // The toggle needs an image name or an explanation that is not blank; otherwise there would
      // be nothing to show.
      if (showToggleButton) {
        OutlinedButton(
            onClick = { showSolOverride.value = !showSolOverride.value },
            modifier = Modifier.fillMaxWidth()
        ) {
          Text(
              if (showSolOverride.value) "Nascondi Svolgimento & Grafico"
              else "💡 Mostra Svolgimento e Soluzione Grafica")
        }
      }

      // The view receives the raw explanation and image name, either of which may be null.
      if (showSolutionView) {
        CartographyInteractiveSolutionView(question.explanation, question.imageName)
      }

      // Sub-question cards
      subQuestions.forEach { subDto ->
        val answerState = subAnswers[subDto.num] ?: SubQuestionAnswer(subDto.num)
        // This is null until the question is confirmed, and the card colour and locked feedback
        // depend on it. With duplicate nums, the first pair wins.
        val isSubCorrect = resultsPerSub?.find { it.first == subDto.num }?.second

        // Without a label the card shows the num and the raw tipo, for example "Quesito 3:
        // CARBURANTE".
        val label = subDto.etichetta ?: "Quesito ${subDto.num}: ${subDto.tipo}"
        val unit = subDto.unita ?: subDto.unitaMisura ?: ""

        // Correct cards get the primary tint, wrong ones the error tint, and unanswered ones the
        // neutral tint, all at 40% alpha.
        val cardColor =
            when (isSubCorrect) {
              true -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f)
              false -> MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.4f)
              null -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
            }

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = cardColor)
        ) {
          // locked receives the forced showSolution flag, not the user's override.
          CartographySubQuestionContent(
              title = label,
              dto = subDto,
              answer = answerState,
              questionId = questionId,
              locked = showSolution,
              answers = subAnswers,
              isValid = isSubCorrect,
              unitLabel = unit,
              cardScope = this,
          )
        }
      }
    }
  }
}

// Card body of one sub-question: a coordinate entry, a time entry, or a numeric entry,
// each with its validation message and, when locked, the expected answer.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CartographySubQuestionContent(
    title: String,
    dto: CartographySubQuestionDto,
    answer: SubQuestionAnswer,
    questionId: Int,
    locked: Boolean,

    answers: SnapshotStateMap<Int, SubQuestionAnswer>,
    isValid: Boolean?,
    unitLabel: String,
    cardScope: ColumnScope
) {
    // Content inside this Column has padding(12.dp) so we keep internal spacing.
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Sub-question title
        Text(
            text = title,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Bold
        )

        // The branch is chosen on the upper-cased tipo. Every type that is neither coordinate nor
        // time, including unknown ones, gets the numeric field.
        when (dto.tipo.uppercase()) {
            "COORDINATE" -> {
                // Initialise from the stored raw digit string (survives recompositions).
                val initPair = answer.coordinatePair
                // Keyed on questionId and dto.num, so the typed text survives recomposition and
                // resets only when the card shows another sub-question. The stored pair is read once, and
                // later edits reach answers only through onLatitudeInput.
                val latState = remember(questionId, dto.num) {
                    // Rebuilds the displayed text from the stored pair only when this card first
                    // shows this sub-question, so answers typed earlier reappear after moving
                    // between questions.
                    mutableStateOf(
                        if (initPair?.latDegrees != null)
                            formatRawCoordinatePair(
                                initPair.latDegrees, initPair.latMinutes,
                                initPair.latHemisphere, isLatitude = true
                            )
                        else ""
                    )
                }
                val lonState = remember(questionId, dto.num) {
                    mutableStateOf(
                        if (initPair?.lonDegrees != null)
                            formatRawCoordinatePair(
                                initPair.lonDegrees, initPair.lonMinutes,
                                initPair.lonHemisphere, isLatitude = false
                            )
                        else ""
                    )
                }

                // Parse for validity check (does NOT change the displayed text).
                val latTriple = remember(latState.value) {
                    // Re-parsed only when the text changes. The result only decides the error
                    // state and never rewrites the field.
                    parseCoordinateFromRaw(latState.value, isLatitude = true)
                }
                val latEmi = latTriple.third
                // A blank field is never flagged. Otherwise the field is flagged when it has 5 or
                // more characters and no hemisphere was parsed, when the parsed hemisphere is not
                // N or S, or when degrees could not be read once 2 characters are present.
                val isLatInvalid = latState.value.isNotBlank() && (
                        (latState.value.length >= 5 && latEmi.isBlank()) ||   // 5 cifre ma manca emisfero
                                (latEmi.isNotBlank() && latEmi != "N" && latEmi != "S") ||     // emisfero errato
                                (latTriple.first == null && latState.value.length >= 2)        // gradi non riconosciuti
                        )

                val lonTriple = remember(lonState.value) {
                    parseCoordinateFromRaw(lonState.value, isLatitude = false)
                }
                val lonEmi = lonTriple.third
                // The longitude thresholds are one character higher than latitude (6 and 3) to
                // allow for three-digit degrees. The accepted letters are E and W.
                val isLonInvalid = lonState.value.isNotBlank() && (
                        (lonState.value.length >= 6 && lonEmi.isBlank()) ||
                                (lonEmi.isNotBlank() && lonEmi != "E" && lonEmi != "W") ||
                                (lonTriple.first == null && lonState.value.length >= 3)
                        )

                // ── Visual transforms (stable instances) ──────────────────────────────
                val latTransform = remember { CoordinateVisualTransformation(isLatitude = true) }
                // Remembered without keys, so each field keeps one transformation object across
                // recompositions.
                val lonTransform = remember { CoordinateVisualTransformation(isLatitude = false) }

                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // ── Latitudine ────────────────────────────────────────────────────
                    OutlinedTextField(
                        value = latState.value,   // shows raw digits, VT adds symbols
                        onValueChange = { raw -> onLatitudeInput(answers, dto, latState, raw) },
                        enabled = !locked,
                        isError = isLatInvalid,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Latitudine") },
                        placeholder = { Text("GGMM.m N") },
                        supportingText = if (isLatInvalid) {{
                            Text(
                                text = when {
                                    // The missing-hemisphere message wins, so a field that also
                                    // has unreadable degrees reports the missing hemisphere first.
                                    latEmi.isBlank() -> "Manca l'emisfero (N o S)"
                                    latEmi != "N" && latEmi != "S" -> "Emisfero errato: '$latEmi' (deve essere N o S)"
                                    else -> "Formato non valido"
                                },
                                color = MaterialTheme.colorScheme.error
                            )
                        }} else null,
                        visualTransformation = latTransform,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Ascii,
                            autoCorrectEnabled = false,
                            imeAction = ImeAction.Next
                        )
                    )

                    // ── Longitudine ───────────────────────────────────────────────────
                    OutlinedTextField(
                        value = lonState.value,
                        onValueChange = { raw -> onLongitudeInput(answers, dto, lonState, raw) },
                        enabled = !locked,
                        isError = isLonInvalid,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Longitudine") },
                        placeholder = { Text("GGGMM.m E") },
                        supportingText = if (isLonInvalid) {{
                            Text(
                                text = when {
                                    lonEmi.isBlank() -> "Manca l'emisfero (E o W)"
                                    lonEmi != "E" && lonEmi != "W" -> "Emisfero errato: '$lonEmi' (deve essere E o W)"
                                    else -> "Formato non valido"
                                },
                                color = MaterialTheme.colorScheme.error
                            )
                        }} else null,
                        visualTransformation = lonTransform,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Ascii,
                            autoCorrectEnabled = false,
                            imeAction = ImeAction.Done
                        )
                    )
                }
            }

            "ORARIO" -> {
                // Starts from the digits of the stored answer, at most four, and is kept per
                // question and sub-question like the coordinate fields.
                val timeState = remember(questionId, dto.num) {
                    mutableStateOf(answer.textValue?.filter { it.isDigit() }?.take(4) ?: "")
                }
                val timeTransform = remember { TimeVisualTransformation() }
                val raw = timeState.value

                // Hours are read once two digits exist, and minutes only at exactly four. For
                // example, "25" is flagged at once, while "1075" is flagged only on its fourth
                // digit.
                val hh = if (raw.length >= 2) raw.take(2).toIntOrNull() else null
                val mm = if (raw.length == 4) raw.drop(2).toIntOrNull() else null
                // Hours up to 24 and minutes up to 59 pass this check. The flag only colours the
                // field and shows the message; it does not stop the answer from being stored.
                val isInvalid = (hh != null && hh > 24) || (mm != null && mm >= 60)
                val errMsg = when {
                    hh != null && hh > 24 -> "Ora non valida (00-24)"
                    mm != null && mm >= 60 -> "Minuti non validi (00-59)"
                    else -> null
                }

                OutlinedTextField(
                    value = timeState.value,
                    onValueChange = { raw -> onTimeInput(answers, dto, timeState, raw) },
                    enabled = !locked,
                    isError = isInvalid,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Orario") },
                    placeholder = { Text("HH:MM") },
                    supportingText = if (isInvalid && errMsg != null) {{
                        Text(text = errMsg, color = MaterialTheme.colorScheme.error)
                    }} else null,
                    visualTransformation = timeTransform,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Done
                    )
                )
            }

            else -> {
                // A stored 0.0 and a missing value both start as an empty field. Other values use
                // Double text, so 12.0 reappears as "12.0".
                val initVal = answer.numericValue?.let { if (it == 0.0) "" else it.toString() } ?: ""
                val valueState = remember(questionId, dto.num) {
                    mutableStateOf(initVal)
                }
                OutlinedTextField(
                    value = valueState.value,
                    onValueChange = { raw -> onNumericInput(answers, dto, valueState, raw) },
                    enabled = !locked,
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(text = if (unitLabel.isNotBlank()) "Valore ($unitLabel)" else "Valore numerico")
                    }
                )
            }
        }

        // ── Validation feedback (locked) ──────────────────────────────────────
        if (locked && isValid != null) {
            Spacer(Modifier.height(4.dp))
            // Computed only once the card is locked and has a verdict. Types without a rule
            // produce empty text, and the block below is then skipped.
            val expectedText = getExpectedAnswerText(dto)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = if (isValid) "✅ Valido (Entro la tolleranza)" else "❌ Fuori tolleranza",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (isValid) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold
                )
                if (expectedText.isNotBlank()) {
                    Text(
                        text = "Valore corretto / Intervallo atteso:",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Coordinate ranges arrive as two lines, one for latitude and one for
                    // longitude, and each line gets its own Text.
                    expectedText.split("\n").forEach { line ->
                        Text(
                            text = line,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}

private fun isPracticeCompleted(state: MutableState<Boolean>): Boolean = state.value

private fun setReviewing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isBookmarked(state: MutableState<Boolean>): Boolean = state.value

private fun setBookmarked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isReviewing(state: MutableState<Boolean>): Boolean = state.value

private fun isMarkedForReview(state: MutableState<Boolean>): Boolean = state.value

private fun currentIndex(state: MutableState<Int>): Int = state.value

private fun setCurrentIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun setPracticeCompleted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun score(state: MutableState<Int>): Int = state.value

private fun setScore(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun passed(state: MutableState<Boolean>): Boolean = state.value

private fun setPassed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setFinishDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPassed(state: MutableState<Boolean>): Boolean = state.value

private fun validCount(state: MutableState<Int>): Int = state.value

private fun setFinishDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setReviewStartIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}
