/*
 * Fetches a remote JSON version descriptor and publishes it through a state flow when it is newer
 * than the installed app. checkForUpdates returns at once and does the work in a background
 * coroutine. That coroutine compares the remote versionCode with the installed one and sets
 * updateAvailable only when the remote value is higher.
 */
package org.solderex.nautica

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SideloadUpdateManager(
    private val context : Context,
    private val httpClient : HttpClient
) : UpdateManager
{
    private val _updateAvailable = MutableStateFlow<VersionInfo?>(null)
    override  val updateAvailable : StateFlow<VersionInfo?> = _updateAvailable

    override fun checkForUpdates() {
        // Each call launches a new IO coroutine that is not tied to any caller's lifecycle, so it
        // is not cancelled with the caller.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val      remoteVersionInfo   : VersionInfo = httpClient.get(Config.serverUrl("https://updates.example/", "version/index.json")) {
                    header("Accept", "application/json")
                }.body()
                val      packageInfo         : PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // On API 28 and later, longVersionCode is truncated to Int so it can be compared
                // with the deprecated versionCode used on older versions.
                val      currentVersionCode  : Int         = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode.toInt() else packageInfo.versionCode

                // Only a strictly higher code is published. An equal or lower code leaves any
                // earlier value in place; for example, remote 12 against installed 12 changes
                // nothing.
                if (remoteVersionInfo.versionCode > currentVersionCode) {

                    Log.d("UpdateManager", "Nuova versione disponibile: ${remoteVersionInfo.versionCode}")

                    _updateAvailable.value = remoteVersionInfo

                }

            } catch (e : Exception) {
                // Network, parsing and package lookup failures are only logged, and
                // updateAvailable is left unchanged.
                Log.e("UpdateManager", "Errore controllo aggiornamenti", e)
            }
        }
    }
}
