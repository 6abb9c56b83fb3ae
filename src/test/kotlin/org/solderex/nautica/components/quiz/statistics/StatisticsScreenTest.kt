/*
 * Drives the statistics screen from the app's launch and reads StatisticsViewModel state directly,
 * both over data seeded in setUp for an account of the stub server. setUp logs in without storing
 * the session, loads the quiz structure, resolves the view model and repository from Koin, and
 * writes answered results and exam papers under that user's keys. Tests then call logIn so that
 * the app sees the user. The first test checks figures on screen, a reset and a live topic
 * practice; the second checks the computed stats and which keys each reset clears.
 */
package org.solderex.nautica.components.quiz.statistics

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.annotation.Config
import org.solderex.nautica.AppTest
import org.solderex.nautica.InitialAppData
import org.solderex.nautica.LoginResponse
import org.solderex.nautica.MainActivity
import org.solderex.nautica.SessionManager
import org.solderex.nautica.StubServer
import org.solderex.nautica.account.login
import org.solderex.nautica.answer
import org.solderex.nautica.components.quiz.datamodel.ChartType
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.datamodel.QuizService
import org.solderex.nautica.components.quiz.datamodel.QuizTopic
import org.solderex.nautica.components.quiz.datamodel.QuizType
import org.solderex.nautica.components.quiz.datamodel.StoreStatisticsRepository
import org.solderex.nautica.di.statsRepoQualifier
import org.solderex.nautica.openQuizSelection
import org.solderex.nautica.utils.KeyGenerator
import org.solderex.nautica.utils.StatFilter
import org.solderex.nautica.waitForText

/**
 * J16 from the app's start (the selection's "Statistiche"), on the app's Koin graph, the real
 * repositories and RestQuizService against the stub server. Results are saved under the keys the
 * sessions use, for an account of the server.
 */
@Config(qualifiers = "h1500dp")
class StatisticsScreenTest : AppTest() {
    /**
     * An empty rule, since the activity is launched through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var session: LoginResponse
    /**
     * Every storage key below is built from this id, so the seeded data and the screens agree only
     * while the session names this user.
     */
    private val user get() = session.user.id
    private lateinit var repo: StoreStatisticsRepository
    private lateinit var vm: StatisticsViewModel
    private lateinit var data: InitialAppData
    private lateinit var topic: QuizTopic

    /**
     * Right answers carry the topic "Altro" and every wrong one carries wrongTopic, so a topic's
     * error count is the sum of the wrong answers of the papers that name it.
     */
    private fun exam(right: Int, wrong: Int, wrongTopic: String, maxErrors: Int = 4, date: Long = 0L) = ExamResult(
        List(right) { QuestionResult(it, "D", emptyList(), "A", "A", true, topic = "Altro") } +
            List(wrong) { QuestionResult(100 + it, "D", emptyList(), "B", "A", false, topic = wrongTopic) },
        date, maxErrors, 1800L, 60L
    )

    private val limitedRandomKey get() = KeyGenerator.getStorageKey(PracticeMode.Random(0, 0), ChartType.LIMITED, user)

