/*
 * Adapts a key function of index and question into an index-only key lookup over items.
 */
package org.solderex.nautica.components.quiz.card

import org.solderex.nautica.components.quiz.datamodel.QuizQuestion

class QuestionItemKey(
    private val key: (Int, QuizQuestion) -> Any,
    private val items: List<QuizQuestion>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
