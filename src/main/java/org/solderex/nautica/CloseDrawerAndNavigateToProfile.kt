package org.solderex.nautica

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController

import org.solderex.nautica.navigationroutes.ScreenRoute

private suspend fun closeDrawerAndNavigateToProfile(
    drawerState: DrawerState,
    navController: NavHostController
) {
    drawerState.close()
    // Reached only once close completes; an interrupted close cancels this navigation too.
    navController.navigate(ScreenRoute.Profile.route)
}
