/*
 * Models the initial app data load as loading, loaded with data, or failed with a message.
 */
package org.solderex.nautica

sealed class InitialDataLoadState {
    object Loading : InitialDataLoadState()
    data class Loaded(val data: InitialAppData) : InitialDataLoadState()
    data class Error(val message: String) : InitialDataLoadState()
}
