package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.solderex.nautica.components.quiz.PracticeStats

/**
 * Writes the given value into the counter. The retry button passes the current value minus one.
 */
private fun resetCounter(value: Int, counter: MutableState<Int>) { counter.value = value }

@Composable
@Suppress("LongMethod")
private fun cartographyButtons(
    stats: PracticeStats?, isPractice: Boolean, onReview: () -> Unit, onStart: () -> Unit,
    manager: CartographyTimerManager, durationMillis: Long, shuffled: Boolean,
    questions: List<CartographyQuestion>, onRecord: (Double, Double, String?, String?) -> Unit,
    onAnswered: (String, Double) -> Unit, onDismiss: () -> Unit, isTimedOut: Boolean,
    answers: List<Double>, answerMap: SnapshotStateMap<Double, Pair<Double, Long>>, questionIndex: Int,
    progressState: MutableState<Int>, scoreOffset: Int, totalCount: Int,
    isCompleted: MutableState<Boolean>, isAborted: MutableState<Boolean>,
    hintMap: SnapshotStateMap<Double, Boolean>, noteMap: SnapshotStateMap<Double, String>,
    timeMap: SnapshotStateMap<Double, Long>, counterState: MutableState<Int>,
    reviewState: MutableState<Boolean>, finishedState: MutableState<Boolean>,
    lockedState: MutableState<Boolean>, pausedState: MutableState<Boolean>,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // In-session controls show only while the session is neither completed nor aborted.
            // Otherwise the row offers the end-of-session choices.
            if (!isCompleted.value && !isAborted.value) {
                OutlinedIconButton(
                    onClick = remember(onRecord, onReview) { { exitReview(noteMap, onRecord, onReview, reviewState, finishedState, lockedState) } },
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.5f)),
                    colors = IconButtonDefaults.outlinedIconButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) {
                    // The same button ends a review or exits, and its content description follows
                    // reviewState.
                    Icon(Icons.AutoMirrored.Filled.ExitToApp, if (reviewState.value) "Termina Revisione" else "Esci")
                }
                // The retry button shows only while counterState is above zero, and each tap
                // lowers it by one. Starting from 2, two taps hide the button.
                if (counterState.value > 0) {
                    OutlinedIconButton({ resetCounter(counterState.value - 1, counterState) }) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Riprova tutto")
                    }
                }
                // The button takes the remaining row width after the exit and optional retry
                // buttons.
                Button(
                    onClick = remember(isTimedOut, answers, answerMap, questionIndex, shuffled, progressState, onAnswered, questions, manager, isPractice, scoreOffset, totalCount, onRecord, onDismiss) {
                        { onSessionAction(isTimedOut, answers, noteMap, questionIndex, hintMap, shuffled, onAnswered, questions, manager, isPractice, scoreOffset, totalCount, onRecord, onDismiss, answerMap, progressState, counterState, timeMap, finishedState, lockedState, isCompleted, pausedState, isAborted, reviewState) }
                    },
                    modifier = Modifier.weight(1f),
                ) { sessionButtonContent(isTimedOut, shuffled, isPractice, scoreOffset, totalCount, questions, reviewState, counterState) }
            } else {
                // Null stats count as zero errors, so practice without stats offers only a new
                // exercise.
                val errorCount = stats?.errors ?: 0
                // Practice with errors offers both review and a fresh start. Practice without
                // errors offers just a new exercise. Non-practice sessions always get both
                // buttons.
                if (isPractice) {
                    if (errorCount > 0) {
                        OutlinedButton(
                            onClick = onReview, modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                        ) { Text("Ripeti Riposa") }
                        Button(
                            onClick = remember(onStart, manager, durationMillis, shuffled, questions) {
                                { resetAndStartSessionPrimary(onStart, hintMap, noteMap, timeMap, manager, durationMillis, shuffled, questions, counterState, isCompleted, isAborted) }
                            },
                            modifier = Modifier.weight(1f),
                        ) { Text("Ora Prova!") }
                    } else {
                        // This is the only button in the row, so it takes the full width instead
                        // of a weight.
                        Button(onReview, modifier = Modifier.fillMaxWidth()) {
                            Text("Nuovo Esercizio")
                        }
                    }
                } else {
                    OutlinedButton(
                        onClick = onReview, modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    ) { Text("Ripeti Riposa") }
                    Button(
                        onClick = remember(onStart, manager, durationMillis, shuffled, questions) {
                            { resetAndStartSessionSecondary(onStart, hintMap, noteMap, timeMap, manager, durationMillis, shuffled, questions, counterState, isCompleted, isAborted) }
                        },
                        modifier = Modifier.weight(1f),
                    ) { Text("Nuova Prova!") }
                }
            }
        }
    }
}

/**
 * The callback runs first, then the hint, note and time maps are cleared, the counter is zeroed
 * and both end flags are reset. Only after that does the timer session start, for questions.size
 * questions. Resetting completedState and abortedState switches the row back to the in-session
 * controls.
 */
private fun resetAndStartSessionPrimary(onReview: () -> Unit, hintMap: SnapshotStateMap<Double, Boolean>, noteMap: SnapshotStateMap<Double, String>, timeMap: SnapshotStateMap<Double, Long>, manager: CartographyTimerManager, durationMillis: Long, shuffled: Boolean, questions: List<CartographyQuestion>, counterState: MutableState<Int>, completedState: MutableState<Boolean>, abortedState: MutableState<Boolean>) {
    onReview(); hintMap.clear(); noteMap.clear(); timeMap.clear(); counterState.value = 0; completedState.value = false; abortedState.value = false; manager.startSession(durationMillis, shuffled, questions.size)
}

/**
 * Runs the same steps in the same order as resetAndStartSessionPrimary. Only the name of the
 * callback parameter differs.
 */
private fun resetAndStartSessionSecondary(onStart: () -> Unit, hintMap: SnapshotStateMap<Double, Boolean>, noteMap: SnapshotStateMap<Double, String>, timeMap: SnapshotStateMap<Double, Long>, manager: CartographyTimerManager, durationMillis: Long, shuffled: Boolean, questions: List<CartographyQuestion>, counterState: MutableState<Int>, completedState: MutableState<Boolean>, abortedState: MutableState<Boolean>) {
    onStart(); hintMap.clear(); noteMap.clear(); timeMap.clear(); counterState.value = 0; completedState.value = false; abortedState.value = false; manager.startSession(durationMillis, shuffled, questions.size)
}
