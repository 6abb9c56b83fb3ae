package org.solderex.nautica

object Config {
    // =================================================================================
    // CONFIGURAZIONE FINALE PER RELEASE
    // =================================================================================
    val BASE_URL: String get() = serverUrl("https://www.app-backend.example/ulysses/") //LIVE

    /**
     * The one setting for the server's address: this system property, when set, replaces every
     * server address in the app (e.g. http://127.0.0.1:8080/ulysses/ for a local server).
     */
    const val SERVER_URL_PROPERTY = "odysseus.server.url"

    fun serverUrl(defaultUrl: String, path: String = ""): String =
        (System.getProperty(SERVER_URL_PROPERTY) ?: defaultUrl) + path

    // --- URL Derivati ---
    val VERSION_URL: String get() = "${BASE_URL}version/index.json"
    /**
     * The derived URLs rely on BASE_URL ending with a slash, for example
     * ".../ulysses/images/users/".
     */
    val PROFILE_PICS_URL: String get() = "${BASE_URL}images/users/"

    // --- CONTROLLER ---
    const val QUIZ_CONTROLLER = "quiz"
    const val TOPIC_CONTROLLER = "topics"
    const val CARTEGGIO_CONTROLLER = "carteggio"

    // --- AZIONI QUIZ/VELA ---
    const val ALL_QUESTIONS_ACTION = "allQuestions"
    const val TOPIC_QUESTIONS_ACTION = "topicQuestions"
    const val QUESTIONS_BY_IDS_ACTION = "questionsByIds"
    const val EXAM_QUESTIONS_ACTION = "examQuestions"
    const val QUESTION_COUNT_ACTION = "questionCounts"
    const val RANDOM_QUESTION_ACTION = "randomQuestions"

    // --- AZIONI CARTEGGIO ---
    const val CARTEGGIO_ALL_QUESTIONS_ACTION = "allQuestions"
    const val CARTEGGIO_TOPIC_QUESTIONS_ACTION = "topicQuestions"
    const val CARTEGGIO_EXAM_QUESTIONS_ACTION = "examQuestions"
    const val CARTEGGIO_QUESTION_COUNTS_ACTION = "questionCounts"
    const val CARTEGGIO_RANDOM_QUESTIONS_ACTION = "randomQuestions"
    const val CARTEGGIO_TOPICS_ACTION = "topics"

    // --- CONFIGURAZIONE APP ---
    const val GDPR_VERSION = "1.0"
    /**
     * This one is in milliseconds, while the timeouts below are in seconds.
     */
    const val FIRST_LAUNCH_TIMEOUT_MS = 12000L
    const val CONNECT_TIMEOUT_SECONDS = 15L
    const val READ_TIMEOUT_SECONDS = 20L
    const val WRITE_TIMEOUT_SECONDS = 20L

    // --- LIMITI TEST ---
    // Imposta a false per produrre l'app vera senza limiti
    var LOCAL_TEST_LIMITS_ENABLED = true
    
    /**
     * True only when BASE_URL points at the emulator host alias or at loopback.
     */
    val IS_LOCAL: Boolean
        get() = BASE_URL.contains("10.0.2.2") || 
                BASE_URL.contains("localhost") || 
                BASE_URL.contains("127.0.0.1")
        
    val LOCAL_LIMITS_QUIZ_PER_TOPIC = listOf(14, 7, 3) // Pattern di limiti per Quiz
    const val LOCAL_LIMIT_VELA = 17                    // Limite fisso per VELA (17 totali)
    const val LOCAL_LIMIT_CARTEGGIO_PER_TOPIC = 7      // Limite fisso per Carteggio (7 per topic)

    /**
     * Topic 9 and VELA share the flat limit of 17; every other topic cycles through the pattern by
     * id, so ids 1, 2, 3 and 4 get 14, 7, 3 and 14.
     */
    fun getLocalLimitForTopic(topicId: Long, isVela: Boolean = false): Int {
        if (isVela || topicId == 9L) return LOCAL_LIMIT_VELA
        
        // Assegna i limiti ciclicamente (14, 7, 3)
        val index = Math.abs(topicId.toInt() - 1) % LOCAL_LIMITS_QUIZ_PER_TOPIC.size
        return LOCAL_LIMITS_QUIZ_PER_TOPIC[index]
    }
}
