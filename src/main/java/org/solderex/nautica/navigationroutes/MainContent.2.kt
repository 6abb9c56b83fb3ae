package org.solderex.nautica.navigationroutes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import org.solderex.nautica.InitialAppData
import org.solderex.nautica.SessionManager
import org.solderex.nautica.components.about.AboutContent
import org.solderex.nautica.components.home.HomeScreen
import org.solderex.nautica.settings.SettingsScreen

@Composable
fun MainContent(
    navController: NavHostController,
    initialAppStructure: InitialAppData,
    onOpenDrawer: () -> Unit
) {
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

        composable(route = ScreenRoute.About.route) {
            AboutContent()
        }

        composable(ScreenRoute.Setting.route) {
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onNavigateToProfile = { navController.popBackStack() },
                onLogoutSuccess = {
                    SessionManager.clearLoginResponse() // Reset globale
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
