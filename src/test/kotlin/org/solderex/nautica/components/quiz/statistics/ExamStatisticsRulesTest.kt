/*
 * Checks the ExamResult pass/fail arithmetic and the two donut aggregations over hand-built
 * papers, with no Android or storage involved. The q and exam helpers build every paper, so each
 * test reads as counts of right, wrong and blank answers against an error limit.
 */
package org.solderex.nautica.components.quiz.statistics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The exam rules the statistics rest on: pass/fail and counts, and the donut aggregations. */
class ExamStatisticsRulesTest {

    /**
     * Every question's right answer is "A"; an unanswered one has a null given answer but keeps
     * whatever correct flag is passed in.
     */
    private fun q(correct: Boolean, answered: Boolean = true, topic: String? = null) =
        QuestionResult(1, "Domanda", listOf("A", "B"), if (answered) "A" else null, "A", correct, null, topic)

    private fun exam(right: Int, wrong: Int, blank: Int = 0, maxErrors: Int = 4, date: Long = 0L) =
        ExamResult(List(right) { q(true) } + List(wrong) { q(false) } + List(blank) { q(true, answered = false) },
            date, maxErrors, 1800L, 600L)

    @Test
    fun unansweredQuestionsCountAsErrorsForPassFail() {
        val e = exam(right = 15, wrong = 2, blank = 3)
        assertEquals(20, e.totalQuestions)
        assertEquals(15, e.correctCount) // a blank flagged correct is not correct
        assertEquals(2, e.incorrectCount)
        assertEquals(3, e.unansweredCount)
        // Final errors add blanks to wrong answers: 2 + 3 = 5, which is over the limit of 4.
        assertEquals(5, e.finalIncorrectCount)
        assertFalse(e.passed) // 5 > 4 although only 2 answers were wrong
        // The score is right answers over all questions: 15 / 20 = 75%.
        assertEquals(75f, e.scorePercentage, 0.01f)

        assertTrue(exam(right = 16, wrong = 4).passed) // exactly the limit passes
        // A paper no larger than the error limit needs every answer right.
        assertFalse(exam(right = 2, wrong = 1, maxErrors = 4).passed)
        assertTrue(exam(right = 3, wrong = 0, maxErrors = 4).passed)
        assertEquals(0f, ExamResult(emptyList(), 0L, 4, 0L, 0L).scorePercentage)
    }

    @Test
    fun passedExamsAreCountedForEveryErrorValueUpToTheLimit() {
        val history = listOf(exam(20, 0), exam(18, 2), exam(18, 2), exam(10, 10))
        val items = aggregatePassedExamsByErrors(history, 4)
        assertEquals(listOf("0 Errori", "1 Errore", "2 Errori", "3 Errori", "4 Errori"), items.map { it.label })
        // Passed buckets run from 0 up to the limit; the failed 10-error paper is left out, and
        // the label for one error is singular.
        assertEquals(listOf(1, 0, 2, 0, 0), items.map { it.count })
    }

    @Test
    fun failedExamsRunFromAboveTheLimitToTheWorstWithGapsAtZero() {
        val history = listOf(exam(14, 6), exam(11, 9), exam(20, 0))
        val items = aggregateFailedExamsByErrors(history, 4)
        assertEquals((5..9).map { "$it Errori" }, items.map { it.label })
        // Buckets run from 5 to the worst failed paper (9) and are zero-filled where no paper
        // fell; a history with no failed paper gives no buckets.
        assertEquals(listOf(0, 1, 0, 0, 1), items.map { it.count })
        assertTrue(aggregateFailedExamsByErrors(listOf(exam(20, 0)), 4).isEmpty())
    }
}
