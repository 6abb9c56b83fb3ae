package org.solderex.nautica.components.quiz.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.solderex.nautica.components.quiz.ExamResultViewModel
import org.solderex.nautica.components.quiz.exam.view.ErrorsByTopicChartView

/**
 * The outcome of an exam paper: passed or not by the category's error limit, the errors and the
 * errors by topic. maxTimeMillis holds milliseconds, as ExamConstants gives it.
 */
@Composable
fun ExamResultScreen(viewModel: ExamResultViewModel) {
    val state by viewModel.uiState.collectAsState()
    if (state.isProcessing) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = if (state.isPassed) "Esame superato" else "Esame non superato",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = if (state.isPassed) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
        )
        state.examCategory?.let { Text(it.displayName, style = MaterialTheme.typography.titleMedium) }
        Text("Errori: ${state.wrongAnswers} su ${state.totalQuestions} domande (massimo ${state.maxErrorsAllowed})")
        Text("Tempo a disposizione: ${state.maxTimeMillis / 60000} minuti")
        Text("Errori per argomento", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        ErrorsByTopicChartView(errorData = state.errorsByTopic)
    }
}
