/*
 * Builds the app's navigation graph and hands every destination the same three view models created
 * here, so profile, statistics and quiz-selection state is shared by all screens instead of being
 * rebuilt per destination. An effect keyed on the session's auth state keeps the profile and
 * statistics view models in step with login and logout. Quiz sessions start from the selection
 * screen, which reads the selection view model's state to pick either a chart dialog route or a
 * card dialog route. The chart dialog then reads that same state back to choose its questions, its
 * screen and its statistics, and reports to the view model when it leaves composition.
 */
package org.solderex.nautica.navigationroutes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.dialog
import androidx.navigation.navArgument
import org.koin.androidx.compose.koinViewModel
import org.koin.core.parameter.parametersOf
import org.solderex.nautica.AuthState
import org.solderex.nautica.InitialAppData
import org.solderex.nautica.SessionManager
import org.solderex.nautica.components.about.AboutContent
import org.solderex.nautica.components.home.HomeScreen
import org.solderex.nautica.components.login.RegistrationScreen
import org.solderex.nautica.components.login.TermsAcceptanceScreen
import org.solderex.nautica.components.profile.ProfileScreen
import org.solderex.nautica.components.profile.ProfileViewModel
import org.solderex.nautica.components.quiz.NauticalSelectionScreen
import org.solderex.nautica.components.quiz.SelectionViewModel
import org.solderex.nautica.components.quiz.card.QuizSessionDialog
import org.solderex.nautica.components.quiz.cartography.Entro12CartographyScreen
import org.solderex.nautica.components.quiz.cartography.SenzaLimitiCartographyScreen
import org.solderex.nautica.components.quiz.datamodel.ChartType
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.statistics.StatisticsScreen
import org.solderex.nautica.components.quiz.statistics.StatisticsViewModel
import org.solderex.nautica.settings.SettingsScreen

