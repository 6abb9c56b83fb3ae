/*
 * Drives one quiz session in Compose. It keeps the question index, the chosen answers and each
 * question's correctness as remembered state, and hands them to QuizCardCoreScreen, whose
 * callbacks write back into that state. In exam mode a coroutine counts down from the session
 * start time. When time runs out, it reports results through onExamFinished and switches the card
 * into review mode; the time-up callback does the same with the time actually used. An
 * ExamResultViewModel built from the current answers feeds a results dialog, and the device back
 * button is captured for the whole screen.
 */
package org.solderex.nautica.components.quiz.card

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.koin.core.context.GlobalContext
import org.solderex.nautica.components.quiz.ExamResultViewModel
import org.solderex.nautica.components.quiz.PracticeStats
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.datamodel.QuizMode
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion
import org.solderex.nautica.components.quiz.datamodel.RestQuizService
import org.solderex.nautica.components.quiz.exam.ExamResultScreen
import org.solderex.nautica.utils.ExamConstants

/**
 * questions must not be empty, because the current question is read by index on every composition;
 * userAnswers and answerCorrectness are keyed by question id, not by position.
 */
@Composable
fun ExamSessionScreen(
    questions: List<QuizQuestion>,
    practiceMode: PracticeMode,
    questionImageResIds: Map<Int, Int>,
    stats: PracticeStats?,
    onExamFinished: (Map<Int, Boolean>, Long) -> Unit,
    onSessionFinished: () -> Unit,
    onExaminationPaper: () -> Unit,
    examSessionStartTime: Long,
    totalExamDurationMillis: Long,
) {
    // The index survives recompositions and starts at the first question; any index set through
    // the callbacks must stay within questions.
    val currentIndex = remember { mutableStateOf(0) }
    val currentQuestion = questions[currentIndex.value]

    val userAnswers = remember { mutableStateOf<Map<Int, Int>>(emptyMap()) }
    // Keyed on the question id, so moving to another question discards the pending selection and
    // reloads the one already confirmed for it, or null if there is none.
    val currentSelectedAnswer =
        remember(currentQuestion.id) { mutableStateOf(userAnswers.value[currentQuestion.id]) }

    // Funzione per convertire le risposte dell'utente in formato boolean
    val convertAnswersToBoolean: (Map<Int, Int>) -> Map<Int, Boolean> = remember(questions) {
        { userAns ->
            userAns.mapValues { (questionId, selectedAnswerId) ->
                val question = questions.find { it.id == questionId }
                // An answer whose question id is not in questions counts as wrong; for example {7
                // to 2}, where question 7 has correctAnswerId 2, gives {7 to true}, and only
                // answered questions appear in the result.
                question != null && question.correctAnswerId == selectedAnswerId
            }
        }
    }

    // Stato per il tempo rimanente (aggiornato periodicamente)
    val timeRemainingMillis = remember { mutableLongStateOf(totalExamDurationMillis) }

    // Stato per memorizzare correttezza reale delle risposte (false se errata, true se corretta)
    val answerCorrectness = remember { mutableStateOf<Map<Int, Boolean>>(emptyMap()) }

    // Counts confirmed answers only, so a selection that is not yet confirmed does not enable the
    // results action.
    val allQuestionsAnsweredForEnableComputeResultsButton = userAnswers.value.size == questions.size

    val examStartTime = remember { mutableStateOf(0L) }
    val isTimerActive = remember { mutableStateOf(true) }

    LaunchedEffect(practiceMode) {
        if (practiceMode is PracticeMode.Exam && examStartTime.value == 0L) {
            examStartTime.value = System.currentTimeMillis()
        }
    }

    // Stato per attivare la modalità di revisione
    val isReviewModeActive = remember { mutableStateOf<Boolean>(false) }
    val showExamResultDialog = remember { mutableStateOf(false) }

    // Null outside exam mode, which also leaves examResultViewModel null, so the results dialog
    // can never open there.
    val category = (practiceMode as? PracticeMode.Exam)?.category
    // Per-category limits are read once per practice mode and passed into the view model; outside
    // exam mode both fall back to zero.
    val timeAllowedMillis = remember(practiceMode) {
        if (practiceMode is PracticeMode.Exam) {
            ExamConstants.getSettingsForCategory(practiceMode.category).maxTimeMillis
        } else {
            0L
        }
    }
    val maxErrorsAllowed = remember(practiceMode) {
        if (practiceMode is PracticeMode.Exam) {
            ExamConstants.getSettingsForCategory(practiceMode.category).maxErrorsAllowed
        } else {
            0
        }
    }
    val examResultViewModel = category?.let {
        // userAnswers.value is a key, so after every confirmed answer a new view model is built
        // and RestQuizService is fetched again from the Koin global container; the dialog
        // therefore reflects the latest answers.
        remember(category, questions, userAnswers.value) {
            val quizService = GlobalContext.get().get<RestQuizService>()
            ExamResultViewModel(
                examCategory = it,
                questions = questions,
                userAnswers = userAnswers.value,
                maxErrorsAllowed = maxErrorsAllowed,
                maxTimeMillis = timeAllowedMillis,
                quizRepository = quizService
            )
        }
    }

    // isTimerActive is a key, so setting it to false cancels the running countdown coroutine and
    // relaunches the effect, which then exits at the first check without reporting a result.
    LaunchedEffect(examSessionStartTime, totalExamDurationMillis, isTimerActive.value) {
        // Solo se il timer è attivo
        if (!isTimerActive.value) {
            Log.d("CardViewModel", "LaunchedEffect del timer fermato manualmente.")
            return@LaunchedEffect
        }

        // Solo se siamo in modalità esame
        if (practiceMode !is PracticeMode.Exam) {
            // Non-exam sessions, a missing start time or a non-positive duration all leave zero
            // time remaining and start no countdown.
            timeRemainingMillis.longValue = 0L
            return@LaunchedEffect
        }

        // Solo se l'esercizio è iniziato
        if (examSessionStartTime <= 0L) {
            timeRemainingMillis.longValue = 0L
            return@LaunchedEffect
        }

        // Solo se la durata è valida
        if (totalExamDurationMillis <= 0L) {
            timeRemainingMillis.longValue = 0L
            return@LaunchedEffect
        }

        // Remaining time is recomputed from the wall clock rather than decremented, so delays in
        // the loop do not add up; for example, start 1_000_000 and duration 600_000 give an end of
        // 1_600_000, and at now 1_590_500 the state shows 9_500.
        val endTimeMillis = examSessionStartTime + totalExamDurationMillis
        // The state starts at the full duration, so the first pass runs when the effect first
        // starts; the isActive check stops the loop once the effect is cancelled.
        while (timeRemainingMillis.longValue > 0L && isActive) {
            val now = System.currentTimeMillis()
            timeRemainingMillis.longValue = (endTimeMillis - now).coerceAtLeast(0L)
            delay(1000L)
        }

        // Reached only when the clock ran out inside this coroutine, not after cancellation. The
        // full duration is reported as the time used, and correctness is derived from the
        // confirmed answers rather than taken from answerCorrectness.
        if (timeRemainingMillis.longValue <= 0L && isActive) {
            Log.d("CardViewModel", "Tempo scaduto. Chiusura dell'esame. ----> ${convertAnswersToBoolean(userAnswers.value)}")
            onExamFinished(
                convertAnswersToBoolean(userAnswers.value),
                totalExamDurationMillis
            )
            showExamResultDialog.value = true
            isReviewModeActive.value = true
        }
    }

    // Determina la modalità di quiz
    val quizMode = when {
        // Review mode applies only to exams; a non-exam session stays in single-question mode
        // whatever isReviewModeActive holds.
        practiceMode !is PracticeMode.Exam -> QuizMode.SINGLE_QUESTION
        isReviewModeActive.value -> QuizMode.REVIEW
        else -> QuizMode.EXAM
    }

    // Usa QuizCardCoreScreen per tutti i casi
    QuizCardCoreScreen(
        currentQuestion = currentQuestion,
        questionImageResId = questionImageResIds[currentQuestion.id],
        questions = questions,
        mode = quizMode,
        practiceMode = practiceMode,
        currentIndex = currentIndex.value,
        totalQuestions = questions.size,
        stats = stats,
        userAnswers = userAnswers.value,
        answerCorrectness = answerCorrectness.value,
        areAllQuestionsAnswered = allQuestionsAnsweredForEnableComputeResultsButton,
        timeRemainingMillis = timeRemainingMillis.longValue,
        onAnswerCorrect = { isCorrect ->
            // Memorizza il risultato della correttezza della risposta
            answerCorrectness.value = answerCorrectness.value + (currentQuestion.id to isCorrect)
        },
        onAnswerSelectionChanged = { _, _ ->
            // Gestisci il cambiamento di selezione se necessario
        },
        onNextQuestionsClicked = {
            // Passa alla prossima domanda non ancora risposta
            if (practiceMode is PracticeMode.Exam && userAnswers.value.size < questions.size) {
                // Walks forward from the current index, wrapping past the end, until it finds a
                // question without a confirmed answer. For example, with five questions, index 3
                // and questions 4 and 0 answered, it stops at index 1. If the current question is
                // the only unanswered one, it comes back to it. The size guard above limits the
                // search to sessions with fewer answers than questions.
                var nextIndex = currentIndex.value
                do {
                    nextIndex = (nextIndex + 1) % questions.size
                } while (userAnswers.value.containsKey(questions[nextIndex].id))
                currentIndex.value = nextIndex
            }
        },
        onConfirmAnswerClicked = {
            currentSelectedAnswer.value?.let { selectedAnswerId ->
                userAnswers.value = userAnswers.value + (currentQuestion.id to selectedAnswerId)

                // Verifica se la risposta è corretta
                val isCorrect = (selectedAnswerId == currentQuestion.correctAnswerId)

                // Memorizza la correttezza della risposta
                answerCorrectness.value = answerCorrectness.value + (currentQuestion.id to isCorrect)
            }
        },
        onIndexChanged = { index ->
            currentIndex.value = index
        },
        onTimeUp = {
            // Stop the timer
            isTimerActive.value = false

            // Calcola il tempo effettivamente impiegato
            val timeConsumedMillis = totalExamDurationMillis - timeRemainingMillis.longValue
            
            // Passa la correttezza reale delle risposte
            onExamFinished(answerCorrectness.value, timeConsumedMillis)
            
            // Mostra il dialog dei risultati
            showExamResultDialog.value = true
            isReviewModeActive.value = true
        },
        onReturnToHomeScreen = onSessionFinished,
        currentSelectedAnswerId = currentSelectedAnswer.value,
        onAnswerSelected = { answerId ->
            currentSelectedAnswer.value = answerId
        },
        onShowResultsClicked = {
            showExamResultDialog.value = true
        },
        onShowExaminationPaperClicked = onExaminationPaper,
        false
    )

    // The dialog opens both when time expires and from the show-results callback, and closes
    // through a back press or the floating button; taps outside it do not dismiss it.
    if (showExamResultDialog.value && examResultViewModel != null) {
        // Width and height are fractions of the available space, taken from the category settings;
        // usePlatformDefaultWidth is off, so the fractions apply to the full window rather than to
        // the platform's default dialog width.
        val dialogWidth = ExamConstants.getSettingsForCategory(category).examResultDialogWidth
        val dialogHeight = ExamConstants.getSettingsForCategory(category).examResultDialogHeight
        Dialog(
            onDismissRequest = {showExamResultDialog.value = false},
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            )
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(dialogWidth)
                        .fillMaxHeight(dialogHeight)
                        .background(MaterialTheme.colorScheme.background, MaterialTheme.shapes.medium),
                    shape = MaterialTheme.shapes.medium,
                    shadowElevation = 8.dp
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The button is placed after the result screen in the same Box, so it is
                        // drawn above it in the bottom-end corner.
                        ExamResultScreen(viewModel = examResultViewModel)
                        FloatingActionButton(
                            onClick = { showExamResultDialog.value = false },
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(16.dp),
                            content = closeResultsIcon
                        )
                    }
                }
            }
        }
    }

    // An always-enabled handler with an empty body consumes the system back press while this
    // screen is composed, so the session cannot be left that way.
    BackHandler(true) {
        // Non fa nulla per disabilitare il pulsante back del dispositivo
    }
}
