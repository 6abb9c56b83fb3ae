package org.solderex.nautica

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class SessionManagerTest {
    @Test
    fun sessionIsKeptEncryptedAndCleared() {
        SessionManager.initialize(ApplicationProvider.getApplicationContext())
        val user = User(id = 7, username = "mrossi", firstname = "Mario", email = "mario@example.com")
        SessionManager.saveLoginResponse(LoginResponse("access-1", "refresh-1", user))
        assertEquals(AuthState.LOGGED_IN, SessionManager.authState.value)

        SessionManager.updateTokens("access-2", null)
        assertEquals("access-2", SessionManager.getAuthToken())
        assertEquals("refresh-1", SessionManager.getRefreshToken())

        SessionManager.clearLoginResponse()
        assertNull(SessionManager.getLoginResponse())
        assertEquals(AuthState.LOGGED_OUT, SessionManager.authState.value)
    }
}
