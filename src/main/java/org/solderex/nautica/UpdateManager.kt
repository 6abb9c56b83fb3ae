/*
 * Contract for update checks: call checkForUpdates, then observe updateAvailable for a newer
 * VersionInfo, which stays null until one is found.
 */
package org.solderex.nautica

import kotlinx.coroutines.flow.StateFlow

interface UpdateManager {
    val updateAvailable : StateFlow<VersionInfo?>
    fun checkForUpdates()
}
