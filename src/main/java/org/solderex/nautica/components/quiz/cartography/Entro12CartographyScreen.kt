package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import org.solderex.nautica.components.quiz.PracticeStats
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion

// Cartography quiz screen ("Entro 12 Miglia"): sets up the session timer, the question index,
// the per-question answer maps and flags, then lays out the surface and the finish dialog.
@Composable
fun Entro12CartographyScreen(
    questions: List<QuizQuestion>,
    isExamMode: Boolean,
    practiceMode: PracticeMode? = null,
    onlyErrors: Boolean = false,
    stats: PracticeStats? = null,
    initialPracticeCompleted: Boolean = false,
    onAnswerSubmitted: (Int, Boolean) -> Unit = { _, _ -> },
    onFinishSession: (Int, Boolean, Long, List<Boolean>) -> Unit,
    onNavigateBack: () -> Unit,
    onLoadMoreQuestions: () -> Unit = {},
    onResetStatistics: () -> Unit = {},
) {
    val timerManager = remember { CartographyTimerManager() }
    val sessionState by timerManager.sessionState.collectAsState()
    // Session length: 20 minutes
    val durationMillis = 1_200_000L

    // Runs once while the screen stays composed. A later change of mode or list size does not
    // restart the timer.
    LaunchedEffect(Unit) {
        timerManager.startSession(durationMillis, isExamMode, questions.size)
    }

    val currentIndexState = remember { mutableStateOf(0) }
    var currentIndex by currentIndexState
    // An index past the end, or an empty list, yields null instead of throwing.
    val currentQuestion = questions.getOrNull(currentIndex)
    // Keyed on index and question id, so a pending confirmation is dropped whenever the shown
    // question changes.
    val showConfirmDialog = remember(currentIndex, currentQuestion?.id) { mutableStateOf(false) }
    val showExamResults = remember { mutableStateOf(false) }

    val topBarTitle = if (isExamMode) "Esame Entro 12 Miglia" else "Entro 12 Miglia"

    // Questions without their own sub-questions fall back to the standard five
    val subQuestions = currentQuestion?.subQuestions?.takeIf { it.isNotEmpty() } ?: listOf(
        CartographySubQuestionDto(num = 1, name = "DISTANZA", prompt = "Quesito 1: Distanza", unit = "M", minValue = 1.0, maxValue = 100.0),
        CartographySubQuestionDto(num = 2, name = "ORARIO", prompt = "Quesito 2: Orario (ETA)", minMinutes = 0.0, maxMinutes = 1440.0, timeExpected = "10:00"),
        CartographySubQuestionDto(num = 3, name = "CARBURANTE", prompt = "Quesito 3: Carburante", unit = "lt", minValue = 1.0, maxValue = 500.0),
        CartographySubQuestionDto(num = 4, name = "COORDINATE", prompt = "Quesito 4: Coordinate Partenza", latDegrees = 42, latMinutesMin = 35.0, latMinutesMax = 50.0, lonDegrees = 10, lonMinutesMin = 0.0, lonMinutesMax = 20.0),
        CartographySubQuestionDto(num = 5, name = "COORDINATE", prompt = "Quesito 5: Coordinate Arrivo", latDegrees = 42, latMinutesMin = 35.0, latMinutesMax = 50.0, lonDegrees = 10, lonMinutesMin = 0.0, lonMinutesMax = 20.0),
    )

    val subQuestionValuesMap = remember { mutableStateMapOf<Int, SnapshotStateMap<Int, SubQuestionAnswer>>() }
    val confirmedMap = remember { mutableStateMapOf<Int, Boolean>() }
    val reportsMap = remember { mutableStateMapOf<Int, List<Pair<Int, Boolean>>>() }

    // A new question list restarts from the first question and drops all confirmations, reports
    // and entered values.
    LaunchedEffect(questions) {
        currentIndex = 0
        confirmedMap.clear()
        reportsMap.clear()
        subQuestionValuesMap.clear()
    }

    val questionId = currentQuestion?.id ?: 0

    // Each new question starts again from the caller's errors-only setting.
    val displayOnlyErrors = remember(questionId, onlyErrors) { mutableStateOf(onlyErrors) }

    // Answers are kept per question id, so they survive moving back and forth. With no current
    // question the id falls back to 0, which shares one slot. A new slot gets one blank answer per
    // sub-question number, and duplicate numbers collapse into one entry.
    val currentSubQuestionValues = subQuestionValuesMap.getOrPut(questionId) {
        mutableStateMapOf<Int, SubQuestionAnswer>().also { newMap ->
            subQuestions.forEach { sq ->
                newMap[sq.num] = SubQuestionAnswer(num = sq.num)
            }
        }
    }

    // A question with no entry counts as unanswered.
    val currentQuestionAnswered = confirmedMap[questionId] == true
    val currentQuestionReports = reportsMap[questionId]

    val showFinishDialog = remember { mutableStateOf(false) }
    val isExamFullyFinished = remember { mutableStateOf(false) }
    val practiceCompleted = remember { mutableStateOf(initialPracticeCompleted) }
    val lastViewedIndex = remember { mutableStateOf(0) }
    val examCompletedByMistake = remember { mutableStateOf(false) }

    // In errors-only mode, a missing or zero error count falls back to the list size. Changes to
    // stats alone do not recompute this.
    val totalQuestions = remember(onlyErrors, questions) {
        if (onlyErrors) {
            stats?.errors?.takeIf { it > 0 } ?: questions.size
        } else {
            stats?.total ?: questions.size
        }
    }
    // Only a change of onlyErrors recomputes this, not a change in stats.
    val startIndex = remember(onlyErrors) { stats?.errorIndex ?: 0 }
    // Questions done in earlier sessions count toward progress. For example, an error index of 8
    // plus 3 confirmed gives 11, which is capped to 10 when the total is 10.
    val answeredCount = (startIndex + confirmedMap.size).coerceAtMost(totalQuestions)

    // Null whenever the session is not active.
    val cartographyState = sessionState as? CartographySessionState.Active

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        ScreenBody(
            isExamMode,
            stats,
            answeredCount,
            onlyErrors,
            totalQuestions,
            topBarTitle,
            cartographyState,
            currentQuestionAnswered,
            displayOnlyErrors,
            practiceCompleted,
            onNavigateBack,
            onResetStatistics,
            timerManager,
            questions,
            onFinishSession,
            onAnswerSubmitted,
            onLoadMoreQuestions,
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
            lastViewedIndex,
            examCompletedByMistake,
            showFinishDialog,
            currentQuestion,
            practiceMode,
            showConfirmDialog,
            currentQuestionReports,
        )
    }

    if (showFinishDialog.value) {
        AlertDialog(
            // The dialog is closed only through its buttons
            onDismissRequest = {},
            confirmButton = { DialogConfirmButton(questions, showFinishDialog, showExamResults, confirmedMap, currentIndexState) },
            dismissButton = { DialogDismissButton(onFinishSession, reportsMap, showFinishDialog, lastViewedIndex, examCompletedByMistake) },
            title = { ConfirmDialogTitle(examCompletedByMistake) },
            text = { ConfirmDialogText(lastViewedIndex, examCompletedByMistake) }
        )
    }
}
