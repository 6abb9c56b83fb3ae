/*
 * When a Compose effect is disposed, this tells the selection view model that exam or practice
 * navigation has finished, picking the call by the isExam flag it was built with.
 */
package org.solderex.nautica.navigationroutes

import androidx.compose.runtime.DisposableEffectResult
import org.solderex.nautica.components.quiz.SelectionViewModel

class NavigationDoneDisposable(
    private val isExam: Boolean,
    private val selectionViewModel: SelectionViewModel
) : DisposableEffectResult {
    override fun dispose() {
        if (isExam) {
            selectionViewModel.onExamNavigationDone()
        } else {
            selectionViewModel.onPracticeNavigationDone()
        }
    }
}
