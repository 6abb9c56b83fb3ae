package org.solderex.nautica.components.quiz.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.solderex.nautica.ui.theme.customColors

/**
 * One bar split in two: the percentage in the passed colour against the rest in the failed colour.
 */
@Composable
fun PercentageStatSplitRow(percentage: Float, description: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("${percentage.roundToInt()}%", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Row(modifier = Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp))) {
            // weight needs a value above zero, so an empty side is left out.
            if (percentage > 0f) {
                Box(Modifier.weight(percentage).height(10.dp).background(MaterialTheme.customColors.passedExam))
            }
            if (percentage < 100f) {
                Box(Modifier.weight(100f - percentage).height(10.dp).background(MaterialTheme.customColors.failedExam))
            }
        }
        Text(description, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
