package org.solderex.nautica

import androidx.compose.material3.DrawerState

/**
 * Suspends until the close animation finishes, so it must be called from a coroutine.
 */
private suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
