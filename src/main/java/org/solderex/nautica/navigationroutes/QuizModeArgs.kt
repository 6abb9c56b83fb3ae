/*
 * These are the mode strings used as the {mode} route segment of quiz sessions.
 */
package org.solderex.nautica.navigationroutes

object QuizModeArgs {
    const val PRACTICE = "practice"
    const val EXAM = "exam"
}
