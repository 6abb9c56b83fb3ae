/*
 * Chooses an update manager from the app's installer. Installs made by the Play Store package get
 * PlayStoreUpdateManager; all others, including a null installer, get SideloadUpdateManager.
 */
package org.solderex.nautica

import android.content.Context
import android.os.Build
import io.ktor.client.HttpClient

object UpdateManagerFactory {
    fun create(context : Any, httpClient : HttpClient): UpdateManager {
        // The cast throws ClassCastException if the argument is not an Android Context.
        val androidContext = context as Context
        // API 30 and later read the install source info; older versions fall back to the
        // deprecated installer lookup.
        val installerId : String? = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            androidContext.packageManager.getInstallSourceInfo(androidContext.packageName).installingPackageName
        else
            @Suppress("DEPRECATION")
            androidContext.packageManager.getInstallerPackageName(androidContext.packageName)

        return if (installerId == "com.android.vending") {
            PlayStoreUpdateManager(androidContext)
        } else {
            SideloadUpdateManager(androidContext, httpClient)
        }
    }
}
