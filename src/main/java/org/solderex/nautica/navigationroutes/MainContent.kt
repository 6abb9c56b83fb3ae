package org.solderex.nautica.navigationroutes

import androidx.navigation.NavHostController

/**
 * Returns nothing, so callers cannot tell whether an entry was actually popped.
 */
suspend fun popBackStackFromContent(navController: NavHostController) {
    navController.popBackStack()
}
