/*
 * Hosts a questionnaire setup flow as a navigation graph inside the app theme, starting at a
 * loading route and moving through start, question, end and error routes. The view model's state
 * flow feeds the screens. Its event flow drives navigation and cancellation. A single remembered
 * flag, set by each screen's quit action and also handed to the error screen, controls whether the
 * quit confirmation dialog is shown over the graph.
 */
package com.brabefen.luna.ui.setup.lock.determination

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.model.setup.determinator.DeterminatorSelection
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.animation.expandBottomToTopTransitionComposable
import com.brabefen.luna.utils.collectOnLifecycle
import com.brabefen.luna.utils.navigateWithClear
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.delay

@Composable
fun ScreenHost(
    viewModel: DeterminationViewModel,
    onSubmitSelectionResult: (DeterminatorSelection) -> Unit,
    onCancel: () -> Unit,
    onQuit: () -> Unit,
    quitDialogType: QuitConfirmationAlertDialog.Type,
) {
    MainTheme {
        val context = LocalContext.current
        val navController: NavHostController = rememberNavController()
        val systemUiController = rememberSystemUiController()
        val statusBarColor = MainTheme.colors.backgroundPrimary
        val state by viewModel.viewState.collectAsStateWithLifecycle()
        // This flag is the only source for the dialog's visibility. The error screen receives the
        // state object itself, not the helper functions, so it can change it directly.
        val showDialog = remember { mutableStateOf(false) }

        fun showDialog() {
            showDialog.value = true
        }

        fun hideDialog() {
            showDialog.value = false
        }

        // Keyed on Unit, so it runs once when this composable first enters composition. A later
        // theme color change does not repaint the status bar.
        LaunchedEffect(Unit) {
            systemUiController.setStatusBarColor(statusBarColor)
        }

        // Each event becomes a navigation step or a callback. For a question event with id 7, the
        // route "Determination/7" is pushed onto the back stack, so back presses return to the
        // previous question.
        viewModel.viewEvent.collectOnLifecycle {
            when (it) {
                is DeterminationViewModel.Event.NavigateToDeterminationScreen -> {
                    navController.navigate("Determination/${it.questionId}")
                }

                DeterminationViewModel.Event.NavigateToEndScreen -> {
                    navController.navigate("End")
                }

                DeterminationViewModel.Event.Cancel -> {
                    onCancel()
                }

                is DeterminationViewModel.Event.ShowError -> {
                    delay(300L)
                    // The route carries the localized message text itself, resolved here from the
                    // error's resource id, and clears the back stack so back cannot return to the
                    // failed screen.
                    navController.navigateWithClear("Error/${context.getString(it.error.defaultMessageId)}")
                }
            }
        }

        // Because state is a delegated property, this reads the current value when a callback runs
        // rather than the value from the composition that created the callback.
        fun currentViewState(): DeterminationViewState = state

        if (showDialog.value) {
            QuitConfirmationAlertDialog.Compose(
                type = quitDialogType,
                onCancel = { hideDialog() },
                onQuit = {
                    hideDialog()
                    onQuit()
                }
            )
        }

        NavHost(
            navController = navController,
            startDestination = "Loading",
            modifier = Modifier
                .fillMaxSize()
                .background(MainTheme.colors.backgroundPrimary)
                .systemBarsPadding()
        ) {
            defaultTransitionComposable("Loading") {
                // Runs each time the Loading destination enters composition. The fetch starts only
                // after the graph shows its start route.
                LaunchedEffect(Unit) {
                    viewModel.fetchQuestionnaires()
                }

                LoadingScreenContent(
                    viewModel = viewModel,
                    viewState = state,
                    navController = navController
                )
            }

            startScreen(
                viewModel = viewModel,
                onBackPressed = { onCancel() },
                onQuitPressed = { showDialog() },
                onPrimaryPressed = {
                    val firstQuestionId = currentViewState().determinationModel?.firstQuestionId

                    navController.navigate(
                        "Determination/${firstQuestionId.orEmpty()}"
                    )
                }
            )

            endScreen(
                viewModel = viewModel,
                onBackPressed = { navController.popBackStack() },
                onQuitPressed = { showDialog() },
                onPrimaryPressed = {
                    val selection = currentViewState().selection
                    if (selection != null) {
                        onSubmitSelectionResult(selection)
                    }
                }
            )

            determinationScreen(
                viewModel = viewModel,
                onBackPressed = { navController.popBackStack() },
                onQuitPressed = { showDialog() },
                onAnswerPressed = {
                    viewModel.onAnswerSelected(it)
                },
                onError = {
                    val errorMessage = context.getString(it.defaultMessageId)

                    navController.navigateWithClear(
                        "Error/$errorMessage"
                    )
                }
            )

            expandBottomToTopTransitionComposable(
                route = "Error/{Message}",
                arguments = listOf(navArgument("Message") { type = NavType.StringType })
            ) {
                ErrorScreenContent(
                    navController = navController,
                    showQuitDialog = showDialog
                )
            }
        }
    }
}
