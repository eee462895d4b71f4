/*
 * Shows one connected BLE device's image, name and signal strength, and offers a button to
 * disconnect it. When the screen opens for a deviceId, it asks the view model for the device's
 * detail and signal. It then watches the model's single viewState flow and copies each successful
 * result into remembered local state, which feeds Content. Leaving the composition cancels the
 * model's detail jobs and resets it. The disconnect button navigates to a route that carries the
 * same deviceId.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import com.brabefen.luna.R
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.HubSettingViewModel
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("HubConnectedDeviceDetailScreen")

@Composable
fun HubConnectedDeviceDetailScreen(
    model: HubSettingViewModel = viewModel(),
    controller: NavController = rememberNavController(),
    deviceId: String
) {

    val viewState = model.viewState.collectAsState()

    var deviceName by remember {
        mutableStateOf("")
    }

    var deviceImageUrl by remember {
        mutableStateOf("")
    }

    var signalResId by remember {
        // Until a signal result arrives, the signal row shows this title string, so the value must
        // always be a valid string resource id.
        mutableStateOf(R.string.hub_device_detail_title)
    }

    // Keyed on deviceId, so both requests run again if the id changes. Both results come back
    // through the same viewState flow, so one replaces the other there.
    LaunchedEffect(deviceId) {
        model.getConnectedDeviceDetail(deviceId)
        model.getDeviceSignal(deviceId)
    }

    // A new viewState value restarts this effect. Detail and signal are copied into separate local
    // vars, so each keeps its last value after the flow moves on to the other kind of result.
    LaunchedEffect(viewState.value) {
        when (val state = viewState.value) {
            is ViewModelResult.Processing -> {
                logger.info("Processing: $state")
            }
            is ViewModelResult.Success -> {
                state.value.apply {
                    when(this) {
                        is HubSettingViewModel.ViewState.ConnectedBleDeviceDetail -> {
                            deviceName = this.deviceName
                            deviceImageUrl = this.deviceImageUrl
                        }
                        is HubSettingViewModel.ViewState.ConnectedBleDeviceSignal -> {
                            // This when is an expression with no else branch, so it must cover
                            // every RssiResult entry. Adding a new entry to that enum will fail to
                            // compile until a branch is added here.
                            signalResId = when (this.signal) {
                                BrabeFenUtils.RssiResult.GOOD -> R.string.signal_good
                                BrabeFenUtils.RssiResult.OKAY -> R.string.signal_moderate
                                BrabeFenUtils.RssiResult.BAD -> R.string.signal_weak
                            }
                        }
                        else -> {
                            logger.info("Unknown view state: $this")
                        }
                    }
                }
            }
            is ViewModelResult.Failure -> {
                logger.error("Failure: $state")
            }
        }
    }

    // The Unit key means this effect is set up once and is not restarted by recomposition. Its
    // onDispose runs only when the screen leaves composition, cancelling the detail jobs before
    // calling reset on the model.
    DisposableEffect(Unit) {
        onDispose {
            model.cancelGetDeviceDetailJobs()
            model.reset()
        }
    }

    // A system back press does the same thing as the top bar's arrow.
    BackHandler {
        controller.popBackStack()
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {
                    DetailTopBar {
                        controller.popBackStack()
                    }
                },
                content = { innerPadding ->
                    Content(
                        modifier = Modifier.padding(innerPadding),
                        deviceImageUrl = deviceImageUrl,
                        deviceName = deviceName,
                        signalResId = signalResId
                    ) {
                        // The route embeds the id as a path segment, so a deviceId of "abc"
                        // navigates to "HUB_DISCONNECT_DEVICE/abc".
                        controller.navigate("HUB_DISCONNECT_DEVICE/$deviceId")
                    }
                }
            )
        }
    }
}

@Preview
@Composable
fun HubConnectedDeviceDetailScreenPreview() {
    // The preview passes an empty deviceId and relies on the default viewModel() and
    // rememberNavController() arguments.
    HubConnectedDeviceDetailScreen(
        deviceId = ""
    )
}

@Composable
fun Content(
    modifier: Modifier = Modifier,
    deviceImageUrl: String,
    deviceName: String,
    signalResId: Int,
    onClick: () -> Unit = {}
) {
    ConstraintLayout(
        modifier = modifier.fillMaxSize()
    ) {
        // The content column is pinned to the top and sides, and the button dock to the bottom,
        // inset by spacing16.
        val (contentRef, buttonDockRef) = createRefs()
        val margin = MainTheme.dimens.spacing16

        Column(
            modifier = Modifier.constrainAs(contentRef) {
                top.linkTo(parent.top)
                start.linkTo(parent.start)
                end.linkTo(parent.end)
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ProductImage(imageUrl = deviceImageUrl)
            PelneTroCompactItem(
                label = stringResource(id = R.string.hub_device_detail_name),
                content = deviceName
            )

            PelneTroCompactItem(
                label = stringResource(id = R.string.hub_device_detail_signal),
                content = stringResource(id = signalResId)
            )
        }

        PelneTroButtonDock(
            modifier = Modifier.constrainAs(buttonDockRef) {
                bottom.linkTo(parent.bottom, margin = margin)
            }
        ) {
            PelneTroPrimaryButton(
                text = stringResource(id = R.string.button_hub_disconnect_device),
                onClick = onClick
            )
        }
    }
}

@Composable
private fun DetailTopBar(
    onLeftButtonClick: () -> Unit
) {
    // Only the left arrow icon is interactive, and it calls onLeftButtonClick.
    PelneTroTopBar(
        title = stringResource(id = R.string.hub_device_detail),
        leftIcon = Icons.ARROW_LEFT.resId,
        onLeftIconClick = onLeftButtonClick
    )
}
