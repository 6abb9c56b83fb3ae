package org.solderex.nautica.components.quiz.datamodel

// Orders entries by the size of their question list, largest first
class RestQuizServiceGetExamQuestionsComparator: Comparator<MutableMap.MutableEntry<Long, List<AbstractQuizQuestion>>> {
    /**
     * Swapped arguments give descending order; equal sizes return zero, so stable sorts keep input
     * order.
     */
    override fun compare(
        entry1: MutableMap.MutableEntry<Long, List<AbstractQuizQuestion>>,
        entry2: MutableMap.MutableEntry<Long, List<AbstractQuizQuestion>>
    ): Int = compareValues(entry2.value.size,entry1.value.size)
}
