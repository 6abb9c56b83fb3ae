package org.solderex.nautica.navigationroutes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import org.koin.androidx.compose.koinViewModel
import org.koin.core.parameter.parametersOf
import org.solderex.nautica.InitialAppData
import org.solderex.nautica.SessionManager
import org.solderex.nautica.components.about.AboutContent
import org.solderex.nautica.components.home.HomeScreen
import org.solderex.nautica.components.quiz.statistics.StatisticsScreen
import org.solderex.nautica.components.quiz.statistics.StatisticsViewModel
import org.solderex.nautica.settings.SettingsScreen

@Composable
fun MainContent(
    navController: NavHostController,
    initialAppStructure: InitialAppData,
    onOpenDrawer: () -> Unit
) {
    // View models are created outside the NavHost, so one instance of each is shared by every
    // destination and lives across navigation.
    // initialAppStructure is passed only when the view model is first created; later values do not
    // reach an existing instance.
    val statisticsViewModel = koinViewModel<StatisticsViewModel> {
        parametersOf(initialAppStructure)
    }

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
        // Shares the statistics view model that the auth effect refreshes and logout resets.
        composable(ScreenRoute.Statistics.route) {
            Column(modifier = Modifier.fillMaxSize()) {
                StatisticsScreen(
                    viewModel = statisticsViewModel,
                    onNavigateToLogin = onOpenDrawer,
                    onClose = { navController.popBackStack() }
                )
            }
        }

        composable(route = ScreenRoute.About.route) {
            AboutContent()
        }

        composable(ScreenRoute.Setting.route) {
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onNavigateToProfile = { navController.popBackStack() },
                onLogoutSuccess = {
                    SessionManager.clearLoginResponse() // Reset globale
                    statisticsViewModel.resetStatistics()
                    navController.navigate(ScreenRoute.Home.route) {
                        // Clears the whole stack down to and including the start destination
                        // (Home). The single-top flag keeps a second Home from being pushed.
                        popUpTo(navController.graph.findStartDestination().id) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            )
        }
    }
}
