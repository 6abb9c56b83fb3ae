/*
 * Drives quiz selection, a practice session and an exam through MainActivity, logged in as the
 * seeded user before each test. openSelection launches the app, goes to the selection screen and
 * hands the SelectionViewModel to the test. The test reads questions from the view model's state
 * and answers them right or wrong on screen. Stored answers and exam results are then checked in
 * LocalStoreStatisticsRepository, under keys built from the mode, the user id and the category.
 */
package org.solderex.nautica.components.quiz

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config
import org.solderex.nautica.AppTest
import org.solderex.nautica.LoginRequest
import org.solderex.nautica.MainActivity
import org.solderex.nautica.SessionManager
import org.solderex.nautica.StubServer
import org.solderex.nautica.components.quiz.datamodel.LocalStoreStatisticsRepository
import org.solderex.nautica.network.services.AccountService
import org.solderex.nautica.answer
import org.solderex.nautica.awaitOnMainLooper
import org.solderex.nautica.openQuizSelection
import org.solderex.nautica.waitForText

/** J11 (quiz selection), J12 (practice session) and J13 (exam), from the app's start. */
@Config(qualifiers = "h1500dp")
class QuizJobsTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each read builds a repository over the application context.
     */
    private val results get() = LocalStoreStatisticsRepository(ApplicationProvider.getApplicationContext())

    @Before
    fun logIn() {
        StubServer.start()
        // Gets AccountService from Koin, the instance the app itself resolves; data!! fails the
        // test if the login returns no data.
        val login = runBlocking { GlobalContext.get().get<AccountService>().userLogin(LoginRequest("mario.rossi@example.com", "Timone2024!")) }
        SessionManager.saveLoginResponse(login.data!!)
    }

    /**
     * Read after login, since the storage keys checked below include this id.
     */
    private val userId get() = SessionManager.getLoginResponse()!!.user.id

    /**
     * The activity is closed once the test block returns.
     */
    private fun openSelection(test: (SelectionViewModel) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { test(compose.openQuizSelection(it)) }

    /** Waits idling the main looper, where the view model's calls resume. */
    private fun until(condition: () -> Boolean) = compose.awaitOnMainLooper(100, 15_000, condition)

    @Test
    fun selectionShowsTheCategoriesWithModesExamsAndCounts() = openSelection {
        // Waits for the category counts to load before checking the rest of the screen.
        compose.waitForText("54 domande")
        compose.onNodeWithText("Quiz base").assertExists()
        compose.onNodeWithText("15 domande", substring = true).assertExists()
        assertEquals(2, compose.onAllNodesWithText("Pratica Random").fetchSemanticsNodes().size)
        assertEquals(2, compose.onAllNodesWithText("Solo errori (0)").fetchSemanticsNodes().size)
        assertEquals(2, compose.onAllNodesWithText("Modalità Esame").fetchSemanticsNodes().size)
        compose.onAllNodesWithText("Pratica per Argomento")[0].performClick()
        compose.onNodeWithText("Teoria dello scafo").assertExists()
        compose.onNodeWithText("Normativa").assertExists()
        compose.onNodeWithText("Carteggio").performClick()
        compose.waitForText("Carteggio entro 12 miglia")
        compose.onNodeWithText("Carteggio senza limiti").assertExists()
        assertEquals(2, compose.onAllNodesWithText("6 domande", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun practiceRecordsTheAnswerShowsItWrongAndReviewsIt() = openSelection { vm ->
        compose.onAllNodesWithText("Pratica Random")[1].performClick()
        compose.waitForText("Domanda 1 di 10")
        // Reads the first question from the view model so the answer helper knows which option is
        // right and which is wrong.
        val question = vm.uiPracticeState.value.questionsForNavigation!!.first()
        // A wrong answer shows both markers: the chosen option as wrong and the right one as
        // correct.
        compose.answer(question, correct = false)
        compose.onNodeWithContentDescription("Risposta Errata").assertExists()
        compose.onNodeWithContentDescription("Risposta Corretta").assertExists()
        compose.waitForText("Risposte: 1/15")
        // The answer is saved at once under the random practice key for this user and category, as
        // question id mapped to false.
        assertEquals(mapOf(question.id to false), runBlocking { results.getAnsweredResults("RANDOM_${userId}_SAILING") })
        compose.onNodeWithText("Avanti").performClick()
        compose.waitForText("Domanda 2 di 10")

        // Leaving asks for confirmation; the second Esci click is the dialog's button.
        compose.onNodeWithContentDescription("Esci").performClick()
        compose.onNodeWithText("Esci").performClick()
        // Back on the selection, the error count includes the wrong answer, and the error review
        // opens just that question.
        compose.waitForText("Solo errori (1)")
        compose.onNodeWithText("Solo errori (1)").performClick()
        compose.waitForText("Domanda 1 di 1")
        compose.onNodeWithText(question.questionText).assertExists()
    }

    @Test
    fun examFinishedPassesThenANewPaperTimedOutFailsBothSaved() = openSelection { vm ->
        compose.onAllNodesWithText("Modalità Esame")[1].performClick()
        compose.waitForText("Termina Esame")
        val paper = vm.uiExamState.value.questionsForNavigation!!
        assertEquals(5, paper.size)
        // Only the first of the 5 answers is wrong, so 1 error, within the allowed maximum of 1,
        // passes.
        paper.forEachIndexed { i, q -> compose.answer(q, correct = i > 0, confirm = "Conferma risposta") }
        compose.onNodeWithText("Termina Esame e Vedi Risultati").performClick()
        compose.waitForText("Esame superato")
        compose.onNodeWithText("Errori: 1 su 5 domande (massimo 1)").assertExists()
        assertEquals(listOf(true), results.getExamResults("EXAM_${userId}_SAILING").map { it.passed })

        compose.onNodeWithContentDescription("Torna alla Revisione Domande").performClick()
        compose.onNodeWithText("Nuova Scheda").performClick()
        // Waits for a paper that differs from the first before changing its state.
        until { vm.uiExamState.value.questionsForNavigation.let { it != null && it != paper } }
        compose.waitForText("Termina Esame")
        // A short limit, so the paper times out unanswered.
        vm._uiExamState.update { it.copy(totalExamDurationMillis = 2_000) }
        // Nothing is answered, so when the two-second limit runs out all 5 questions count as
        // errors and the paper fails.
        until { compose.onAllNodesWithText("Esame non superato").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Errori: 5 su 5 domande (massimo 1)").assertExists()
        // The history lists the newest first: the timed-out failure ahead of the earlier pass.
        assertEquals(listOf(false, true), results.getExamResults("EXAM_${userId}_SAILING").map { it.passed })
    }
}
