package org.solderex.nautica.components.quiz.cartography

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertCountEquals
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.solderex.nautica.AppTestRunner
import org.solderex.nautica.StubServer
import org.solderex.nautica.components.quiz.datamodel.ChartType
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion
import org.solderex.nautica.components.quiz.datamodel.RestQuizService
import org.solderex.nautica.network.getBaseUrl
import org.solderex.nautica.network.getPlatformHttpClient

/**
 * J14 and J15 on the screens themselves, with exam papers composed by the stub server and loaded
 * through RestQuizService: answers inside and outside the ranges are marked, and the finished
 * exam reaches the caller with its result and the time the timer measured.
 */
@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class CartographyExerciseTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun setContent(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { it.get().setContent(content = content) }

    private class Finished(val score: Int, val passed: Boolean, val timeSpent: Long, val results: List<Boolean>)

    @Test
    fun entro12ExamMarksTheRangesAndReportsTheResult() {
        val paper = paper(ChartType.LIMITED)
        val question = paper.single()
        var finished: Finished? = null
        setContent {
            Entro12CartographyScreen(
                questions = paper, isExam = true,
                onFinished = { s, p, t, r -> finished = Finished(s, p, t, r) }, onBack = {}
            )
        }
        answer(question, wrong = 1)
        compose.onNodeWithText("Conferma").performClick()
        val subs = question.subQuestions.size
        compose.onAllNodesWithText("✅ Valido (Entro la tolleranza)").assertCountEquals(subs - 1)
        compose.onAllNodesWithText("❌ Fuori tolleranza").assertCountEquals(1)
        assertSolutionShown(question)

        Thread.sleep(1_200) // the exam timer counts whole seconds
        compose.onNodeWithText("Termina").performClick()
        // The problem passes with at least 4 values in range (the papers' problems have 4 to 6).
        val passes = subs - 1 >= 4
        compose.onNodeWithText(if (passes) "🎉 Esercizio Superato!" else "❌ Esercizio Non Superato").assertExists()
        compose.onNodeWithText("INVIA").performClick()
        val result = finished!!
        assertEquals(subs - 1, result.score)
        assertEquals(passes, result.passed)
        assertEquals(subs - 1, result.results.count { it })
        assertTrue("time spent ${result.timeSpent}", result.timeSpent in 1_000..60_000)
    }

    @Test
    fun senzaLimitiExamPassesWithThreeProblemsRight() {
        val paper = paper(ChartType.UNLIMITED)
        assertEquals(5, paper.size)
        var finished: Finished? = null
        setContent {
            SenzaLimitiCartographyScreen(
                questions = paper, isExam = true,
                onFinished = { s, p, t, r -> finished = Finished(s, p, t, r) }, onBack = {}
            )
        }
        // Three problems right, the fourth with one value out of range, the last left empty.
        paper.forEachIndexed { i, q ->
            if (i < 4) answer(q, wrong = if (i == 3) 1 else 0)
            compose.onNodeWithText("Conferma").performClick()
        }
        compose.onNodeWithText("🎉 Esercizio Superato!").assertExists()
        compose.onNodeWithText("Totale risposte valide: 3").assertExists()

        // The review opens at the first problem, all in range, with its solution; leaving it sends
        // the result.
        compose.onNodeWithText("Nuova consegna").performClick()
        compose.onAllNodesWithText("✅ Valido (Entro la tolleranza)").assertCountEquals(paper[0].subQuestions.size)
        compose.onAllNodesWithText("❌ Fuori tolleranza").assertCountEquals(0)
        assertSolutionShown(paper[0])
        compose.onNodeWithContentDescription("Termina Revisione").performClick()
        val result = finished!!
        assertEquals(3, result.score)
        assertTrue(result.passed)
        assertEquals(paper.take(4).sumOf { it.subQuestions.size } - 1, result.results.count { it })
    }

    @Test
    fun practiceWithNoQuestionsLeftShowsTheFinishedRound() {
        val entro12 = setContent { Entro12CartographyScreen(questions = emptyList(), isExam = false, isEmpty = true, onFinished = { _, _, _, _ -> }, onBack = {}) }
        compose.onNodeWithText("🎉 Hai completato tutti i problemi di questo argomento!").assertExists()
        compose.onNodeWithText("Ricomincia / Resetta").assertExists()
        entro12.pause().stop().destroy()
        setContent { SenzaLimitiCartographyScreen(questions = emptyList(), isExam = false, isEmpty = true, onFinished = { _, _, _, _ -> }, onBack = {}) }
        compose.onNodeWithText("🎉 Hai completato tutti i problemi di questo argomento!").assertExists()
        compose.onNodeWithText("Nuova Prova!").assertExists()
    }

    private fun assertSolutionShown(question: QuizQuestion) {
        val step = CartographyExplanationParser.parseExplanationSteps(question.explanation, question.imageName).first()
        compose.onNodeWithText("${step.stepNumber}. ${step.title}").assertExists()
    }

    private fun paper(category: ChartType): List<QuizQuestion> = runBlocking {
        RestQuizService(getPlatformHttpClient(), getBaseUrl(), ApplicationProvider.getApplicationContext())
            .getExamQuestions(category, emptyList())
    }

    /**
     * Types a value inside each sub-question's range, except for the first [wrong] ones, which get
     * a value outside it.
     */
    private fun answer(question: QuizQuestion, wrong: Int) {
        val fields = compose.onAllNodes(hasSetTextAction())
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

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() = StubServer.start()
    }
}
