/*
 * Every request is a JSON POST whose reply is an ApiResponse, which request unwraps or throws on.
 * The five cached lists live in one QuizCache snapshot. It is replaced whole, never edited in
 * place, and written to disk after each fetch. Each getter fetches its list only while the
 * snapshot's copy is empty, so it works with or without a prior loadFromLocalCacheOnly or
 * refreshAllDataFromServer. Counts, and the random, topic and exam picks, always go to the server.
 */
package org.solderex.nautica.components.quiz.datamodel

import android.content.Context
import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.solderex.nautica.ApiResponse
import org.solderex.nautica.Config
import org.solderex.nautica.components.quiz.cartography.CartographyQuestionDto
import org.solderex.nautica.components.quiz.cartography.CartographyTopicDto
import org.solderex.nautica.components.quiz.cartography.toDomainModel
import java.io.File

/**
 * Quiz data from the REST API (controllers and actions in Config), kept in memory and in a disk
 * cache in the app's files, so a later start can show it at once (MainActivity's cache-first path).
 * Picks (random, by topic, by id, exam) are asked of the server; topic ids of the carteggio
 * categories, and the ChartType categories, go to the carteggio controller.
 */
class RestQuizService(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    context: Context
) : QuizService {

    /**
     * Every field has a default, so a cache file missing a list still decodes, with that list
     * empty.
     */
    @Serializable
    private data class QuizCache(
        val questions: List<QuizQuestion> = emptyList(),
        val topics: List<QuizTopic> = emptyList(),
        val aggregates: List<QuestionCountPerTopicDto> = emptyList(),
        val cartographyQuestions: List<QuizQuestion> = emptyList(),
        val cartographyTopics: List<QuizTopic> = emptyList()
    )

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val cacheFile = File(context.filesDir, CACHE_FILE_NAME)

    /**
     * Volatile, so a snapshot assigned on one thread is seen by readers on others.
     */
    @Volatile private var cache = QuizCache()

    /**
     * Checks only that the file exists, not that it can be read.
     */
    fun hasLocalCache(): Boolean = cacheFile.exists()

    /**
     * Reads the disk cache into memory; false when it is missing or unreadable.
     */
    suspend fun loadFromLocalCacheOnly(): Boolean = withContext(Dispatchers.IO) {
        try {
            val loaded = json.decodeFromString(QuizCache.serializer(), cacheFile.readText())
            // Topics are sorted again on load so they come out in the same order as freshly
            // fetched ones.
            cache = loaded.copy(
                topics = loaded.topics.sortedWith(TopicIdComparator()),
                cartographyTopics = loaded.cartographyTopics.sortedWith(TopicIdComparator())
            )
            // Only the question list decides the result; a cache with no questions is still kept
            // in memory.
            loaded.questions.isNotEmpty()
        } catch (e: Exception) {
            Log.w(TAG, "Cache locale non leggibile: ${e.message}")
            false
        }
    }

    /**
     * Downloads every list again and rewrites the cache. Never throws: a failure keeps the data in
     * memory and on disk as it was.
     */
    suspend fun refreshAllDataFromServer() {
        try {
            // The five requests run one after another, and the snapshot is assigned only when all
            // succeed, so a failure leaves nothing half-replaced.
            cache = QuizCache(
                questions = fetchQuestions(),
                topics = fetchTopics(),
                aggregates = fetchAggregates(),
                cartographyQuestions = fetchCartographyQuestions(),
                cartographyTopics = fetchCartographyTopics()
            )
            saveCache()
        } catch (e: Exception) {
            Log.w(TAG, "Aggiornamento dati dal server fallito: ${e.message}")
        }
    }

    override suspend fun getAllQuestions(): List<QuizQuestion> {
        // An empty list counts as not loaded, so a server that returns none is asked again on each
        // call.
        if (cache.questions.isEmpty()) update { it.copy(questions = fetchQuestions()) }
        return cache.questions
    }

    override suspend fun getAllTopics(): List<QuizTopic> {
        if (cache.topics.isEmpty()) update { it.copy(topics = fetchTopics()) }
        return cache.topics
    }

    override suspend fun getQuestionAggregatesByTopic(): List<QuestionCountPerTopicDto> {
        if (cache.aggregates.isEmpty()) update { it.copy(aggregates = fetchAggregates()) }
        return cache.aggregates
    }

    suspend fun getCartographyAllQuestions(): List<QuizQuestion> {
        if (cache.cartographyQuestions.isEmpty()) update { it.copy(cartographyQuestions = fetchCartographyQuestions()) }
        return cache.cartographyQuestions
    }

    suspend fun getCartographyTopics(): List<QuizTopic> {
        if (cache.cartographyTopics.isEmpty()) update { it.copy(cartographyTopics = fetchCartographyTopics()) }
        return cache.cartographyTopics
    }

    /**
     * Not cached: each call reaches the server.
     */
    override suspend fun getTotalQuestionCountForCategory(): List<StatisticCount> =
        request<List<StatisticCountDto>>(Config.QUIZ_CONTROLLER, Config.QUESTION_COUNT_ACTION).map { it.toDomainModel() }

    /**
     * Carteggio questions come from the cached carteggio list (its controller has no by-id action);
     * the other ids are asked of the quiz controller.
     */
    override suspend fun getRandomQuestionsForIdList(ids: List<Int>): List<QuizQuestion> {
        // May first download the whole carteggio list. With ids [3, 7, 9] and only 7 a carteggio
        // question, 7 comes from the cache and 3 and 9 from the server, and 7 comes first in the
        // result.
        val cartography = getCartographyAllQuestions().filter { it.id in ids }
        val otherIds = ids - cartography.map { it.id }.toSet()
        return cartography + if (otherIds.isEmpty()) emptyList() else questions(Config.QUIZ_CONTROLLER, Config.QUESTIONS_BY_IDS_ACTION, "", otherIds)
    }

    /**
     * Takes the first of the full random list; an empty reply becomes NoSuchElementException.
     */
    override suspend fun getRandomQuestion(category: Category, excludedIds: List<Int>): QuizQuestion =
        getRandomQuestions(category, excludedIds).firstOrNull()
            ?: throw NoSuchElementException("Nessuna domanda disponibile per ${category.displayName}")

    override suspend fun getRandomQuestions(category: Category, excludedIds: List<Int>): List<QuizQuestion> =
        if (category is ChartType) {
            cartographyQuestions(Config.CARTEGGIO_RANDOM_QUESTIONS_ACTION, category.key, excludedIds)
        } else {
            questions(Config.QUIZ_CONTROLLER, Config.RANDOM_QUESTION_ACTION, category.key, excludedIds)
        }

    /**
     * A topic id found among the carteggio topics, which are fetched if not loaded, is asked of
     * the carteggio controller.
     */
    override suspend fun getRandomQuestionsForTopic(topicId: Long, excludedIds: List<Int>): List<QuizQuestion> =
        if (getCartographyTopics().any { it.id == topicId }) {
            cartographyQuestions(Config.CARTEGGIO_TOPIC_QUESTIONS_ACTION, topicId.toString(), excludedIds)
        } else {
            questions(Config.QUIZ_CONTROLLER, Config.TOPIC_QUESTIONS_ACTION, topicId.toString(), excludedIds)
        }

    /**
     * The paper as the server composes it, its questions grouped by topic, largest group first.
     */
    override suspend fun getExamQuestions(category: Category, excludedIds: List<Int>): List<QuizQuestion> {
        val paper = if (category is ChartType) {
            cartographyQuestions(Config.CARTEGGIO_EXAM_QUESTIONS_ACTION, category.key, excludedIds)
        } else {
            questions(Config.QUIZ_CONTROLLER, Config.EXAM_QUESTIONS_ACTION, category.key, excludedIds)
        }
        // groupBy keeps topics in order of first appearance and the sort is stable, so topics A,
        // B, A, C, B, A give A A A B B C. toMutableMap gives the MutableEntry type the comparator
        // takes.
        return paper.groupBy { it.topicId }.toMutableMap().entries
            .sortedWith(LargestTopicGroupFirstComparator())
            .flatMap { it.value }
    }

    /**
     * Local test limits are chosen per topic, with the Vela flag taken from the topic name.
     */
    private suspend fun fetchQuestions(): List<QuizQuestion> =
        limited(questions(Config.QUIZ_CONTROLLER, Config.ALL_QUESTIONS_ACTION)) { topicId, isVela ->
            Config.getLocalLimitForTopic(topicId, isVela)
        }

    private suspend fun fetchTopics(): List<QuizTopic> =
        request<List<QuizTopicDto>>(Config.TOPIC_CONTROLLER, Config.ALL_QUESTIONS_ACTION)
            .map { it.toDomainModel() }
            .sortedWith(TopicIdComparator())

    private suspend fun fetchAggregates(): List<QuestionCountPerTopicDto> =
        request(Config.QUIZ_CONTROLLER, Config.QUESTION_COUNT_ACTION)

    /**
     * Every carteggio topic gets the same local limit.
     */
    private suspend fun fetchCartographyQuestions(): List<QuizQuestion> =
        limited(cartographyQuestions(Config.CARTEGGIO_ALL_QUESTIONS_ACTION)) { _, _ -> Config.LOCAL_LIMIT_CARTEGGIO_PER_TOPIC }

    /**
     * Carteggio topic DTOs are mapped here field by field into the shared QuizTopic type.
     */
    private suspend fun fetchCartographyTopics(): List<QuizTopic> =
        request<List<CartographyTopicDto>>(Config.CARTEGGIO_CONTROLLER, Config.CARTEGGIO_TOPICS_ACTION)
            .map { QuizTopic(id = it.id, name = it.name, categoryId = it.categoryId, topicImage = it.topicImage) }
            .sortedWith(TopicIdComparator())

    private suspend fun questions(controller: String, action: String, category: String = "", ids: List<Int> = emptyList()) =
        request<List<QuizQuestionDto>>(controller, action, category, ids).map { it.toDomainModel() }

    private suspend fun cartographyQuestions(action: String, category: String = "", ids: List<Int> = emptyList()) =
        request<List<CartographyQuestionDto>>(Config.CARTEGGIO_CONTROLLER, action, category, ids).map { it.toDomainModel() }

    /**
     * With the local test limits on and a local server, each topic keeps only its first questions.
     */
    private fun limited(questions: List<QuizQuestion>, limit: (Long, Boolean) -> Int): List<QuizQuestion> {
        // Unless both flags are on, the list passes through unchanged.
        if (!Config.LOCAL_TEST_LIMITS_ENABLED || !Config.IS_LOCAL) return questions
        // Grouping also reorders the output by topic; list.first() cannot fail because groupBy
        // makes no empty groups. With a limit of 2, a topic with 5 questions keeps its first 2.
        return questions.groupBy { it.topicId }
            .flatMap { (topicId, list) -> list.take(limit(topicId, list.first().topicName == "Vela")) }
    }

    private suspend inline fun <reified T> request(
        controller: String,
        action: String,
        category: String = "",
        ids: List<Int> = emptyList()
    ): T {
        // Controller and action travel in the query string and again in the JSON body, along with
        // category and ids.
        val response: ApiResponse<T> = httpClient.post("$baseUrl/index.php?controller=$controller&action=$action") {
            contentType(ContentType.Application.Json)
            setBody(QuizRequest(controller, action, category, ids))
        }.body()
        // Any code other than this one is an error, thrown with the server's code and message.
        if (response.code != "x0000") throw IllegalStateException("${response.code}: ${response.message}")
        // A success reply without data is an error as well.
        return response.data ?: throw IllegalStateException("Risposta senza dati ($controller/$action)")
    }

    /**
     * change runs first, often a network fetch. If it throws, the snapshot and the file stay as
     * they were, and the exception reaches the caller.
     */
    private suspend fun update(change: suspend (QuizCache) -> QuizCache) {
        cache = change(cache)
        saveCache()
    }

    /**
     * Write failures are only logged, so the copy in memory can be newer than the file.
     */
    private suspend fun saveCache() = withContext(Dispatchers.IO) {
        try {
            cacheFile.writeText(json.encodeToString(QuizCache.serializer(), cache))
        } catch (e: Exception) {
            Log.w(TAG, "Scrittura cache locale fallita: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "RestQuizService"
        /**
         * Stored directly in the app's filesDir.
         */
        private const val CACHE_FILE_NAME = "quiz_cache.json"
    }
}
