package org.solderex.nautica.components.quiz.cartography

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.solderex.nautica.AppTest
import org.solderex.nautica.MainActivity
import org.solderex.nautica.StubServer
import org.solderex.nautica.components.quiz.SelectionViewModel
import org.solderex.nautica.components.quiz.datamodel.LocalStoreStatisticsRepository
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion
import org.solderex.nautica.openQuizSelection
import org.solderex.nautica.waitForText

/**
 * J14 (Entro 12 miglia) and J15 (Senza limiti) from the app's start, on the stub server's
 * problems: values inside and outside the ranges are marked, practice answers and exams are saved.
 */
@Config(qualifiers = "h1500dp")
class CartographyExerciseTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val results get() = LocalStoreStatisticsRepository(ApplicationProvider.getApplicationContext())

    /** Logged out, the results are kept under the keys of no user ("null"). */
    @Before
    fun startServer() = StubServer.start()

    /** Opens the selection's carteggio tab; the second category card (index 1) is Senza limiti. */
    private fun openCarteggio(test: (SelectionViewModel) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val vm = compose.openQuizSelection(scenario)
            compose.onNodeWithText("Carteggio").performClick()
            compose.waitForText("Carteggio senza limiti")
            test(vm)
        }

    @Test
    fun entro12PracticeRecordsTheAnswerThenAnExamIsSavedWithItsTime() = openCarteggio { vm ->
        compose.onAllNodesWithText("Pratica Random")[0].performClick()
        compose.waitForText("Conferma")
        val problem = vm.uiPracticeState.value.questionsForNavigation!!.first()
        answer(problem, wrong = 1)
        compose.onNodeWithText("Conferma").performClick()
        compose.onAllNodesWithText("❌ Fuori tolleranza").assertCountEquals(1)
        compose.onAllNodesWithText("✅ Valido (Entro la tolleranza)").assertCountEquals(problem.subQuestions.size - 1)
        compose.waitUntil(5_000) { runBlocking { results.getAnsweredResults("RANDOM_null_LIMITED") } == mapOf(problem.id to false) }
        compose.onNodeWithContentDescription("Esci").performClick()

        compose.waitForText("Modalità Esame")
        compose.onAllNodesWithText("Modalità Esame")[0].performClick()
        compose.waitForText("Esame Entro 12 Miglia")
        val paper = vm.uiExamState.value.questionsForNavigation!!.single()
        answer(paper, wrong = 1)
        compose.onNodeWithText("Conferma").performClick()
        assertSolutionShown(paper)
        Thread.sleep(1_200) // the exam timer counts whole seconds
        compose.onNodeWithText("Termina").performClick()
        // The problem has five values and passes with at least 4 in range; it is stored passed.
        assertEquals(5, paper.subQuestions.size)
        compose.onNodeWithText("🎉 Esercizio Superato!").assertExists()
        compose.onNodeWithText("INVIA").performClick()
        compose.waitForText("Carteggio senza limiti")
        val saved = results.getExamResults("EXAM_null_LIMITED").single()
        assertTrue(saved.passed)
        assertTrue("time taken ${saved.timeTakenSeconds}", saved.timeTakenSeconds in 1_000..60_000)
    }

    @Test
    fun senzaLimitiExamsAreSavedWithTheScreensVerdict() = openCarteggio { vm ->
        compose.onAllNodesWithText("Modalità Esame")[1].performClick()
        compose.waitForText("Esame Senza Limiti")
        val paper = vm.uiExamState.value.questionsForNavigation!!
        assertEquals(5, paper.size)
        // Three problems right, the fourth with one value out of range, the last left empty.
        paper.forEachIndexed { i, q ->
            if (i < 4) answer(q, wrong = if (i == 3) 1 else 0)
            compose.onNodeWithText("Conferma").performClick()
        }
        compose.onNodeWithText("🎉 Esercizio Superato!").assertExists()
        compose.onNodeWithText("Totale risposte valide: 3").assertExists()

        // The review opens at the first problem, all in range, with its solution; leaving it saves
        // the exam.
        compose.onNodeWithText("Nuova consegna").performClick()
        compose.onAllNodesWithText("✅ Valido (Entro la tolleranza)").assertCountEquals(paper[0].subQuestions.size)
        compose.onAllNodesWithText("❌ Fuori tolleranza").assertCountEquals(0)
        assertSolutionShown(paper[0])
        compose.onNodeWithContentDescription("Termina Revisione").performClick()
        compose.waitForText("Carteggio senza limiti")
        assertEquals(listOf(true), results.getExamResults("EXAM_null_UNLIMITED").map { it.passed })

        // A new paper with two problems right fails, and is stored failed.
        compose.onAllNodesWithText("Modalità Esame")[1].performClick()
        compose.waitForText("Esame Senza Limiti")
        vm.uiExamState.value.questionsForNavigation!!.forEachIndexed { i, q ->
            if (i < 2) answer(q, wrong = 0)
            compose.onNodeWithText("Conferma").performClick()
        }
        compose.onNodeWithText("❌ Esercizio Non Superato").assertExists()
        compose.onNodeWithText("Verifica finale").performClick()
        compose.waitForText("Carteggio senza limiti")
        assertEquals(listOf(false, true), results.getExamResults("EXAM_null_UNLIMITED").map { it.passed })
    }

    /**
     * The timer class is instrumented, so its System.currentTimeMillis reads Robolectric's clock,
     * which idleFor moves on: the exam time runs out without waiting for it.
     */
    @Test
    @Config(instrumentedPackages = ["org.solderex.nautica.components.quiz.cartography.CartographyTimerManager"])
    fun examsLeftEarlyOrOutOfTimeAreSavedFailed() = openCarteggio { vm ->
        // Senza limiti left after one problem right of five: stored failed.
        compose.onAllNodesWithText("Modalità Esame")[1].performClick()
        compose.waitForText("Esame Senza Limiti")
        answer(vm.uiExamState.value.questionsForNavigation!!.first(), wrong = 0)
        compose.onNodeWithText("Conferma").performClick()
        compose.onNode(hasContentDescription("Indietro") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Chiudi").performClick()
        compose.waitUntil(5_000) { results.getExamResults("EXAM_null_UNLIMITED").isNotEmpty() }
        assertEquals(listOf(false), results.getExamResults("EXAM_null_UNLIMITED").map { it.passed })

        // A new paper whose hour runs out ends and is stored failed, with the whole hour.
        compose.waitForText("Carteggio senza limiti")
        compose.onAllNodesWithText("Modalità Esame")[1].performClick()
        compose.waitForText("Esame Senza Limiti")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))
        compose.waitUntil(15_000) { results.getExamResults("EXAM_null_UNLIMITED").size == 2 }
        assertEquals(listOf(false, false), results.getExamResults("EXAM_null_UNLIMITED").map { it.passed })
        assertEquals(3_600, results.getExamResults("EXAM_null_UNLIMITED").first().timeTakenSeconds / 1_000)

        // The same for Entro 12 miglia after its 20 minutes.
        compose.waitForText("Carteggio senza limiti")
        compose.onAllNodesWithText("Modalità Esame")[0].performClick()
        compose.waitForText("Esame Entro 12 Miglia")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(21))
        compose.waitUntil(15_000) { results.getExamResults("EXAM_null_LIMITED").isNotEmpty() }
        assertEquals(listOf(false), results.getExamResults("EXAM_null_LIMITED").map { it.passed })
    }

    @Test
    fun practiceWithNoProblemsLeftShowsTheFinishedRound() {
        val entro12 = setContent { Entro12CartographyScreen(questions = emptyList(), isExam = false, isEmpty = true, onFinished = { _, _, _, _ -> }, onBack = {}) }
        compose.onNodeWithText("🎉 Hai completato tutti i problemi di questo argomento!").assertExists()
        compose.onNodeWithText("Ricomincia / Resetta").assertExists()
        entro12.pause().stop().destroy()
        setContent { SenzaLimitiCartographyScreen(questions = emptyList(), isExam = false, isEmpty = true, onFinished = { _, _, _, _ -> }, onBack = {}) }
        compose.onNodeWithText("🎉 Hai completato tutti i problemi di questo argomento!").assertExists()
        compose.onNodeWithText("Nuova Prova!").assertExists()
    }

    private fun setContent(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { it.get().setContent(content = content) }

    private fun assertSolutionShown(question: QuizQuestion) {
        val step = CartographyExplanationParser.parseExplanationSteps(question.explanation, question.imageName).first()
        compose.onNodeWithText("${step.stepNumber}. ${step.title}").assertExists()
    }

    /**
     * Types a value inside each sub-question's range, except for the first [wrong] ones, which get
     * a value outside it.
     */
    private fun answer(question: QuizQuestion, wrong: Int) {
        // The session is a dialog over the app, whose drawer has text fields of its own.
        val fields = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        var field = 0
        question.subQuestions.forEachIndexed { i, sq ->
            val out = i < wrong
            val values = when (sq.tipo) {
                "COORDINATE" -> {
                    val lat = (sq.latPrimiMin!! + sq.latPrimiMax!!) / 2 + if (out) 3.0 else 0.0
                    val lon = (sq.lonPrimiMin!! + sq.lonPrimiMax!!) / 2
                    listOf(
                        formatRawCoordinatePair(sq.latGradi, lat, sq.emisferoLat!!, isLatitude = true),
                        formatRawCoordinatePair(sq.lonGradi, lon, sq.emisferoLon!!, isLatitude = false)
                    )
                }
                "ORARIO" -> {
                    val min = sq.valoreMinMinuti ?: minutes(sq.valoreMinStringa!!)
                    val max = sq.valoreMaxMinuti ?: minutes(sq.valoreMaxStringa!!)
                    val t = ((min + max) / 2).toInt() + if (out) 60 else 0
                    listOf("%02d%02d".format(t / 60, t % 60))
                }
                else -> listOf(((sq.valoreMin!! + sq.valoreMax!!) / 2 + if (out) 50.0 else 0.0).toString())
            }
            values.forEach { fields[field++].performScrollTo().performTextInput(it) }
        }
    }

    private fun minutes(hhmm: String) = hhmm.substringBefore(":").toDouble() * 60 + hhmm.substringAfter(":").toDouble()
}
