/*
 * Declares each navigation destination as a singleton holding the route pattern the NavHost
 * registers, plus a display label and an icon. Routes with placeholders also provide createRoute,
 * which builds the concrete path to navigate to.
 */
package org.solderex.nautica.navigationroutes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Signpost
import androidx.compose.material.icons.outlined.QueryStats
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * route is the exact string registered in the graph. Patterned routes must be navigated to with
 * the value createRoute returns, not with the pattern itself.
 */
sealed class ScreenRoute(val route: String, val label: String, val icon: ImageVector) {

    object NauticalQuizzes : ScreenRoute(
        "nautical_quizzes",
        "Quiz Nautici",
        Icons.AutoMirrored.Filled.MenuBook
    )

    object Profile : ScreenRoute("profile_route", "Il mio profilo", Icons.Default.Person)

    object Setting : ScreenRoute("settings_route", "Settaggi", Icons.Default.Settings)

    object Home : ScreenRoute("home", "Home", Icons.Default.Home)

    object About : ScreenRoute("about", "Info", Icons.Default.Info)

    object Statistics : ScreenRoute("statistics", "Statistiche", Icons.Outlined.QueryStats)

    object Registration : ScreenRoute("registration", "Registration", Icons.Default.Home)

    /**
     * The pattern has two placeholders. createRoute fills them in the same order, token then
     * email, so the graph reads each segment back under the right argument name.
     */
    object TermsAcceptance :
        ScreenRoute("terms_acceptance_screen/{tempToken}/{email}", "Acceptance Terms", Icons.Default.Signpost) {
        fun createRoute(tempToken: String, email: String): String {
            return "terms_acceptance_screen/$tempToken/$email"
        }
    }

    /**
     * Example: createRoute(QuizModeArgs.EXAM) gives cartography_session/exam, and the graph reads
     * its last segment as mode.
     */
    object CartographySession :
        ScreenRoute("cartography_session/{mode}", "Cartography Session", Icons.Default.Badge) {
        fun createRoute(mode: String): String {
            return "cartography_session/${mode}"
        }
    }

    /**
     * This uses the same {mode} scheme as CartographySession; only the route prefix decides which
     * dialog opens for a given mode string.
     */
    object QuizSession : ScreenRoute("quiz_session/{mode}", "Quiz Session", Icons.Default.Badge) {
        fun createRoute(mode: String): String {
            return "quiz_session/${mode}"
        }
    }
}
