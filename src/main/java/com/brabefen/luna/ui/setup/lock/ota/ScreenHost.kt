/*
 * Hosts the lock update flow inside the theme through a nav graph that starts on the updating
 * screen. On success the graph moves to a completion screen, and on failure it moves to an error
 * screen whose route carries the error as JSON text. A one-shot effect colours the status bar and
 * starts the update in the shared view model. From the error screen, retry restarts the update and
 * pops back to the updating screen, while close opens a quit confirmation dialog held in local
 * state.
 */
package com.brabefen.luna.ui.setup.lock.ota

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.animation.expandBottomToTopTransitionComposable
import com.brabefen.luna.ui.setup.lock.LockUpdateViewModel
import com.brabefen.luna.utils.navigateWithPopUp
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

@Composable
fun ScreenHost(
	viewModel: LockUpdateViewModel,
	onUpdateNotRequired: () -> Unit,
	onUpdateCompleted: () -> Unit,
	onUpdateLaterClicked: () -> Unit,
	onGetHelpClicked: () -> Unit,
	onBackToHomepageClicked: () -> Unit,
) {
	MainTheme {
		val navController = rememberNavController()
		val coroutineScope = rememberCoroutineScope()
		val systemUiController = rememberSystemUiController()
		val systemBarColor = MainTheme.colors.backgroundPrimary

		// Set by the error screen's close action; both dialog callbacks clear it, and confirming
		// also leaves for the homepage.
		var showQuitDeviceSetupConfirmationDialog by remember { mutableStateOf(false) }
		val serialNumber by viewModel.serialNumberForHeaderImage.observeAsState()

		// Keyed on Unit, so it runs once when this host enters composition, not on every
		// recomposition.
		LaunchedEffect(Unit) {
			systemUiController.setStatusBarColor(systemBarColor)
			viewModel.startTheOTAProcess()
		}

		if (showQuitDeviceSetupConfirmationDialog) {
			QuitConfirmationAlertDialog.Compose(
				QuitConfirmationAlertDialog.Type.QuitDeviceSetupAfterRegistration,
				{ showQuitDeviceSetupConfirmationDialog = false }
			) {
				showQuitDeviceSetupConfirmationDialog = false
				onBackToHomepageClicked() // Navigate back to the homepage
			}
		}

		NavHost(
			navController = navController,
			startDestination = "Updating",
			modifier = Modifier
				.fillMaxSize()
				.background(MainTheme.colors.backgroundPrimary)
				.systemBarsPadding()
		) {
			defaultTransitionComposable("Updating") {
				// A failure is JSON-encoded into the route path, so NetworkError becomes
				// "NetworkError" with its quotes. Updating stays beneath the error entry, so
				// retry's popBackStack returns here.
				UpdatingScreen(
					viewModel = viewModel,
					onUpdateNotRequired = onUpdateNotRequired,
					onUpdateCompleted = {
						navController.navigateWithPopUp("Completed", "Updating")
					},
					onUpdateFailed = { error ->
						navController.navigate("Error/${Json.encodeToString(OtaError.serializer(), error)}") // Navigate to the error screen with the specified error type
					}
				)
			}

			defaultTransitionComposable("Completed") {
				UpdateCompletedScreen(
					onLetsGoClicked = onUpdateCompleted,
					serialNumber = serialNumber
				)
			}

			expandBottomToTopTransitionComposable(
				route = "Error/{Error}",
				arguments = listOf(navArgument("Error") { type = NavType.StringType }),
			) {
				// remember keeps the decoded value across recompositions, and requireNotNull
				// throws if the argument is absent.
				val error = remember { Json.decodeFromString<OtaError>(requireNotNull(it.arguments?.getString("Error"))) }
				// Retry launches in the host's scope, because the 200 ms pause needs a coroutine.
				UpdateErrorScreen(
					error = error,
					onFinishLater = onUpdateLaterClicked,
					onRetry = {
						coroutineScope.launch { retryAfterErrorEffect(viewModel, navController) }
					},
					onGetHelpClicked = onGetHelpClicked,
					onBackToHomepage = onBackToHomepageClicked,
					onCloseClicked = { showQuitDeviceSetupConfirmationDialog = true }
				)
			}
		}
	}
}
