/*
 * Chooses the whole screen from the initial load state and lays an update prompt from
 * UpdateManager on top. Once the data is loaded, it creates one drawer state, one nav controller
 * and one coroutine scope. The drawer items, the top bar's menu button and MainContent all share
 * them, so every part opens and closes the same drawer and moves the same back stack. Drawer
 * animations run as suspend calls in that scope. The profile and registration items wait for the
 * close before they navigate, while About, Settings and logout navigate at once as the drawer
 * animates shut.
 */
package org.solderex.nautica

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import org.koin.core.parameter.parametersOf
import org.solderex.nautica.components.login.LoginDrawerContent
import org.solderex.nautica.components.quiz.statistics.StatisticsViewModel
import org.solderex.nautica.navigationroutes.MainContent
import org.solderex.nautica.navigationroutes.ScreenRoute
import org.solderex.nautica.ui.theme.OdysseusTheme

/**
 * The app's root: Loading, the error dialog of a failed first load, or the app itself (drawer,
 * top bar and MainContent); the update dialog shows over any of them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun App(
    updateManager: UpdateManager,
    initialDataLoadState: InitialDataLoadState,
    onRetry: () -> Unit,
    onExit: () -> Unit,
) {
    OdysseusTheme {
        // Recomposes App on each emission of updateAvailable; a null value means no update is
        // offered and keeps the dialog below hidden.
        val updateInfo by updateManager.updateAvailable.collectAsState()
        // Keyed on updateInfo, so the flag is recreated as false whenever a value unequal to the
        // previous one arrives: dismissing one offer hides it for good, but a newer offer shows
        // the dialog again.
        var updateDismissed by remember(updateInfo) { mutableStateOf(false) }
        // Read during composition because the download button's onClick lambda is not composable
        // and cannot read LocalContext itself.
        val context = LocalContext.current

        // Only one branch is in the composition at a time, and leaving Loaded discards the drawer
        // and navigation state remembered inside it. The error dialog has an empty
        // onDismissRequest, so Back or an outside tap never closes it and the user must pick Retry
        // or Close.
        when (initialDataLoadState) {
            is InitialDataLoadState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            is InitialDataLoadState.Error -> AlertDialog(
                onDismissRequest = {},
                icon = ComposableSingletonsApp.connectionErrorIcon,
                title = ComposableSingletonsApp.connectionFailedTitle,
                text = ComposableSingletonsApp.connectionFailedText,
                confirmButton = { Button(onClick = onRetry, content = ComposableSingletonsApp.retryButtonText) },
                dismissButton = { TextButton(onClick = onExit, content = ComposableSingletonsApp.closeAppButtonText) }
            )
            is InitialDataLoadState.Loaded -> {
                // Starts closed and is remembered, so the drawer's position survives
                // recompositions of this branch.
                val drawerState = rememberDrawerState(DrawerValue.Closed)
                // The same controller is passed to MainContent, so the drawer's navigate calls act
                // on the back stack MainContent displays.
                val navController = rememberNavController()
                // Tied to this branch's composition; drawer animations launched in it are
                // cancelled if the branch leaves the composition.
                val scope = rememberCoroutineScope()
                // The same instance MainContent shows: logout resets it while the session still names the user.
                val statisticsViewModel = koinViewModel<StatisticsViewModel> { parametersOf(initialDataLoadState.data) }
                ModalNavigationDrawer(
                    drawerState = drawerState,
                    drawerContent = {
                        ModalDrawerSheet {
                            // Never shown as selected. The close is launched and navigate runs
                            // right away without waiting for it, so About opens while the drawer
                            // is still animating shut.
                            NavigationDrawerItem(
                                label = { Text(ScreenRoute.About.label) },
                                icon = { Icon(ScreenRoute.About.icon, contentDescription = null) },
                                selected = false,
                                onClick = {
                                    scope.launch { closeDrawer(drawerState) }
                                    navController.navigate(ScreenRoute.About.route)
                                }
                            )
                            // Each callback closes the drawer, and updateInfo is handed in too, so
                            // the drawer content sees the same update offer as the dialog.
                            LoginDrawerContent(
                                onLoginSuccess = { scope.launch { closeDrawer(drawerState) } },
                                onLogout = {
                                    statisticsViewModel.resetStatistics()
                                    SessionManager.clearLoginResponse()
                                    scope.launch { closeDrawer(drawerState) }
                                    navController.navigate(ScreenRoute.Home.route) {
                                        // Removes everything up to and including the start
                                        // destination before Home is pushed. A stack of Home then
                                        // Profile becomes just Home, with no earlier screen for
                                        // Back to return to.
                                        popUpTo(navController.graph.findStartDestination().id) { inclusive = true }
                                        // Keeps a second Home from being stacked when Home is
                                        // already on top.
                                        launchSingleTop = true
                                    }
                                },
                                onNavigateToRegistration = {
                                    scope.launch { closeDrawerAndNavigateToRegistration(drawerState, navController) }
                                },
                                onNavigateToProfile = {
                                    scope.launch { closeDrawerAndNavigateToProfile(drawerState, navController) }
                                },
                                onNavigateToSettings = {
                                    scope.launch { closeDrawer(drawerState) }
                                    navController.navigate(ScreenRoute.Setting.route)
                                },
                                updateInfo = updateInfo
                            )
                        }
                    }
                ) {
                    // The Scaffold's inner padding is applied to the content Box, so MainContent
                    // starts below the top bar instead of behind it.
                    Scaffold(
                        topBar = {
                            CenterAlignedTopAppBar(
                                title = ComposableSingletonsApp.appTitle,
                                navigationIcon = {
                                    IconButton(
                                        onClick = { scope.launch { openDrawer(drawerState) } },
                                        content = ComposableSingletonsApp.menuIcon
                                    )
                                },
                                actions = ComposableSingletonsApp.logoAction
                            )
                        }
                    ) { padding ->
                        Box(Modifier.padding(padding)) {
                            // Opens the drawer through the same scope and drawerState as the menu
                            // button, and gets the loaded data as its starting structure.
                            MainContent(
                                navController = navController,
                                initialAppStructure = initialDataLoadState.data,
                                onOpenDrawer = { scope.launch { openDrawer(drawerState) } }
                            )
                        }
                    }
                }
            }
        }

        // Copied to a local val because updateInfo is a delegated property and cannot be
        // smart-cast; the dialog's lambdas use this non-null copy.
        val info = updateInfo
        if (info != null && !updateDismissed) {
            // Every way out of the dialog sets updateDismissed. Update now first starts the
            // download and names the file from the version, so versionName 2.1 gives
            // Odysseus-release-2.1.apk in the Downloads folder.
            AlertDialog(
                onDismissRequest = { updateDismissed = true },
                title = ComposableSingletonsApp.updateAvailableTitle,
                text = { Text("È disponibile la versione ${info.versionName}.") },
                confirmButton = {
                    Button(
                        onClick = {
                            context.startDownload(info.downloadUrl, "Odysseus-release-${info.versionName}.apk")
                            updateDismissed = true
                        },
                        content = ComposableSingletonsApp.updateNowButtonText
                    )
                },
                dismissButton = {
                    TextButton(onClick = { updateDismissed = true }, content = ComposableSingletonsApp.laterButtonText)
                }
            )
        }
    }
}

/**
 * Suspends until the close animation finishes, so it must be called from a coroutine.
 */
private suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}

/**
 * Suspends until the open animation completes; an interruption throws CancellationException.
 */
private suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}

/**
 * Launched in the drawer's coroutine scope by the profile item, so the profile opens only once the
 * drawer is fully closed.
 */
private suspend fun closeDrawerAndNavigateToProfile(
    drawerState: DrawerState,
    navController: NavHostController
) {
    drawerState.close()
    // Reached only once close completes; an interrupted close cancels this navigation too.
    navController.navigate(ScreenRoute.Profile.route)
}

/**
 * Same order for the registration item: wait for the drawer to close, then navigate.
 */
private suspend fun closeDrawerAndNavigateToRegistration(
    drawerState: DrawerState,
    navController: NavHostController
) {
    drawerState.close()
    // Runs only after the drawer has fully closed; if the close is cancelled, navigation never
    // happens.
    navController.navigate(ScreenRoute.Registration.route)
}
