/*
 * Draws one circular numbered button for a quiz navigator strip, coloured by the answer state of
 * the question at the given index and by the quiz mode. Item takes the entry at that position,
 * then looks up answers and correctness by question id. It hands the number to QuestionNumberLabel
 * and reports clicks through onQuestionSelected with the index.
 */
package org.solderex.nautica.components.quiz.card

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import org.solderex.nautica.components.quiz.datamodel.QuizMode
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion

class QuestionItem(
    private val items: List<QuizQuestion>,
    private val userAnswers: Map<Int, Int>,
    private val questions: List<QuizQuestion>,
    private val userAnswersCorrectness: Map<Int, Boolean>,
    private val currentQuestionIndex: Int,
    private val mode: QuizMode,
    private val onQuestionSelected: (Int) -> Unit
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val question = items[index]
        // Answer state comes from questions at the same index, so questions must be at least as
        // long as items.
        val isAnswered = userAnswers.containsKey(questions[index].id)
        val isCorrect: Boolean? = userAnswersCorrectness[questions[index].id]
        val isCurrent = index == currentQuestionIndex

        // Review checks come first; outside REVIEW, or when isCorrect is null, an answered button
        // falls back to primaryContainer and an unanswered one to surface.
        val containerColor = when {
            mode == QuizMode.REVIEW && isAnswered && isCorrect == true -> Color(0xFFE8F5E9)
            mode == QuizMode.REVIEW && isAnswered && isCorrect == false -> Color(0xFFFFEBEE)
            isAnswered -> MaterialTheme.colorScheme.primaryContainer
            else -> MaterialTheme.colorScheme.surface
        }
        val contentColor = when {
            mode == QuizMode.REVIEW && isAnswered && isCorrect == true -> Color(0xFF1B5E20)
            mode == QuizMode.REVIEW && isAnswered && isCorrect == false -> Color(0xFFB71C1C)
            isAnswered -> MaterialTheme.colorScheme.onPrimaryContainer
            else -> MaterialTheme.colorScheme.onSurface
        }
        // The current question always gets the 2 dp border, even when answered; unanswered ones
        // outside REVIEW get a 1 dp outline, and null leaves no border.
        val borderStroke = when {
            isCurrent -> BorderStroke(
                2.dp, MaterialTheme.colorScheme.primary
            )

            !isAnswered && mode != QuizMode.REVIEW -> BorderStroke(
                1.dp, MaterialTheme.colorScheme.outlineVariant
            )

            else -> null
        }

        OutlinedButton(
            onClick = { onQuestionSelected(index) },
            modifier = Modifier
                .padding(horizontal = 4.dp)
                .size(38.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = containerColor,
                contentColor = contentColor
            ),
            border = borderStroke,
            contentPadding = PaddingValues(0.dp)
        ) {
            // The label is drawn inside the button's RowScope content.
            with(QuestionNumberLabel(index, isCurrent)) { Label() }
        }
    }
}
