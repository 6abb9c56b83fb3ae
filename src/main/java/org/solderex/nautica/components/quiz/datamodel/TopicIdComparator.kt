package org.solderex.nautica.components.quiz.datamodel

class TopicIdComparator : Comparator<QuizTopic> {
    /**
     * Orders topics by ascending id; equal ids compare as zero.
     */
    override fun compare(first: QuizTopic, second: QuizTopic): Int = compareValues(first.id, second.id)
}