@Composable
fun MainContent(
    navController: NavHostController,
    initialAppStructure: InitialAppData,
    onOpenDrawer: () -> Unit
) {
    // These view models are created outside the NavHost, so they belong to the enclosing
    // ViewModelStoreOwner. The same instance is passed to every destination that takes one.
    val profileViewModel = koinViewModel<ProfileViewModel>()
    // The initial app data is passed as a Koin parameter. It only counts when the instance is
    // first created; later recompositions get the existing view model.
    val statisticsViewModel = koinViewModel<StatisticsViewModel> {
        parametersOf(initialAppStructure)
    }
    val selectionViewModel = koinViewModel<SelectionViewModel>()

    // Osservazione dello stato di autenticazione
    val authState by SessionManager.authState.collectAsState()

    // Sincronizzazione Auth -> Profilo/Statistiche
    LaunchedEffect(authState) {
        // This runs again on every change of authState and cancels the previous run. A logged-in
        // state copies the stored login response into the profile, and does nothing if none is
        // stored. Any other state wipes the profile.
        if (authState == AuthState.LOGGED_IN) {
            SessionManager.getLoginResponse()?.let { profileViewModel.setInitialProfileData(it) }
        } else {
            profileViewModel.clearProfileData()
        }
        // Statistics are refreshed in both cases, so switching between guest and logged-in user
        // reloads them with the matching flag.
        statisticsViewModel.refreshStatistics(isUserCurrentlyLoggedIn = authState == AuthState.LOGGED_IN)
    }

    // Home is the start destination, so it is the root of the back stack that the popUpTo calls
    // below return to.
    NavHost(
        navController = navController,
        startDestination = ScreenRoute.Home.route
    ) {
        // Token and email arrive as path segments built by TermsAcceptance.createRoute.
        composable(
            route = ScreenRoute.TermsAcceptance.route,
            arguments = listOf(
                navArgument("tempToken") {type = NavType.StringType},
                navArgument("email") {type = NavType.StringType}
            )
        ) {
            // A missing argument becomes an empty string rather than null.
            backStackEntry ->
            val tempToken = backStackEntry.arguments?.getString("tempToken") ?: ""
            val email = backStackEntry.arguments?.getString("email") ?: ""
            TermsAcceptanceScreen(
                email = email,
                tempToken = tempToken,
                onTermsAccepted = { sessionData ->
                    SessionManager.saveLoginResponse(sessionData)
                    navController.navigate(ScreenRoute.Home.route) {
                        // Popping up to Home inclusive removes the old Home and everything above
                        // it, including this terms screen. The accepted user lands on a single
                        // fresh Home entry.
                        popUpTo(ScreenRoute.Home.route) {inclusive = true}
                    }
                },
                onCancel = { navController.popBackStack() }
            )
        }
        composable(ScreenRoute.Home.route) {
            Column(modifier = Modifier.fillMaxSize()) {
                HomeScreen(
                    onStartQuizClick = {
                        navController.navigate(ScreenRoute.NauticalQuizzes.route)
                    }
                )
            }
        }
        // Statistics uses the shared view model refreshed by the auth effect. Its login prompt
        // opens the drawer instead of navigating to a login route.
        composable(ScreenRoute.Statistics.route) {
            Column(modifier = Modifier.fillMaxSize()) {
                StatisticsScreen(
                    viewModel = statisticsViewModel,
                    onNavigateToLogin = onOpenDrawer,
                    onClose = { navController.popBackStack() }
                )
            }
        }
        composable(route = ScreenRoute.Registration.route) {
            Column(modifier = Modifier.fillMaxSize()) {
                RegistrationScreen(
                    onRegistrationSuccess = {
                        navController.navigate(ScreenRoute.Home.route) {
                            // This is the same reset as after terms acceptance: the registration
                            // screen and the old Home are dropped, and a new Home becomes the only
                            // entry.
                            popUpTo(ScreenRoute.Home.route) {inclusive = true}
                        }
                    },
                    onBack = { navController.popBackStack() }
                )
            }
        }

        composable(route = ScreenRoute.NauticalQuizzes.route) {
            Column(modifier = Modifier.fillMaxSize()) {
                NauticalSelectionScreen(
                    viewModel = selectionViewModel,
                    onNavigateToStats = {
                        navController.navigate(ScreenRoute.Statistics.route)
                    },
                    onStartSession = { mode ->
                        // Navigate to Cartography if the exam category (or, if absent, the practice category) is a chart
                        val examCategory = selectionViewModel.uiExamState.value.categoryForNavigation
                        val practiceCategory = selectionViewModel.uiPracticeState.value.categoryForNavigation
                        val isChartQuiz = (examCategory ?: practiceCategory) is ChartType
                        if (isChartQuiz) {
                            // Example: exam category null and practice category ChartType.LIMITED
                            // make this a chart quiz, so mode "practice" navigates to
                            // cartography_session/practice. A category that is not a ChartType
                            // leads to quiz_session/practice instead.
                            navController.navigate(ScreenRoute.CartographySession.createRoute(mode))
                        } else {
                            navController.navigate(
                                ScreenRoute.QuizSession.createRoute(mode)
                            )
                        }
                    },
                    onOpenDrawer = onOpenDrawer,
                    navController = navController
                )
            }
        }

        // --- Cartography sessions ---
        dialog(
            route = ScreenRoute.CartographySession.route,
            dialogProperties = DialogProperties(
                usePlatformDefaultWidth = false,
                dismissOnBackPress = false,
                dismissOnClickOutside = false
            )
        ) { backStackEntry ->
            val mode = backStackEntry.arguments?.getString("mode") ?: QuizModeArgs.EXAM
            // A missing mode is treated as an exam. Any other value, PRACTICE included, counts as
            // practice.
            val isExam = (mode == QuizModeArgs.EXAM)
            // Both states are collected so the dialog recomposes whenever either of them changes
            // in the view model.
            val examState = selectionViewModel.uiExamState.collectAsState().value
            val practiceState = selectionViewModel.uiPracticeState.collectAsState().value

            // The exam category takes precedence over the practice one, and LIMITED is the
            // fallback when neither is set.
            val category = examState.categoryForNavigation ?: practiceState.categoryForNavigation ?: ChartType.LIMITED
            // Questions follow the mode, not the source of the category: in practice mode they
            // come from practiceState even when examState supplied the category.
            val questions = if (isExam) examState.questionsForNavigation else practiceState.questionsForNavigation

            // Keyed on Unit, this effect is registered once for the entry. Its dispose runs when
            // the dialog leaves composition, whichever callback popped it, and tells the view
            // model that exam or practice navigation is done.
            DisposableEffect(Unit) {
                onDispose {
                    NavigationDoneDisposable(isExam, selectionViewModel).dispose()
                }
            }

            if (!questions.isNullOrEmpty()) {
                // Practice mode, the error filter and the statistics are always read from
                // practiceState, even during an exam.
                val practiceMode = practiceState.modeForNavigation
                // In Random mode, stats come from randomStats keyed by category. In ByTopic mode
                // they come from byTopicStats keyed by the topic id, or are null when no topic is
                // set. Any other mode gives null.
                val onlyErrors = practiceState.onlyErrors

                // Lookup session summary
                val stats = when (practiceMode) {
                    is PracticeMode.Random -> practiceState.randomStats[category]
                    is PracticeMode.ByTopic -> practiceState.topicForNavigation?.let { practiceState.byTopicStats[it.id] }
                    else -> null
                }

                // LIMITED uses the Entro12 screen. Every other category, UNLIMITED included, uses
                // the SenzaLimiti screen with identical callbacks.
                if (category == ChartType.LIMITED) {
                    Entro12CartographyScreen(
                        questions = questions,
                        isExam = isExam,
                        practiceMode = practiceMode,
                        onlyErrors = onlyErrors,
                        currentStats = stats,
                        onAnswered = { questionId, correct ->
                            selectionViewModel.onPracticeQuestionAnswered(questionId, correct)
                        },
                        onFinished = { _, passed, timeSpent, _ ->
                            if (isExam)
                            {
                                // Every question id is mapped to the screen's passed flag, and
                                // the result is stored with that verdict alone.
                                val answersMap = questions.associate { it.id to passed }
                                // Example: three questions with ids a, b and c and passed false
                                // are saved as {a=false, b=false, c=false} together with
                                // timeSpent. Practice sessions skip the save and only pop.
                                selectionViewModel.saveExamResult(answersMap, timeSpent)
                            }
                            navController.popBackStack()
                        },
                        onBack = { navController.popBackStack() },
                        onStartSurfNext = { selectionViewModel.loadPracticeSessionPool() },
                        onResetDeck = {
                            if (practiceState.onlyErrors)
                            {
                                // onlyErrors comes from the practiceState of this composition. An
                                // error-review deck resets its review progress, while a normal
                                // deck has its statistics reset and its pool reloaded.
                                selectionViewModel.resetErrorReviewProgress()
                            }
                            else {
                                selectionViewModel.resetCurrentPracticeStatisticsAndReload()
                            }
                        }
                    )
                } else {
                    SenzaLimitiCartographyScreen(
                        questions = questions,
                        isExam = isExam,
                        practiceMode = practiceMode,
                        onlyErrors = onlyErrors,
                        currentStats = stats,
                        onAnswered = { questionId, correct ->
                            selectionViewModel.onPracticeQuestionAnswered(questionId, correct)
                        },
                        onFinished = { _, passed, timeSpent, _ ->
                            if (isExam)
                            {
                                val answersMap = questions.associate { it.id to passed }
                                // This uses the same per-question mapping as the LIMITED branch,
                                // so both chart screens store exam results the same way.
                                selectionViewModel.saveExamResult(answersMap, timeSpent)
                            }
                            navController.popBackStack()
                        },
                        onBack = { navController.popBackStack() },
                        onStartSurfNext = { selectionViewModel.loadPracticeSessionPool() },
                        onResetDeck = {
                            if (practiceState.onlyErrors)
                            {
                                selectionViewModel.resetErrorReviewProgress()
                            }
                            else {
                                selectionViewModel.resetCurrentPracticeStatisticsAndReload()
                            }
                        }
                    )
                }
            } else if (!isExam && (category == ChartType.LIMITED || category == ChartType.UNLIMITED)) {
                // Practice without questions: show the screen in its empty state
                val practiceMode = practiceState.modeForNavigation
                // This branch is reached only in practice with a LIMITED or UNLIMITED category and
                // no questions. The same stats lookup feeds the empty screen, so the reset and
                // next-pool actions stay available.
                val onlyErrors = practiceState.onlyErrors
                val stats = when (practiceMode) {
                    is PracticeMode.Random -> practiceState.randomStats[category]
                    is PracticeMode.ByTopic -> practiceState.topicForNavigation?.let { practiceState.byTopicStats[it.id] }
                    else -> null
                }

                if (category == ChartType.LIMITED) {
                    // With isEmpty set and an empty list, answering does nothing and finishing
                    // only pops the dialog.
                    Entro12CartographyScreen(
                        questions = emptyList(),
                        isExam = false,
                        practiceMode = practiceMode,
                        onlyErrors = onlyErrors,
                        currentStats = stats,
                        isEmpty = true,
                        onAnswered = { _, _ -> },
                        onFinished = { _, _, _, _ -> navController.popBackStack() },
                        onBack = { navController.popBackStack() },
                        onStartSurfNext = { selectionViewModel.loadPracticeSessionPool() },
                        onResetDeck = {
                            if (practiceState.onlyErrors)
                            {
                                selectionViewModel.resetErrorReviewProgress()
                            }
                            else {
                                selectionViewModel.resetCurrentPracticeStatisticsAndReload()
                            }
                        }
                    )
                } else {
                    SenzaLimitiCartographyScreen(
                        questions = emptyList(),
                        isExam = false,
                        practiceMode = practiceMode,
                        onlyErrors = onlyErrors,
                        currentStats = stats,
                        isEmpty = true,
                        onAnswered = { _, _ -> },
                        onFinished = { _, _, _, _ -> navController.popBackStack() },
                        onBack = { navController.popBackStack() },
                        onStartSurfNext = { selectionViewModel.loadPracticeSessionPool() },
                        onResetDeck = {
                            if (practiceState.onlyErrors)
                            {
                                selectionViewModel.resetErrorReviewProgress()
                            }
                            else {
                                selectionViewModel.resetCurrentPracticeStatisticsAndReload()
                            }
                        }
                    )
                }
            } else {
                // This covers an exam with no questions, or a practice category that is not a
                // chart: nothing can be shown. The dialog pops itself once after composition,
                // which also runs the dispose registered above.
                LaunchedEffect(Unit) {
                    navController.popBackStack()
                }
            }
        }

        composable(route = ScreenRoute.Profile.route) {
            ProfileScreen(
                viewModel = profileViewModel,
                onCloseProfile = { navController.popBackStack() }
            )
        }

        composable(route = ScreenRoute.About.route) {
            AboutContent()
        }

        composable(ScreenRoute.Setting.route) {
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onNavigateToProfile = { navController.popBackStack() },
                onLogoutSuccess = {
                    // The reset reads the user from the session, so it runs before the session is cleared.
                    statisticsViewModel.resetStatistics()
                    SessionManager.clearLoginResponse() // Reset globale
                    navController.navigate(ScreenRoute.Home.route) {
                        // Popping to the start destination inclusive clears the whole back stack,
                        // and launchSingleTop leaves a single Home on top after logout.
                        popUpTo(navController.graph.findStartDestination().id) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            )
        }

        // Card quizzes declare mode explicitly and pass the whole entry on, so QuizSessionDialog
        // reads the mode itself. Unlike the chart dialog, back press and outside taps keep the
        // default dismiss behaviour.
        dialog(
            route = ScreenRoute.QuizSession.route,
            arguments = listOf(
                navArgument("mode") { type = NavType.StringType }
            ),
            dialogProperties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) { backStackEntry ->
            Column(modifier = Modifier.fillMaxSize()) {
                QuizSessionDialog(
                    navController = navController,
                    backStackEntry = backStackEntry,
                    selectionViewModel = selectionViewModel
                )
            }
        }
    }
}

/**
 * This suspend wrapper pops the top entry and discards whether anything was popped.
 */
suspend fun popBackStackFromContent(navController: NavHostController) {
    navController.popBackStack()
}
