/*
 * Shows a single-button guide screen for the Wi-Fi switch flow, with a product image supplied by
 * the view model. On entry it asks the model once for the registration resource. It then watches
 * the model's view state and copies the image URL into local state when a HubImageUrl success
 * arrives; processing and failure are only logged. The system back press and the back icon both
 * call onBack, the button calls onAction, and leaving composition resets the model.
 */
package com.brabefen.luna.windowactuators.wifiswitch.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel

import com.brabefen.luna.R
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.wifiswitch.viewmodel.WaWifiSwitchViewModel

import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("WaWifiSwitchGuideScreen")

@Composable
fun WaWifiSwitchGuideScreen(
    model: WaWifiSwitchViewModel = viewModel(),
    onBack: () -> Unit = {},
    onAction: () -> Unit = {},
) {
    val viewState = model.viewState.collectAsState()
    // Starts empty, so the screen renders without an image until a HubImageUrl result arrives;
    // remember keeps the value across recompositions.
    val imageUrl = remember { mutableStateOf("") }
    BackHandler(onBack = onBack)
    // Keyed on Unit, so the request runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.getRegistrationResource() }
    // Restarts whenever the state value changes, so each new result is handled once.
    LaunchedEffect(viewState.value) {
        when (val state = viewState.value) {
            is ViewModelResult.Processing -> logger.debug("Processing")
            is ViewModelResult.Success -> { validateViewState(imageUrl, state.value) }
            is ViewModelResult.Failure -> logger.error("view model fail ${state.error}")
        }
    }

    val title = stringResource(R.string.wa_wifi_switch_wifi_guide_destination_title)
    val subtitle = stringResource(R.string.wa_wifi_switch_wifi_guide_destination_subtitle)
    val mainAction = stringResource(R.string.wa_wifi_switch_wifi_guide_destination_main_action)
    SingleButtonInformationScreen(
        title = title,
        infoMessage = subtitle,
        showBackIcon = true,
        primaryButtonText = mainAction,
        onBackClick = onBack,
        onPrimaryButtonClick = onAction,
        productImageUrl = imageUrl.value,
        productImageContentScale = ContentScale.FillWidth
    )

    DisposableEffect(Unit) {
        // Runs only when the screen leaves composition, so the model is reset once per visit.
        onDispose {
            logger.info("WaWifiSwitchGuideScreen leave composition")
            model.reset()
        }
    }
}

/**
 * Only HubImageUrl updates the URL; any other view state leaves the current image unchanged and is
 * only logged.
 */
fun validateViewState(imageUrl: MutableState<String>, viewState: WaWifiSwitchViewModel.ViewState) {
    when (viewState) {
        is WaWifiSwitchViewModel.ViewState.HubImageUrl -> { imageUrl.value = viewState.productImage }
        else -> logger.debug("Types that do not need to be processed")
    }
}
