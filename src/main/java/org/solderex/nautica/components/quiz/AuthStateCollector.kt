/*
 * Reloads the view model's user statistics on each emitted auth state, whatever that state's
 * value.
 */
package org.solderex.nautica.components.quiz

import kotlinx.coroutines.flow.FlowCollector

import org.solderex.nautica.AuthState

class AuthStateCollector(private val viewModel: SelectionViewModel) : FlowCollector<AuthState> {
    override suspend fun emit(authState: AuthState) {
        viewModel.reloadUserStatistics()
    }
}
