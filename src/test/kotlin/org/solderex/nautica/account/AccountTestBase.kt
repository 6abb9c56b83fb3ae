package org.solderex.nautica.account

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.solderex.nautica.LoginRequest
import org.solderex.nautica.SessionManager
import org.solderex.nautica.network.getBaseUrl
import org.solderex.nautica.network.getPlatformHttpClient
import org.solderex.nautica.network.services.AccountService

/** Starts the stub server for each test and points the app at it; the session starts empty. */
abstract class AccountTestBase {
    private lateinit var server: Process
    lateinit var stateDir: File
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val accounts get() = AccountService(getPlatformHttpClient(), getBaseUrl())

    @Before
    fun startServer() {
        stateDir = Files.createTempDirectory("account").toFile()
        server = ProcessBuilder("python3", "stubs/server.py", "--state-dir", stateDir.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val port = server.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim()
        System.setProperty("odysseus.server.url", "http://127.0.0.1:$port/ulysses/")
        SessionManager.initialize(app)
        SessionManager.clearLoginResponse()
    }

    @After
    fun stopServer() = server.destroy()

    fun login(email: String = "mario.rossi@example.com", password: String = "Timone2024!") =
        runBlocking { accounts.userLogin(LoginRequest(email, password, false)) }

    /** The temporary password in the last mail the server sent. */
    fun mailedTemporaryPassword() =
        Regex("temporanea è: ([A-Za-z0-9]+)").find(File(stateDir, "mail.jsonl").readLines().last())!!.groupValues[1]

    fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
