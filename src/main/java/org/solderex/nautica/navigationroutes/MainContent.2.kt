package org.solderex.nautica.navigationroutes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import org.solderex.nautica.InitialAppData
import org.solderex.nautica.components.home.HomeScreen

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
    }
}
