package org.solderex.nautica.components.quiz.card

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The statistics line of a quiz card: answered out of the total, correct and wrong answers, and
 * in error review the position in the review round.
 */
@Composable
fun StatisticsHeaderRow(
    answered: Int,
    correct: Int,
    total: Int,
    currentIndex: Int,
    isOnlyErrorMode: Boolean,
    sessionTotal: Int
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = "Risposte: $answered/$total  ✓ $correct  ✗ ${answered - correct}",
            style = MaterialTheme.typography.labelMedium
        )
        if (isOnlyErrorMode) {
            Text(
                text = "Ripasso ${currentIndex + 1}/$sessionTotal",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
