/*
 * Shows the Wi-Fi name step of window actuator setup and turns the view model's result into
 * navigation. On entry it asks the shared hub view model to start a manual network scan. Continue
 * sends the typed name to this screen's own view model, and a success carrying WifiNameData stores
 * the name on the hub and opens the password route. Back first drops text focus, then returns to
 * SETUP_WIFI, while confirming the quit dialog returns to HUB_GUIDE.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.ui.common.universal.setup.InputWiFiNameScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorWifiNameViewModel
import org.slf4j.LoggerFactory
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

private val logger = LoggerFactory.getLogger("WindowActuatorWifiNameScreen")

@Composable
fun WindowActuatorWifiNameScreen(
	activityViewModel: WindowActuatorSetupHubViewModel,
	navCtrl: NavController = rememberNavController()
) {

	val viewModel = hiltViewModel<WindowActuatorWifiNameViewModel>()

	val viewState by viewModel.viewState.collectAsState()
	val focusManager: FocusManager = LocalFocusManager.current
	val interactionSource = remember { MutableInteractionSource() }
	val isFocused by interactionSource.collectIsFocusedAsState()
	var isQuit by remember { mutableStateOf(false) }

	// Keyed on Unit, so the scan starts once per entry into composition, not on each
	// recomposition.
	LaunchedEffect(Unit) {
		activityViewModel.startScanNetworkInfoForManual()
	}

	// Re-runs for each new viewState; only a Success holding WifiNameData navigates, other states
	// are just logged.
	LaunchedEffect(viewState) {
		when (val state = viewState) {
			is ViewModelResult.Processing -> {
				if (state.tag == "get_wifi_name") {
					logger.warn("viewState processing with GET_WIFI_NAME in WindowActuatorWifiNameScreen")
				} else {
					logger.warn("viewState processing with no value in WindowActuatorWifiNameScreen")
				}
			}
			is ViewModelResult.Success -> {
				when (val data = state.value) {
					is WindowActuatorWifiNameViewModel.ViewState.WifiNameData -> {
						activityViewModel.setSelectedWifiName(data.wifiName)
                        // The name is URL-encoded so characters such as the slash in "Home/5G"
                        // cannot split the route's path segment.
                        navCtrl.navigate("INPUT_PASSWORD/" + URLEncoder.encode(data.wifiName, StandardCharsets.UTF_8.name()))
					}
					else -> logger.warn("viewState success with no data in WindowActuatorWifiNameScreen")
				}
			}
			is ViewModelResult.Failure -> logger.warn("viewState failure in WindowActuatorWifiNameScreen")
		}
	}

	// With a focused field, the first back press only clears focus; the next one leaves the
	// screen.
	BackHandler(enabled = true) {
		if (isFocused) {
			focusManager.clearFocus()
		} else {
			// Passing false keeps SETUP_WIFI on the stack as the shown destination instead of
			// removing it too.
			navCtrl.popBackStack("SETUP_WIFI", false)
		}
	}

	InputWiFiNameScreen(
		handleBack = {
			navCtrl.popBackStack("SETUP_WIFI", false)
		},
		handleQuit = {
			isQuit = true
		},
		onContinue = {
            focusManager.clearFocus()
            viewModel.continueWithWifiName(it)
		},
		showDialog = isQuit,
		confirmAction = {
			navCtrl.popBackStack("HUB_GUIDE", false)
		},
		dismissAction = {
			isQuit = false
		}
	)

	DisposableEffect(Unit) {
		onDispose {
			logger.warn("WindowActuatorWifiNameScreen leave composition")
			// Runs when the screen leaves composition, so the view model's reset state is what the
			// next entry starts from.
			viewModel.reset()
		}
	}
}
