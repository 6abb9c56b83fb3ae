package org.solderex.nautica

import androidx.compose.material3.DrawerState

/**
 * Needs a coroutine scope to call, because DrawerState.close suspends until the animation ends.
 */
private suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
