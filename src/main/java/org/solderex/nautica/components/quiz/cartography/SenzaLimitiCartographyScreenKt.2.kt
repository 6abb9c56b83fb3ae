package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.solderex.nautica.components.quiz.PracticeStats
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion

// Screen content inside the scaffold padding: the completion summary once the round is
// finished, otherwise the current question with its solution controls and sub-question cards.
@Composable
internal fun SenzaLimitiScreenPaddingContent(
    q: QuizQuestion?,
    finishedState: MutableState<Boolean>,
    isReview: Boolean,
    currentStats: PracticeStats?,
    hideSolution: Boolean,
    isPractice: Boolean,
    solutionVisible: MutableState<Boolean>,
    subQuestions: List<CartographySubQuestionDto>,
    studentAnswers: SnapshotStateMap<Int, SubQuestionAnswer>,
    checkedResults: List<Pair<Int, Boolean>>?,
    currentQuestionIdx: Int,
    innerPadding: PaddingValues
) {
        // The finished state takes precedence over q. When the round isn't finished and q is null,
        // nothing is drawn inside the padding.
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
                                // Missing stats count as zero errors, so a review without stats
                                // shows the all-correct message.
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
                                // This branch runs only when errors is above zero, so the
                                // interpolated count is never null here.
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
                val rawText = q.questionText
                // Strips a leading "Problema N:" or "Problema N (…):" prefix, ignoring case and
                // only at the start. For example, "problema 3 (bis): Calcola la rotta" becomes
                // "Calcola la rotta". Text without the prefix is only trimmed.
                val cleanTitle = rawText.replace(Regex("^Problema\\s*\\d+(\\s*\\([^)]+\\))?:\\s*", RegexOption.IGNORE_CASE), "").trim()

                Text(
                    text = cleanTitle,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )

                // Toggle solution button — hidden when solutions are hidden or practice mode forces them open
                val hasSolution = !hideSolution && !isPractice && (!q.imageName.isNullOrBlank() || !q.explanation.isNullOrBlank())
                // Practice mode forces the panel open even when hideSolution is set. Otherwise it
                // opens only if solutions aren't hidden and the user toggled it on.
                val showSolutionInline = isPractice || (!hideSolution && solutionVisible.value)
                // The toggle appears only outside practice mode, with solutions not hidden and an
                // image or explanation to show. In practice mode the panel is already open, so no
                // button is needed.
                if (hasSolution) {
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

                // Inline solution panel (toggled by button above, always open in practice mode)
                if (showSolutionInline) {
                    CartographyInteractiveSolutionView(
                        explanation = q.explanation,
                        imageNameSolution = q.imageName
                    )
                }

                // Sub-question answer cards
                subQuestions.forEach { sq ->
                    val ans = studentAnswers[sq.num] ?: SubQuestionAnswer(sq.num)
                    // The result is null when nothing has been checked yet or this sub-question
                    // has no entry. With duplicate numbers, the first match wins.
                    val result = checkedResults?.find { it.first == sq.num }?.second

                    val label = sq.etichetta ?: "Quesito ${sq.num}: ${sq.tipo}"
                    // Prefers unita, then unitaMisura, and falls back to no unit.
                    val unit = sq.unita ?: sq.unitaMisura ?: ""

                    // Green-ish for correct, error tint for wrong, neutral while unchecked, all at
                    // 40% opacity.
                    val cardColor = when (result) {
                        true -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f)
                        false -> MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.4f)
                        null -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
                    }

                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = cardColor)
                    ) {
                        // ans may be a fresh default that isn't stored in studentAnswers. The map
                        // itself is passed along so the card can record answers.
                        subQuestionCardContent(label, sq, ans, currentQuestionIdx, isPractice, studentAnswers, result, unit)
                    }
                }
            }
        }
}