    @Before
    fun setUp() = runBlocking {
        StubServer.start()
        session = login().data!!
        val koin = GlobalContext.get()
        val quiz = koin.get<QuizService>()
        data = InitialAppData.loadQuizStructureFromApi(quiz)
        // The first topic name in the server's per-topic totals, matched to its QuizTopic to get
        // its id.
        topic = quiz.getAllTopics().first { it.name == data.totalQuestionsByTopic.keys.first() }
        // The view model receives the loaded structure as a Koin parameter.
        vm = koin.get { parametersOf(data) }
        repo = koin.get(statsRepoQualifier)
        // Base random gets three answers, two right and one wrong; the Vela, limited random and
        // topic keys get one answer each.
        repo.addAnsweredResult(KeyGenerator.getRandomBaseKey(user), 1, true)
        repo.addAnsweredResult(KeyGenerator.getRandomBaseKey(user), 2, false)
        repo.addAnsweredResult(KeyGenerator.getRandomBaseKey(user), 3, true)
        repo.addAnsweredResult(KeyGenerator.getRandomVelaKey(user), 4, true)
        repo.addAnsweredResult(limitedRandomKey, 5, false)
        repo.addAnsweredResult(KeyGenerator.getByTopic(user, topic.id), 6, true)
        // Two base papers: 18/2 passes at the limit of 4 and 12/8 fails; their wrong answers give
        // the topic 2 + 8 = 10 errors. The Vela paper has no errors against a limit of 1.
        repo.saveExamResult(KeyGenerator.getExamBaseKey(user), exam(18, 2, topic.name, date = 1L))
        repo.saveExamResult(KeyGenerator.getExamBaseKey(user), exam(12, 8, topic.name, date = 2L))
        repo.saveExamResult(KeyGenerator.getExamVelaKey(user), exam(5, 0, "Vela", maxErrors = 1))
    }

    /**
     * Seeding ran logged out; saving the login response is what lets the app and the view model
     * see the user.
     */
    private fun logIn() = SessionManager.saveLoginResponse(session)

    @Test
    fun loggedOutPlaceholderThenSavedFiguresResetsAndAPractisedTopic(): Unit = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        val selection = compose.openQuizSelection(scenario)
        compose.onNodeWithText("Statistiche").performClick()
        // Logged out, the tab shows only the sign-in prompt; the seeded figures appear once the
        // session is saved.
        compose.waitForText("Accedi per consultare le tue statistiche")

        logIn()
        compose.waitForText("Performance Esami Base")
        // Exams tab: two base papers, one passed (2 errors) and one failed (8).
        compose.onAllNodesWithText("50% del tot.").assertCountEquals(2) // Superati and Falliti
        compose.onNodeWithText("\u2022 ${topic.name} (10 errori)").assertExists()
        // The base card's tiles open its charts: the average, then the papers by error count.
        compose.onAllNodesWithText("Svolti")[0].performClick()
        // Average score: (18/20 + 12/20) / 2 = (90% + 60%) / 2 = 75%.
        compose.onNodeWithText("75%").assertExists()
        compose.onAllNodesWithText("Superati")[0].performClick()
        // Each error-count chart holds one paper, hence 100%.
        compose.onNodeWithText("2 Errori: 1 (100%)").assertExists()
        compose.onAllNodesWithText("Falliti")[0].performClick()
        compose.onNodeWithText("8 Errori: 1 (100%)").assertExists()

        compose.onNodeWithText("Random").performClick()
        compose.onNodeWithText("3 / ${data.baseTotalQuestions}").assertExists()
        compose.onNodeWithText("2 Giuste, 1 Errate").assertExists()
        // The reset asks for confirmation before clearing; waitForIdle lets the reload settle
        // before the counts are read.
        compose.onNodeWithContentDescription("Azzera statistiche per Modalità Random (Quiz Base)").performClick()
        compose.onNodeWithText("Azzera").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("0 / ${data.baseTotalQuestions}").assertExists()
        // The Vela random key was not reset, so its one answer remains.
        compose.onNodeWithText("1 / ${data.sailTotalQuestions}").assertExists() // Vela is not named by that reset

        // Back on the selection, the base card shows the reset.
        compose.onNodeWithContentDescription("Torna indietro").performClick()
        // The selection's base card reads the same storage, so it shows the reset too.
        compose.waitForText("risposte 0/${data.baseTotalQuestions} · corrette 0 · errate 0")

