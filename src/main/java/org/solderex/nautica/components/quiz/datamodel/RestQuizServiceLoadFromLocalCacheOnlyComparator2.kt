package org.solderex.nautica.components.quiz.datamodel

class RestQuizServiceLoadFromLocalCacheOnlyComparator2: Comparator<QuizTopic> {

    /**
     * Orders topics by ascending id; equal ids compare as zero.
     */
    override fun compare(o1: QuizTopic, o2: QuizTopic): Int = compareValues(o1.id,o2.id)

}
