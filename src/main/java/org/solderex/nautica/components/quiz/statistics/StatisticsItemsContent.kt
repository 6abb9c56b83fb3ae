/*
 * Renders one statistics card per topic in a lazy list, indexing into the entry list and passing
 * each entry to TopicItem. A reset click only writes a dialog state into the shared MutableState;
 * the topic is cleared when that dialog's onConfirm runs.
 */
package org.solderex.nautica.components.quiz.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.solderex.nautica.utils.StatFilter

class StatisticsItemsContent(
        private val items: List<Map.Entry<String, Statistics>>,
        private val viewModel: StatisticsViewModel,
        private val resetDialogState: MutableState<ResetDialogState>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, and each dialog state TopicItem emits replaces the
        // previous one.
        TopicItem(items[index], viewModel) { resetDialogState.value = it }
    }
}

@Composable
fun TopicItem(
        topic: Map.Entry<String, Statistics>,
        viewModel: StatisticsViewModel,
        onResetRequest: (ResetDialogState) -> Unit
) {
        val (topicName, stats) = topic
        // The onConfirm lambda is stored, not called, so nothing resets until the dialog invokes
        // it.
        StatsCard(
                title = topicName,
                onReset = {
                    onResetRequest(ResetDialogState(
                            show = true,
                            title = "Azzera Statistiche Argomento",
                            message = "Vuoi azzerare le statistiche per l'argomento '$topicName'?",
                            onConfirm = {
                                viewModel.resetStatisticsFor(StatFilter.BY_TOPIC, topicName = topicName)
                            }
                    ))
                }
        ) {
            // For example, 3 answered out of 10 shows "3 / 10".
            StatRow(label = "Quiz Svolti:", value = "${stats.answered} / ${stats.total}")
            // Disabled while answered is 0.
            PercentageStatRow(
                    label = "Performance:",
                    percentage = stats.correctPercentage,
                    details = "${stats.correct} Giuste, ${stats.incorrect} Errate",
                    isEnabled = stats.answered > 0
            )
        }
}
