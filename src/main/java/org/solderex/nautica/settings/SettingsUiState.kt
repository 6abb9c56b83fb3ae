/*
 * Immutable state: loading starts true, both toggles start off, the link and its expiry start
 * null, and at most one event is held at a time.
 */
package org.solderex.nautica.settings

data class SettingsUiState(
    val isLoading: Boolean = true,
    val pushEnabled: Boolean = false,
    val emailEnabled: Boolean = false,
    val downloadLink: String? = null,
    val downloadLinkExpiresAt: String? = null,
    val emailed: Boolean = false,
    val event: Event? = null,
) {
    /**
     * A closed set of four event kinds; only ShowToast and CloseScreen carry a message.
     */
    sealed class Event {
        object DownloadLinkAvailable : Event()
        data class ShowToast(val message: String) : Event()
        data class CloseScreen(val message: String) : Event()
        object AccountDeleted : Event()
    }
}
