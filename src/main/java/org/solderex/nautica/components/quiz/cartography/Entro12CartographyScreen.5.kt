package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Gestisce l'azione di submit. In revisione scorre tutte le risposte validate e
 * notifica il chiamante con il punteggio e il dettaglio binario per sotto-domanda;
 * altrimenti esegue il fallback.
 */
private fun handleSubmitAction(
    answersByQuestion: Map<Int, List<Pair<Int, Boolean>>>,
    onSubmit: (score: Int, passed: Boolean, durationMs: Long, detailedScore: List<Boolean>) -> Unit,
    onFallback: () -> Unit,
    reviewingState: MutableState<Boolean>,
    scoreState: MutableState<Int>,
    passedState: MutableState<Boolean>
) {
    if (isReviewing(reviewingState)) {
        // In review the duration is always 0, and detailedScore has one Boolean per validated
        // sub-answer, in the map's iteration order.
        onSubmit(score(scoreState), passed(passedState), 0L,
            answersByQuestion.values
                .flatten()
                .map { (_, correct) -> correct })
    } else {
        onFallback()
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
    isAdvancing: Boolean,
    questions: List<CartographySubQuestionDto>,
    answersByQuestion: SnapshotStateMap<Int, List<Pair<Int, Boolean>>>,
    questionIndex: Int,
    answeredByQuestion: SnapshotStateMap<Int, Boolean>,
    isFinalStep: Boolean,
    onQuestionValidated: (questionIndex: Int, isCorrect: Boolean) -> Unit,
    isConfirmStep: Boolean,
    currentCount: Int,
    maxCount: Int,
    subQuestions: List<CartographySubQuestionDto>,
    onSubmit: (score: Int, passed: Boolean, durationMs: Long, detailedScore: List<Boolean>) -> Unit,
    manager: CartographyTimerManager,
    onFinish: () -> Unit,
    subAnswers: Map<Int, SubQuestionAnswer>,
    allowIncompleteState: MutableState<Boolean>,
    subIndexState: MutableState<Int>,
    finishRequestedState: MutableState<Boolean>,
    reviewingState: MutableState<Boolean>,
    scoreState: MutableState<Int>,
    passedState: MutableState<Boolean>,
    doneState: MutableState<Boolean>
) {
    if (!isAdvancing) {
        // Step di conferma: valida il sotto-set completo delle risposte.
        val completedAnswers = questions.map { dto ->
            dto.num to validateSubQuestion(dto, subAnswers[dto.num])
        }
        // Replaces any earlier validation of this question, so confirming again overwrites its
        // sub-answers instead of adding to them.
        answersByQuestion[questionIndex] = completedAnswers
        answeredByQuestion[questionIndex] = true

        // The final step fires no per-question callback; its result goes into the total computed
        // in the isFinalStep branch.
        if (!isFinalStep) {
            val isFullyCorrect = completedAnswers.all { (_, correct) -> correct }
            // The question counts as correct only when every sub-answer is correct and incomplete
            // answers are not allowed; with allowIncomplete set it is always reported as wrong.
            onQuestionValidated(questionIndex, isFullyCorrect && !isAllowIncomplete(allowIncompleteState))
        }
    } else {
        // Branch order matters: the confirm step wins, then moving to the next sub-question, then
        // review, and only then the final score.
        when {
            isConfirmStep -> {
                // Advances only while currentCount is below maxCount and this is not the last
                // sub-question; otherwise a finish is requested.
                if (currentCount < maxCount && subIndex(subIndexState) < subQuestions.size - 1) {
                    setSubIndex(subIndexState, subIndex(subIndexState) + 1)
                } else {
                    setFinishRequested(finishRequestedState, true)
                }
            }
            subIndex(subIndexState) < subQuestions.size - 1 -> {
                setSubIndex(subIndexState, subIndex(subIndexState) + 1)
            }
            isReviewing(reviewingState) -> {
                onSubmit(score(scoreState), passed(passedState), 0L,
                    answersByQuestion.values
                        .flatten()
                        .map { (_, correct) -> correct })
            }
            isFinalStep -> {
                // Punteggio finale: tutte le sotto-domande corrette di tutte le domande.
                val totalCorrect = answersByQuestion.values
                    .flatten()
                    .count { (_, correct) -> correct }

                setScore(scoreState, totalCorrect)
                // Passing needs at least 4 correct sub-answers across all questions: with 6
                // validated sub-answers, 4 correct passes and 3 fails.
                setPassed(passedState, totalCorrect >= 4)
                setDone(doneState, true)
                // The timer session stops only after score, passed and done are set.
                manager.stopSession()
            }
            else -> {
                onFinish()
            }
        }
    }
}

/**
 * Contenuto del pulsante di navigazione: icona ed etichetta adeguate al contesto.
 */
@Composable
private fun RowScope.NavigationButtonLabel(
    isSubmitted: Boolean,
    isFinalStep: Boolean,
    isConfirmStep: Boolean,
    questionIndex: Int,
    currentCount: Int,
    subQuestions: List<CartographySubQuestionDto>,
    reviewingState: MutableState<Boolean>,
    subIndexState: MutableState<Int>
) {
    val (icon, label) = when {
        // Until the answer is submitted the label is always "Conferma", whatever the review or
        // final-step state.
        !isSubmitted -> Icons.Default.Check to "Conferma"
        isReviewing(reviewingState) -> Icons.Default.Check to "Termina Revisione"
        isFinalStep -> Icons.Default.Check to "Termina"
        isConfirmStep -> {
            if (questionIndex < currentCount && subIndex(subIndexState) < subQuestions.size - 1)
                Icons.AutoMirrored.Filled.ArrowForward to "Prossima"
            else Icons.Default.Check to "Termina"
        }
        subIndex(subIndexState) < subQuestions.size - 1 ->
            Icons.AutoMirrored.Filled.ArrowForward to "Prossima"
        // On the last sub-question, fewer than 5 sub-questions shows "Termina"; otherwise
        // "Prossima".
        subQuestions.size < 5 ->
            Icons.Default.Check to "Termina"
        else -> Icons.AutoMirrored.Filled.ArrowForward to "Prossima"
    }

    Icon(icon, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(label)
}
