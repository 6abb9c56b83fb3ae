/*
 * Shows a question's one-based number, so index 0 reads "1", in bold for the current question and
 * medium weight otherwise, using the theme's labelLarge style inside a row.
 */
package org.solderex.nautica.components.quiz.card

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

class QuestionNumberLabel(
    private val index: Int,
    private val isCurrent: Boolean
) {
    @Composable
    fun RowScope.Label() {
        Text(
            text = (index + 1).toString(),
            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
