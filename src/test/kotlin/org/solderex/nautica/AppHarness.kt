package org.solderex.nautica

import android.app.Application
import java.time.Duration
import org.solderex.nautica.components.quiz.SelectionViewModel
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.jetbrains.compose.resources.AndroidContextProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.solderex.nautica.di.androidModule
import org.solderex.nautica.di.odysseusModule
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/**
 * The stub server (stubs/server.py) on this machine, on one port for the whole run, with the app
 * pointed at it through the server-address setting. stop() and start() again keep port and state.
 */
object StubServer {
    private var process: Process? = null
    val port: Int by lazy { ServerSocket(0).use { it.localPort } }
    val stateDir: File by lazy { Files.createTempDirectory("stub-server").toFile() }
    val url: String get() = "http://127.0.0.1:$port/ulysses/"

    fun start() {
        System.setProperty(Config.SERVER_URL_PROPERTY, url)
        if (process?.isAlive == true) return
        val started = ProcessBuilder("python3", "stubs/server.py", "--port", "$port", "--state-dir", stateDir.path)
            .redirectError(File(stateDir, "server.log"))
            .start()
        check(started.inputStream.bufferedReader().readLine()?.startsWith("PORT") == true) { "stub server did not start" }
        process = started
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
    }

    /** The mails the server sent (one JSON object a line). */
    fun mails(): List<String> = File(stateDir, "mail.jsonl").takeIf { it.exists() }?.readLines() ?: emptyList()
}

/**
 * Base of the tests that run the app under Robolectric: each test gets a new Application
 * (OdysseusApplication, from the manifest), so the process-wide session and Koin are ended after it.
 */
@RunWith(AppTestRunner::class)
abstract class AppTest {
    /**
     * What Android does and Robolectric leaves to the host: the app is installed by hand (no
     * installer, as after adb install) and the manifest's content provider is started.
     */
    @Before
    fun installApp() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(context.packageManager).setInstallSourceInfo(context.packageName, null, null)
        Robolectric.setupContentProvider(AndroidContextProvider::class.java, "${context.packageName}.resources.AndroidContextProvider")
    }

    @After
    fun endProcess() {
        SessionManager.clearLoginResponse()
        stopKoin()
    }

    /** A new start of the app's process: new Koin objects, the files on disk kept. */
    fun restartProcess() {
        stopKoin()
        startKoin {
            androidContext(ApplicationProvider.getApplicationContext<Application>())
            modules(odysseusModule, androidModule)
        }
    }
}

/** Waits (idling the main looper) until a node with this text shows. */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * Waits while moving the main looper's clock on by stepMillis a poll: view models resume there,
 * some after a delay.
 */
fun ComposeTestRule.awaitOnMainLooper(stepMillis: Long, timeoutMillis: Long, condition: () -> Boolean) =
    waitUntil(timeoutMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
        condition()
    }

/** From the app's start to the quiz selection (the update put off); gives the selection's view model. */
fun ComposeTestRule.openQuizSelection(scenario: ActivityScenario<MainActivity>): SelectionViewModel {
    waitForText("Aggiornamento disponibile")
    onNodeWithText("Più tardi").performClick()
    waitForText("Inizia i quiz")
    onNodeWithText("Inizia i quiz").performClick()
    waitForText("Vela")
    var vm: SelectionViewModel? = null
    scenario.onActivity { a -> vm = a.viewModelStore.keys().map { a.viewModelStore[it] }.filterIsInstance<SelectionViewModel>().single() }
    return vm!!
}

/** Picks the question's right (or a wrong) answer in a card session and confirms it. */
fun ComposeTestRule.answer(question: QuizQuestion, correct: Boolean, confirm: String = "Conferma") {
    onNodeWithText(question.answersListOptions.first { (it.id == question.correctAnswerId) == correct }.text).performClick()
    onNodeWithText(confirm).performClick()
}
