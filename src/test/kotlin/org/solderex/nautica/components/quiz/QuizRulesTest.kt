/*
 * Checks the selection view model's practice and exam rules without UI, using the app's
 * RestQuizService and LocalStoreStatisticsRepository against StubServer, which is started once for
 * the class. Tests call view model methods, then idle the main looper in await until the expected
 * state appears, because results arrive there asynchronously. The practice tests follow batches
 * through answering, reloading, error review and resets. The exam test builds papers for each
 * category and scores them at the error limit and one error over it.
 */
package org.solderex.nautica.components.quiz

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.solderex.nautica.AppTestRunner
import org.solderex.nautica.StubServer
import org.solderex.nautica.components.quiz.datamodel.Category
import org.solderex.nautica.components.quiz.datamodel.LocalStoreStatisticsRepository
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.datamodel.QuizType
import org.solderex.nautica.components.quiz.datamodel.RestQuizService
import org.solderex.nautica.network.getBaseUrl
import org.solderex.nautica.network.getPlatformHttpClient
import org.solderex.nautica.utils.KeyGenerator

/**
 * The rules the quiz jobs rest on, through SelectionViewModel with the app's RestQuizService and
 * statistics store against the stub server.
 */
@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class QuizRulesTest {

    /**
     * One repository serves as both the statistics store and the exam result store; the view model
     * is returned only after the first random stats have loaded.
     */
    private fun newViewModel(): SelectionViewModel {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val repository = LocalStoreStatisticsRepository(context)
        return SelectionViewModel(RestQuizService(getPlatformHttpClient(), getBaseUrl(), context), repository, repository, context)
            .also { vm -> await { vm.uiPracticeState.value.randomStats.isNotEmpty() } }
    }

    /**
     * Idles before each check so posted results are applied, and fails with the message once 15
     * seconds have passed.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condizione non raggiunta" }
            Thread.sleep(20)
        }
    }

    /**
     * The current practice batch; null until a mode has loaded one.
     */
    private fun SelectionViewModel.pool() = uiPracticeState.value.questionsForNavigation

    /**
     * Answers every question in the batch, with its index deciding right or wrong, then waits
     * until the stats object changes, which shows the answers were counted.
     */
    private fun SelectionViewModel.answerAll(correct: (Int) -> Boolean) {
        val before = uiPracticeState.value.randomStats
        pool()!!.forEachIndexed { i, q -> onPracticeQuestionAnswered(q.id, correct(i)) }
        await { uiPracticeState.value.randomStats != before }
    }

    @Test
    fun errorReviewWalksTheWrongAnswersUntilReset() {
        val vm = newViewModel()
        vm.selectPracticeMode(QuizType.BASE, null, onlyErrors = false)
        await { vm.pool() != null }
        val batch = vm.pool()!!
        // A practice batch holds 10 questions.
        assertEquals(10, batch.size)
        vm.answerAll { it >= 3 } // three wrong answers
        assertEquals(3, vm.uiPracticeState.value.randomStats[QuizType.BASE]!!.errors)
        // The next batch leaves out what was answered.
        vm.loadPracticeSessionPool()
        // Waits for a different list, then checks that no question from the answered batch comes
        // back.
        await { vm.pool() != batch }
        assertTrue(vm.pool()!!.none { q -> batch.any { it.id == q.id } })

        // Ends the current navigation so that the next mode selection starts fresh.
        vm.onPracticeNavigationDone()
        vm.selectPracticeMode(QuizType.BASE, null, onlyErrors = true)
        await { vm.pool() != null }
        // The first three answers were the wrong ones, so the review must offer exactly those
        // questions.
        val wrong = batch.take(3).map { it.id }.toSet()
        assertEquals(wrong, vm.pool()!!.map { it.id }.toSet())
        vm.answerAll { it == 0 } // one corrected, two still wrong, all reviewed
        assertEquals(2, vm.uiPracticeState.value.randomStats[QuizType.BASE]!!.errors)
        vm.loadPracticeSessionPool()
        // Every error has been reviewed, so the next load is empty and noMoreQuestions is set,
        // even though two errors remain.
        await { vm.pool()!!.isEmpty() }
        assertTrue(vm.uiPracticeState.value.noMoreQuestions)
        // A new review round brings back only the answers still wrong.
        vm.resetErrorReviewProgress()
        await { vm.pool()!!.isNotEmpty() }
        assertEquals(2, vm.pool()!!.size)
    }

    @Test
    fun exhaustedCategoryHasNoMoreQuestionsUntilReset() {
        val vm = newViewModel()
        vm.selectPracticeMode(QuizType.SAILING, null, onlyErrors = false)
        // Answers everything correctly and reloads until a batch comes back empty, which leaves
        // all sailing questions answered, 15 in all.
        while (true) {
            await { vm.pool() != null && !vm.uiPracticeState.value.isLoading }
            if (vm.pool()!!.isEmpty()) break
            vm.answerAll { true }
            vm.loadPracticeSessionPool()
            Thread.sleep(50)
        }
        assertTrue(vm.uiPracticeState.value.noMoreQuestions)
        assertEquals(15, vm.uiPracticeState.value.randomStats[QuizType.SAILING]!!.answered)

        // Started again from the selection: nothing to open, the dialog's case.
        vm.onPracticeNavigationDone()
        vm.selectPracticeMode(QuizType.SAILING, null, onlyErrors = false)
        await { vm.uiPracticeState.value.noMoreQuestions }
        // Selecting an exhausted category opens nothing: the pool stays null and noMoreQuestions
        // is set.
        assertNull(vm.pool())
        // Clears this category's practice stats and reloads, giving a full batch of 10 with zero
        // answered.
        vm.resetCurrentPracticeStatisticsAndReload()
        await { vm.pool() != null }
        assertEquals(10, vm.pool()!!.size)
        assertEquals(0, vm.uiPracticeState.value.randomStats[QuizType.SAILING]!!.answered)
    }

    @Test
    fun examPapersPassOrFailByTheCategoryLimits() {
        val vm = newViewModel()
        // For each category it builds two papers: one with exactly maxErrors wrong answers and one
        // with a single error more.
        fun exam(category: Category, size: Int, maxErrors: Int, minutes: Long) {
            for (errors in listOf(maxErrors, maxErrors + 1)) {
                // Ends the previous exam's navigation before a new paper is triggered.
                vm.onExamNavigationDone()
                vm.triggerNewExamSession(category)
                await { vm.uiExamState.value.questionsForNavigation != null }
                val state = vm.uiExamState.value
                val mode = state.modeForNavigation as PracticeMode.Exam
                assertEquals(size, state.questionsForNavigation!!.size)
                assertEquals(maxErrors, mode.maxErrorsAllowed)
                // The duration is in milliseconds, for example 30 minutes is 1,800,000.
                assertEquals(minutes * 60_000, state.totalExamDurationMillis)
                // The first errors questions are answered wrong and the rest right, for example 4
                // wrong out of 20 for BASE at the limit.
                val answers = state.questionsForNavigation!!.mapIndexed { i, q -> q.id to (i >= errors) }.toMap()
                vm.saveExamResult(answers, 1000L)
            }
            // Reads the history under the exam storage key for this category.
            val history = vm.examResultRepository.getExamResults(
                KeyGenerator.getStorageKey(PracticeMode.Exam(category, 0, 0), category, null))
            assertEquals(listOf(false, true), history.map { it.passed }) // newest first
            // Exam stats count papers: 2 taken, of which 1 passed.
            await { vm.uiExamState.value.examStats[category]?.answered == 2 }
            assertEquals(1, vm.uiExamState.value.examStats[category]!!.correct)
        }
        exam(QuizType.BASE, 20, 4, 30)
        exam(QuizType.SAILING, 5, 1, 15)
        // After four saved papers, noMoreQuestions is still false for exams.
        assertFalse(vm.uiExamState.value.noMoreQuestions)
    }

    companion object {
        /**
         * Started once for the whole class, so all its tests share one server and its stored
         * state.
         */
        @BeforeClass @JvmStatic
        fun startServer() = StubServer.start()
    }
}
