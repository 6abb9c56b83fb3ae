package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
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
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.solderex.nautica.components.quiz.PracticeStats
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion

// Padded content of the cartography screen: a completion card at the end of a round, otherwise
// the question with its solution toggle, the interactive solution view and the sub-question cards.
@Composable
private fun entro12CartographyScreenContent(
    question: QuizQuestion?,
    isRoundComplete: MutableState<Boolean>,
    isReviewRound: Boolean,
    progress: PracticeStats?,
    isInstructor: Boolean,
    practiceMode: PracticeMode?,
    showSolution: Boolean,
    showSolOverride: MutableState<Boolean>,
    subQuestions: List<CartographySubQuestionDto>,
    subAnswers: SnapshotStateMap<Int, SubQuestionAnswer>,
    resultsPerSub: List<Pair<Int, Boolean>>?,
    questionIndex: Int,
    innerPadding: PaddingValues
) {
  // The completion card takes precedence; when the round is not complete and question is null,
  // nothing is drawn.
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
          val title =
              when {
                // Outside review rounds the error count is ignored; missing progress counts as
                // zero errors.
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
      // The leading label is stripped case-insensitively, e.g. "Problema 3 (Rotte): Calcola la
      // rotta" becomes "Calcola la rotta"; titles without that prefix pass through unchanged.
      Text(cleanTitle, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)

      // Instructors never count as random mode, and a null practice mode is treated as random.
      val isRandomMode = !isInstructor && (practiceMode is PracticeMode.Random || practiceMode == null)

      // Solution toggle, offered outside random mode when the solution isn't already forced visible
      val showToggleButton =
          !isRandomMode && !isInstructor && !showSolution &&
              (question.imageName?.isNotBlank() == true || question.explanation?.isNotBlank() == true)

      // Random mode hides the solution even when showSolution is set, and the manual override only
      // counts for non-instructors.
      val showSolutionView =
          !isRandomMode && (showSolution || (!isInstructor && showSolOverride.value))

      if (showToggleButton) {
        // The override lives in caller-owned state, so the toggle survives recomposition.
        OutlinedButton(
            onClick = { showSolOverride.value = !showSolOverride.value },
            modifier = Modifier.fillMaxWidth()
        ) {
          Text(
              if (showSolOverride.value) "Nascondi Svolgimento & Grafico"
              else "💡 Mostra Svolgimento e Soluzione Grafica")
        }
      }

      if (showSolutionView) {
        CartographyInteractiveSolutionView(question.explanation, question.imageName)
      }

      // Sub-question cards
      subQuestions.forEach { subDto ->
        val answerState = subAnswers[subDto.num] ?: SubQuestionAnswer(subDto.num)
        // Null when no results exist yet or this sub-question has no entry; with duplicate numbers
        // the first match wins.
        val isSubCorrect = resultsPerSub?.find { it.first == subDto.num }?.second

        val label = subDto.etichetta ?: "Quesito ${subDto.num}: ${subDto.tipo}"
        // The unit falls back from unita to unitaMisura, then to an empty string.
        val unit = subDto.unita ?: subDto.unitaMisura ?: ""

        // The three-state result picks the tint: correct, wrong, or not yet graded.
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
          // isProbSolution receives the forced showSolution flag, not the user's override.
          CartographySubQuestionCard(
              subLabel = label,
              dto = subDto,
              answer = answerState,
              questionIndex = questionIndex,
              isProbSolution = showSolution,
              subAnswers = subAnswers,
              isCorrect = isSubCorrect,
              unit = unit,
          )
        }
      }
    }
  }
}
