/*
 * Suspending contract for reading quiz questions, topics and per-category or per-topic counts;
 * several random lookups take a list of question ids to leave out.
 */
package org.solderex.nautica.components.quiz.datamodel

interface QuizService {
    suspend fun getAllQuestions(): List<QuizQuestion>

    suspend fun getTotalQuestionCountForCategory(): List<StatisticCount>

    suspend fun getRandomQuestionsForIdList(ids: List<Int>): List<QuizQuestion>

    suspend fun getRandomQuestion(category: Category, excludedIds: List<Int>): QuizQuestion

    suspend fun getRandomQuestions(category: Category, excludedIds: List<Int>): List<QuizQuestion>

    /**
     * Selects by topic id, a Long like QuizTopic.id, instead of by Category.
     */
    suspend fun getRandomQuestionsForTopic(topicId: Long, excludedIds: List<Int>): List<QuizQuestion>

    suspend fun getAllTopics(): List<QuizTopic>

    suspend fun getQuestionAggregatesByTopic(): List<QuestionCountPerTopicDto>

    suspend fun getExamQuestions(category: Category, excludedIds: List<Int>): List<QuizQuestion>
}
