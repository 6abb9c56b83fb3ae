package org.solderex.nautica

import androidx.compose.material3.DrawerState

/**
 * Suspends until the open animation completes; an interruption throws CancellationException.
 */
private suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
