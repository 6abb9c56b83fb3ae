/*
 * Renders the logged-in user's quiz statistics as one scrollable list per tab (exam, random and
 * topic), and sends every reset request through a single confirmation dialog. StatisticsScreen
 * collects the session's auth state and the ViewModel's uiState. An effect keyed on auth state,
 * pull-to-refresh and the error Retry button all call refreshStatistics with the same logged-in
 * flag. Each reset button only fills a ResetDialogState with a title, a message and the ViewModel
 * call to run, and ResetConfirmationDialog runs that call on confirm. When the ViewModel reports
 * no logged-in user, LoggedOutStatisticsPlaceholder replaces the whole screen and offers the login
 * callback.
 */
package org.solderex.nautica.components.quiz.statistics

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.QueryStats
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.solderex.nautica.AuthState
import org.solderex.nautica.SessionManager
import org.solderex.nautica.components.quiz.datamodel.ChartType
import org.solderex.nautica.components.quiz.datamodel.QuizType
import org.solderex.nautica.utils.StatFilter

/**
 * La schermata delle statistiche: mostra le card per le modalità Esami, Random e Argomenti,
 * con l'azzeramento dei dati tramite un dialogo di conferma.
 *
 * @param viewModel Il ViewModel che gestisce lo stato della schermata.
 * @param onNavigateToLogin La funzione da chiamare per navigare alla schermata di login.
 * @param onClose La funzione da chiamare per chiudere la schermata.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
fun StatisticsScreen(
    viewModel: StatisticsViewModel,
    onNavigateToLogin: () -> Unit,
    onClose: () -> Unit
) {
    // This runs on every recomposition of this function's own scope, so the count of log lines
    // shows how often the whole screen recomposes. Lambdas and child composables that recompose on
    // their own do not print it.
    Log.d("StatsScreen", "StatisticsScreen recomposed.")

    // --- STATI PER PERSONALIZZARE IL DIALOG

    var resetDialogState by remember { mutableStateOf(ResetDialogState()) }

    // These are the expansion flags for the exam cards, three per card (average, passed, failed),
    // for Base and Vela here and for the two chart types below. They live at screen level rather
    // than inside ExamStatsCard. An open section therefore survives scrolling out of the
    // LazyColumn and switching tabs, and through rememberSaveable it also survives activity
    // recreation. Every toggle lambda below writes all twelve flags, which is how at most one
    // section stays open.
    val isBaseExamAvgExpanded = rememberSaveable { mutableStateOf(false) }
    val isBaseExamPassedExpanded = rememberSaveable { mutableStateOf(false) }
    val isBaseExamFailedExpanded = rememberSaveable { mutableStateOf(false) }
    val isVelaExamAvgExpanded = rememberSaveable { mutableStateOf(false) }
    val isVelaExamPassedExpanded = rememberSaveable { mutableStateOf(false) }
    val isVelaExamFailedExpanded = rememberSaveable { mutableStateOf(false) }

    // The Limited and Unlimited flags follow the same pattern. Adding a card means adding its
    // three flags here and clearing them in every existing toggle lambda. The new card's own
    // lambdas must also clear all the older flags, or two sections can be open at once.
    val isLimitedExamAvgExpanded = rememberSaveable { mutableStateOf(false) }
    val isLimitedExamPassedExpanded = rememberSaveable { mutableStateOf(false) }
    val isLimitedExamFailedExpanded = rememberSaveable { mutableStateOf(false) }
    val isUnlimitedExamAvgExpanded = rememberSaveable { mutableStateOf(false) }
    val isUnlimitedExamPassedExpanded = rememberSaveable { mutableStateOf(false) }
    val isUnlimitedExamFailedExpanded = rememberSaveable { mutableStateOf(false) }

    // Filtro della tab selezionata
    val selectedFilter = rememberSaveable { mutableStateOf(StatFilter.EXAM_MODE) }

    // Auth state comes from the process-wide SessionManager flow, not from the ViewModel.
    // collectAsState recomposes the screen on each new value, and that value also keys the effect
    // below.
    val authState by SessionManager.authState.collectAsState()

    // Because the effect is keyed on authState, it runs once on first composition and again after
    // each change of auth state. A new key cancels the previous effect coroutine before starting
    // the new one.
    LaunchedEffect(authState) {
        Log.d("StatsScreen", "StatisticsScreen LaunchedEffect triggered. Calling updateUserProgress().")

        // This passes true only for AuthState.LOGGED_IN; any other auth value asks for a refresh
        // as logged out. The same expression is repeated for pull-to-refresh and for Retry, so all
        // three entry points request the same kind of load.
        viewModel.refreshStatistics(authState == AuthState.LOGGED_IN)
    }

    // Every emission of the ViewModel's state flow recomposes from here. All fields read below
    // (isLoading, errorMessage, the per-mode stats and the histories) come from one uiState value
    // per composition.
    val uiState by viewModel.uiState.collectAsState()
    // isLoading is copied into a local only for the pull-refresh state. The indicator further down
    // reads uiState.isLoading again, which holds the same value within one composition.
    val isLoading = uiState.isLoading
    // The refreshing flag is bound to the ViewModel's isLoading, so the spinner stays until the
    // ViewModel clears it. The refresh lambda reads the delegated authState when it is invoked,
    // not when it is created, so a pull made after a login requests logged-in data.
    val pullRefreshState = rememberPullRefreshState(isLoading, { viewModel.refreshStatistics(authState == AuthState.LOGGED_IN) })

    // The choice between the statistics UI and the login placeholder follows
    // uiState.isUserLoggedIn rather than authState. The dialog, top bar, tabs and list all live
    // inside this branch, so none of them exist for a logged-out user.
    if (uiState.isUserLoggedIn) {
            // --- DIALOG DI CONFERMA RESET ---
            if (resetDialogState.show) {
                // The dialog is declared before the Scaffold, but as an AlertDialog it shows in
                // its own window above the screen. Cancel, back and outside taps all replace the
                // state with show = false. Confirm invokes the stored onConfirm first and only
                // then replaces the state. The lambda reads resetDialogState at the moment it
                // runs, so swapping those two lines would run the replacement state's onConfirm
                // instead of the requested reset.
                ResetConfirmationDialog(
                    title = resetDialogState.title,
                    message = resetDialogState.message,
                    onDismissRequest = { resetDialogState = ResetDialogState(show = false) },
                    onConfirm = {
                        resetDialogState.onConfirm.invoke()
                        resetDialogState = ResetDialogState(show = false)
                    }
                )
            }

            // The topBar slot stacks the app bar and the tab strip in one Column. Both stay fixed
            // above the list, and the innerPadding passed to the content covers their combined
            // height.
            Scaffold(
                topBar = {
                    Column {
                        // The reset-all action opens the same confirmation dialog as the per-card
                        // buttons. Its onConfirm calls resetStatistics() with no filter or type,
                        // unlike the per-card resetStatisticsFor calls. The back icon calls
                        // onClose directly, with no confirmation.
                        TopAppBar(
                            title = ComposableSingletonsStatisticsScreen.statisticsTitle,
                            actions = {
                                // Tasto per azzerare tutte le statistiche dell'utente
                                IconButton(onClick = {
                                    resetDialogState = ResetDialogState(
                                        show = true,
                                        title = "Azzera Tutte le Statistiche",
                                        message = "Sei sicuro di voler azzerare TUTTE le tue statistiche? Tutti i progressi e lo storico verranno cancellati in modo irreversibile.",
                                        onConfirm = { viewModel.resetStatistics() }
                                    )
                                }, content = ComposableSingletonsStatisticsScreen.resetAllIcon)
                            },
                            colors = TopAppBarDefaults.topAppBarColors(
                                containerColor = MaterialTheme.colorScheme.surface,
                                titleContentColor = MaterialTheme.colorScheme.onSurface,
                                navigationIconContentColor = MaterialTheme.colorScheme.onSurface
                            ),
                            navigationIcon = {
                                IconButton(onClick = onClose, content = ComposableSingletonsStatisticsScreen.backIcon)
                            }
                        )
                        // In Material 3, a Surface whose color is the scheme's surface color gets
                        // a tint from tonalElevation, so the 2dp here sets the tab strip slightly
                        // apart from the app bar. The SecondaryTabRow has a transparent container
                        // so that tint shows through.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.surface,
                            tonalElevation = 2.dp
                        ) {
                            // Each index must match the order of the Tabs declared below: Esami is
                            // 0, Random is 1 and Argomenti is 2. The when is an expression over
                            // StatFilter and must be exhaustive, so a new filter value fails to
                            // compile here until it gets an index and a matching Tab.
                            SecondaryTabRow(
                                selectedTabIndex = when (selectedFilter.value) {
                                    StatFilter.EXAM_MODE -> 0
                                    StatFilter.RANDOM_MODE -> 1
                                    StatFilter.BY_TOPIC -> 2
                                },
                                containerColor = Color.Transparent,
                                divider = ComposableSingletonsStatisticsScreen.noDivider
                            ) {
                                // Each Tab only writes selectedFilter, and the list below re-reads
                                // it to emit the matching block. The selected tab's label is bold
                                // and the others are medium. The weight comes from the same value
                                // as the selected flag, so the label weight and the indicator
                                // always agree.
                                Tab(
                                    selected = selectedFilter.value == StatFilter.EXAM_MODE,
                                    onClick = { selectedFilter.value = StatFilter.EXAM_MODE },
                                    text = {
                                        Text(
                                            "Esami",
                                            fontWeight = if (selectedFilter.value == StatFilter.EXAM_MODE) FontWeight.Bold else FontWeight.Medium
                                        )
                                    }
                                )
                                // Selecting Random makes the list emit the four random-mode cards;
                                // the exam and topic blocks emit nothing.
                                Tab(
                                    selected = selectedFilter.value == StatFilter.RANDOM_MODE,
                                    onClick = { selectedFilter.value = StatFilter.RANDOM_MODE },
                                    text = {
                                        Text(
                                            "Random",
                                            fontWeight = if (selectedFilter.value == StatFilter.RANDOM_MODE) FontWeight.Bold else FontWeight.Medium
                                        )
                                    }
                                )
                                // Selecting Argomenti makes the list emit one row per entry of
                                // byTopicStats.
                                Tab(
                                    selected = selectedFilter.value == StatFilter.BY_TOPIC,
                                    onClick = { selectedFilter.value = StatFilter.BY_TOPIC },
                                    text = {
                                        Text(
                                            "Argomenti",
                                            fontWeight = if (selectedFilter.value == StatFilter.BY_TOPIC) FontWeight.Bold else FontWeight.Medium
                                        )
                                    }
                                )
                            }
                        }
                    }
                },
                containerColor = MaterialTheme.colorScheme.background
            ) { innerPadding ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .pullRefresh(pullRefreshState)
                ) {
                    // A non-null error message takes over the whole content area for every tab, so
                    // no cards show whichever filter is selected. The Box keeps the pullRefresh
                    // modifier and the indicator in both cases.
                    if (uiState.errorMessage != null) {
                        // The message is read once into a local, so the log line and the text
                        // below print the same value.
                        val error = uiState.errorMessage
                        // This is logged at error level on each composition of this branch, so one
                        // failure may be printed several times as the screen recomposes.
                        Log.e("StatsScreen", "Displaying error: $error")
                        // The error content is centred both ways, 24dp in from the edges of the
                        // Box.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            // This warning icon has a contentDescription, unlike the decorative
                            // icon in the logged-out placeholder, so accessibility services
                            // announce it.
                            Icon(
                                imageVector = Icons.Default.Warning,
                                contentDescription = "Error",
                                modifier = Modifier.size(48.dp),
                                tint = MaterialTheme.colorScheme.error
                            )
                            Spacer(Modifier.height(16.dp))
                            // The raw message is shown after an "Errore: " prefix; for example, an
                            // errorMessage of "timeout" is displayed as "Errore: timeout".
                            Text(
                                text = "Errore: $error",
                                color = MaterialTheme.colorScheme.error,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Spacer(Modifier.height(16.dp))
                            // Retry repeats the exact refresh call used by the effect and by
                            // pull-to-refresh. Whether the error screen goes away depends on the
                            // ViewModel setting errorMessage back to null.
                            Button(onClick = { viewModel.refreshStatistics(authState == AuthState.LOGGED_IN) }, content = ComposableSingletonsStatisticsScreen.retryButtonText)
                        }
                    } else {
                        // On each composition, exactly one of the three filter blocks below adds
                        // items, since each checks a different value of selectedFilter. The 16dp
                        // content padding and 16dp spacing apply to whichever cards are present.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // Statistiche modalità Random
                            if (selectedFilter.value == StatFilter.RANDOM_MODE) {
                                // Each random-mode card shows answered over total and a
                                // performance row built from the same stats object. For example,
                                // answered 30, total 120, correct 21 and incorrect 9 give "30 /
                                // 120" and "21 Giuste, 9 Errate". The last PercentageStatRow
                                // argument is answered > 0, so with no answered questions it
                                // receives false. The card's reset only opens the dialog; on
                                // confirm, the scope passed is RANDOM_MODE with QuizType.BASE.
                                item {
                                    StatsCard(
                                        title = "Modalità Random (Quiz Base)",
                                        onReset = {
                                            resetDialogState = ResetDialogState(
                                                show = true,
                                                title = "Azzera Statistiche Random (Base)",
                                                message = "Vuoi azzerare le statistiche per la modalità Random (Quiz Base)?",
                                                onConfirm = { viewModel.resetStatisticsFor(StatFilter.RANDOM_MODE, QuizType.BASE) }
                                            )
                                        }
                                    ) {
                                        // The stats field for this card is randomModeBaseStats,
                                        // while the other random cards read randomVelaStats,
                                        // randomLimitedStats and randomUnlimitedStats. Each card
                                        // must keep reading its own field.
                                        StatRow("Quiz Svolti:", "${uiState.randomModeBaseStats.answered} / ${uiState.randomModeBaseStats.total}")
                                        PercentageStatRow(
                                            "Performance:",
                                            uiState.randomModeBaseStats.correctPercentage,
                                            "${uiState.randomModeBaseStats.correct} Giuste, ${uiState.randomModeBaseStats.incorrect} Errate",
                                            uiState.randomModeBaseStats.answered > 0
                                        )
                                    }
                                }
                                // This card has the same layout for the sailing quiz type, reading
                                // randomVelaStats. Its confirmed reset is scoped to RANDOM_MODE
                                // with QuizType.SAILING.
                                item {
                                    StatsCard(
                                        title = "Modalità Random (Quiz Vela)",
                                        onReset = {
                                            resetDialogState = ResetDialogState(
                                                show = true,
                                                title = "Azzera Statistiche Random (Vela)",
                                                message = "Vuoi azzerare le statistiche per la modalità Random (Quiz Vela)?",
                                                onConfirm = { viewModel.resetStatisticsFor(StatFilter.RANDOM_MODE, QuizType.SAILING) }
                                            )
                                        }
                                    ) {
                                        StatRow("Quiz Svolti:", "${uiState.randomVelaStats.answered} / ${uiState.randomVelaStats.total}")
                                        PercentageStatRow(
                                            "Performance:",
                                            uiState.randomVelaStats.correctPercentage,
                                            "${uiState.randomVelaStats.correct} Giuste, ${uiState.randomVelaStats.incorrect} Errate",
                                            uiState.randomVelaStats.answered > 0
                                        )
                                    }
                                }
                                // The two chart-type cards pass a ChartType instead of a QuizType
                                // to resetStatisticsFor, with the same RANDOM_MODE filter. Both
                                // value types are accepted as the second argument.
                                item {
                                    StatsCard(
                                        title = "Modalità Random (Entro le 12 miglia)",
                                        onReset = {
                                            resetDialogState = ResetDialogState(
                                                show = true,
                                                title = "Azzera Statistiche Random (Entro 12M)",
                                                message = "Vuoi azzerare le statistiche per la modalità Random (Entro le 12 miglia)?",
                                                onConfirm = { viewModel.resetStatisticsFor(StatFilter.RANDOM_MODE, ChartType.LIMITED) }
                                            )
                                        }
                                    ) {
                                        StatRow("Quiz Svolti:", "${uiState.randomLimitedStats.answered} / ${uiState.randomLimitedStats.total}")
                                        PercentageStatRow(
                                            "Performance:",
                                            uiState.randomLimitedStats.correctPercentage,
                                            "${uiState.randomLimitedStats.correct} Giuste, ${uiState.randomLimitedStats.incorrect} Errate",
                                            uiState.randomLimitedStats.answered > 0
                                        )
                                    }
                                }
                                // The unlimited card reads randomUnlimitedStats, and its confirmed
                                // reset is scoped to RANDOM_MODE with ChartType.UNLIMITED.
                                item {
                                    StatsCard(
                                        title = "Modalità Random (Senza limiti)",
                                        onReset = {
                                            resetDialogState = ResetDialogState(
                                                show = true,
                                                title = "Azzera Statistiche Random (Senza limiti)",
                                                message = "Vuoi azzerare le statistiche per la modalità Random (Senza limiti)?",
                                                onConfirm = { viewModel.resetStatisticsFor(StatFilter.RANDOM_MODE, ChartType.UNLIMITED) }
                                            )
                                        }
                                    ) {
                                        StatRow("Quiz Svolti:", "${uiState.randomUnlimitedStats.answered} / ${uiState.randomUnlimitedStats.total}")
                                        PercentageStatRow(
                                            "Performance:",
                                            uiState.randomUnlimitedStats.correctPercentage,
                                            "${uiState.randomUnlimitedStats.correct} Giuste, ${uiState.randomUnlimitedStats.incorrect} Errate",
                                            uiState.randomUnlimitedStats.answered > 0
                                        )
                                    }
                                }
                            }
                            // Topic rows follow the iteration order of the byTopicStats map, whose
                            // entries are turned into a list so that items can index them. No key
                            // is given to items, so rows are identified by position in that list.
                            if (selectedFilter.value == StatFilter.BY_TOPIC) {
                                val topics = uiState.byTopicStats.entries.toList()
                                // TopicItem receives the ViewModel and a callback that replaces
                                // resetDialogState with whatever state it builds. Topic resets
                                // therefore go through the same confirmation dialog as the cards.
                                items(topics) { topic ->
                                    TopicItem(topic, viewModel) { resetDialogState = it }
                                }
                            }
                            // La visualizzazione di default
                            if (selectedFilter.value == StatFilter.EXAM_MODE) {
                                // Ogni sezione espansa chiude tutte le altre
                                item {
                                    // Each of this card's three toggles flips its own flag and
                                    // sets the other eleven to false. For example, with the Base
                                    // average section open, tapping Vela's passed section sets
                                    // isVelaExamPassedExpanded to true and isBaseExamAvgExpanded
                                    // to false. Tapping that section again sets it back to false
                                    // and leaves every section closed. The reset is scoped to
                                    // EXAM_MODE with QuizType.BASE, and its message says it covers
                                    // history as well as statistics.
                                    ExamStatsCard(
                                        title = "Performance Esami Base",
                                        stats = uiState.baseExamStats,
                                        quizType = QuizType.BASE,
                                        history = uiState.examBaseHistoryResults,
                                        isMacroExpanded = isBaseExamAvgExpanded.value,
                                        onMacroToggle = {
                                            isBaseExamAvgExpanded.value = !isBaseExamAvgExpanded.value
                                            isBaseExamPassedExpanded.value = false
                                            isBaseExamFailedExpanded.value = false
                                            isVelaExamAvgExpanded.value = false
                                            isVelaExamPassedExpanded.value = false
                                            isVelaExamFailedExpanded.value = false
                                            isLimitedExamAvgExpanded.value = false
                                            isLimitedExamPassedExpanded.value = false
                                            isLimitedExamFailedExpanded.value = false
                                            isUnlimitedExamAvgExpanded.value = false
                                            isUnlimitedExamPassedExpanded.value = false
                                            isUnlimitedExamFailedExpanded.value = false
                                        },
                                        isPassedExpanded = isBaseExamPassedExpanded.value,
                                        onPassedToggle = {
                                            isBaseExamPassedExpanded.value = !isBaseExamPassedExpanded.value
                                            isBaseExamAvgExpanded.value = false
                                            isBaseExamFailedExpanded.value = false
                                            isVelaExamAvgExpanded.value = false
                                            isVelaExamPassedExpanded.value = false
                                            isVelaExamFailedExpanded.value = false
                                            isLimitedExamAvgExpanded.value = false
                                            isLimitedExamPassedExpanded.value = false
                                            isLimitedExamFailedExpanded.value = false
                                            isUnlimitedExamAvgExpanded.value = false
                                            isUnlimitedExamPassedExpanded.value = false
                                            isUnlimitedExamFailedExpanded.value = false
                                        },
                                        isFailedExpanded = isBaseExamFailedExpanded.value,
                                        onFailedToggle = {
                                            isBaseExamFailedExpanded.value = !isBaseExamFailedExpanded.value
                                            isBaseExamAvgExpanded.value = false
                                            isBaseExamPassedExpanded.value = false
                                            isVelaExamAvgExpanded.value = false
                                            isVelaExamPassedExpanded.value = false
                                            isVelaExamFailedExpanded.value = false
                                            isLimitedExamAvgExpanded.value = false
                                            isLimitedExamPassedExpanded.value = false
                                            isLimitedExamFailedExpanded.value = false
                                            isUnlimitedExamAvgExpanded.value = false
                                            isUnlimitedExamPassedExpanded.value = false
                                            isUnlimitedExamFailedExpanded.value = false
                                        },
                                        onReset = { resetDialogState = ResetDialogState(true, "Azzera Storico Esami Base", "Sei sicuro di voler azzerare lo storico e le statistiche degli esami base?", { viewModel.resetStatisticsFor(StatFilter.EXAM_MODE, QuizType.BASE) }) }
                                    )
                                }
                                // The Vela card follows the same toggle pattern: its own flag is
                                // negated first, then the other eleven are cleared. It reads
                                // velaExamStats and examVelaHistoryResults, and its reset is
                                // scoped to EXAM_MODE with QuizType.SAILING.
                                item {
                                    ExamStatsCard(
                                        title = "Performance Esami Vela",
                                        stats = uiState.velaExamStats,
                                        quizType = QuizType.SAILING,
                                        history = uiState.examVelaHistoryResults,
                                        isMacroExpanded = isVelaExamAvgExpanded.value,
                                        onMacroToggle = {
                                            isVelaExamAvgExpanded.value = !isVelaExamAvgExpanded.value
                                            isVelaExamPassedExpanded.value = false
                                            isVelaExamFailedExpanded.value = false
                                            isBaseExamAvgExpanded.value = false
                                            isBaseExamPassedExpanded.value = false
                                            isBaseExamFailedExpanded.value = false
                                            isLimitedExamAvgExpanded.value = false
                                            isLimitedExamPassedExpanded.value = false
                                            isLimitedExamFailedExpanded.value = false
                                            isUnlimitedExamAvgExpanded.value = false
                                            isUnlimitedExamPassedExpanded.value = false
                                            isUnlimitedExamFailedExpanded.value = false
                                        },
                                        isPassedExpanded = isVelaExamPassedExpanded.value,
                                        onPassedToggle = {
                                            isVelaExamPassedExpanded.value = !isVelaExamPassedExpanded.value
                                            isVelaExamAvgExpanded.value = false
                                            isVelaExamFailedExpanded.value = false
                                            isBaseExamAvgExpanded.value = false
                                            isBaseExamPassedExpanded.value = false
                                            isBaseExamFailedExpanded.value = false
                                            isLimitedExamAvgExpanded.value = false
                                            isLimitedExamPassedExpanded.value = false
                                            isLimitedExamFailedExpanded.value = false
                                            isUnlimitedExamAvgExpanded.value = false
                                            isUnlimitedExamPassedExpanded.value = false
                                            isUnlimitedExamFailedExpanded.value = false
                                        },
                                        isFailedExpanded = isVelaExamFailedExpanded.value,
                                        onFailedToggle = {
                                            isVelaExamFailedExpanded.value = !isVelaExamFailedExpanded.value
                                            isVelaExamAvgExpanded.value = false
                                            isVelaExamPassedExpanded.value = false
                                            isBaseExamAvgExpanded.value = false
                                            isBaseExamPassedExpanded.value = false
                                            isBaseExamFailedExpanded.value = false
                                            isLimitedExamAvgExpanded.value = false
                                            isLimitedExamPassedExpanded.value = false
                                            isLimitedExamFailedExpanded.value = false
                                            isUnlimitedExamAvgExpanded.value = false
                                            isUnlimitedExamPassedExpanded.value = false
                                            isUnlimitedExamFailedExpanded.value = false
                                        },
                                        onReset = { resetDialogState = ResetDialogState(true, "Azzera Storico Esami Vela", "Sei sicuro di voler azzerare lo storico e le statistiche degli esami vela?", { viewModel.resetStatisticsFor(StatFilter.EXAM_MODE, QuizType.SAILING) }) }
                                    )
                                }
                                // The chart-type exam cards pass a ChartType as quizType, so
                                // ExamStatsCard's quizType parameter accepts both
                                // ChartType.LIMITED here and the QuizType values above. This card
                                // reads limitedExamStats and examLimitedHistoryResults.
                                item {
                                    ExamStatsCard(
                                        title = "Performance Esami Entro le 12 miglia",
                                        stats = uiState.limitedExamStats,
                                        quizType = ChartType.LIMITED,
                                        history = uiState.examLimitedHistoryResults,
                                        isMacroExpanded = isLimitedExamAvgExpanded.value,
                                        onMacroToggle = {
                                            isLimitedExamAvgExpanded.value = !isLimitedExamAvgExpanded.value
                                            isLimitedExamPassedExpanded.value = false
                                            isLimitedExamFailedExpanded.value = false
                                            isBaseExamAvgExpanded.value = false
                                            isBaseExamPassedExpanded.value = false
                                            isBaseExamFailedExpanded.value = false
                                            isVelaExamAvgExpanded.value = false
                                            isVelaExamPassedExpanded.value = false
                                            isVelaExamFailedExpanded.value = false
                                            isUnlimitedExamAvgExpanded.value = false
                                            isUnlimitedExamPassedExpanded.value = false
                                            isUnlimitedExamFailedExpanded.value = false
                                        },
                                        isPassedExpanded = isLimitedExamPassedExpanded.value,
                                        onPassedToggle = {
                                            isLimitedExamPassedExpanded.value = !isLimitedExamPassedExpanded.value
                                            isLimitedExamAvgExpanded.value = false
                                            isLimitedExamFailedExpanded.value = false
                                            isBaseExamAvgExpanded.value = false
                                            isBaseExamPassedExpanded.value = false
                                            isBaseExamFailedExpanded.value = false
                                            isVelaExamAvgExpanded.value = false
                                            isVelaExamPassedExpanded.value = false
                                            isVelaExamFailedExpanded.value = false
                                            isUnlimitedExamAvgExpanded.value = false
                                            isUnlimitedExamPassedExpanded.value = false
                                            isUnlimitedExamFailedExpanded.value = false
                                        },
                                        isFailedExpanded = isLimitedExamFailedExpanded.value,
                                        onFailedToggle = {
                                            isLimitedExamFailedExpanded.value = !isLimitedExamFailedExpanded.value
                                            isLimitedExamAvgExpanded.value = false
                                            isLimitedExamPassedExpanded.value = false
                                            isBaseExamAvgExpanded.value = false
                                            isBaseExamPassedExpanded.value = false
                                            isBaseExamFailedExpanded.value = false
                                            isVelaExamAvgExpanded.value = false
                                            isVelaExamPassedExpanded.value = false
                                            isVelaExamFailedExpanded.value = false
                                            isUnlimitedExamAvgExpanded.value = false
                                            isUnlimitedExamPassedExpanded.value = false
                                            isUnlimitedExamFailedExpanded.value = false
                                        },
                                        onReset = { resetDialogState = ResetDialogState(true, "Azzera Storico Esami Entro le 12 miglia", "Sei sicuro di voler azzerare lo storico e le statistiche degli esami entro le 12 miglia?", { viewModel.resetStatisticsFor(StatFilter.EXAM_MODE, ChartType.LIMITED) }) }
                                    )
                                }
                                // In the last exam card, each toggle clears the Base, Vela and
                                // Limited flags as well as its own two siblings. Its reset is
                                // scoped to EXAM_MODE with ChartType.UNLIMITED.
                                item {
                                    ExamStatsCard(
                                        title = "Performance Esami Senza limiti",
                                        stats = uiState.unlimitedExamStats,
                                        quizType = ChartType.UNLIMITED,
                                        history = uiState.examUnlimitedHistoryResults,
                                        isMacroExpanded = isUnlimitedExamAvgExpanded.value,
                                        onMacroToggle = {
                                            isUnlimitedExamAvgExpanded.value = !isUnlimitedExamAvgExpanded.value
                                            isUnlimitedExamPassedExpanded.value = false
                                            isUnlimitedExamFailedExpanded.value = false
                                            isBaseExamAvgExpanded.value = false
                                            isBaseExamPassedExpanded.value = false
                                            isBaseExamFailedExpanded.value = false
                                            isVelaExamAvgExpanded.value = false
                                            isVelaExamPassedExpanded.value = false
                                            isVelaExamFailedExpanded.value = false
                                            isLimitedExamAvgExpanded.value = false
                                            isLimitedExamPassedExpanded.value = false
                                            isLimitedExamFailedExpanded.value = false
                                        },
                                        isPassedExpanded = isUnlimitedExamPassedExpanded.value,
                                        onPassedToggle = {
                                            isUnlimitedExamPassedExpanded.value = !isUnlimitedExamPassedExpanded.value
                                            isUnlimitedExamAvgExpanded.value = false
                                            isUnlimitedExamFailedExpanded.value = false
                                            isBaseExamAvgExpanded.value = false
                                            isBaseExamPassedExpanded.value = false
                                            isBaseExamFailedExpanded.value = false
                                            isVelaExamAvgExpanded.value = false
                                            isVelaExamPassedExpanded.value = false
                                            isVelaExamFailedExpanded.value = false
                                            isLimitedExamAvgExpanded.value = false
                                            isLimitedExamPassedExpanded.value = false
                                            isLimitedExamFailedExpanded.value = false
                                        },
                                        isFailedExpanded = isUnlimitedExamFailedExpanded.value,
                                        onFailedToggle = {
                                            isUnlimitedExamFailedExpanded.value = !isUnlimitedExamFailedExpanded.value
                                            isUnlimitedExamAvgExpanded.value = false
                                            isUnlimitedExamPassedExpanded.value = false
                                            isBaseExamAvgExpanded.value = false
                                            isBaseExamPassedExpanded.value = false
                                            isBaseExamFailedExpanded.value = false
                                            isVelaExamAvgExpanded.value = false
                                            isVelaExamPassedExpanded.value = false
                                            isVelaExamFailedExpanded.value = false
                                            isLimitedExamAvgExpanded.value = false
                                            isLimitedExamPassedExpanded.value = false
                                            isLimitedExamFailedExpanded.value = false
                                        },
                                        onReset = { resetDialogState = ResetDialogState(true, "Azzera Storico Esami Senza limiti", "Sei sicuro di voler azzerare lo storico e le statistiche degli esami senza limiti?", { viewModel.resetStatisticsFor(StatFilter.EXAM_MODE, ChartType.UNLIMITED) }) }
                                    )
                                }
                            }
                        }
                    }
                    // The indicator is declared after the content, so it draws on top of it,
                    // centred at the top of the Box. Its refreshing value reads uiState.isLoading,
                    // the same value given to the pull-refresh state, so a load started by a pull
                    // and one started elsewhere show the same spinner.
                    PullRefreshIndicator(
                        refreshing = uiState.isLoading,
                        state = pullRefreshState,
                        modifier = Modifier.align(Alignment.TopCenter),
                        backgroundColor = MaterialTheme.colorScheme.surface,
                        contentColor = MaterialTheme.colorScheme.primary
                    )
                }
        }
    } else {
        // The placeholder is shown instead of the whole Scaffold, so neither the tabs nor the
        // reset dialog exist here. Its only action is the login callback.
        LoggedOutStatisticsPlaceholder(onNavigateToLogin = onNavigateToLogin)
    }
}

/**
 * This is a full-screen prompt for a logged-out user: an 80dp circle in the primary container
 * colour holding a 40dp statistics icon, a bold title, an explanatory line and a login button. It
 * holds no state and reads nothing from the ViewModel.
 */
