/*
 * Shows one quiz session as a full-screen surface, choosing the exam or practice flow from the
 * "mode" navigation argument and reading everything else from SelectionViewModel state flows. In
 * exam mode, a restart flag from the view model pops this entry and navigates to a fresh exam
 * route. Leaving the exam composition reports navigation done. In practice mode, the session
 * screen is shown either with the current questions or with an empty list once no questions
 * remain. Disposing either practice branch reports navigation done and pops back to the quizzes
 * list. When the needed state is missing, both modes pop straight back, and resetPracticeProgress
 * picks which view model reset a practice "reset statistics" action triggers.
 */
package org.solderex.nautica.components.quiz.card

import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.solderex.nautica.components.quiz.QuizPracticeSelectionUiState
import org.solderex.nautica.components.quiz.SelectionViewModel
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion
import org.solderex.nautica.navigationroutes.QuizModeArgs
import org.solderex.nautica.navigationroutes.ScreenRoute

/**
 * Each state flow is collected here, so any emission recomposes the matching branch and passes new
 * values down to the session screens.
 */
@Composable
fun QuizSessionDialog(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
    selectionViewModel: SelectionViewModel
) {
    // The mode is null when the entry has no arguments or no "mode" key, and the when below has no
    // else, so a null or unknown mode leaves the Surface empty and does no navigation.
    val mode = backStackEntry.arguments?.getString("mode")
    val context = LocalContext.current
    Surface(modifier = Modifier.fillMaxSize()) {
        when (mode) {
            QuizModeArgs.EXAM -> {
                val examState by selectionViewModel.uiExamState.collectAsState()
                val restartNeeded by selectionViewModel.restartQuizSessionNeeded.collectAsState()
                val questions = examState.questionsForNavigation
                val currentExamMode = examState.modeForNavigation

                // The effect is keyed on the flag, so it relaunches on every change and acts only
                // when the flag becomes true.
                LaunchedEffect(restartNeeded) {
                    if (restartNeeded) {
                        // The flag is cleared before navigating, so the new entry's composition
                        // collects false and does not start another restart.
                        selectionViewModel.resetRestartFlag()
                        navController.popBackStack()
                        // Popping first and then navigating replaces this entry instead of
                        // stacking a second session. The new entry composes this function anew, so
                        // remembered values such as the start time are created fresh.
                        navController.navigate(ScreenRoute.QuizSession.createRoute(QuizModeArgs.EXAM))
                    }
                }
                // Runs whenever this entry leaves composition, including the pop done for a
                // restart. It can follow the explicit call in onSessionFinished, so
                // onExamNavigationDone may run twice for one exit.
                DisposableEffect(Unit) {
                    onDispose {
                        selectionViewModel.onExamNavigationDone()
                    }
                }

                // Both the question list and the mode must be present. Otherwise the else branch
                // sends the user back to the quizzes list.
                if (questions != null && currentExamMode != null) {
                    // Stats exist only for PracticeMode.Exam. Any other mode, or a category with
                    // no entry in examStats, yields null.
                    val stats = (currentExamMode as? PracticeMode.Exam)?.let {
                        examState.examStats[it.category]
                    }
                    // The start time is remembered against the question list. It stays fixed
                    // across recompositions and is taken again only when a different list arrives.
                    ExamSessionScreen(
                        questions = questions,
                        practiceMode = currentExamMode,
                        questionImageResIds = examState.questionImageResIds,
                        stats = stats,
                        onExamFinished = { sessionResults, elapsedMs ->
                            selectionViewModel.saveExamResult(sessionResults, elapsedMs)
                        },
                        onSessionFinished = {
                            selectionViewModel.onExamNavigationDone()
                            navController.popBackStack()
                        },
                        onExaminationPaper = {
                            navController.popBackStack()
                            (examState.modeForNavigation as? PracticeMode.Exam)?.let { exam ->
                                selectionViewModel.triggerNewExamSession(exam.category)
                            }
                        },
                        examSessionStartTime = remember(questions) { System.currentTimeMillis() },
                        totalExamDurationMillis = examState.totalExamDurationMillis
                    )
                } else {
                    // This runs once each time the branch enters composition. With inclusive =
                    // false, the NauticalQuizzes destination stays on the stack as the visible
                    // screen.
                    LaunchedEffect(Unit) {
                        navController.popBackStack(ScreenRoute.NauticalQuizzes.route, inclusive = false)
                    }
                }
            }

            QuizModeArgs.PRACTICE -> {
                val practiceState by selectionViewModel.uiPracticeState.collectAsState()
                val questions = practiceState.questionsForNavigation
                val currentPracticeMode = practiceState.modeForNavigation

                // The DisposableEffect belongs to this branch, so switching to another branch (for
                // example when questions turn null and noMoreQuestions is true) disposes it. That
                // runs onPracticeNavigationDone and the pop, not only when the whole screen
                // leaves.
                if (questions != null && currentPracticeMode != null) {
                    DisposableEffect(Unit) {
                        onDispose {
                            selectionViewModel.onPracticeNavigationDone()
                            // onSessionFinished makes the same two calls, so a normal finish
                            // reaches onPracticeNavigationDone and this pop once from the callback
                            // and once again on disposal.
                            navController.popBackStack(
                                ScreenRoute.NauticalQuizzes.route,
                                inclusive = false
                            )
                        }
                    }

                    // The result depends only on the mode type, whatever onlyErrors is. Random
                    // with category c gives randomStats[c], with or without onlyErrors. ByTopic
                    // looks up byTopicStats by the topic id, which is a null key when no topic is
                    // set. Any other mode gives null.
                    val stats = when {
                        practiceState.onlyErrors && practiceState.modeForNavigation is PracticeMode.Random ->
                            practiceState.randomStats[practiceState.categoryForNavigation]

                        practiceState.onlyErrors && practiceState.modeForNavigation is PracticeMode.ByTopic ->
                            practiceState.byTopicStats[practiceState.topicForNavigation?.id]

                        practiceState.modeForNavigation is PracticeMode.Random ->
                            practiceState.randomStats[practiceState.categoryForNavigation]

                        practiceState.modeForNavigation is PracticeMode.ByTopic ->
                            practiceState.byTopicStats[practiceState.topicForNavigation?.id]

                        else -> null
                    }

                    // In practice, onExaminationPaper does nothing, and onLogoutRequested only
                    // shows a long toast without navigating. onAdvanceToNextQuestion asks the view
                    // model to reload the session pool rather than reading from the list passed
                    // here.
                    PracticeSessionScreen(
                        initialQuestions = questions,
                        questionImageResIds = practiceState.questionImageResIds,
                        stats = stats,
                        practiceMode = currentPracticeMode,
                        category = practiceState.categoryForNavigation,
                        onPracticeQuestionAnswered = selectionViewModel::onPracticeQuestionAnswered,
                        onSessionFinished = {
                            selectionViewModel.onPracticeNavigationDone()
                            navController.popBackStack(
                                ScreenRoute.NauticalQuizzes.route,
                                inclusive = false
                            )
                        },
                        onExaminationPaper = {},
                        onAdvanceToNextQuestion = { selectionViewModel.loadPracticeSessionPool() },
                        logoutSignaled = practiceState.logoutSignaled,
                        onLogoutRequested = {
                            Toast.makeText(
                                context,
                                "Sessione scaduta. Devi effettuare nuovamente il login per continuare.",
                                Toast.LENGTH_LONG
                            ).show()
                        },
                        onlyErrors = practiceState.onlyErrors,
                        isLoading = practiceState.isLoading,
                        onResetStatistics = {
                            resetPracticeProgress(selectionViewModel, practiceState)
                        }
                    )
                } else if (practiceState.noMoreQuestions && currentPracticeMode != null) {
                    // No questions left: the session screen is shown with an empty list
                    val questions = emptyList<QuizQuestion>()
                    // This branch has its own DisposableEffect, so leaving the empty-list state
                    // also reports navigation done and pops back to the quizzes list.
                    DisposableEffect(Unit) {
                        onDispose {
                            selectionViewModel.onPracticeNavigationDone()
                            navController.popBackStack(
                                ScreenRoute.NauticalQuizzes.route,
                                inclusive = false
                            )
                        }
                    }

                    // This stats selection matches the one in the branch above: Random maps to
                    // randomStats by category, ByTopic to byTopicStats by topic id, and anything
                    // else to null.
                    val stats = when {
                        practiceState.onlyErrors && practiceState.modeForNavigation is PracticeMode.Random ->
                            practiceState.randomStats[practiceState.categoryForNavigation]

                        practiceState.onlyErrors && practiceState.modeForNavigation is PracticeMode.ByTopic ->
                            practiceState.byTopicStats[practiceState.topicForNavigation?.id]

                        practiceState.modeForNavigation is PracticeMode.Random ->
                            practiceState.randomStats[practiceState.categoryForNavigation]

                        practiceState.modeForNavigation is PracticeMode.ByTopic ->
                            practiceState.byTopicStats[practiceState.topicForNavigation?.id]

                        else -> null
                    }

                    // The screen gets the same callbacks as in the branch above, but with an empty
                    // initial list. The screen receives the mode, stats, loading and onlyErrors
                    // flags to render the state where no questions remain.
                    PracticeSessionScreen(
                        initialQuestions = questions,
                        questionImageResIds = practiceState.questionImageResIds,
                        stats = stats,
                        practiceMode = currentPracticeMode,
                        category = practiceState.categoryForNavigation,
                        onPracticeQuestionAnswered = selectionViewModel::onPracticeQuestionAnswered,
                        onSessionFinished = {
                            selectionViewModel.onPracticeNavigationDone()
                            navController.popBackStack(
                                ScreenRoute.NauticalQuizzes.route,
                                inclusive = false
                            )
                        },
                        onExaminationPaper = {},
                        onAdvanceToNextQuestion = { selectionViewModel.loadPracticeSessionPool() },
                        logoutSignaled = practiceState.logoutSignaled,
                        onLogoutRequested = {
                            Toast.makeText(
                                context,
                                "Sessione scaduta. Devi effettuare nuovamente il login per continuare.",
                                Toast.LENGTH_LONG
                            ).show()
                        },
                        onlyErrors = practiceState.onlyErrors,
                        isLoading = practiceState.isLoading,
                        onResetStatistics = {
                            resetPracticeProgress(selectionViewModel, practiceState)
                        }
                    )
                } else {
                    // This covers a null mode, or null questions while more questions are still
                    // expected. It runs once per entry into this branch and returns to the quizzes
                    // list.
                    LaunchedEffect(Unit) {
                        navController.popBackStack(
                            ScreenRoute.NauticalQuizzes.route,
                            inclusive = false
                        )
                    }
                }
            }
        }
    }
}

/**
 * This picks the reset for the practice "reset statistics" action from the given state snapshot.
 */
private fun resetPracticeProgress(
    model: SelectionViewModel,
    state: QuizPracticeSelectionUiState
) {
    // The early return means error-review mode resets only its review progress and never clears
    // the general practice statistics.
    if (state.onlyErrors) {
        model.resetErrorReviewProgress()
        return
    }
    // Outside error review, this clears the current practice statistics and reloads through the
    // view model.
    model.resetCurrentPracticeStatisticsAndReload()
}
