/*
 * Shows the details of one Zigbee device attached to the hub and lets the user start a reset of
 * that device. The composable asks HubSettingViewModel for the device's info and watches its view
 * state. When a successful ZigbeeDeviceInfo result arrives, it copies the name, image URL and
 * device type into local remembered states, which drive the image, the name row and the reset
 * route's query. The system back press and the top bar's arrow both pop the back stack.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.multiprotocolgateway.R
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.HubSettingViewModel
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val LOGGER: Logger = LoggerFactory.getLogger("HubConnectedZigbeeDeviceDetailScreen")

@Composable
fun HubConnectedZigbeeDeviceDetailScreen(
    model: HubSettingViewModel = viewModel(),
    controller: NavController = rememberNavController(),
    deviceId: String
) {
    // Collecting as State makes each new ViewModelResult emitted by the model trigger a
    // recomposition.
    val viewState = model.viewState.collectAsState()
    // These local copies hold their initial empty strings and default device type until a Success
    // result is applied, so pressing reset before loading finishes sends those defaults.
    val deviceName = remember { mutableStateOf("") }
    val deviceImageUrl = remember { mutableStateOf("") }
    val deviceType = remember { mutableStateOf(HubSettingViewModel.unknownWindowActiatorDeviceType) }

    // Keyed on deviceId, the fetch runs on first composition and again only when a different id is
    // passed, not on every recomposition.
    LaunchedEffect(deviceId) {
        model.getZigbeeDeviceInfo(deviceId)
    }

    readViewResult(viewState).also {

        // Keyed by the current result, but handles whatever the state holds when the effect runs
        LaunchedEffect(it) {
            // Processing and Failure only log, so values from an earlier success stay on screen.
            when (val current = readViewResult(viewState)) {
                is ViewModelResult.Processing -> {
                    LOGGER.info("get zigbee device info processing")
                }

                is ViewModelResult.Success -> {
                    // Only this branch writes to the local states; applyViewState still ignores
                    // any success that carries another ViewState type.
                    applyViewState(deviceName, deviceImageUrl, deviceType, current.value)
                }

                is ViewModelResult.Failure -> {
                    LOGGER.error("get zigbee device info failed: $current")
                }
            }
        }
    }

    // Intercepts the system back press so it behaves the same as the top bar arrow.
    BackHandler { navigateBack(controller) }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // The reset route carries the image URL through Uri.encode so characters such as ? or
            // & in it cannot split the query into extra parameters, and it passes the device type
            // by its name.
            Scaffold(
                topBar = {
                    settingTopBar {
                        navigateBack(controller)
                    }
                },
                content = { paddingValues ->
                    Content(
                        modifier = Modifier.padding(paddingValues),
                        deviceName = getDeviceName(deviceName),
                        deviceImageUrl = getDeviceImageUrl(deviceImageUrl),
                        onClick = {
                            controller.navigate(
                                "HUB_RESET_ZIGBEE_DEVICE/$deviceId" +
                                    "?deviceImage=${Uri.encode(getDeviceImageUrl(deviceImageUrl))}" +
                                    "&deviceType=${getDeviceType(deviceType).name}"
                            )
                        }
                    )
                }
            )
        }
    }
}

@Preview
@Composable
fun HubConnectedZigbeeDeviceDetailScreenPreview() {
    // Uses the default viewModel() and a fresh NavController, so the preview also calls
    // getZigbeeDeviceInfo with this sample id.
    HubConnectedZigbeeDeviceDetailScreen(
        deviceId = "1234567890"
    )
}

@Composable
private fun Content(
    modifier: Modifier = Modifier,
    deviceName: String,
    deviceImageUrl: String,
    onClick: () -> Unit = {}
) {
    // The info column is pinned to the top and both sides, while the button dock is pinned to the
    // bottom with a spacing16 margin.
    ConstraintLayout(modifier.fillMaxSize()) {
        val (p, b) = createRefs()
        val padding = MainTheme.dimens.spacing16

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.constrainAs(p) {
                top.linkTo(parent.top)
                start.linkTo(parent.start)
                end.linkTo(parent.end)
            }
        ) {
            // An empty URL is passed here until the device info has loaded.
            ProductImage(url = deviceImageUrl)
            PelneTroCompactItem(title = stringResource(id = R.string.setting_connected_device_details_information_subtitle), description = deviceName)
        }

        PelneTroButtonDock(
            modifier = Modifier.constrainAs(b) {
                bottom.linkTo(parent.bottom, margin = padding)
            }
        ) {
            PelneTroPrimaryButton(text = stringResource(id = R.string.setting_connected_device_detail_reset_button), onClick = onClick)
        }
    }
}

/**
 * Reading value from a composable subscribes it to changes; reading it inside the effect returns
 * the result current when the effect runs.
 */
private fun readViewResult(viewResult: State<ViewModelResult<HubSettingViewModel.ViewState>>) = viewResult.value

private fun applyViewState(
    deviceName: MutableState<String>,
    deviceImageUrl: MutableState<String>,
    deviceType: MutableState<AAEDeviceType>,
    viewState: HubSettingViewModel.ViewState
) {
    // The view model shares one ViewState type across hub settings, so any other subtype is logged
    // and leaves the fields unchanged.
    when (viewState) {
        is HubSettingViewModel.ViewState.ZigbeeDeviceInfo -> {
            setDeviceName(deviceName, viewState.deviceName)
            setDeviceImageUrl(deviceImageUrl, viewState.deviceImageUrl)
            setDeviceType(deviceType, viewState.deviceType)
        }

        else -> LOGGER.info("Unknown view state: $viewState")
    }
}

/**
 * These getters and setters only read or write the given MutableState; writes made from the effect
 * cause Content to recompose with the new values.
 */
private fun getDeviceName(target: MutableState<String>) = target.value

private fun setDeviceName(lhs: MutableState<String>, rhs: String) {
    lhs.value = rhs
}

private fun getDeviceImageUrl(target: MutableState<String>) = target.value

private fun setDeviceImageUrl(lhs: MutableState<String>, rhs: String) {
    lhs.value = rhs
}

private fun getDeviceType(target: MutableState<AAEDeviceType>): AAEDeviceType {
    return target.value
}

private fun setDeviceType(lhs: MutableState<AAEDeviceType>, rhs: AAEDeviceType) {
    lhs.value = rhs
}

@Composable
private fun settingTopBar(onBackClick: (() -> Unit)) {
    PelneTroTopBar(
        title = stringResource(id = R.string.setting_connected_device_detail_page_title),
        startIcon = Icons.ARROW_LEFT.resId,
        onNavClick = onBackClick
    )
}

/**
 * If nothing is left on the back stack, popBackStack returns false and the screen stays.
 */
private fun navigateBack(controller: NavController) {
    controller.popBackStack()
}