@Composable
fun LoggedOutStatisticsPlaceholder(onNavigateToLogin: () -> Unit) {
    // The Surface fills the screen with the background colour, since this placeholder stands in
    // place of the Scaffold that would otherwise paint it.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // The content is centred both vertically and horizontally, 24dp in from the edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // clip comes before background, so the primary container fill is painted in the circle
            // shape. With the order reversed, the fill would be drawn as a square.
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it; the title below carries the meaning.
                Icon(
                    imageVector = Icons.Outlined.QueryStats,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }

            // Spacers of 20, 8 and 28dp set the vertical gaps between the circle, the title, the
            // body text and the button.
            Spacer(modifier = Modifier.height(20.dp))

            Text(
                text = "Accedi per consultare le tue statistiche",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "Monitora i tuoi progressi, analizza gli errori per argomento e preparati al meglio per l'esame nautico.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(28.dp))

            // The button spans 80 percent of the column width and has a fixed height of 48dp. It
            // only calls onNavigateToLogin and leaves the navigation itself to the caller.
            Button(
                onClick = onNavigateToLogin,
                modifier = Modifier
                    .fillMaxWidth(0.8f)
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                content = ComposableSingletonsStatisticsScreen.loginButtonText
            )
        }
    }
}

/**
 * Un dialogo di conferma per azioni critiche come l'azzeramento delle statistiche.
 */
@Composable
private fun ResetConfirmationDialog(
    title: String,
    message: String,
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit
) {
    // The confirm button uses the scheme's error colour to mark the action as destructive.
    // onDismissRequest serves both the Cancel button and platform dismissal (back press or a tap
    // outside). In StatisticsScreen that callback only hides the dialog, so every way out except
    // Confirm leaves the statistics as they were. The title is bold and the message is shown as
    // plain text.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error
                ),
                content = ComposableSingletonsStatisticsScreen.confirmResetButtonText
            )
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest, content = ComposableSingletonsStatisticsScreen.cancelButtonText)
        },
        icon = ComposableSingletonsStatisticsScreen.warningIcon,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = { Text(message) }
    )
}
