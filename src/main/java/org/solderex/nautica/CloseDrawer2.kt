package org.solderex.nautica

import androidx.compose.material3.DrawerState

/**
 * File-private, so this does not clash with same-named closeDrawer functions in other files.
 */
private suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
