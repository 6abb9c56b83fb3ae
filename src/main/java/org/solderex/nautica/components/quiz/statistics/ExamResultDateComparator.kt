package org.solderex.nautica.components.quiz.statistics

import kotlin.comparisons.compareValues

/**
 * Sorts by dateCompleted ascending; compareValues puts a null date, where allowed, first.
 */
class ExamResultDateComparator : Comparator<ExamResult> {
    override fun compare(o1: ExamResult, o2: ExamResult): Int {
        return compareValues(o1.dateCompleted, o2.dateCompleted)
    }
}
