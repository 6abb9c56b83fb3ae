package org.solderex.nautica

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.solderex.nautica.host.HostKeyStore

/**
 * Robolectric runner that installs the host's keystore stand-in before the Application starts.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        HostKeyStore.install()
    }
}
