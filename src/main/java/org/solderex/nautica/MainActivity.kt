/*
 * Starts the app by showing a splash screen, checking for updates and loading the quiz data that
 * the Compose UI receives as a load state. When the quiz service is the REST implementation and
 * has a cache on disk, the cached questions, topics and per-topic aggregates become Loaded at
 * once, and a server refresh runs afterwards. Otherwise the token is renewed if a login exists,
 * then the structure is downloaded, ending in Loaded or Error.
 */
package org.solderex.nautica

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.solderex.nautica.components.quiz.datamodel.QuizService
import org.solderex.nautica.components.quiz.datamodel.RestQuizService
import org.solderex.nautica.network.AuthTokenManager

class MainActivity : ComponentActivity() {
    private val quizApi: QuizService by inject()

    /**
     * Compose state, so each assignment below recomposes the App content and is read by the splash
     * keep-on-screen condition.
     */
    private var initialDataLoadState: InitialDataLoadState by mutableStateOf(InitialDataLoadState.Loading)

    private fun startLoadingInitialData() {
        lifecycleScope.launch {
            val repo = quizApi as? RestQuizService
            // A failed cast, a missing cache or a false result from the local load all fall
            // through to the network path below.
            if (repo != null && repo.hasLocalCache()) {
                Log.d("MainActivity", "Cache locale presente su disco. Avvio immediato (Cache-First)...")
                val success = repo.loadFromLocalCacheOnly()
                if (success) {
                    val questions = repo.getAllQuestions()
                    val topics = repo.getAllTopics()
                    val aggregates = repo.getQuestionAggregatesByTopic()
                    
                    val preloadedData = InitialAppData.fromData(questions, topics, aggregates)
                    initialDataLoadState = InitialDataLoadState.Loaded(preloadedData)
                    Log.d("MainActivity", "Dati iniziali caricati istantaneamente da cache locale.")
                    
                    // Starts only after Loaded is published, so the user never waits for it, and
                    // its result never changes the load state. A failed token renewal is only
                    // logged, and the refresh still runs.
                    lifecycleScope.launch(Dispatchers.IO) {
                        if (SessionManager.loginResponse.value != null) {
                            try {
                                AuthTokenManager.renewToken()
                            } catch (e: Exception) {
                                Log.w("MainActivity", "Controllo rinnovo token in background fallito: ${e.message}")
                            }
                        }
                        repo.refreshAllDataFromServer()
                    }
                    // Ends the coroutine so that the network path below is skipped.
                    return@launch
                }
            }

            // Resets the state when the retry callback runs this again after an Error.
            initialDataLoadState = InitialDataLoadState.Loading
            try {
                if (SessionManager.loginResponse.value != null) {
                    try {
                        AuthTokenManager.renewToken()
                    } catch (e: Exception) {
                        Log.w("MainActivity", "Controllo rinnovo token all'avvio fallito: ${e.message}")
                    }
                }
                val initialData = InitialAppData.loadQuizStructureFromApi(quizApi)
                initialDataLoadState = InitialDataLoadState.Loaded(initialData)
                Log.d("MainActivity", "Primo avvio: dati iniziali scaricati dal server con successo.")
            } catch (e: Exception) {
                val userMessage =
                    "Nessuna connessione a internet.\n" +
                        "Per il primo avvio è necessaria una connessione attiva per scaricare i quiz.\n" +
                        "Verifica la connessione e riprova."

                initialDataLoadState = InitialDataLoadState.Error(userMessage)
                Log.e("MainActivity", userMessage, e)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)

        val repo = quizApi as? RestQuizService
        if (repo != null && repo.hasLocalCache()) {
            // The splash stays up only when a cache exists, and only until the state leaves
            // Loading. A start without a cache does not hold the splash.
            splashScreen.setKeepOnScreenCondition { initialDataLoadState is InitialDataLoadState.Loading }
        }

        val updateManager = UpdateManagerFactory.create(this, AppHttpClient.client)
        updateManager.checkForUpdates()
        
        startLoadingInitialData()

        setContent {
            App(
                updateManager,
                initialDataLoadState,
                { startLoadingInitialData() },
                { finishAffinity() },
            )
        }
    }
}
