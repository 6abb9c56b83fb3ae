package org.solderex.nautica.components.quiz

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import org.solderex.nautica.AuthState
import org.solderex.nautica.SessionManager
import org.solderex.nautica.components.quiz.datamodel.Category
import org.solderex.nautica.components.quiz.datamodel.ChartType
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.datamodel.QuizTopic
import org.solderex.nautica.components.quiz.datamodel.QuizType
import org.solderex.nautica.navigationroutes.QuizModeArgs
import org.solderex.nautica.navigationroutes.ScreenRoute

/**
 * The categories (quizzes Base and Vela, cartography entro 12 miglia and senza limiti), each with
 * its practice modes (random, by topic, errors only) and its exam. Once the view model has loaded
 * a session's questions, the session route opens through onStartSession.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NauticalSelectionScreen(
    viewModel: SelectionViewModel,
    onNavigateToStats: () -> Unit,
    onStartSession: (String) -> Unit,
    onOpenDrawer: () -> Unit,
    navController: NavHostController
) {
    val practiceState by viewModel.uiPracticeState.collectAsState()
    val examState by viewModel.uiExamState.collectAsState()
    val authState by SessionManager.authState.collectAsState()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val isCurrent = backStackEntry?.destination?.route == ScreenRoute.NauticalQuizzes.route
    var selectedTab by rememberSaveable { mutableStateOf(0) }
    var showLoginRequired by remember { mutableStateOf(false) }

    // New questions open the session only from this screen: batches loaded inside an open
    // session stay there.
    fun startIfCurrent(mode: String) {
        if (navController.currentDestination?.route == ScreenRoute.NauticalQuizzes.route) onStartSession(mode)
    }
    LaunchedEffect(practiceState.questionsForNavigation) {
        if (practiceState.questionsForNavigation != null) startIfCurrent(QuizModeArgs.PRACTICE)
    }
    LaunchedEffect(examState.questionsForNavigation) {
        if (examState.questionsForNavigation != null) startIfCurrent(QuizModeArgs.EXAM)
    }
    // Shown again (after Statistiche, whose resets change them), the cards read the stored counts again.
    LaunchedEffect(isCurrent) {
        if (isCurrent && practiceState.availableTopics.isNotEmpty()) viewModel.reloadUserStatistics()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(ScreenRoute.NauticalQuizzes.label) },
                navigationIcon = {
                    IconButton(onClick = onOpenDrawer) { Icon(Icons.Default.Menu, contentDescription = "Menu") }
                },
                actions = { TextButton(onClick = onNavigateToStats, content = ComposableSingletonsNauticalSelectionScreen.statisticsButtonContent) }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = selectedTab, divider = ComposableSingletonsNauticalSelectionScreen.noDivider) {
                Tab(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    text = { Text("Quiz") },
                    icon = ComposableSingletonsNauticalSelectionScreen.quizTabIcon
                )
                Tab(
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 },
                    text = { Text("Carteggio") },
                    icon = ComposableSingletonsNauticalSelectionScreen.cartographyTabIcon
                )
            }
            if (practiceState.isLoading || examState.isLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            val categories: List<Category> =
                if (selectedTab == 0) listOf(QuizType.BASE, QuizType.SAILING) else listOf(ChartType.LIMITED, ChartType.UNLIMITED)
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(categories) { category ->
                    CategoryCard(
                        category = category,
                        practiceState = practiceState,
                        examStats = examState.examStats[category] ?: PracticeStats(),
                        onPractice = { topic, onlyErrors ->
                            // The error review works on the user's stored answers.
                            if (onlyErrors && authState != AuthState.LOGGED_IN) {
                                showLoginRequired = true
                            } else {
                                viewModel.selectPracticeMode(category, topic, onlyErrors)
                            }
                        },
                        onExam = { viewModel.triggerNewExamSession(category) }
                    )
                }
            }
        }
    }

    if (showLoginRequired) {
        AlertDialog(
            onDismissRequest = { showLoginRequired = false },
            title = ComposableSingletonsNauticalSelectionScreen.loginRequiredTitle,
            text = ComposableSingletonsNauticalSelectionScreen.loginRequiredText,
            confirmButton = {
                TextButton(onClick = { showLoginRequired = false; onOpenDrawer() }, content = ComposableSingletonsNauticalSelectionScreen.loginRequiredConfirmText)
            },
            dismissButton = {
                TextButton(onClick = { showLoginRequired = false }, content = ComposableSingletonsNauticalSelectionScreen.loginRequiredCancelText)
            }
        )
    }

    if (isCurrent && practiceState.noMoreQuestions && practiceState.questionsForNavigation == null && practiceState.modeForNavigation != null) {
        val stats = practiceState.topicForNavigation?.let { practiceState.byTopicStats[it.id] }
            ?: practiceState.randomStats[practiceState.categoryForNavigation]
        NoMoreQuestionsDialog(
            isExamMode = false,
            isErrorReviewMode = practiceState.onlyErrors,
            hasErrors = (stats?.errors ?: 0) > 0,
            onConfirm = {
                if (practiceState.onlyErrors) viewModel.resetErrorReviewProgress()
                else viewModel.resetCurrentPracticeStatisticsAndReload()
            },
            onDismiss = viewModel::onPracticeNavigationDone
        )
    }
    if (isCurrent && examState.noMoreQuestions) {
        NoMoreQuestionsDialog(
            isExamMode = true,
            isErrorReviewMode = false,
            onConfirm = {},
            onDismiss = viewModel::onExamNavigationDone
        )
    }
}

@Composable
private fun CategoryCard(
    category: Category,
    practiceState: QuizPracticeSelectionUiState,
    examStats: PracticeStats,
    onPractice: (QuizTopic?, Boolean) -> Unit,
    onExam: () -> Unit
) {
    var showTopics by rememberSaveable(category.key) { mutableStateOf(false) }
    val total = practiceState.aggregatedByCategory?.get(SelectionViewModel.categoryId(category)) ?: 0
    val random = practiceState.randomStats[category] ?: PracticeStats(total = total)
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(category.displayName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text("$total domande · risposte ${random.answered}/$total · corrette ${random.correct} · errate ${random.errors}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { onPractice(null, false) }) { Text(PracticeMode.Random(0, 0).displayName) }
                OutlinedButton(onClick = { onPractice(null, true) }) { Text("Solo errori (${random.errors})") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = onExam) { Text("Modalità Esame") }
                Text("Esami ${examStats.answered} · superati ${examStats.correct} · non superati ${examStats.errors}")
            }
            TextButton(onClick = { showTopics = !showTopics }) { Text(PracticeMode.ByTopic.displayName) }
            if (showTopics) {
                practiceState.availableTopics
                    .filter { it.categoryId == SelectionViewModel.categoryId(category) }
                    .forEach { topic ->
                        val stats = practiceState.byTopicStats[topic.id] ?: PracticeStats()
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { onPractice(topic, false) },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            practiceState.topicImageResIds[topic.id]?.let {
                                Image(painterResource(it), contentDescription = null, modifier = Modifier.size(32.dp))
                            }
                            Text(topic.name, modifier = Modifier.weight(1f))
                            Text("${stats.answered}/${practiceState.aggregatedByTopic[topic.id.toInt()] ?: 0}")
                            TextButton(onClick = { onPractice(topic, true) }) { Text("Errori (${stats.errors})") }
                        }
                    }
            }
        }
    }
}
