/*
 * Lists the quiz kinds; each one supplies Category with a display label and a key string.
 */
package org.solderex.nautica.components.quiz.datamodel

enum class QuizType(override val displayName: String,override val key:String): Category{
    BASE("Quiz base","BASE"),
    SAILING("Vela","SAILING")
}