        // A topic practised (one right, one wrong) counts against the server's total of that topic.
        compose.onAllNodesWithText("Pratica per Argomento")[0].performClick()
        compose.onNodeWithText("Meteorologia").performClick()
        compose.waitForText("Domanda 1 di")
        // Destructuring takes the session's first two questions, so the topic needs at least two.
        val (first, second) = selection.uiPracticeState.value.questionsForNavigation!!
        compose.answer(first, correct = true)
        compose.onNodeWithText("Avanti").performClick()
        compose.answer(second, correct = false)
        // Leaving asks for confirmation, hence the second "Esci".
        compose.onNodeWithContentDescription("Esci").performClick()
        compose.onNodeWithText("Esci").performClick()
        compose.waitForText("Statistiche")
        compose.onNodeWithText("Statistiche").performClick()
        compose.onNodeWithText("Argomenti").performClick()
        // The expected total comes from the server's aggregates, not from InitialAppData.
        val serverTotal = runBlocking { GlobalContext.get().get<QuizService>().getQuestionAggregatesByTopic() }
            .single { it.topicName == "Meteorologia" }.total
        compose.onNodeWithText("Meteorologia").assertExists()
        // Two answers, one right and one wrong, counted against that server total.
        compose.onNodeWithText("2 / $serverTotal").assertExists()
    }

    @Test
    fun perCategoryExamStatsAndResetsClearOnlyWhatTheyName() = runBlocking {
        logIn()
        // Refreshed after logIn, so the state is built for the saved user.
        vm.refreshStatistics(true)
        val state = vm.uiState.value
        with(state.baseExamStats) {
            assertEquals(listOf(2, 1, 1), listOf(totalSessions, passedSessions, failedSessions))
            assertEquals(75f, averageScorePercentage, 0.01f) // (90 + 60) / 2
            assertEquals(25f, averageErrorsPercentage, 0.01f) // 10 of 40
            // Each group holds one paper, so the minimum and maximum errors are 2 and 2 for passed
            // papers, 8 and 8 for failed ones.
            assertEquals(listOf(2, 2, 8, 8), listOf(minErrorsPassed, maxErrorsPassed, minErrorsFailed, maxErrorsFailed))
            assertEquals(listOf(TopicErrorCount(topic.name, 10)), topicsWithMostErrors)
        }
        assertEquals(1, state.velaExamStats.passedSessions)
        assertNull(state.velaExamStats.topicsWithMostErrors) // only the base card lists topics
        // The one seeded wrong answer under the limited key, counted against the limited total.
        assertEquals(Statistics(1, data.limitedTotalQuestions, 0, 1), state.randomLimitedStats)
        // The topic's one right answer, counted against that topic's total.
        assertEquals(Statistics(1, data.totalQuestionsByTopic[topic.name]!!, 1, 0), state.byTopicStats[topic.name])

        // Each reset names a filter and a category or topic; the checks below show the Vela exams
        // left in place.
        vm.resetStatisticsFor(StatFilter.EXAM_MODE, QuizType.BASE)
        vm.resetStatisticsFor(StatFilter.RANDOM_MODE, ChartType.LIMITED)
        vm.resetStatisticsFor(StatFilter.BY_TOPIC, topicName = topic.name)
        assertTrue(repo.getExamResults(KeyGenerator.getExamBaseKey(user)).isEmpty())
        assertTrue(repo.getAnsweredResults(limitedRandomKey).isEmpty())
        assertTrue(repo.getAnsweredResults(KeyGenerator.getByTopic(user, topic.id)).isEmpty())
        assertEquals(1, repo.getExamResults(KeyGenerator.getExamVelaKey(user)).size)
        // The view model's state shows the reset without a further refresh.
        assertEquals(0, vm.uiState.value.baseExamStats.totalSessions)

        // Logout order: the reset runs while the session still names the user, then the session goes.
        vm.resetStatistics()
        SessionManager.clearLoginResponse()
        // user is read from the captured session, so these keys still name the account after the
        // session is cleared.
        assertTrue(repo.getExamResults(KeyGenerator.getExamVelaKey(user)).isEmpty())
        assertTrue(repo.getAnsweredResults(KeyGenerator.getRandomBaseKey(user)).isEmpty())
    }
}
