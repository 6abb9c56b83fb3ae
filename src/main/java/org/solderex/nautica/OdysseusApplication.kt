/*
 * Sets up process-wide state at app start: SessionManager receives the application first, then
 * Koin starts with both modules bound to this context.
 */
package org.solderex.nautica

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.solderex.nautica.di.androidModule
import org.solderex.nautica.di.odysseusModule

class OdysseusApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        SessionManager.initialize(this)
        startKoin {
            androidContext(this@OdysseusApplication)
            modules(odysseusModule, androidModule)
        }
    }
}
