package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.solderex.nautica.components.quiz.PracticeStats
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion
import kotlin.math.min

@Composable
fun SenzaLimitiCartographyScreen(
    questions: List<QuizQuestion>,
    isExamMode: Boolean,
    practiceMode: PracticeMode? = null,
    onlyErrors: Boolean = false,
    stats: PracticeStats? = null,
    initialPracticeCompleted: Boolean = false,
    onAnswerSubmitted: (Int, Boolean) -> Unit = { _, _ -> },
    onFinishSession: (finalScorePercentage: Int, passed: Boolean, timeLeftMillis: Long, results: List<Boolean>) -> Unit,
    onNavigateBack: () -> Unit,
    onLoadMoreQuestions: () -> Unit = {},
    onResetStatistics: () -> Unit = {}
) {
    val timerManager = remember { CartographyTimerManager() }
    val sessionState by timerManager.sessionState.collectAsState()

    // Exams run for one hour; practice passes zero.
    val examDurationMs = if (isExamMode) 60 * 60 * 1000L else 0L
    // Keyed on Unit, so the session starts once per entry into composition. A later change to
    // questions or isExamMode does not restart it.
    LaunchedEffect(Unit) {
        timerManager.startSession(examDurationMs, isExamMode, questions.size)
    }

    var currentIndex by remember { mutableStateOf(0) }
    val currentQuestion = questions.getOrNull(currentIndex)
    // When the index is past the end there is no question, and all per-question state falls under
    // id 0.
    val questionId = currentQuestion?.id ?: 0

    // Reset whenever the question or the error-only flag changes. In error-only mode it starts as
    // already answered.
    var areAllSubQuestionsAnswered by remember(questionId, onlyErrors) { mutableStateOf(onlyErrors) }
    var hasShownForgiveNotification by remember(questionId) { mutableStateOf(false) }
    var showFinishDialog by remember { mutableStateOf(false) }

    val isByTopicSession = practiceMode is PracticeMode.ByTopic
    val screenTitle = if (isExamMode) "Esame Senza Limiti" else "Senza Limiti"

    // Questions without their own sub-questions fall back to the standard three-part chart exercise.
    val fixedSubQuestions = currentQuestion?.subQuestions?.takeIf { it.isNotEmpty() } ?: listOf(
        CartographySubQuestionDto(
            num = 1,
            fieldType = "COORDINATE",
            labelStr = "Quesito 1: Punto Nave (Coordinate)",
            latDeg = 43, latMin = 15.0, latMinMax = 20.0, lonDeg = 10, lonMin = 30.0, lonMinMax = 35.0
        ),
        CartographySubQuestionDto(
            num = 2,
            fieldType = "GRADI",
            labelStr = "Quesito 2: Prora Vera (Pv)",
            unitStr = "°",
            expectedMin = 40.0,
            expectedMax = 50.0
        ),
        CartographySubQuestionDto(
            num = 3,
            fieldType = "CARBURANTE",
            labelStr = "Quesito 3: Carburante",
            unitStr = "lt",
            expectedMin = 100.0,
            expectedMax = 140.0
        )
    )

    // Per-question answer maps, keyed by question id and then by sub-question num.
    val rememberedAllAnswersBySubQuestion = remember { androidx.compose.runtime.mutableStateMapOf<Int, androidx.compose.runtime.snapshots.SnapshotStateMap<Int, SubQuestionAnswer>>() }
    val offsetPerSubQuestionMap = remember { androidx.compose.runtime.mutableStateMapOf<Int, Boolean>() }
    val errorsPerSubQuestionMap = remember { androidx.compose.runtime.mutableStateMapOf<Int, List<Pair<Int, Boolean>>>() }

    // A new question list restarts at the first question and drops all offsets, errors and
    // answers, since these maps are keyed by question id.
    LaunchedEffect(questions) {
        currentIndex = 0
        offsetPerSubQuestionMap.clear()
        errorsPerSubQuestionMap.clear()
        rememberedAllAnswersBySubQuestion.clear()
    }

    // getOrPut runs during composition and seeds one empty answer per sub-question num on the
    // first visit to a question. Later visits reuse the stored map, so answers survive moving
    // between questions. Sub-questions sharing a num keep only the last entry.
    val currentQuestionAnswers = rememberedAllAnswersBySubQuestion.getOrPut(questionId) {
        androidx.compose.runtime.mutableStateMapOf<Int, SubQuestionAnswer>().apply {
            fixedSubQuestions.forEach { sub ->
                put(sub.num, SubQuestionAnswer(sub.num))
            }
        }
    }

    // A question with no entry counts as not offset.
    val isOffset = offsetPerSubQuestionMap[questionId] ?: false
    val currentQuestionErrors = errorsPerSubQuestionMap[questionId]

    var showIrreversibleActionAlert by remember { mutableStateOf(false) }
    var isLoadingMore by remember { mutableStateOf(false) }
    var isPracticeCompleted by remember { mutableStateOf(initialPracticeCompleted) }
    var finalScore by remember { mutableStateOf(0) }
    var isExamFinished by remember { mutableStateOf(false) }

    // In error-only mode the divisor is the stored error count, or the question count when that is
    // missing or zero. Otherwise it is the stored total, or the question count. It is recomputed
    // only when onlyErrors or questions change, not when stats changes.
    val displayDivisorPractice = remember(onlyErrors, questions) { if (onlyErrors) (stats?.errors?.takeIf { it > 0 } ?: questions.size) else (stats?.total ?: questions.size) }
    // Keyed only on onlyErrors, so a new errorIndex in stats is not picked up until the mode
    // flips.
    val statsOffset = remember(onlyErrors) { stats?.errorIndex ?: 0 }
    // Position shown in practice is the stats offset plus the number of questions with an offset
    // entry, capped at the divisor. With offset 5, 3 entries and divisor 20 it shows 8; with
    // offset 19 and 3 entries it stops at 20.
    val practiceCurrentDisplay = min(statsOffset + offsetPerSubQuestionMap.size, displayDivisorPractice)

    // Null while the session is not Active. The countdown is then hidden and the exam progress bar
    // reads 0.
    val timerStateObj = sessionState as? CartographySessionState.Active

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
                    // During an exam, back opens the exit confirmation instead of leaving.
                    IconButton(onClick = {
                        if (isExamMode) {
                            showIrreversibleActionAlert = true
                        } else {
                            onNavigateBack()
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
                            color = if (isExamMode) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                        )
                        if (!isExamMode) {
                            Text(
                                text = "$practiceCurrentDisplay / $displayDivisorPractice",
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }

                    if (isExamMode) {
                        if (timerStateObj != null) {
                            Surface(
                                shape = MaterialTheme.shapes.medium,
                                color = MaterialTheme.colorScheme.secondaryContainer,
                                border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.2f))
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
                                            // The one-minute check must come first, because any
                                            // time under one minute is also under five minutes.
                                            timerStateObj.timeLeftMillis <= 60 * 1000L -> MaterialTheme.colorScheme.error
                                            timerStateObj.timeLeftMillis <= 5 * 60 * 1000L -> Color(0xFFF57C00)
                                            else -> MaterialTheme.colorScheme.onSecondaryContainer
                                        }
                                    )
                                    if (timerStateObj.isPauseLegal) {
                                        Icon(Icons.Default.Coffee, contentDescription = "Pausa", tint = Color(0xFF43A047), modifier = Modifier.size(14.dp))
                                    }
                                }
                            }
                        }
                    } else {
                        IconButton(onClick = onResetStatistics) {
                            Icon(
                                imageVector = Icons.Default.RestartAlt,
                                contentDescription = "Refresh Statistics",
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                }

                // The full-width pause banner appears only in exam mode while the session reports
                // a legal pause.
                if (isExamMode && timerStateObj?.isPauseLegal == true) {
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
                        if (isExamMode) {
                            if (timerStateObj != null) {
                                // Fraction of the full hour still left, so the bar drains: 30
                                // minutes left gives 0.5.
                                timerStateObj.timeLeftMillis.toFloat() / (60 * 60 * 1000f)
                            } else 0f
                        } else {
                            // Practice progress is the displayed position divided by
                            // questions.size.
                            practiceCurrentDisplay.toFloat() / questions.size.toFloat()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(CircleShape),
                    color = if (isExamMode && timerStateObj != null && timerStateObj.timeLeftMillis <= 60 * 1000L) Color(0xFFD32F2F) else MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
            }
        }
    }

    // The score is integer percent of correct results, rounded down: 7 correct out of 9 gives 700
    // / 9 = 77. An empty result list scores 0, and passing needs at least one result with all of
    // them correct.
    if (showIrreversibleActionAlert) {
        // Dismissing by tapping outside or pressing back does nothing, so the user must pick a
        // button. "Continua" only closes the dialog and the exam goes on. "Chiudi" ends the
        // session with zero time left and reports every sub-question result across all questions,
        // flattened into one list.
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                Button(
                    onClick = {
                        showIrreversibleActionAlert = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                ) {
                    Text("Continua", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = {
                        showIrreversibleActionAlert = false
                        isExamFinished = true
                        val results = errorsPerSubQuestionMap.values.flatMap { reports -> reports.map { it.second } }
                        finalScore = if (results.isEmpty()) 0 else results.count { it } * 100 / results.size
                        onFinishSession(finalScore, results.isNotEmpty() && results.all { it }, 0L, results)
                    }
                ) {
                    Text("Chiudi", color = MaterialTheme.colorScheme.error)
                }
            },
            title = { Text(if (isExamFinished) "Sessione terminata" else "Attenzione", fontWeight = FontWeight.Bold) },
            text = { Text(if (isExamFinished) "Punteggio: $finalScore%" else "Uscendo ora la sessione verrà terminata.") }
        )
    }
}
