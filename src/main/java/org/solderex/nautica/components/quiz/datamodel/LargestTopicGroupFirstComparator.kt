package org.solderex.nautica.components.quiz.datamodel

// Orders entries by the size of their question list, largest first
class LargestTopicGroupFirstComparator: Comparator<MutableMap.MutableEntry<Long, List<AbstractQuizQuestion>>> {
    /**
     * Swapped arguments give descending order; equal sizes return zero, so stable sorts keep input
     * order.
     */
    override fun compare(
        first: MutableMap.MutableEntry<Long, List<AbstractQuizQuestion>>,
        second: MutableMap.MutableEntry<Long, List<AbstractQuizQuestion>>
    ): Int = compareValues(second.value.size,first.value.size)
}
