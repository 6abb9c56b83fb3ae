/*
 * Builds storage key strings from a practice mode, a user id and either a category key or a topic
 * id; the helper methods fix the mode and category so callers only pass the user. Keys take the
 * form PREFIX_userId_suffix, and a null user id, category or topic is interpolated as the text
 * "null".
 */
package org.solderex.nautica.utils

import org.solderex.nautica.components.quiz.datamodel.Category
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.datamodel.QuizTopic
import org.solderex.nautica.components.quiz.datamodel.QuizType

object KeyGenerator {

    fun getStorageKey(
        mode: PracticeMode,
        category: Category? = null,
        userId: Long?,
        topic: QuizTopic? = null
    ): String {
        // Only the mode's type picks the prefix; its constructor arguments never reach the key, so
        // user 7 with a BASE category gives "RANDOM_7_" followed by that category's key.
        return when (mode) {
            is PracticeMode.ByTopic -> "TOPIC_${userId}_${topic?.id}"
            is PracticeMode.Random -> "RANDOM_${userId}_${category?.key}"
            is PracticeMode.Exam -> "EXAM_${userId}_${category?.key}"
        }
    }

    fun getRandomBaseKey(userId: Long?): String {
        return getStorageKey(
            mode = PracticeMode.Random(0, 0),
            category = QuizType.BASE,
            userId = userId
        )
    }

    fun getRandomVelaKey(userId: Long?): String {
        return getStorageKey(
            mode = PracticeMode.Random(0, 0),
            category = QuizType.SAILING,
            userId = userId
        )
    }

    fun getExamBaseKey(userId: Long?): String {
        return getStorageKey(
            mode = PracticeMode.Exam(QuizType.BASE, 3600L, 5),
            category = QuizType.BASE,
            userId = userId
        )
    }

    fun getExamVelaKey(userId: Long?): String {
        return getStorageKey(
            mode = PracticeMode.Exam(QuizType.SAILING, 3600L, 5),
            category = QuizType.SAILING,
            userId = userId
        )
    }

    /**
     * Yields the same key that getStorageKey gives for ByTopic with any topic of this id.
     */
    fun getByTopic(userId: Long?, topicId: Long): String {
        // Only the topic id ends up in the key; the other fields are placeholders.
        val fakeTopic = QuizTopic(topicId, "Nome del punto di interesse", 1)
        return getStorageKey(
            mode = PracticeMode.ByTopic,
            category = null,
            userId = userId,
            topic = fakeTopic
        )
    }
}
