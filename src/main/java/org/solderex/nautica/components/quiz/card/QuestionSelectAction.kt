/*
 * Binds one index to the selection callback, so invoking it reports that index.
 */
package org.solderex.nautica.components.quiz.card

class QuestionSelectAction(
    private val onQuestionSelected: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onQuestionSelected(index)
    }
}
