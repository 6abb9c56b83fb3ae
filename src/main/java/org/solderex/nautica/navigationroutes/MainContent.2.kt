package org.solderex.nautica.navigationroutes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.dialog
import androidx.navigation.navArgument
import org.koin.androidx.compose.koinViewModel
import org.solderex.nautica.InitialAppData
import org.solderex.nautica.components.home.HomeScreen
import org.solderex.nautica.components.quiz.NauticalSelectionScreen
import org.solderex.nautica.components.quiz.SelectionViewModel
import org.solderex.nautica.components.quiz.card.QuizSessionDialog
import org.solderex.nautica.components.quiz.datamodel.ChartType

@Composable
fun MainContent(
    navController: NavHostController,
    initialAppStructure: InitialAppData,
    onOpenDrawer: () -> Unit
) {
    val selectionViewModel = koinViewModel<SelectionViewModel>()

    NavHost(
        navController = navController,
        startDestination = ScreenRoute.Home.route
    ) {
        composable(ScreenRoute.Home.route) {
            Column(modifier = Modifier.fillMaxSize()) {
                HomeScreen(
                    onStartQuizClick = {
                        navController.navigate(ScreenRoute.NauticalQuizzes.route)
                    }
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
                        val examCat = selectionViewModel.uiExamState.value.categoryForNavigation
                        val practiceCat = selectionViewModel.uiPracticeState.value.categoryForNavigation
                        val isChartQuiz = (examCat ?: practiceCat) is ChartType
                        if (isChartQuiz) {
                            // Chart quizzes open the cartography dialog; every other category
                            // opens the card quiz dialog.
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

        // Unlike the cartography dialog, this one keeps the default back-press and outside-click
        // dismissal.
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
                // The dialog reads its own mode argument from the back stack entry.
                QuizSessionDialog(
                    navController = navController,
                    backStackEntry = backStackEntry,
                    selectionViewModel = selectionViewModel
                )
            }
        }
    }
}
