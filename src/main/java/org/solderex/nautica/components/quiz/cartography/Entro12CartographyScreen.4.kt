package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.solderex.nautica.components.quiz.PracticeStats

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
    questions: List<CartographyQuestion>,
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
                // Feedback or review replaces the answering controls with exit, retry or close
                // buttons, so the answering-state buttons are never shown at the same time.
                val isReviewingFinal = showFeedback.value || isReviewing.value
                if (!isReviewingFinal) {
                    // Exit button
                    OutlinedIconButton(
                        onClick = { 
                            onAnswer(hints.values.mapNotNull { entityId -> italyEntities.find { it.id == entityId } }, hints.size, QuizMode.DIDACTIC, System.currentTimeMillis())
                            if (isFinalStep.value) {
                                // The final step opens the summary instead of moving on; the
                                // answer is submitted with hints.size as its count either way.
                                showSummary.value = true
                            } else onNext() 
                        },
                        colors = IconButtonDefaults.outlinedIconButtonColors(
                            contentColor = MaterialTheme.colorScheme.error
                        ),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.5f))
                    ) {
                        // The description follows isFinalStep, matching the summary-or-next choice
                        // in the click handler.
                        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = if (isFinalStep.value) "Termina Revisione" else "Esci")
                    }

                    // Shown only while hintsUsed is positive; each tap lowers it by one, so the
                    // button disappears at zero.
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
                                // Finishing applies when results are shown, a timed session is
                                // complete, or an untimed quiz is on its last question: with
                                // totalCount 10, index 9 qualifies. Unmatched hint ids are dropped
                                // by mapNotNull before submitting.
                                onAnswer(hints.values.mapNotNull { entityId -> italyEntities.find { it.id == entityId } }, attemptCount, QuizMode.DIDACTIC, System.currentTimeMillis())
                                if (isFinalStep.value) {
                                    showSummary.value = true
                                } else onExit()
                            } else {
                                // Not finished yet: the timer is finalized first, then the quiz is
                                // paused and rewound to the first question with selections
                                // cleared.
                                timerManager.finalizeSession()
                                isPaused.value = true
                                selections.clear()
                                currentIndex.value = 0
                                isReviewing.value = false
                            }
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        // "STOP" takes precedence over the final-step label whenever a timed
                        // session is still incomplete.
                        Text(if (isTimed && !isComplete) "STOP" else if (isFinalStep.value) "CHIUDI REVISIONE" else "TERMINA")
                    }
                } else {
                    // Missing stats count as zero errors, so a complete session without stats
                    // shows only the close button.
                    val errors = stats?.errors ?: 0
                    if (!isComplete) {
                        OutlinedButton(
                            onClick = onNext,
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
                        ) {
                            Text("ESCI")
                        }
                        
                        // Restart clears pinned entities, hints, notes and the hint count and
                        // leaves feedback and review before the timer restarts with the same
                        // duration, timing mode and question count.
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
                        // Only a complete session with errors offers the errors view and a retry;
                        // an error-free one gets a single full-width close button.
                        if (errors > 0) {
                            OutlinedButton(
                                onClick = onNext,
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
                            ) {
                                Text("ERRORI", maxLines = 1)
                            }
                            // Same reset as the retry for an incomplete session; keep the two
                            // handlers in step.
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
