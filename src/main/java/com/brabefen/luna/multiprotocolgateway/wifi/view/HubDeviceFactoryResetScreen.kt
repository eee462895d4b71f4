/*
 * Shows a confirmation screen for factory-resetting a device connected to the hub, runs the reset
 * through the view model, and returns to the connected-device list once it succeeds. The public
 * composable collects the view model's result stream and mirrors it into two remembered flags: one
 * for processing and one for whether the error banner is visible. It passes only plain values and
 * callbacks down to a stateless layer, which chooses between a progress screen and the
 * confirmation content. The reset starts only from the primary button, which calls resetDevice
 * with the given id.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import com.brabefen.luna.R
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.text.style.TextAlign
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.multiprotocolgateway.wifi.HubWifiSettingsActivity
import com.brabefen.luna.multiprotocolgateway.wifi.navroute.HubSettingsRoute
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.HubSettingViewModel
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.popBackTo
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Used only by the back handler, to record back presses that are ignored during a reset.
 */
private val logger: Logger = LoggerFactory.getLogger("HubDeviceFactoryResetScreen")

@Composable
fun HubDeviceFactoryResetScreen(
    model: HubSettingViewModel = viewModel(),
    controller: NavController = rememberNavController(),
    backgroundColor: Int,
    deviceId: String,
    deviceImage: String,
    deviceType: AAEDeviceType,
    onGetHelp: () -> Unit
) {
    // Each new ViewModelResult triggers recomposition, and the current value also keys the effect
    // below.
    val state: State<ViewModelResult<HubSettingViewModel.ViewState>> = model.viewState.collectAsState()
    // Held in remember so it survives recomposition. It is true only from a Processing result
    // until the next Success or Failure.
    val processing: MutableState<Boolean> = remember { mutableStateOf(value = false) }
    val isFailureShown: MutableState<Boolean> = remember { mutableStateOf(value = false) }

    // Keyed on the result value, so the effect restarts whenever a different result arrives. A
    // result equal to the current key does not run it again.
    LaunchedEffect(key1 = state.value) {
        when(val result = state.value) {
            is ViewModelResult.Success -> {
                processing.value = false

                // Only FactoryResetZigbeeDeviceSuccess navigates away; any other success state
                // just clears the spinner. getValue throws if routesMap has no entry for
                // HUB_CONNECTED_DEVICE_LIST.
                when (result.value) {
                    is HubSettingViewModel.ViewState.FactoryResetZigbeeDeviceSuccess -> controller.popBackTo(HubWifiSettingsActivity.routesMap.getValue(HubSettingsRoute.HUB_CONNECTED_DEVICE_LIST))
                    else -> {}
                }
            }
            is ViewModelResult.Processing -> processing.value = true
            is ViewModelResult.Failure -> {
                processing.value = false
                // A failure stops the spinner and raises the banner. The banner stays until the
                // user dismisses it, which clears this flag again.
                isFailureShown.value = true
            }
        }
    }

    // While a reset is running, system back is swallowed and logged. Otherwise it pops one
    // back-stack entry.
    BackHandler {
        if (processing.value) {
            logger.info("device is factory resetting, can't back")
        } else {
            // Pops one back-stack entry, the same action the top bar's back arrow takes.
            controller.popBackStack()
        }
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // onBack here skips the processing check. While loading, though, the top bar is
            // replaced by a progress screen built with showBackButton = false.
            StatelessScreen(
                loading = processing.value,
                deviceImage = deviceImage,
                deviceType = deviceType,
                onBack = { controller.popBackStack() },
                onReset = { model.resetDevice(deviceId) },
                onGetHelp = onGetHelp
            )
        }

        // backgroundColor arrives as an ARGB Int, for example Color.White.toArgb() in the preview,
        // and is wrapped back into a Color.
        PelneTroNegativeBanner(
            message = stringResource(id = R.string.connection_error),
            backgroundColor = Color(backgroundColor),
            visible = isFailureShown.value,
            showIcon = true,
            dismissible = true,
            onDismiss = { isFailureShown.value = false }
        )
    }
}

