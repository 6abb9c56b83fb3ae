package org.solderex.nautica.components.quiz.datamodel

/**
 * The questions are kept by the comparators under this name.
 */
typealias AbstractQuizQuestion = QuizQuestion
