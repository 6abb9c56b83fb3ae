package org.solderex.nautica

import androidx.compose.material3.DrawerState

/**
 * File-private, so this coexists with the identically named openDrawer in another file.
 */
private suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