@Composable
@Preview
private fun HubDeviceFactoryResetScreenPreview() {
    // Uses the default viewModel() and rememberNavController() and empty identifiers, so only the
    // layout is previewed.
    HubDeviceFactoryResetScreen(
        backgroundColor = Color.White.toArgb(),
        deviceId = "",
        deviceImage = "",
        deviceType = AAEDeviceType.WINDOW_ACTUATOR_REMOTE,
        onGetHelp = { }
    )
}

@Composable
private fun StatelessScreen(
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    deviceImage: String,
    deviceType: AAEDeviceType,
    onBack: () -> Unit,
    onReset: () -> Unit,
    onGetHelp: () -> Unit,
) {
    // While loading, the whole content is replaced, so neither the reset button nor the top bar
    // can be tapped.
    if (loading) {
        ProgressScreen(
            title = stringResource(R.string.setting),
            message = stringResource(R.string.factory_reset_loading),
            showBackButton = false
        )
    } else {
        // Only WINDOW_ACTUATOR_WA gets the alternate text. Every other type, including the
        // WINDOW_ACTUATOR_REMOTE used in the preview, gets the generic message.
        val message = when (deviceType) {
            AAEDeviceType.WINDOW_ACTUATOR_WA -> stringResource(R.string.factory_reset_message_pelnetro)
            else -> stringResource(R.string.factory_reset_message)
        }
        // The arguments after modifier are positional. They depend on Content declaring
        // deviceImage, message, onBack, onReset and onGetHelpClick in that order.
        Content(
            modifier = modifier,
            deviceImage,
            message,
            onBack = onBack,
            onReset,
            onGetHelp
        )
    }
}

@Composable
private fun Content(
    modifier: Modifier = Modifier,
    deviceImage: String,
    message: String,
    onBack: () -> Unit,
    onReset: () -> Unit,
    onGetHelpClick: () -> Unit
) {
    // The Scaffold's padding is applied to the layout below so the body starts beneath the top
    // bar.
    Scaffold(
        topBar = {
            ResetTopBar { onBack() }
        }
    ) { scaffoldPaddings ->
        ConstraintLayout(
            modifier = modifier
                .padding(scaffoldPaddings)
                .fillMaxSize()
        ) {
            // The body is pinned to the top and the button dock to the bottom with a 16 margin.
            // Only vertical links are set.
            val (body, buttons) = createRefs()
            val spacing16 = MainTheme.dimens.spacing16

            Column(
                modifier = Modifier
                    .constrainAs(body) {
                        top.linkTo(parent.top)
                    }
            ) {
                ProductImage(image = deviceImage)
                PelneTroVerticalSpacer24()
                PelneTroParagraphMediumText(
                    modifier = Modifier.padding(horizontal = spacing16),
                    text = message,
                    textAlign = TextAlign.Left
                )
            }

            // The primary action starts the reset, and the tertiary action forwards to the help
            // callback.
            PelneTroDoubleButtonDock(
                modifier = Modifier.constrainAs(buttons) {
                    bottom.linkTo(parent.bottom, margin = spacing16)
                },
                primary = {
                    PelneTroPrimaryButton(
                        text = stringResource(R.string.factory_reset),
                        onClick = onReset
                    )
                },
                secondary = {
                    PelneTroTertiaryButton(
                        text = stringResource(R.string.get_help),
                        onClick = onGetHelpClick
                    )
                }
            )
        }
    }
}

@Composable
private fun ResetTopBar(onBack: () -> Unit) {
    // The arrow icon calls onBack directly, with no loading check of its own.
    PelneTroTopBar(
        title = stringResource(R.string.setting),
        navIcon = Icons.ARROW_LEFT.resId,
        onNavClick = onBack
    )
}
