/*
 * Implements UpdateManager with a state flow of available version info that starts as null;
 * checking for updates only writes a debug log.
 */
package org.solderex.nautica

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PlayStoreUpdateManager(private val context: Context) : UpdateManager {
    private val _updateAvailable = MutableStateFlow<VersionInfo?>(null)
    override val updateAvailable: StateFlow<VersionInfo?> = _updateAvailable

    override fun checkForUpdates() {
        Log.d("UpdateManager", "Utilizzo API Google Play (TODO)")
    }
}
