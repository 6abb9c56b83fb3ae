/*
 * Orders exam results by ascending dateCompleted via compareValues, which places a null before any
 * non-null value.
 */
package org.solderex.nautica.components.quiz.statistics

import kotlin.comparisons.compareValues

class ExamResultDateComparator : Comparator<ExamResult> {
    override fun compare(first: ExamResult, second: ExamResult): Int {
        return compareValues(first.dateCompleted, second.dateCompleted)
    }
}
