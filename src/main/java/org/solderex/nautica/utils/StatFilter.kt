package org.solderex.nautica.utils

/**
 * Modalità disponibili per il filtro statistiche.
 */
enum class StatFilter { EXAM_MODE, RANDOM_MODE, BY_TOPIC }
