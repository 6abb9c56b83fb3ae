package org.solderex.nautica

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController

import org.solderex.nautica.navigationroutes.ScreenRoute

private suspend fun closeDrawerAndNavigateToRegistration(
    drawerState: DrawerState,
    navController: NavHostController
) {
    drawerState.close()
    // Runs only after the drawer has fully closed; if the close is cancelled, navigation never
    // happens.
    navController.navigate(ScreenRoute.Registration.route)
}
