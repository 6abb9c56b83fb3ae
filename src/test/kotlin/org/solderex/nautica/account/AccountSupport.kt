/*
 * Shared helpers for the account and about tests. It offers an AccountService built on the
 * platform HTTP client, blocking login and registration calls, a reader for the temporary password
 * in the stub server's newest mail, a looper-idling wait, and Compose actions that act on the
 * displayed node among several matches. The service helpers block with runBlocking, so tests can
 * assert on the results in line. The UI helpers wait up to ten seconds for a displayed match
 * before acting, so callers need no separate wait.
 */
package org.solderex.nautica.account

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.solderex.nautica.LoginRequest
import org.solderex.nautica.StubServer
import org.solderex.nautica.network.getBaseUrl
import org.solderex.nautica.network.getPlatformHttpClient
import org.solderex.nautica.network.services.AccountService

/**
 * A getter, so each use builds a new service over the current client and base URL.
 */
val accounts get() = AccountService(getPlatformHttpClient(), getBaseUrl())

/**
 * Defaults to the seeded account; the whole result is returned, so callers can check either its
 * data or its code.
 */
fun login(email: String = "mario.rossi@example.com", password: String = "Timone2024!") =
    runBlocking { accounts.userLogin(LoginRequest(email, password, false)) }

/** A new password account on the server (each test uses its own, the seeded ones stay as they are). */
fun register(email: String, password: String = "Prova2024!") = runBlocking {
    accounts.userRegister(email.substringBefore("@"), "Prova", "Utente", email, password, null, Instant.now().toString(), "1.0")
}

/**
 * Takes the alphanumeric run after the phrase in the newest mail; it throws if that mail has no
 * match, so call it only after a reset request.
 */
fun mailedTemporaryPassword() = Regex("temporanea è: ([A-Za-z0-9]+)").find(StubServer.mails().last())!!.groupValues[1]

/** Waits, idling the main looper, for what view models do on it. */
fun until(condition: () -> Boolean) {
    // A ten-second budget; once it has passed, the assertion fails the test with "timed out".
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        // Runs the work posted to the main looper, where view model results arrive; without
        // idling, that work would not run between checks.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The shown node that matches (a closed drawer keeps its nodes, off screen). */
private fun ComposeTestRule.shown(matcher: SemanticsMatcher) = onAllNodes(matcher).let { nodes ->
    waitUntil(10_000) { (0 until nodes.fetchSemanticsNodes().size).any { nodes[it].isDisplayed() } }
    (0 until nodes.fetchSemanticsNodes().size).map { nodes[it] }.first { it.isDisplayed() }
}

/**
 * Sends OnClick as a semantics action to the displayed clickable node that has this text.
 */
fun ComposeTestRule.click(text: String) = shown(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
/**
 * Finds the editable field by its label and replaces its whole content, so a second call
 * overwrites the first one's text instead of adding to it.
 */
fun ComposeTestRule.type(label: String, text: String) = shown(hasText(label) and hasSetTextAction()).performTextReplacement(text)
/**
 * Like click, but takes any matcher, for nodes found by content description or toggle state.
 */
fun ComposeTestRule.tick(matcher: SemanticsMatcher) = shown(matcher).performSemanticsAction(SemanticsActions.OnClick)
